/*
 * Drives the example app's seal features end to end. A single ExampleApp is started once for the
 * class and gets three in-process pages that call UserManager, HtmlSignSaver and HtmlSignCtrl, and
 * it is stopped after all tests. Tests reach the app over HTTP; the admin-page tests carry a
 * session cookie taken from the login reply. Results are checked in the returned HTML or directly
 * in the MariaDB seal database opened by db(). RUN is appended to user names and page IDs so rows
 * left by earlier runs do not collide with this run's rows.
 */
package com.alvemex.pageoffice.zoomseal;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alvemex.ExampleApp;
import com.alvemex.pageoffice.HtmlSignCtrl;
import com.alvemex.pageoffice.HtmlSignMode;
import com.alvemex.pageoffice.poserver.ServerTest;

/** Seal administration, the zoomseal managers, signatures and HtmlSignCtrl on the example's seal database (MariaDB). */
public class SealTest {
	/**
	 * Taken once at class load, so every name and PageID built from it is shared by all tests of
	 * one run. For example, getSignCollection on "page-"+RUN sees only the row this run inserted,
	 * which gives size 1.
	 */
	static final String RUN = Long.toString(System.nanoTime());
	static ExampleApp app;

	/** The example's seal database (posealdb-*). */
	public static Connection db() throws Exception {
		// Opens a new connection on each call, and callers close it with try-with-resources.
		return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/poseal", "poseal", "poseal");
	}

	@BeforeAll
	static void start() throws Exception {
		app = new ExampleApp(null);
		// Returns seven pipe-joined values: new id, login with the first password, login with the
		// old password after the change, login with the new one, the wrong-old change result, the
		// real change result, and exists. The test expects id|id|-1|id|false|true|id, so login and
		// exists answer with the user id and a failed login answers -1.
		app.addPage("/seal/users", (req, resp) -> {
			UserManager users = new UserManager(req);
			User user = new User();
			user.setUserName("Li Lei" + RUN);
			user.setDeptName("Office");
			user.setPassword("secret");
			int id = users.add(user);
			int login = users.login("Li Lei" + RUN, "secret");
			// The wrong-old attempt must come before the real change, because after the change
			// "secret" is no longer the current password.
			boolean wrongOld = users.changeUserPassword(id, "guess", "newer");
			boolean changed = users.changeUserPassword(id, "secret", "newer");
			return id + "|" + login + "|" + users.login("Li Lei" + RUN, "secret") + "|" + users.login("Li Lei" + RUN, "newer") + "|"
					+ wrongOld + "|" + changed + "|" + users.exists("Li Lei" + RUN);
		});
		app.addPage("/seal/signatures", (req, resp) -> {
			// get(0) and the cast rely on the test inserting a row for this PageID first; the
			// image bytes are turned into text with the platform charset.
			List list = new HtmlSignSaver(req, "page-" + RUN).getSignCollection();
			Seal seal = (Seal) list.get(0);
			return list.size() + "|" + seal.getID() + "|" + seal.getSealName() + "|" + seal.getSignerName() + "|"
					+ seal.getCertSerialNum() + "|" + new String(seal.getSealImage());
		});
		app.addPage("/seal/htmlsign.jsp", (req, resp) -> {
			HtmlSignCtrl ctrl = new HtmlSignCtrl(req);
			ctrl.setServerPage("poserver.zz");
			// Admin mode shows up in the emitted view state as SignMode="1", which the IE test
			// asserts.
			ctrl.loadToPage("SIGNATURE-DATA", HtmlSignMode.Admin, "Tom");
			return ctrl.getHtmlCode("hsctrl1");
		});
	}

	@AfterAll
	static void stop() throws Exception {
		app.stop();
	}

