package com.alvemex.pageoffice.poserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.websocket.ClientEndpoint;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.DeploymentException;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import org.json.JSONObject;

/**
 * 自检探针：先对 /powserver 做 HTTP 预检查，再向本机 /powserver 发起 WebSocket 连接，并等待服务端握手 ACK。
 *
 * 说明：
 * - 服务端握手ACK：JSON 中 type 为 "system"、event 为 "connected"
 */
public final class PowserverSelfProbe {

    // 从响应体中提取 JSON 的 code / msg 字段
    private static final Pattern codePattern = Pattern.compile("\"code\"\\s*:\\s*(\\d+)");
    /**
     * Captures the first quoted msg value up to the next double quote; code is captured only when
     * it is an unquoted run of digits.
     */
    private static final Pattern msgPattern = Pattern.compile("\"msg\"\\s*:\\s*\"([^\"]*)\"");

    //构造函数
    private PowserverSelfProbe() {
    }

    // WS 探测超时（毫秒）
    private static final int PROBE_TIMEOUT_MS = 3000;

    /**
     * 通过本机地址连接 /powserver，并等待服务端 ACK（system/connected）。
     *
     * @param request HttpServletRequest
     */
    public static JSONObject probe(HttpServletRequest request) {
        // nanoTime is monotonic, so the elapsed time is not affected by wall-clock changes.
        long startedNs = System.nanoTime();

        String contextPath = request.getContextPath();
        if (contextPath == null) contextPath = "";

        // The port of the connector that received this request, so the probe goes straight to this
        // server on loopback.
        int localPort = request.getLocalPort();
        String wsUrl = "ws://127.0.0.1:" + localPort + contextPath + "/powserver";

        // 兜底：整体超时

        ProbeResult r = runWithTimeout(() -> runWsProbe(wsUrl, PROBE_TIMEOUT_MS), 3500);

        // Covers the HTTP precheck, the WebSocket connect and the ACK wait; a hard timeout reports
        // roughly 3500.
        long elapsedMs = (System.nanoTime() - startedNs) / 1000000L;

        // org.json drops a key whose value is null, so fields the result never set, such as
        // message, are left out; httpStatus is written as a string such as "-1".
        JSONObject json = new JSONObject()
                .put("ok", r.ok)
                .put("wsUrl", wsUrl)
                .put("elapsedMs", elapsedMs)
                .put("stage", r.stage)
                .put("message", r.message)
                .put("httpUrl", r.httpUrl)
                .put("httpStatus", r.httpStatus)
                .put("httpLevel", r.httpLevel)
                .put("httpHint", r.httpHint);

        // 仅在有值时输出
        if (r.httpLocation != null && !r.httpLocation.isEmpty()) json.put("httpLocation", r.httpLocation);
        if (r.httpBodySnippet != null && !r.httpBodySnippet.isEmpty()) json.put("httpBodySnippet", r.httpBodySnippet);
        // httpBizCode is "" when the body had no numeric code, so the key is left out rather than
        // written empty.
        if (r.httpBizCode != null && !r.httpBizCode.isEmpty()) json.put("httpBizCode", r.httpBizCode);
        if (r.httpBizMsg != null && !r.httpBizMsg.isEmpty()) json.put("httpBizMsg", r.httpBizMsg);

        // detail is filled only on failure paths: the precheck block, a send failure, onError and
        // caught exceptions.
        if (r.detail != null && !r.detail.isEmpty()) {
            json.put("detail", r.detail);
        }

        return json;
    }

    // WS探测：先HTTP预检查。预检查未阻断（如 304/404 等非 2xx 状态）时继续 WebSocket 探测。

