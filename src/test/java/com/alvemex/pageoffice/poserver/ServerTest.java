/*
 * Exercises the server endpoint of a running app: the info page, posts that match nothing, an
 * encoded seal request and a missing download. encode builds a request body the way a client does,
 * and the reply is turned back with ExampleApp.unshift before its fields are checked. The app is
 * started once for all tests and stopped at the end.
 */
package com.alvemex.pageoffice.poserver;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alvemex.ExampleApp;

public class ServerTest {
	static ExampleApp app;

	@BeforeAll
	static void start() throws Exception {
		app = new ExampleApp(null);
	}

	@AfterAll
	static void stop() throws Exception {
		app.stop();
	}

	/** The byte shifting of the seal protocol, client side (the inverse of Server.decryptText). */
	public static String encode(String text) {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		// Bytes at odd positions drop by 2; bytes at even positions drop by 3 and are then XORed
		// with 73. For G at index 0: 71 − 3 = 68, and 68 ^ 73 = 13. The byte cast wraps any result
		// below zero.
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) (i % 2 != 0 ? b[i] - 2 : (b[i] - 3) ^ 73);
		// Base64 keeps the shifted bytes, which need not be valid text, intact inside the XML
		// body.
		return Base64.getEncoder().encodeToString(b);
	}

	@Test
	void infoPageFromLocalhostTellsWhereTheLicenceGoes() throws Exception {
		// Requested by localhost, the page carries the welcome text and the offline-registration
		// part.
		String[] r = app.request("GET", "/poserver.zz", null, null);
		assertEquals("200", r[0]);
		assertTrue(r[1].contains("欢迎使用 PageOffice 产品"), r[1]);
		assertTrue(r[1].contains("离线注册"), r[1]);
	}

	@Test
	void infoPageFromAnotherHostIsRefused() throws Exception {
		// Requested by IP rather than localhost, the same page answers with text pointing to
		// localhost and leaves out the offline-registration part.
		String[] r = app.request("GET", "http://127.0.0.1:" + app.port + "/poserver.zz", null, null);
		assertTrue(r[1].contains("localhost"), r[1]);
		assertFalse(r[1].contains("离线注册"), r[1]);
	}

	@Test
	void infoPostThatNoBranchMatchesAnswersEmpty() throws Exception {
		// An Info value that no branch recognises yields a 200 with an empty body.
		String[] r = app.request("POST", "/poserver.zz", "application/x-www-form-urlencoded", "Info=nothing-matches");
		assertArrayEquals(new String[] { "200", "" }, r);
	}

	@Test
	void sealRequestGetControlInfoAnswersEncrypted() throws Exception {
		// The command is encoded together with its trailing CRLF.
		String body = "<ZoomSealRequest>" + encode("GETCONTROLINFO\r\n") + "</ZoomSealRequest>";
		String[] r = app.request("POST", "/poserver.zz", "text/xml", body);
		assertEquals("200", r[0]);
		String answer = ExampleApp.unshift(r[1]);
		assertTrue(answer.startsWith("ServerTime=") && answer.contains(";SealCount="), answer);
	}

	@Test
	void bodyWithoutSealRequestAnswersEmpty() throws Exception {
		assertArrayEquals(new String[] { "200", "" }, app.request("POST", "/poserver.zz", "text/xml", "<Other>x</Other>"));
	}

	@Test
	void missingDownloadAnswersEmpty() throws Exception {
		// A download that does not exist still answers 200, just with an empty body.
		assertArrayEquals(new String[] { "200", "" }, app.request("GET", "/posetup.exe", null, null));
	}
}
