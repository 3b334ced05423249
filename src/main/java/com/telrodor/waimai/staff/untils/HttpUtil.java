/*
 * Sends every API call as a form POST to the single Api.BASE_API_URL, with the API name carried as
 * the "API" field beside the caller's fields, the token and the client fields. Each call is
 * registered with HttpTaskHandler under the params' task key before it is queued. OkHttp answers
 * on a worker thread; the reply is parsed with Gson into ApiResponse, and deliver moves the result
 * to the main looper. There it is dropped when finishTask rejects the key and call, and otherwise
 * goes to the HttpOperation's success or failure method. Utils.displayImage reuses the same
 * client.
 */
package com.telrodor.waimai.staff.untils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.telrodor.waimai.staff.model.Api;
import com.telrodor.waimai.staff.model.Global;
import com.telrodor.waimai.staff.widget.MyApplication;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import cn.finalteam.okhttpfinal.HttpTaskHandler;
import cn.finalteam.okhttpfinal.RequestParams;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 网络请求：POST 到 Api.BASE_API_URL，回复解析成 ApiResponse 后在主线程回调
 */
public class HttpUtil {

    /**
     * Package-private so Utils.displayImage shares its connection pool and these timeouts: 15 s to
     * connect, 30 s each to read and write.
     */
    static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    private static final Gson gson = new Gson();

    public static void post(final String api, RequestParams params, final HttpOperation cb) {
        // With null params there is no task key, no fields and no files, so only the fixed form
        // fields are sent.
        final String key = params == null ? null : params.getHttpTaskKey();
        Map<String, String> fields = params == null ? null : params.getUrlParams();
        Map<String, File> files = params == null ? null : params.getFiles();

        Request request;
        try {
            // Request.Builder throws IllegalArgumentException when BASE_API_URL is not a valid
            // http or https URL.
            request = new Request.Builder()
                    .url(Api.BASE_API_URL)
                    .post(buildBody(api, fields, files))
                    .build();
        } catch (IllegalArgumentException e) {
            // 地址不对，按网络失败处理
            deliver(key, null, api, cb, null);
            return;
        }

        final Call call = client.newCall(request);
        // Registered before enqueue, so the task exists by the time deliver calls finishTask for
        // it.
        HttpTaskHandler.getInstance().addTask(key, call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                // Connection errors, timeouts and cancelled calls all end here and are reported as
                // failures.
                deliver(key, call, api, cb, null);
            }

            @Override
            public void onResponse(Call c, Response response) {
                ApiResponse apiResponse = null;
                try {
                    ResponseBody body = response.body();
                    // A non-2xx status or an empty body leaves apiResponse null, which is reported
                    // as a failure.
                    if (response.isSuccessful() && body != null) {
                        apiResponse = gson.fromJson(body.string(), ApiResponse.class);
                    }
                } catch (Exception e) {
                    apiResponse = null;
                } finally {
                    // Runs on every path, including a JSON parse exception, so the connection
                    // always goes back to the pool.
                    response.close();
                }
                // Success is delivered only when the reply parsed and its error field is present;
                // a parsed reply without one goes to onFailureOperation.
                if (apiResponse != null && apiResponse.error == null) {
                    apiResponse = null;
                }
                deliver(key, call, api, cb, apiResponse);
            }
        });
    }

    /** 表单：API、调用方参数、TOKEN 和客户端字段；有文件时用 multipart */
    private static RequestBody buildBody(String api, Map<String, String> fields, Map<String, File> files) {
        // Insertion order puts API first. The four fixed fields are put after the caller's, so a
        // caller field with one of those keys is overwritten.
        Map<String, String> form = new LinkedHashMap<String, String>();
        form.put("API", api);
        if (fields != null) {
            form.putAll(fields);
        }
        form.put("TOKEN", getToken());
        // nonNull sends an unset global as an empty field instead of passing null to the form
        // builders.
        form.put("CLIENT_API", nonNull(Global.CUSTOM));
        form.put("CLIENT_OS", nonNull(Global.ANDROID));
        form.put("CITY_ID", nonNull(Global.city_id));
        // An empty files map still produces a url-encoded form; only a non-empty one switches to
        // multipart.
        if (files != null && !files.isEmpty()) {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> e : form.entrySet()) {
                builder.addFormDataPart(e.getKey(), e.getValue());
            }
            for (Map.Entry<String, File> e : files.entrySet()) {
                File file = e.getValue();
                // Each file part carries the file's own name and a MIME type guessed from its
                // extension; the file's content is read when the body is sent.
                builder.addFormDataPart(e.getKey(), file.getName(),
                        RequestBody.create(MediaType.parse(mimeOf(file)), file));
            }
            return builder.build();
        }
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            builder.add(e.getKey(), e.getValue());
        }
        return builder.build();
    }

    /** 登录时存的 token，没有就用 Global.token */
    private static String getToken() {
        // getInstance is null until MyApplication.onCreate has run; then only Global.token is
        // used.
        MyApplication app = MyApplication.getInstance();
        if (app != null) {
            SharedPreferences sp = app.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            String token = sp.getString("token", "");
            // A non-empty saved token wins over Global.token; an empty one counts as absent.
            if (token != null && token.length() > 0) {
                return token;
            }
        }
        return nonNull(Global.token);
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    private static String mimeOf(File file) {
        String type = java.net.URLConnection.guessContentTypeFromName(file.getName());
        // Unknown or missing extensions fall back to the generic binary type.
        return type == null ? "application/octet-stream" : type;
    }

    /** 回到主线程；已被 removeTask 移除的请求不回调 */
    private static void deliver(final String key, final Call call, final String api,
                                final HttpOperation cb, final ApiResponse apiResponse) {
        // Callbacks always run on the main thread, so they may touch views; this holds for the
        // early failure path as well.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // If finishTask returns false the call was removed from HttpTaskHandler, and
                // neither callback runs.
                if (call != null && !HttpTaskHandler.getInstance().finishTask(key, call)) {
                    return;
                }
                if (cb == null) {
                    return;
                }
                if (apiResponse != null) {
                    cb.onSuccesOperation(api, apiResponse);
                } else {
                    cb.onFailureOperation(api);
                }
            }
        });
    }
}
