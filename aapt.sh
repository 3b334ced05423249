#!/usr/bin/env bash
# Build step: unpacks the AARs that copy-dependencies put in target/, puts their classes on the
# class path (test-only AARs on the test class path) and runs aapt, which makes R and the resource apk.
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aar
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
res=(); pkgs=()
for f in $T/aars/*.aar $T/aars-test/*.aar; do
  name=$(basename "$f" .aar)
  dest=$T/classes
  if [ "$(dirname "$f")" = "$T/aars-test" ]; then
    [ -e "$T/aars/$name.aar" ] && continue
    dest=$T/test-classes
  fi
  d=$T/aar/$name
  mkdir -p "$d" && (cd "$d" && jar xf "../../../$f")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$dest" && jar xf "../../$j")
  done
  if [ "$dest" = "$T/classes" ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf $T/classes/META-INF/*.kotlin_module
extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" "${assets[@]}" \
  -J $T/generated-sources/r -F $T/resources.ap_
