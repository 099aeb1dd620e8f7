package com.alvemex.pageoffice.poserver;

import javax.servlet.ServletContext;

/**
 * 全局 ServletContext 缓存。
 *
 * <p>供 {@link WSOriginConfigurator#modifyHandshake} 等无法直接注入 context 的回调使用。</p>
 *
 */
public final class ServletContextHolder {

    /**
     * Volatile so a context set on one thread is seen by handshake threads; null until setContext
     * runs.
     */
    private static volatile ServletContext context = null;

    /**
     * 私有构造，防止实例化。
     */
    private ServletContextHolder() {
    }

    /**
     * 写入 ServletContext（包内调用）。
     */
    static void setContext(ServletContext ctx) {
        context = ctx;
    }

    /**
     * 获取 ServletContext，未初始化时可能为 null。
     *
     * @return ServletContext 对象
     */
    public static ServletContext get() {
        return context;
    }

    /**
     * 读取 initParam，context 未初始化时返回 null。
     *
     * @param key 参数名
     * @return 参数值
     */
    public static String getInitParam(String key) {
        // Local copy so the null check and the call use the same value.
        ServletContext ctx = context;
        if (ctx == null) return null;
        return ctx.getInitParameter(key);
    }
}
