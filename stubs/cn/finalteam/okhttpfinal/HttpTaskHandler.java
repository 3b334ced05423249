package cn.finalteam.okhttpfinal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * Stands in for the OkHttpFinal library (1.x), which no registry serves: only what the app calls.
 * 按任务标识登记进行中的请求；removeTask 取消该标识下的请求，它们的回复不再送达。
 */
public class HttpTaskHandler {

    /** null 或空的标识归到这里 */
    public static final String DEFAULT_HTTP_TASK_KEY = "default_http_task_key";

    private static HttpTaskHandler instance;

    private final Map<String, List<Call>> tasks = new HashMap<String, List<Call>>();

    private HttpTaskHandler() {
    }

    public static synchronized HttpTaskHandler getInstance() {
        if (instance == null) {
            instance = new HttpTaskHandler();
        }
        return instance;
    }

    private static String keyOf(String key) {
        return (key == null || key.length() == 0) ? DEFAULT_HTTP_TASK_KEY : key;
    }

    /** 登记一个请求 */
    public synchronized void addTask(String key, Call call) {
        String k = keyOf(key);
        List<Call> calls = tasks.get(k);
        if (calls == null) {
            calls = new ArrayList<Call>();
            tasks.put(k, calls);
        }
        calls.add(call);
    }

    /**
     * 请求结束时注销；返回 false 表示它已被 removeTask 移除，回复应丢弃
     */
    public synchronized boolean finishTask(String key, Call call) {
        String k = keyOf(key);
        List<Call> calls = tasks.get(k);
        if (calls == null || !calls.remove(call)) {
            return false;
        }
        if (calls.isEmpty()) {
            tasks.remove(k);
        }
        return true;
    }

    /** 取消并移除该标识下的所有请求 */
    public synchronized void removeTask(String key) {
        List<Call> calls = tasks.remove(keyOf(key));
        if (calls == null) {
            return;
        }
        for (Call call : calls) {
            call.cancel();
        }
    }
}
