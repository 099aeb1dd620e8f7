/*
 * Drives both mobile-facing servlets through one shared app whose system path is a temp folder, so
 * every license upload lands in that folder. Each test starts with the license file deleted. The
 * registered page builds a mobile control that opens a file on disk read-only and relies on the
 * control to redirect or answer. The tests cover license upload, the link and info answers, path
 * validation, the one-time file link and refusals of files that fail the download check.
 */
package com.alvemex.moboffice;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alvemex.ExampleApp;

/** moboffice.Server at /mobserver.zz and zdfoffice.Server at /zdfserver.zz in the example app. */
class MobileServersTest {
	static final String FORM = "application/x-www-form-urlencoded";
	static final String CHROME = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 Chrome/120.0 Safari/537.36";
	/**
	 * Static, so one folder serves the whole class and exists before start() runs.
	 */
	@TempDir
	static Path sysPath;
	static ExampleApp app;

	@BeforeAll
	static void start() throws Exception {
		// The folder becomes the system-path context param, so each servlet's init points its
		// license path into it.
		app = new ExampleApp(ExampleApp.overrideXml(sysPath, "pageoffice-syspath", sysPath.toString()));
		// a user's page that opens a file on the server's disk in the mobile client
		app.addPage("/doc/mob.jsp", (req, resp) -> {
			MobOfficeCtrl ctrl = new MobOfficeCtrl(req, resp);
			ctrl.setServerPage("mobserver.zz");
			ctrl.webOpen("file://" + req.getParameter("path"), OpenModeType.docReadOnly, "Tom");
			return null;
		});
	}

	@AfterAll
	static void stop() throws Exception {
		app.stop();
	}

	@BeforeEach
	void noLicence() throws Exception {
		// Leaves no license behind from a previous test, so the file-absence checks are
		// meaningful.
		Files.deleteIfExists(sysPath.resolve("mlicense.lic"));
	}

	/**
	 * The body doubles as the failure message, so a non-200 answer shows what the server said.
	 */
	String post(String page, String body, String... headers) throws Exception {
		String[] r = app.request("POST", page, FORM, body, headers);
		assertEquals("200", r[0], r[1]);
		return r[1];
	}

	@Test
	void pagesWithoutParameters() throws Exception {
		assertTrue(app.request("GET", "/mobserver.zz", null, null)[1].contains("Moboffice 5.0"));
		assertTrue(app.request("GET", "/zdfserver.zz", null, null)[1].contains("ZDFOffice 6.0"));
		assertArrayEquals(new String[] { "200", "" }, app.request("GET", "/moboffice.js", null, null));
	}

	@Test
	void mobLicenceUploadIsStoredAndAShortOneIsNot() throws Exception {
		// The decoded text is 19 characters, below the 30-character minimum, so nothing is stored.
		assertEquals("", post("/mobserver.zz", "content=" + Util.toHexString("LicenseString=short")));
		assertFalse(Files.exists(sysPath.resolve("mlicense.lic")));
		// Text that is not hex also gets an empty reply with no file written.
		assertEquals("", post("/mobserver.zz", "content=not-hex"));
		assertFalse(Files.exists(sysPath.resolve("mlicense.lic")));
		// This server replies "ok" after storing the 26 characters that follow the prefix.
		assertEquals("ok", post("/mobserver.zz", "content=" + Util.toHexString("LicenseString=ABCDEFGHIJKLMNOPQRSTUVWXYZ")));
		assertEquals("ABCDEFGHIJKLMNOPQRSTUVWXYZ", Files.readString(sysPath.resolve("mlicense.lic")));
	}

	@Test
	void zdfLicenceUploadIsStoredAndAShortOneIsNot() throws Exception {
		assertEquals("", post("/zdfserver.zz", "content=" + Util.toHexString("LicenseString=short")));
		assertFalse(Files.exists(sysPath.resolve("mlicense.lic")));
		// 34 characters pass the length check; this server answers empty even when the write
		// succeeds.
		assertEquals("", post("/zdfserver.zz", "content=" + Util.toHexString("LicenseString=0123456789abcdefghij")));
		assertEquals("0123456789abcdefghij", Files.readString(sysPath.resolve("mlicense.lic")));
	}

	/**
	 * Reverses the _, - and . substitutions before standard Base64 decoding.
	 */
	static String fromUrlBase64(String s) {
		return new String(Base64.getDecoder().decode(s.replace('_', '+').replace('-', '/').replace('.', '=')),
				StandardCharsets.UTF_8);
	}

	@Test
	void mobAppLinkForChromeAndPlainUrlOtherwise() throws Exception {
		String body = "Info=MobAPPLink&pageurl=http%3A%2F%2Flocalhost%2Fdoc.jsp&parenturl=p&headertok=t";
		String link = post("/mobserver.zz", body, "User-Agent", CHROME, "Cookie", "JSESSIONID=abc");
		assertTrue(link.startsWith("podroid://com.alvemex.podroid/?fp="), link);
		// This server prefixes the encoded cookies with "$UTF8$", unlike the expectation for the
		// other server below.
		String cookies = "$UTF8$" + Base64.getEncoder().encodeToString("JSESSIONID=abc;".getBytes());
		assertEquals("url=http://localhost/doc.jsp;sessionid=" + cookies + ";parenturl=p;headertok=t;",
				fromUrlBase64(link.substring(link.indexOf("fp=") + 3)));
		// A user agent without the markers gets the bare page URL.
		assertEquals("http://localhost/doc.jsp", post("/mobserver.zz", body, "User-Agent", "curl/8.0"));
	}

