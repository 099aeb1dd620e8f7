/*
 * WebSocket endpoint that pairs two connections sharing a parentId and relays text between them.
 * onOpen admits a session either as a loopback request for a local host name or after origin
 * checks and a WSSecurity ts/sig check, then sends a "connected" system message. onMessage applies
 * the per-session rate limit and answers pings. It also records "js-register" sessions by
 * parentId, and on "vc-register" links the sender with the recorded session in both directions so
 * later messages from either side go straight to the other. onClose drops the closed session's
 * registration and pairing and notifies the surviving peer; both maps are static and shared by all
 * endpoint instances.
 */
package com.alvemex.pageoffice.poserver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.CloseReason;
import javax.websocket.CloseReason.CloseCodes;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.json.JSONObject;

@ServerEndpoint(value = "/powserver", configurator = WSOriginConfigurator.class)
public class WServer {
	/**
	 * Set only on the non-local path in onOpen, just before signature validation; clearRateState
	 * reads it.
	 */
	private Session session;
	// Store JS connections: data(=parentId) -> Session
	private static final Map<String, Session> sessionsByParentId = new ConcurrentHashMap<>();
	// Paired peer sessions for message forwarding
	private static final Map<Session, Session> peerSessions = new ConcurrentHashMap<>();
	
	@OnOpen
	public void onOpen(Session session, EndpointConfig config) throws IOException {
		// Handshake data arrives through the config's user properties; reqHost falls back to the
		// request URI's host below when absent.
		String origin = (String) config.getUserProperties().get("origin");
		String reqHost = (String) config.getUserProperties().get("reqHost");
		String allowOrigin = (String) config.getUserProperties().get("allow-origin");
		session.setMaxTextMessageBufferSize(1024*1024); // 1MB
		session.setMaxBinaryMessageBufferSize(1024*1024); // 1MB
		if (reqHost == null) {
			URI uri = session.getRequestURI();
			if (uri != null) {
				reqHost = uri.getHost();
			}
		}
		
		// Localhost is allowed to connect: a request for a local host name that comes from this machine
		Object remote = config.getUserProperties().get("javax.websocket.endpoint.remoteAddress");
		// Both a loopback peer and a local host name are required; the empty branch lets such
		// sessions skip origin and signature checks, while a loopback peer asking for any other
		// host goes through all of them.
		boolean fromThisMachine = remote instanceof InetSocketAddress && ((InetSocketAddress) remote).getAddress().isLoopbackAddress();
		if(fromThisMachine && ("127.0.0.1".equals(reqHost) || "::1".equals(reqHost) || "localhost".equals(reqHost))) {
		}else {
			boolean shouldCheck = true;
			// Unparsable or host-less origins end up as "" and are rejected at once.
			String hostStr = "";
			try {
				URI originURI = new URI(origin);
				hostStr = originURI.getHost();
			} catch (Exception e) {
				hostStr = "";
			}
			if (hostStr == null) {
				hostStr = "";
			}
			
			if (hostStr.isEmpty()) {
				String msg = "Origin check failed, closing session. Origin='' is not allowed.";
				WServer.logMessage(msg);
				session.close(new CloseReason(CloseCodes.VIOLATED_POLICY, "Forbidden origin"));
				return;
			}
			
			// Check Allow-Origin
			if (!allowOrigin.isEmpty()) {
				if(allowOrigin .equals("*")) {
					shouldCheck = false;
				}else {
					List<String> whiteDomains = parseOrigins(allowOrigin);
					boolean originIsWhite = false;
					for(String domain: whiteDomains) {
						if(hostStr.equalsIgnoreCase(domain)) {
							originIsWhite = true;
							break;
						}
					}
					if(!originIsWhite) {//Origin NOT in Allow-origin
						String msg = "Origin check failed, closing session. Origin="+origin+" is Not in whitelist. Please check your config item powserver-allowedOrigins.";
						WServer.logMessage(msg);
						session.close(new CloseReason(CloseCodes.VIOLATED_POLICY, "Forbidden origin"));
						return;
					}else {
						shouldCheck = false;
					}
				}
			}
			// Check Default Origin
			if (shouldCheck) {
				// The origin's host must equal the host the client connected to, ignoring case and
				// port.
				if(!hostMatches(origin, reqHost)) {
					String msg = "Origin check failed, closing session. Origin=" + origin + ", reqHost=" + reqHost;
					WServer.logMessage(msg);
					session.close(new CloseReason(CloseCodes.VIOLATED_POLICY, "Forbidden origin"));
					return;
				}
			}

			this.session = session;
			// validate application-level signature / timestamp
			{
				String queryString = session.getQueryString();
				// ts and sig come from the connection query string; a missing one fails as
				// MISSING_PARAM.
				Map<String, String> params = WSSecurity.parseQuery(queryString);
				String ts = params.get("ts");
				String sig = params.get("sig");
				WSSecurity.ValidateResult validation = WSSecurity.validateTsAndSigEx(ts, sig);
				if (!validation.ok) {
					String msg = "Reject WS: " + validation.reason + ", now=" + validation.nowSec + ", ts=" + validation.ts + ", diff=" + validation.diffSec
							+ ", query=" + queryString;
					WServer.logMessage(msg);
					// close with policy violation
					closeByPolicy(session, "Invalid ts/sig");
					return;
				}
			}
			
		}

		// send connected system message to verify connection
		sendSystemMessage(session, "connected", "");
	}

