/*
 * Hands the servlet container's context to ServletContextHolder when the web application starts
 * and passes null when it stops, so the holder's value follows the application's lifecycle.
 */
package com.alvemex.pageoffice.poserver;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * 应用启动时把 ServletContext 交给 {@link ServletContextHolder}（在 web.xml 中注册）。
 */
public class ServletContextHolderListener implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        ServletContextHolder.setContext(sce.getServletContext());
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        ServletContextHolder.setContext(null);
    }
}