	static byte[] png() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Builds an all-black 120x80 image; the tests compare two separate calls byte for byte, so
		// they rely on the encoding being repeatable.
		ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** A multipart body with one file part. */
	static String[] upload(String path, String cookie, String fileName, byte[] data) throws Exception {
		// Writes the multipart body by hand as one part named sealImage, then the raw bytes, then
		// the closing boundary, and returns {status, body}.
		String boundary = "----sealtest";
		String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"sealImage\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: image/png\r\n\r\n";
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(app.url(path)).openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Cookie", cookie);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		c.getOutputStream().write(head.getBytes(StandardCharsets.UTF_8));
		c.getOutputStream().write(data);
		c.getOutputStream().write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		// getInputStream throws on an error status, so this helper suits only requests that
		// succeed.
		return new String[] { Integer.toString(c.getResponseCode()), new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8) };
	}

	@Test
	void adminLogsInAddsAListedSealDeletesItAndLogsOut() throws Exception {
		String form = "application/x-www-form-urlencoded";
		assertTrue(app.request("GET", "/loginseal.zz", null, null)[1].contains("TextPassword"));
		String[] wrong = app.request("POST", "/loginseal.zz", form, "TextUserName=admin&TextPassword=wrong");
		assertTrue(wrong[1].contains("alert('用户名或密码错误！ ')") && wrong[1].contains("TextPassword"), wrong[1]);
		// without adminseal-password no password logs in
		String password = app.context.getInitParams().remove("adminseal-password");
		try {
			assertEquals("200", app.request("POST", "/loginseal.zz", form, "TextUserName=admin&TextPassword=123456")[0]);
		} finally {
			app.context.getInitParams().put("adminseal-password", password);
		}
		String[] ok = app.request("POST", "/loginseal.zz", form, "TextUserName=admin&TextPassword=123456");
		assertEquals("302", ok[0]);
		assertTrue(app.lastHeaders.get("Location").get(0).endsWith("/adminseal.zz"));
		// Keeps only name=value of the first Set-Cookie, and every later admin request sends it
		// back.
		String cookie = app.lastHeaders.get("Set-Cookie").get(0).split(";")[0];

		// The page must later contain the literal 合同章$1, so any step that read $1 as a regex group
		// reference would fail the assertion.
		String query = "/adminseal.zz?op=upload&sealName=" + URLEncoder.encode("合同章$1", "UTF-8") + "&singerName=Wang&deptName=Legal&sealType="
				+ URLEncoder.encode("公章", "UTF-8");
		String page = upload(query, cookie, "seal.png", png())[1];
		assertTrue(page.contains("changeImgUrl('sealimage.zz?imgtype=image/png"), page);
		assertTrue(page.contains("\"合同章$1\""), page);
		String tmp = page.replaceAll("(?s).*&imgpath=([^']+)'.*", "$1");
		// Without the session cookie the image URL redirects; with the cookie it returns exactly
		// the uploaded bytes.
		assertEquals("302", app.request("GET", "/sealimage.zz?imgtype=image/png&imgpath=" + tmp, null, null)[0]);
		assertArrayEquals(png(), app.getBytes("/sealimage.zz?imgtype=image/png&imgpath=" + tmp, "Cookie", cookie));

		String add = "txtSealName=" + URLEncoder.encode("合同章$1", "UTF-8") + "&txtSignerName=Wang&SelectSealType="
				+ URLEncoder.encode("公章", "UTF-8") + "&txtDeptName=Legal&ipt_ImageType=image/png&ipt_TmpPicPath=" + tmp;
		// The add form passes the temp path from the upload, so the upload must come first; the
		// saved seal takes its image from that temp file.
		page = app.request("POST", "/adminseal.zz?op=add", form, add, "Cookie", cookie)[1];
		assertTrue(page.contains("alert('添加成功')") && page.contains(">合同章$1</a>") && page.contains("有效"), page);
		assertFalse(new java.io.File(System.getProperty("java.io.tmpdir"), java.net.URLDecoder.decode(tmp, "UTF-8")).exists()); // the upload's temp file goes
		String id = page.replaceAll("(?s).*?adminseal.zz\\?op=delete&id=(\\d+).*", "$1"); // the newest seal comes first
		// Checks that the seal's SignerID is the id of the user named Wang and that SealImage
		// holds the exact uploaded PNG.
		try (Connection db = db(); ResultSet rs = db.createStatement()
				.executeQuery("select s.SignerID, u.ID, s.SealImage from Seals s, Users u where u.UserName='Wang' and s.ID=" + id)) {
			assertTrue(rs.next());
			assertEquals(rs.getInt(2), rs.getInt(1));
			assertArrayEquals(png(), rs.getBytes(3));
		}

		// a delete without the page's token (another site's link) deletes nothing
		page = app.request("GET", "/adminseal.zz?op=delete&id=" + id, null, null, "Cookie", cookie)[1];
		// Takes the tokened delete link from the page that the tokenless delete returned; [^"]+
		// stops at the attribute's closing quote.
		String link = page.replaceAll("(?s).*?(adminseal.zz\\?op=delete&id=" + id + "&token=[^\"]+).*", "$1");
		assertTrue(link.contains("&token=") && !page.contains("alert('删除成功')"), page);
		page = app.request("GET", "/" + link, null, null, "Cookie", cookie)[1];
		assertTrue(page.contains("alert('删除成功')") && !page.contains("op=delete&id=" + id + "\""), page);
		app.request("GET", "/loginseal.zz?op=exit", null, null, "Cookie", cookie);
		// After logout the same cookie no longer opens the admin page, which redirects.
		assertEquals("302", app.request("GET", "/adminseal.zz", null, null, "Cookie", cookie)[0]);
	}

	@Test
	void uploadErrorsAreShownOnce() throws Exception {
		String[] ok = app.request("POST", "/loginseal.zz", "application/x-www-form-urlencoded", "TextUserName=ADMIN&TextPassword=123456");
		String cookie = app.lastHeaders.get("Set-Cookie").get(0).split(";")[0];
		String query = "/adminseal.zz?op=upload&sealName=a&singerName=b&deptName=c&sealType=d";
		// An .exe name with a one-byte body is turned away with the format message.
		String page = upload(query, cookie, "seal.exe", new byte[] { 1 })[1];
		assertTrue(page.contains("The file format is not allowed!"), page);
		// A form-encoded POST to the upload URL carries no file part; splitting with limit -1
		// keeps trailing pieces, so one <html> gives 2 pieces and a count of 1.
		page = app.request("POST", query, "application/x-www-form-urlencoded", "x=1", "Cookie", cookie)[1];
		assertEquals(1, page.split("<html>", -1).length - 1, page);
		assertEquals("302", ok[0]);
	}

	@Test
	void userManagerAddsUsersWhoLogInAndChangeTheirPassword() throws Exception {
		String[] r = app.request("GET", "/seal/users", null, null)[1].split("\\|");
		// Rebuilds the expected line from the returned id, because the id differs on each run.
		assertEquals(r[0] + "|" + r[0] + "|-1|" + r[0] + "|false|true|" + r[0], String.join("|", r));
	}

	@Test
	void htmlSignSaverReadsTheSignaturesOfAPage() throws Exception {
		// The image is Base64 of "img", and the saver must hand back those same three bytes.
		String xml = "<Signature><ID>7</ID><Name>Finance</Name><SealType>公章</SealType><Signer>Han Mei</Signer><AuthType>密码</AuthType>"
				+ "<DeptName>Office</DeptName><CertSN>SN-1</CertSN><Image>" + java.util.Base64.getEncoder().encodeToString("img".getBytes())
				+ "</Image></Signature>";
		try (Connection db = db(); PreparedStatement ps = db.prepareStatement("insert into HTMLSignature(SealID,PageID,Signature) values(7,?,?)")) {
			ps.setString(1, "page-" + RUN);
			// Stored through ServerTest.encode, the same encoding sealRequest uses for request
			// bodies.
			ps.setString(2, ServerTest.encode(xml));
			ps.executeUpdate();
		}
		assertEquals("1|7|Finance|Han Mei|SN-1|img", app.request("GET", "/seal/signatures", null, null)[1]);
	}

	/** A seal client's request to /poserver.zz: its lines, and the answer decoded. */
	static String sealRequest(String... lines) throws Exception {
		// Joins the lines with CRLF, encodes them, wraps them in ZoomSealRequest, and passes the
		// reply through ExampleApp.unshift.
		String body = "<ZoomSealRequest>" + ServerTest.encode(String.join("\r\n", lines)) + "</ZoomSealRequest>";
		return ExampleApp.unshift(app.request("POST", "/poserver.zz", "text/xml", body)[1]);
	}

	static String signature(String id) throws Exception {
		try (Connection db = db(); ResultSet rs = db.createStatement().executeQuery("select Signature from HTMLSignature where ID=" + id)) {
			// Returns null once the row is gone, which is how the delete is checked.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	@Test
	void sealClientSavesUpdatesAndDeletesASignatureAfterAGetSealError() throws Exception {
		try (Connection db = db()) {
			// The user is inserted with only a name and has no seal, so GETSEAL answers with
			// error=.
			db.createStatement().executeUpdate("insert into Users(UserName) values('Signer" + RUN + "')");
		}
		String user = java.util.Base64.getEncoder().encodeToString(("Signer" + RUN).getBytes(StandardCharsets.UTF_8));
		assertTrue(sealRequest("GETSEAL", user, "").startsWith("error="));
		// Sending -1 as the id saves a new row and returns its id; sending that id back updates
		// the same row and returns the same id, and delete answers with an empty string.
		String id = sealRequest("HTMLSIGNATURE_SAVE", "7", "client-" + RUN, "", "-1", "SIG1");
		assertEquals("SIG1", signature(id));
		assertEquals(id, sealRequest("HTMLSIGNATURE_SAVE", "7", "client-" + RUN, "", id, "SIG2"));
		assertEquals("SIG2", signature(id));
		assertEquals("", sealRequest("HTMLSIGNATURE_DELETE", "", id));
		assertNull(signature(id));
	}

	@Test
	void htmlSignCtrlEmitsItsStateAndTheControlForIe() throws Exception {
		// A Trident user agent counts as IE, so the control object with its classid is emitted; a
		// Chrome agent gets a not-IE message and no classid.
		String html = app.request("GET", "/seal/htmlsign.jsp", null, null, "User-Agent", "Mozilla/5.0 (Windows NT 10.0; Trident/7.0)")[1];
		String xml = ExampleApp.viewState(html, "__VIEWSTATEHSCTRL");
		assertTrue(xml.contains("SignMode=\"1\"") && xml.contains("<ServerPage>poserver.zz</ServerPage>"), xml);
		assertTrue(html.contains("id=\"ZSSIGNATURE\" value=\"SIGNATURE-DATA\""), html);
		assertTrue(html.contains("classid=\"clsid:A0755FD2") && html.contains("OCX-Version=0,0,0,0"), html);
		String other = app.request("GET", "/seal/htmlsign.jsp", null, null, "User-Agent", "Mozilla/5.0 Chrome/120")[1];
		assertTrue(other.contains("当前浏览器不是IE浏览器") && !other.contains("classid"), other);
	}
}