    private static ProbeResult runWsProbe(String wsUrl, int timeoutMs) {
        // One result per probe; the endpoint callbacks write into this same object from container
        // threads.
        ProbeResult result = new ProbeResult();
        result.stage = "start";

        // 0) HTTP 预检查
        result.stage = "http_precheck";
        // Gets the full 3000 ms budget, but httpPrecheck caps its connect and read timeouts at
        // 2000 ms each.
        ConnectionRecord precheck = httpPrecheck(wsUrl, timeoutMs);

        result.httpUrl = precheck.url;
        // Stays -1 when no HTTP response was obtained.
        result.httpStatus = Integer.toString(precheck.status);
        result.httpLevel = precheck.level;
        result.httpHint = precheck.hint;
        result.httpLocation = precheck.location;
        result.httpBodySnippet = precheck.bodySnippet;
        // A null bizCode or bizMsg becomes "", which probe treats as absent.
        result.httpBizCode = precheck.bizCode == null ? "" : Integer.toString(precheck.bizCode);
        result.httpBizMsg = precheck.bizMsg == null ? "" : precheck.bizMsg;

        // A blocking precheck skips the WebSocket attempt entirely, and its hint becomes the probe
        // message.
        if (!precheck.ok) {
            result.ok = false;
            result.stage = "http_blocked";
            result.message = precheck.hint;

            StringBuilder detail = new StringBuilder();
            detail.append("httpUrl=").append(precheck.url)
                    .append(", httpStatus=").append(precheck.status)
                    .append(", httpLevel=").append(precheck.level);

            if (precheck.location != null && !precheck.location.isEmpty()) {
                detail.append(", location=").append(precheck.location);
            }
            if (precheck.bizCode != null) {
                detail.append(", bizCode=").append(precheck.bizCode);
            }
            if (precheck.bizMsg != null && !precheck.bizMsg.isEmpty()) {
                detail.append(", bizMsg=").append(precheck.bizMsg);
            }
            if (precheck.bodySnippet != null && !precheck.bodySnippet.isEmpty()) {
                detail.append(", bodySnippet=").append(precheck.bodySnippet);
            }

            result.detail = detail.toString();
            return result;
        }

        result.stage = "connect";
        // Count of one, released by an ACK, a close, an error or a send failure; later countDown
        // calls on a zero latch do nothing.
        CountDownLatch doneLatch = new CountDownLatch(1);
        // Holds the most recent text frame so that a timeout message can show what the server last
        // sent.
        AtomicReference<String> lastMsg = new AtomicReference<>("");

        Session session = null;
        try {
            WebSocketContainer container = ContainerProvider.getWebSocketContainer();

            // Debug: always print the actual WebSocketContainer implementation.
            System.out.println("[PageOffice] [POWebSocket] SelfProbe WebSocketContainer=" + container.getClass().getName());
            // 设置一个空闲超时
            container.setDefaultMaxSessionIdleTimeout(timeoutMs);

            // The endpoint is given the shared latch, message holder and result, so its callbacks
            // report straight into this probe.
            ProbeClientEndpoint endpoint = new ProbeClientEndpoint(doneLatch, lastMsg, result);

            result.stage = "handshake";
            // Blocks until the upgrade completes or fails; onOpen may already run during this
            // call, and the stage moves to handshake_ok only once it returns.
            session = container.connectToServer(endpoint, URI.create(wsUrl));
            result.stage = "handshake_ok";

            // 等待 onOpen 发送 + 等待 ACK
            boolean got = doneLatch.await(timeoutMs, TimeUnit.MILLISECONDS);

            // 主动关闭
            closeQuietly(session);

            // Both checks are needed: the latch is also released by close, error and send failure,
            // and only acked marks a real system/connected reply.
            if (got && endpoint.acked) {
                result.ok = true;
                result.stage = "ready";
                result.message = "WebSocket probe succeeded (system/connected ACK received).";
                return result;
            }

            // A message that a callback (send failure, error, close) set before the wait ended is
            // kept; a wait that timed out, or no message, is classified as an ACK timeout (the
            // close above also sets a message).
            if (!got || result.message == null || result.message.isEmpty()) {
                result.stage = "ack_timeout";
                // Last shows at most 300 characters of the last frame (plus "..."), or nothing if
                // no frame arrived.
                result.message = "Handshake OK but ACK timeout. Last=" + summarize(lastMsg.get());
            }
            result.ok = false;
            return result;

        } catch (Exception e) {
            // Reached by a DeploymentException or IOException from connectToServer, or by an
            // InterruptedException when runWithTimeout cancels the wait.
            result.ok = false;

            // 区分服务端 upgrade 失败与其他失败
            String ex = e.toString();
            String msg = e.getMessage() != null ? e.getMessage() : "";
            // The denial is recognised only by this text, checked in both getMessage and toString.
            if (e instanceof DeploymentException && (msg.contains("did not permit the HTTP upgrade") || ex.contains("did not permit the HTTP upgrade"))) {
                result.stage = "upgrade_denied";
                result.message = "powserver Endpoint 可能未正确注册。如果是Spring Boot项目，请检查 Spring Boot 配置类中是否声明了 ServerEndpointExporter Bean。";
                result.detail = ex;
                closeQuietly(session);
                return result;
            }

            // stage already holds the step that failed, for example "handshake" when
            // connectToServer threw, and that value is kept.
            if (result.stage == null || result.stage.isEmpty()) result.stage = "connect_failed";
            // A message that a callback set before the exception is kept.
            if (result.message == null || result.message.isEmpty()) result.message = "Failed to connect/handshake to powserver.";
            result.detail = ex;

            // session is still null when connectToServer itself threw.
            closeQuietly(session);
            e.printStackTrace();
            return result;
        }
    }

