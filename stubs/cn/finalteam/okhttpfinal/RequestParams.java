package cn.finalteam.okhttpfinal;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the OkHttpFinal library (1.x), which no registry serves: only what the app calls.
 * 请求参数：表单字段和文件，绑定到一个 HttpCycleContext。
 */
public class RequestParams {

    private final HttpCycleContext httpCycleContext;
    private final Map<String, String> params = new LinkedHashMap<String, String>();
    private final Map<String, File> files = new LinkedHashMap<String, File>();

    public RequestParams(HttpCycleContext httpCycleContext) {
        this.httpCycleContext = httpCycleContext;
    }

    /** 表单字段，null 值按空串发送 */
    public void put(String key, String value) {
        if (key == null) {
            return;
        }
        params.put(key, value == null ? "" : value);
    }

    /** 文件字段，没有的文件悄悄跳过 */
    public void put(String key, File file) {
        if (key == null || file == null || !file.isFile()) {
            return;
        }
        files.put(key, file);
    }

    public String getHttpTaskKey() {
        return httpCycleContext == null ? null : httpCycleContext.getHttpTaskKey();
    }

    public Map<String, String> getUrlParams() {
        return params;
    }

    public Map<String, File> getFiles() {
        return files;
    }
}
