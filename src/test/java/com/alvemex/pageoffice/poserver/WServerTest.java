/*
 * Drives the /powserver websocket endpoint with real clients and checks its handshake rules and
 * message routing. Client connects through the container, optionally with a query and extra
 * handshake headers. It queues every text message so that next can wait for one and parse it as
 * JSON. Tests cover the connected event and ping/pong, pairing a page client with a second client
 * under one parentId and forwarding between them, the origin and signature checks on remote
 * handshakes, closing a vc-register that has no page, and the self-probe page.
 */
package com.alvemex.pageoffice.poserver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alvemex.ExampleApp;

class WServerTest {
	static ExampleApp app;

	@BeforeAll
	static void start() throws Exception {
		app = new ExampleApp(null);
		// The page returns the probe's JSON text, which becomes the body that
		// selfProbeReportsHttpCheckAndHandshake parses.
		app.addPage("/probe", (req, resp) -> PowserverSelfProbe.probe(req).toString());
	}

	@AfterAll
	static void stop() throws Exception {
		app.stop();
	}

	/** A client of /powserver that queues what it receives. */
	static class Client extends Endpoint {
		/**
		 * Filled on the container's message thread and drained by next, so the test thread can
		 * wait for each message.
		 */
		final BlockingQueue<String> received = new LinkedBlockingQueue<>();
		Session session;

		Client() throws Exception {
			this("");
		}

		/** headers: name, value, ... sent with the handshake. */
		Client(String query, String... headers) throws Exception {
			// The configurator adds the header pairs to the handshake request.
			ClientEndpointConfig config = ClientEndpointConfig.Builder.create().configurator(new ClientEndpointConfig.Configurator() {
				@Override
				public void beforeRequest(java.util.Map<String, java.util.List<String>> h) {
					// Entries are read two at a time, name then value, so headers must hold an
					// even number of them.
					for (int i = 0; i < headers.length; i += 2)
						h.put(headers[i], java.util.List.of(headers[i + 1]));
				}
			}).build();
			// The query string, empty or ?ts=&sig=, is appended to the endpoint path.
			session = ContainerProvider.getWebSocketContainer().connectToServer(this, config,
					URI.create("ws://127.0.0.1:" + app.port + "/powserver" + query));
		}

		@Override
		public void onOpen(Session s, EndpointConfig config) {
			s.addMessageHandler(new MessageHandler.Whole<String>() { // the 1.0 form, as Jetty 9.4 has it
				@Override
				public void onMessage(String m) {
					received.add(m);
				}
			});
		}

		JSONObject next() throws InterruptedException {
			// Waits up to 5 seconds; a null means nothing arrived, and the test fails instead of
			// blocking.
			String m = received.poll(5, TimeUnit.SECONDS);
			assertNotNull(m, "no message");
			return new JSONObject(m);
		}

		void send(String text) throws IOException {
			session.getBasicRemote().sendText(text);
		}
	}

	@Test
	void localClientIsConnectedAndPingGetsPong() throws Exception {
		Client c = new Client();
		assertEquals("connected", c.next().getString("event"));
		c.send("{\"type\":\"system\",\"event\":\"ping\"}");
		JSONObject pong = c.next();
		assertEquals("system", pong.getString("type"));
		assertEquals("pong", pong.getString("event"));
		c.session.close();
	}

	@Test
	void registeredPairForwardsMessages() throws Exception {
		Client js = new Client(), vc = new Client();
		// Each client first receives its connected event, which is consumed here.
		js.next();
		vc.next();
		js.send("{\"type\":\"js-register\",\"parentId\":\"p1\"}");
		js.send("{\"type\":\"system\",\"event\":\"ping\"}"); // its pong: the registration is done
		assertEquals("pong", js.next().getString("event"));
		// A vc-register with the same parentId pairs this client with the waiting page client: js
		// is told paired, and vc receives p1 as data.
		vc.send("{\"type\":\"vc-register\",\"parentId\":\"p1\"}");
		assertEquals("paired", js.next().getString("event"));
		assertEquals("p1", vc.next().getString("data"));
		// A message from vc reaches js with its fields intact, as the cmd field shows.
		vc.send("{\"type\":\"doc\",\"cmd\":\"save\"}");
		assertEquals("save", js.next().getString("cmd"));
		// Closing one side sends peer_closed to the other.
		vc.session.close();
		assertEquals("peer_closed", js.next().getString("event"));
	}

	/** ?ts=&sig= as the browser script signs them: FNV-1a of "ts|salt". */
	static String signedQuery() {
		String ts = Long.toString(System.currentTimeMillis() / 1000);
		// FNV-1a over 32 bits: start from 0x811c9dc5, then for each character XOR in its low byte,
		// multiply by 0x01000193 and keep 32 bits.
		long h = 0x811c9dc5L;
		for (char c : (ts + "|WS_SALT_PLACEHOLDER").toCharArray())
			h = ((h ^ (c & 0xff)) * 0x01000193L) & 0xffffffffL;
		// %08x pads to eight lower-case hex digits; a hash of 0xabc becomes 00000abc.
		return "?ts=" + ts + "&sig=" + String.format("%08x", h);
	}

	@Test
	void remoteHostNeedsAWhitelistedOriginAndASignature() throws Exception {
		// powserver-allowedOrigins reaches the handshake through the context listener
		Client allowed = new Client(signedQuery(), "X-Forwarded-Host", "docs.example", "Origin", "http://localhost");
		assertEquals("connected", allowed.next().getString("event"));
		// Same signed query but an origin off the allowed list; unsigned has the allowed origin
		// but no ts and sig.
		Client other = new Client(signedQuery(), "X-Forwarded-Host", "docs.example", "Origin", "http://other.example");
		Client unsigned = new Client("", "X-Forwarded-Host", "docs.example", "Origin", "http://localhost");
		// Polls up to 50 × 100 ms, five seconds, for the server to close both refused sessions.
		for (int i = 0; i < 50 && (other.session.isOpen() || unsigned.session.isOpen()); i++)
			Thread.sleep(100);
		assertFalse(other.session.isOpen() || unsigned.session.isOpen());
		// Neither refused client received even the connected event.
		assertTrue(other.received.isEmpty() && unsigned.received.isEmpty());
	}

	@Test
	void vcRegisterWithoutPageIsClosed() throws Exception {
		Client vc = new Client();
		vc.next();
		// No page client registered under nobody, so the server closes this session.
		vc.send("{\"type\":\"vc-register\",\"parentId\":\"nobody\"}");
		for (int i = 0; i < 50 && vc.session.isOpen(); i++)
			Thread.sleep(100);
		assertFalse(vc.session.isOpen());
	}

	@Test
	void selfProbeReportsHttpCheckAndHandshake() throws Exception {
		JSONObject r = new JSONObject(app.request("GET", "/probe", null, null)[1]);
		assertTrue(r.getBoolean("ok"), r.toString());
		assertEquals("ready", r.getString("stage"));
		// The probe's HTTP check sees 404 and reports it only as a warning, while ok stays true
		// and stage is ready.
		assertEquals("404", r.getString("httpStatus"));
		assertEquals("warn", r.getString("httpLevel"));
		assertTrue(r.getString("wsUrl").endsWith("/powserver"));
	}
}