    /**
     * 安全关闭 WebSocket 会话。
     *
     * @param session 会话
     */
    private static void closeQuietly(Session session) {
        // Called from several places on the same session; the isOpen check and the swallowed
        // exception make repeated or failing closes harmless.
        try {
            if (session != null && session.isOpen()) {
                session.close();
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * 判断消息是否服务端握手 ACK（system/connected）。
     *
     * @param msg 文本
     */
    private static boolean isConnectedAck(String msg) {
        if (msg == null || msg.isEmpty()) return false;
        // Text that is not a JSON object makes this constructor throw a JSONException, which
        // propagates out of onMessage.
        JSONObject json = new JSONObject(msg);
        // optString defaults to "", so a missing field compares false;
        // {"type":"system","event":"connected"} returns true.
        return "system".equals(json.optString("type", "")) && "connected".equals(json.optString("event", ""));
    }

    /**
     * 文本摘要：换行替换为空格，超过 300 字符时截断。
     *
     * @param msg 文本
     */
    private static String summarize(String msg) {
        if (msg == null) return "";
        // Each CR and each LF becomes one space, so "a\r\nb" becomes "a  b".
        String s = msg.replace("\r", " ").replace("\n", " ");
        if (s.length() > 300) {
            // The result is at most 303 characters: the first 300 plus "...".
            s = s.substring(0, 300) + "...";
        }
        return s;
    }

    /**
     * HTTP 预检查：对 wsUrl 对应的 http(s) 地址发起 GET，判断 /powserver 是否被登录/鉴权拦截。
     *
     * @param wsUrl WebSocket 地址
     * @param timeoutMs 超时（毫秒）
     */
    private static ConnectionRecord httpPrecheck(String wsUrl, int timeoutMs) {
        ConnectionRecord r = new ConnectionRecord();

        String httpUrl = wsUrl == null ? "" : (wsUrl.startsWith("wss://") ? ("https://" + wsUrl.substring("wss://".length()))
                : (wsUrl.startsWith("ws://") ? ("http://" + wsUrl.substring("ws://".length())) : wsUrl));

        r.url = httpUrl;
        // These defaults remain if the request fails before a response code is read.
        r.status = -1;
        r.hint = "";
        r.level = "warn";

        HttpURLConnection conn = null;
        try {
            // 追加探测参数 po_probe=http
            String probeUrl = httpUrl == null ? "" : (httpUrl.contains("?") ? (httpUrl + "&po_probe=http") : (httpUrl + "?po_probe=http"));
            // The marker is appended with "&" if the URL already has a query, otherwise with "?";
            // a malformed URL throws here and ends in the block branch.
            URL url = new URL(probeUrl);

            conn = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so a login redirect shows up as a 3xx status with its
            // Location header.
            conn.setInstanceFollowRedirects(false);
            // Each phase is capped at 2000 ms, but the whole probe is still bounded by the 3500 ms
            // hard timeout.
            conn.setConnectTimeout(Math.min(timeoutMs, 2000));
            conn.setReadTimeout(Math.min(timeoutMs, 2000));
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "text/plain, text/html, application/json, */*");
            conn.setRequestProperty("User-Agent", "PO-SelfProbe/1.0");

            // Throws on a refused connection or a timeout, and control goes to the catch below.
            int code = conn.getResponseCode();
            r.status = code;

            String loc = conn.getHeaderField("Location");
            // location stays null when the header is absent.
            if (loc != null) r.location = loc;

            // 读取一点 body，用 JSON 的 code 字段识别 401/403，用 msg 字段给出提示
            String bodySnippet = readBodySnippet(conn, 1024);
            // readBodySnippet reads up to 1024 characters but summarizes them, so only the first
            // 300 are kept and searched below.
            r.bodySnippet = bodySnippet;

            Integer bizCode = parseBizCode(bodySnippet);
            r.bizCode = bizCode;

            Matcher mm = bodySnippet == null ? null : msgPattern.matcher(bodySnippet);
            // Takes the first msg match and trims it to at most 300 characters.
            r.bizMsg = (mm != null && mm.find()) ? summarize(mm.group(1)) : "";

            // 1) 重定向一般意味着“掉登陆/鉴权拦截”
            if (code == 301 || code == 302 || code == 307 || code == 308) {
                // Only these four redirect codes block; 303, 304 and other 3xx codes fall through
                // to the later checks.
                r.ok = false;
                r.level = "block";
                r.hint = "HTTP precheck redirect (" + code + "). Likely login/auth filter intercepted /powserver. Location=" + summarize(r.location);
                return r;
            }

            // 2) 直接 401/403：明确的鉴权拦截
            if (code == 401 || code == 403) {
                r.ok = false;
                r.level = "block";
                r.hint = "HTTP precheck blocked (" + code + "). Likely auth/login filter is not excluding /powserver.";
                return r;
            }

            // 3) 服务端错误
            if (code >= 500) {
                // Any status of 500 or higher blocks, 503 included.
                r.ok = false;
                r.level = "block";
                r.hint = "HTTP precheck server error (" + code + "). Check filters/controllers and server logs.";
                return r;
            }

            // 4) body 中的业务码(code)为 401/403
            if (r.bizCode != null && (r.bizCode == 401 || r.bizCode == 403)) {
                // The body code is checked whatever the HTTP status, so a 200 whose body is
                // {"code":401} still blocks.
                r.ok = false;
                r.level = "block";
                String mp = (r.bizMsg != null && !r.bizMsg.isEmpty()) ? (" msg=" + summarize(r.bizMsg)) : "";
                r.hint = "HTTP precheck indicates auth blocked (bizCode=" + r.bizCode + "). "
                        + "/powserver likely intercepted by login/auth filter." + mp;
                return r;
            }

            // 5) 其他拦截页：通过 body 关键字识别
            if (bodySnippet != null && !bodySnippet.isEmpty()) {
                // Lowercasing only affects the English keywords; matching is by substring over the
                // snippet, so a page that merely contains "token" or "登录" blocks even with status
                // 200.
                String bs = bodySnippet.toLowerCase();
                boolean bad = bs.contains("认证失败")
                        || bs.contains("未登录")
                        || bs.contains("登录")
                        || bs.contains("unauthorized")
                        || bs.contains("forbidden")
                        || bs.contains("access denied")
                        || bs.contains("token")
                        || bs.contains("无权")
                        || bs.contains("权限")
                        || bs.contains("认证");
                if (bad) {
                    r.ok = false;
                    r.level = "block";
                    r.hint = "HTTP precheck body looks like auth/login interception (HTTP " + code + "). /powserver likely not excluded.";
                    return r;
                }
            }

            // 6) 其余情况（2xx 或其他状态）都允许继续做 WebSocket 探测
            r.ok = true;
            // Only 2xx counts as pass; every other non-blocking status still continues, with level
            // warn.
            if (code >= 200 && code < 300) {
                r.level = "pass";
                r.hint = "HTTP precheck status=" + code + " (OK). Proceed to WebSocket probe.";
            } else {
                // 304/404/417 等：HTTP 预检查结果不能直接判死；仍继续 WS 探测，交给 WS 连接/ACK 判断。
                r.level = "warn";
                r.hint = "HTTP precheck status=" + code + " (not conclusive for WebSocket). Proceed to WebSocket probe.";
            }
            return r;
        } catch (Exception e) {
            // HTTP 预检查失败：视为阻断
            r.ok = false;
            // Any exception blocks; status is reset to -1 because getResponseCode may have
            // succeeded before a later step threw, and a null exception message shows as "null".
            r.level = "block";
            r.status = -1;
            r.hint = "HTTP precheck failed: " + e.getMessage();
            return r;
        } finally {
            // Runs after every return above, so the connection is always released.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * 从JSON中提取code字段。
     *
     * @param body JSON文本
     */
    private static Integer parseBizCode(String body) {
        if (body == null) return null;
        Matcher m = codePattern.matcher(body);
        // Takes the first "code" key found anywhere in the snippet, including one inside a nested
        // object.
        if (m.find()) {
            try {
                // A run of digits beyond the int range, such as 99999999999, makes parseInt throw,
                // and the method returns null.
                return Integer.parseInt(m.group(1));
            } catch (Exception ignore) {
            }
        }
        return null;
    }

    /**
     * 读取响应体前若干字符，并做摘要处理。
     *
     * @param conn HttpURLConnection
     * @param max 最大读取字符数
     */
    private static String readBodySnippet(HttpURLConnection conn, int max) {
        InputStream is = null;
        try {
            // The response code was already read by httpPrecheck, so this call only picks the
            // error stream for 400 and above.
            int code = conn.getResponseCode();
            is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            // getErrorStream returns null when the error response has no body.
            if (is == null) return "";

            InputStreamReader r = new InputStreamReader(is, StandardCharsets.UTF_8);
            // The buffer holds at least 256 characters, but the read is limited to max; one read
            // may return fewer characters than the body holds.
            char[] buf = new char[Math.max(256, max)];
            int n = r.read(buf, 0, Math.min(buf.length, max));
            if (n <= 0) return "";
            // Empty and unreadable bodies both give "", so callers never receive null.
            return summarize(new String(buf, 0, n));
        } catch (Exception ignore) {
            return "";
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * 运行探测并增加硬超时。
     *
     * @param task 探测任务
     * @param hardTimeoutMs 总超时
     */
    private static ProbeResult runWithTimeout(Callable<ProbeResult> task, int hardTimeoutMs) {
        // Each call gets its own single-thread executor; the daemon flag keeps a stuck probe
        // thread from holding up JVM shutdown.
        ExecutorService ex = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "powserver-self-probe");
            t.setDaemon(true);
            return t;
        });
        Future<ProbeResult> f = ex.submit(task);
        try {
            // The 3500 ms limit sits above the 3000 ms internal waits, so a normal ACK timeout is
            // reported by runWsProbe itself.
            return f.get(hardTimeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException te) {
            // Interrupts the worker, which aborts a pending latch await or blocking I/O in
            // runWsProbe.
            f.cancel(true);
            ProbeResult r = new ProbeResult();
            r.ok = false;
            r.stage = "timeout";
            r.message = "Self-probe timed out.";
            // Sets the HTTP fields so the JSON from probe has the same shape as on other paths.
            r.httpStatus = "-1";
            r.httpLevel = "block";
            r.httpHint = "Timed out before completing probe.";
            return r;
        } catch (Exception e) {
            ProbeResult r = new ProbeResult();
            r.ok = false;
            r.stage = "exception";
            r.message = "Self-probe exception: " + e.getMessage();
            r.detail = e.toString();
            r.httpStatus = "-1";
            r.httpLevel = "block";
            r.httpHint = "Exception occurred before completing probe.";
            return r;
        } finally {
            // Interrupts the worker if it is still running after a timeout; after a normal return
            // the thread is idle and simply ends.
            ex.shutdownNow();
        }
    }

    /**
     * 设置 Origin 请求头。
     */
    public static final class OriginConfigurator extends ClientEndpointConfig.Configurator {

        /**
         * 添加 Origin 头。
         *
         * @param headers 头信息
         */
        @Override
        public final void beforeRequest(Map<String, List<String>> headers) {
            // 本机自检，默认给 http://127.0.0.1
            headers.put("Origin", Collections.singletonList("http://127.0.0.1"));
        }
    }

    /**
     * WebSocket 客户端端点。
     */
    @ClientEndpoint(configurator = OriginConfigurator.class)
    public static final class ProbeClientEndpoint {
        /**
         * Shared with runWsProbe, which waits on it; each terminal callback counts it down.
         */
        private final CountDownLatch doneLatch;
        private final AtomicReference<String> lastMessage;
        private final ProbeResult result;
        /**
         * Written on a container thread and read by the probing thread after the latch is
         * released.
         */
        volatile boolean acked = false;

        /**
         * 构造函数。
         *
         * @param doneLatch 同步锁
         * @param lastMessage 最后一条消息
         * @param result 结果对象
         */
        public ProbeClientEndpoint(CountDownLatch doneLatch, AtomicReference<String> lastMessage, ProbeResult result) {
            this.doneLatch = doneLatch;
            this.lastMessage = lastMessage;
            this.result = result;
        }

        /**
         * 连接建立后发送诊断探针，等待服务端回 ACK。
         *
         * @param session 会话
         */
        @OnOpen
        public final void onOpen(Session session) {
            // These stage writes run on a container thread, possibly while connectToServer is
            // still returning.
            result.stage = "open";

            // 主动发送一条诊断探针
            try {
                result.stage = "send";
                String pob = new JSONObject().put("type", "js-test_diag_probe").toString();
                // Sends {"type":"js-test_diag_probe"}; the basic remote blocks until the text is
                // written.
                session.getBasicRemote().sendText(pob);
                result.stage = "wait_ack";
            } catch (IOException ex) {
                // A send failure releases the latch at once instead of leaving the probe waiting
                // for an ACK.
                result.ok = false;
                result.stage = "send_failed";
                result.message = "Failed to send diag probe.";
                result.detail = ex.toString();
                closeQuietly(session);
                doneLatch.countDown();
            }
        }

        /**
         * 收到消息：只关注是否为服务端握手 ACK(system/connected)。
         *
         * @param message 消息
         * @param session 会话
         */
        @OnMessage
        public final void onMessage(String message, Session session) {
            // Every text frame is recorded, not only the ACK, so a timeout can report the last
            // reply.
            lastMessage.set(message == null ? "" : message);
            if (isConnectedAck(message)) {
                acked = true;
                // The latch is released before the close, so the waiting thread sees acked as
                // true; the close then fires onClose, which leaves the result alone because acked
                // is set.
                doneLatch.countDown();
                closeQuietly(session);
            }
        }

        /**
         * 连接关闭。
         *
         * @param session 会话
         * @param closeReason 关闭原因
         */
        @OnClose
        public final void onClose(Session session, CloseReason closeReason) {
            if (!acked) {
                // An earlier message, for example from onError or a send failure, is kept;
                // otherwise the close reason is used.
                if (result.message == null || result.message.isEmpty()) {
                    result.message = "Closed before ACK: " + closeReason;
                }
                result.stage = "closed";
                result.ok = false;
            }
            // Always counts down, including for the close that runWsProbe issues itself; at that
            // point the count is already zero and nothing changes.
            doneLatch.countDown();
        }

        /**
         * 连接异常：记录错误信息。
         *
         * @param session 会话
         * @param thr 异常
         */
        @OnError
        public final void onError(Session session, Throwable thr) {
            result.ok = false;
            result.stage = "error";
            // Replaces any earlier message unconditionally; a null throwable is reported as
            // "null".
            result.message = "WebSocket error: " + (thr != null ? thr.getMessage() : "null");
            result.detail = thr != null ? thr.toString() : "";
            closeQuietly(session);
            doneLatch.countDown();
        }
    }
}