	/**
	 * Trims each comma-separated entry and throws if any entry is empty or holds more than a bare
	 * host, so "a.com,,b.com" or "a.com:8080" makes the whole onOpen call throw.
	 */
	private static List<String> parseOrigins(String allowOrigin) {
		String[] parts = allowOrigin.split(",");
		List<String> out = new ArrayList<String>(parts.length);
		for (String p : parts) {
			String item = p.trim();
			if (item.isEmpty()) {
				throw new RuntimeException("[PageOffice] powserver-allowedOrigins contains empty item.");
			}
			if (item.contains("://") || item.contains(":") || item.contains("/") || item.contains("?") || item.contains("#")) {
				throw new RuntimeException("[PageOffice] Invalid host in powserver-allowedOrigins (host only, no scheme/port/path): " + item);
			}
			out.add(item);
		}
		return out;
	}

	/**
	 * Compares host parts only; a null input, an unparsable origin or an origin without a host
	 * gives false.
	 */
	private static boolean hostMatches(String origin, String reqHost) {
		if (origin == null || reqHost == null) {
			return false;
		}
		try {
			URI uri = new URI(origin);
			String originHost = uri.getHost();
			if (originHost == null) {
				return false;
			}
			return reqHost.equalsIgnoreCase(originHost);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The rate limit is checked before parsing, so malformed messages count too. A message must be
	 * JSON with a string "type", and a system message also needs "event", or org.json throws.
	 */
	@OnMessage
	public void onMessage(String message, Session session) throws IOException {
		if (session == null) {
			return;
		}
		if (WSSecurity.isRateLimited(session.getId())) {
			String msg = "Rate limit exceeded, closing. sessionId=" + session.getId();
			WServer.logMessage(msg);
			closeByPolicy(session, "Too many messages per second");
			return;
		}

		JSONObject json = new JSONObject(message);
		String type = json.getString("type");

		// Handle system protocol first
		if ("system".equals(type) && "ping".equals(json.getString("event"))) {
			sendSystemMessage(session, "pong", "");
			return;
		}
		if ("js-test_diag_hello".equals(type)) {
			System.out.println("[PageOffice] [POWebSocket] onmessage js-test_diag_hello received, do nothing.");
			return;
		}

		if ("js-test_diag_probe".equals(type)) {
			System.out.println("[PageOffice] [POWebSocket] onmessage js-test_diag_probe received, do nothing.");
			return;
		}

		// If already paired, forward any message directly to peer
		Session peer = peerSessions.get(session);
		if (peer != null && !"js-register".equals(type) && !"vc-register".equals(type)) {
			if (peer.isOpen()) {
				try {
					synchronized (peer) { // one blocking send at a time: the peer's own thread sends too
						peer.getBasicRemote().sendText(message);
					}
				} catch (Exception ex) {
					// Forward failures are only logged; the sender gets no notice.
					System.out.println("Forward to peer failed: " + ex.getMessage());
				}
			}
			return;
		}

		// A later js-register with the same parentId replaces the mapping; the earlier session
		// stays open but can no longer be paired.
		if ("js-register".equals(type)) {
			// JS 注册：登记 session，等待对主配对
			String parentId = json.getString("parentId");
			Session prevSession = sessionsByParentId.put(parentId, session);
			return;
		} else if ("vc-register".equals(type)) {
			// vc 注册：按 data 配对
			String parentId = json.getString("parentId");
			Session clientSession = session;
			// Pairing needs an open session already registered under the same parentId; otherwise
			// the registering side is closed with a normal code.
			Session targetSession = sessionsByParentId.get(parentId);
			if (targetSession == null || !targetSession.isOpen()) {
				System.out.println("vc-register: no JS session found for data=" + parentId);
				clientSession.close(new CloseReason(CloseCodes.NORMAL_CLOSURE,
						"No JS session for parentId=" + parentId));
				return;
			}

			// Both directions are stored so either side finds its partner; the JS entry stays in
			// sessionsByParentId, so another vc-register with that id repoints the JS side to the
			// newer session.
			peerSessions.put(targetSession, clientSession);
			peerSessions.put(clientSession, targetSession);
			
			// 配对成功提示
			sendSystemMessage(targetSession, "paired", parentId);
			sendSystemMessage(clientSession, "paired", parentId);
	
		}
		
	}

	/**
	 * Sends {"type":"system","event":...,"data":...}; null or closed sessions are skipped, and
	 * send errors are logged, never thrown.
	 */
	private static void sendSystemMessage(Session session, String event, String data) {
		if (session == null || !session.isOpen()) {
			return;
		}
		try {
			JSONObject resp = new JSONObject();
			resp.put("type", "system");
			resp.put("event", event);
			resp.put("data", data);
			synchronized (session) { // one blocking send at a time: other sessions' threads send here too
				session.getBasicRemote().sendText(resp.toString());
			}
		} catch (Exception ex) {
			System.out.println("[PageOffice] [POWebSocket] sendSystemMessage failed: " + ex.getMessage());
		}
	}


	/**
	 * Identity search over sessionsByParentId tells whether the closed session was the registered
	 * side and which parentId it held.
	 */
	@OnClose
	public void onClose(Session session, CloseReason closeReason) {
		System.out.println("[PageOffice] [POWebSocket] closed: " + session.getId() + ", code=" + closeReason.getCloseCode().getCode() + ", phrase=" + closeReason.getReasonPhrase());
			// Clean JS mapping if matches
			String closedJsData = null;
			boolean isJsSession = false;
			Iterator<Map.Entry<String, Session>> iterator = sessionsByParentId.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, Session> entry = iterator.next();
				if (entry.getValue() == session) {
					closedJsData = entry.getKey();
					isJsSession = true;
					iterator.remove();
					break;
				}
			}
			// Clean peer pair if exists
			Session binaryPeer = peerSessions.remove(session);
			if (binaryPeer != null) {
				peerSessions.remove(binaryPeer);
				if (binaryPeer.isOpen()) {
					sendSystemMessage(binaryPeer, "peer_closed", closedJsData != null ? closedJsData : "");
				}
				if (isJsSession && binaryPeer.isOpen()) {
					try {
						binaryPeer.close(new CloseReason(CloseCodes.NORMAL_CLOSURE, "JS session closed, close VC"));
					} catch (Exception ignore) {}
				}
			}
			// Uses this instance's session field, not the parameter.
			clearRateState();
		
	}

	/**
	 * Only logs and clears rate state; map cleanup is left to onClose.
	 */
	@OnError
	public void onError(Session session, Throwable throwable) {
		System.out.println("[PageOffice] [POWebSocket] Error on session " + (session != null ? session.getId() : "null") + ": " + throwable.getMessage());
		clearRateState();
	}

	
	/**
	 * Acts only when onOpen stored the session.
	 */
	private void clearRateState() {
		if (session != null) {
			WSSecurity.clearRateState(session.getId());
		}
	}
	
	/**
	 * Rate state is cleared in finally, even when close throws.
	 */
	private void closeByPolicy(Session session, String reason) {
		try {
			String msg = "Closing WS by policy. sessionId=" + session.getId() + ", reason=" + reason;
			WServer.logMessage(msg);
			session.close(new CloseReason(CloseCodes.VIOLATED_POLICY, reason));
		} catch (Exception ignore) {
		} finally {
			clearRateState();
		}
	}
	
	/**
	 * A new SimpleDateFormat per call keeps that non-thread-safe class out of shared use; times
	 * use the server's default zone.
	 */
	private static void logMessage(String str) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		System.out.println("[" + dateFormat.format(new Date()) + "] [PageOffice] [POWebSocket] " + str);
	}
}
