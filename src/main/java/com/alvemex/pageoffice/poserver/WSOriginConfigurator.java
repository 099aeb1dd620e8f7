/*
 * Runs during each WebSocket handshake to fill the endpoint config's user properties with three
 * values: the Origin header, the request host name and the allowed-origins context parameter. The
 * request host comes from X-Forwarded-Host when that header is present, otherwise from Host, with
 * any port removed. The context parameter is read through ServletContextHolder, because this
 * callback has no servlet context of its own. If anything throws, the error is printed and the
 * handshake continues.
 */
package com.alvemex.pageoffice.poserver;

import java.util.List;
import java.util.Map;

import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

/**
 * WebSocket握手配置：提取Origin/Host，附加已解析 context 参数。
 */
public class WSOriginConfigurator extends ServerEndpointConfig.Configurator {

    /**
     * 握手前拦截：提取Origin/Host，存入 userProperties。
     */
    @Override
    public void modifyHandshake(ServerEndpointConfig config, HandshakeRequest request, HandshakeResponse response) {
        // A failure part-way leaves only the properties written so far; the handshake is not
        // rejected.
        try {
            Map<String, List<String>> headers = request.getHeaders();

            String origin = getHeader(headers, "Origin");
            String host = getHeader(headers, "Host");
            String xForwardedHost = getHeader(headers, "X-Forwarded-Host");

            // Only a present X-Forwarded-Host is used, cut to its first value without the port:
            // "host1:8443, host2" gives "host1"; reqHost may be null.
            String reqHost = !isBlank(xForwardedHost) ? extractHost(xForwardedHost) : extractHost(host);

            // A missing Origin is stored as "", so readers of this key never see null.
            config.getUserProperties().put("origin", origin == null ? "" : origin);
            config.getUserProperties().put("reqHost", reqHost);

            // 允许握手的 Origin 白名单（context 参数 powserver-allowedOrigins）
            String allowedOrigins = getContextParam("powserver-allowedOrigins");
            // A missing parameter is stored as ""; a present value is trimmed.
            config.getUserProperties().put("allow-origin", allowedOrigins == null ? "" : allowedOrigins.trim());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 从 context 读取参数，兜底：上下文未初始化/读取出错时返回 null。
     *
     * @param key 参数名
     * @return 参数值
     */
    private static String getContextParam(String key) {
        try {
            // Returns null before the context is set; the Throwable catch also turns any other
            // failure into null.
            return ServletContextHolder.getInitParam(key);
        } catch (Throwable t) {
            return null;
        }
    }

    // ==================== 纯工具方法，无 servlet context 依赖 ====================

    /**
     * 读取 Header（忽略大小写）。
     *
     * @param headers 请求头
     * @param name 头名称
     * @return 头值
     */
    private static String getHeader(Map<String, List<String>> headers, String name) {
        if (headers == null) {
            return null;
        }

        // Scans every entry because the header map's key case is not relied on; only the first
        // value of the matching header is returned.
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(name)) {
                List<String> vs = e.getValue();
                return (vs == null || vs.isEmpty()) ? null : vs.get(0);
            }
        }

        return null;
    }

    /**
     * 判断字符串是否为 null 或空。
     *
     * @param s 字符串
     * @return 是否为空
     */
    private static boolean isBlank(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * 提取Host中的主机名（去掉端口）。
     *
     * @param hostHeader Host头
     * @return 主机名
     */
    private static String extractHost(String hostHeader) {
        if (isBlank(hostHeader)) {
            return null;
        }

        // X-Forwarded-Host 可能出现逗号分隔的多值，取第一个
        String v = hostHeader.split(",")[0].trim();

        // 去掉端口
        int idx = v.indexOf(':');
        // Requiring idx > 0 keeps a value that starts with ":" unchanged; "host:8080" gives
        // "host".
        if (idx > 0) {
            return v.substring(0, idx);
        }

        return v;
    }
}
