/*
 * An HttpCycleContext that can also supply an Android Context.
 */
package com.telrodor.waimai.staff.untils;

import android.content.Context;

import cn.finalteam.okhttpfinal.HttpCycleContext;

/**
 * 带 Context 的请求上下文（Activity、Fragment）
 */
public interface MyHttpCycleContext extends HttpCycleContext {

    Context getContext();
}