	@Test
	void zdfInfoForAndroidAndPlainUrlOtherwise() throws Exception {
		String body = "Info=&pageurl=http%3A%2F%2Flocalhost%2Fd.jsp&serverzzrurl=s&headertok=t";
		// The marker sits inside the header, not at index 0, so the encoded bundle is returned.
		String answer = post("/zdfserver.zz", body, "User-Agent", "Mozilla/5.0 (Linux; Android 14)", "Cookie", "a=b");
		String cookies = Base64.getEncoder().encodeToString("a=b;".getBytes());
		assertEquals("url=http://localhost/d.jsp;sessionid=" + cookies + ";serverzzurl=s;headertok=t;", fromUrlBase64(answer));
		assertEquals("http://localhost/d.jsp", post("/zdfserver.zz", body, "User-Agent", "curl/8.0"));
	}

	@Test
	void setSysPathWithMissingFolderThrows() {
		// The expected message holds where the file separator is "/"; with a backslash separator
		// the other server rejects the leading slash first and reports "is invalid".
		Exception e = assertThrows(Exception.class, () -> new Server().setSysPath("/no/such/folder"));
		assertEquals("The \"/no/such/folder\" does not exist.", e.getMessage());
		e = assertThrows(Exception.class, () -> new com.alvemex.zdfoffice.Server().setSysPath("/no/such/folder"));
		assertEquals("The \"/no/such/folder\" does not exist.", e.getMessage());
	}

	@Test
	void mobOfficeCtrlLinkIsServedOnceByTheMobileServer() throws Exception {
		Path doc = Files.writeString(sysPath.resolve("report.docx"), "document bytes");
		String[] r = app.request("GET", "/doc/mob.jsp?path=" + doc, null, null);
		assertEquals("302", r[0]);
		// A fresh request to the page supplies the Location header to follow.
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(app.url("/doc/mob.jsp?path=" + doc)).openConnection();
		c.setInstanceFollowRedirects(false);
		String link = c.getHeaderField("Location");
		assertTrue(link.contains("/mobserver.zz?pgop=opendiskdoc&id="), link);
		// The first fetch returns the document's bytes.
		assertArrayEquals(new String[] { "200", "document bytes" }, app.request("GET", link, null, null));
		// The served temp copy was deleted, so the same link now fails while the original file
		// stays.
		assertEquals("500", app.request("GET", link, null, null)[0]); // the temp copy is gone
		assertTrue(Files.exists(doc));
	}

	@Test
	void mobOfficeCtrlAnswersTheAppWithEncodedXml() throws Exception {
		Path doc = Files.writeString(sysPath.resolve("letter.docx"), "x");
		// The control's own user agent gets a 200 with hex-encoded XML instead of a redirect.
		String[] r = app.request("GET", "/doc/mob.jsp?path=" + doc, null, null, "User-Agent", "POMobOfficeCtrl/5.0");
		assertEquals("200", r[0]);
		String xml = Util.hexToText(r[1].trim());
		assertTrue(xml.contains("OpenMode=\"docReadOnly\"") && xml.contains("UserName=\"Tom\""), xml);
		assertTrue(xml.contains("mobserver.zz?pgop=opendiskdoc"), xml);
	}

	@Test
	void opendiskdocRefusesWhatIsNotAPlainTempFile() throws Exception {
		// The encoded text has +, / and = replaced by -A, -S and -X to fit in the query; a file
		// outside the temp folder answers 500.
		String outside = Util.obfuscateEncode("file=/etc/hostname.docx&contenttype=text/plain&filename=h.docx")
				.replace("+", "-A").replace("/", "-S").replace("=", "-X");
		assertEquals("500", app.request("GET", "/mobserver.zz?pgop=opendiskdoc&id=" + outside, null, null)[0]);
		// A copy inside the temp folder whose extension is refused gets the plain-text refusal.
		String script = Util.obfuscateEncode("file=" + Util.copyToTemp("pom.xml") + "&contenttype=text/plain&filename=p.xml")
				.replace("+", "-A").replace("/", "-S").replace("=", "-X");
		assertTrue(app.request("GET", "/mobserver.zz?pgop=opendiskdoc&id=" + script, null, null)[1].startsWith("The file cannot be downloaded."));
		assertTrue(app.lastHeaders.get("Content-Type").get(0).startsWith("text/plain"), app.lastHeaders.toString());
	}

	@Test
	void mobOfficeCtrlPhpAnswersWithTheLinkOrTheXml() throws Exception {
		Path doc = Files.writeString(sysPath.resolve("memo.doc"), "m");
		MobOfficeCtrlPHP browser = new MobOfficeCtrlPHP();
		browser.setBaseURL("http://localhost:" + app.port + "/");
		browser.setServerPage("http://localhost:" + app.port + "/mobserver.zz");
		String link = browser.webOpen("file://" + doc, OpenModeType.docNormalEdit, "Tom");
		assertArrayEquals(new String[] { "200", "m" }, app.request("GET", link, null, null));
		// The same control without a request: a default agent gets a link that serves the file,
		// and the control's agent gets hex-encoded XML.
		MobOfficeCtrlPHP client = new MobOfficeCtrlPHP();
		client.setBaseURL("http://localhost:" + app.port + "/");
		client.setServerPage("http://localhost:" + app.port + "/mobserver.zz");
		client.setUserAgent("POMobOfficeCtrl/5.0");
		String xml = Util.hexToText(client.webOpen("file://" + doc, OpenModeType.docNormalEdit, "Tom"));
		assertTrue(xml.contains("OpenMode=\"docNormalEdit\""), xml);
	}
}
