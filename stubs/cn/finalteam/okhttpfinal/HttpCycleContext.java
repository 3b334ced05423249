package cn.finalteam.okhttpfinal;

/**
 * Stands in for the OkHttpFinal library (1.x), which no registry serves: only what the app calls.
 * 请求的生命周期上下文，任务按 getHttpTaskKey() 分组，销毁时一起移除。
 */
public interface HttpCycleContext {

    /** 任务的标识，null 或空串归到默认标识 */
    String getHttpTaskKey();
}
