/*
 * Exercises the enterprise seal managers in-process. Pages registered in @BeforeAll each build a
 * manager from the request and return pipe-joined results, which the tests split and assert.
 * Fixture rows are inserted directly into the zmseal database. Page signatures are inserted into
 * the seal database through SealTest.db(), because that is where this package's HtmlSignSaver is
 * expected to read them. RUN keeps each run's names, phone number and SealSN apart from earlier
 * rows.
 */
package com.alvemex.pageoffice.zoomsealent;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.metadata.IIOMetadataNode;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alvemex.ExampleApp;

/** The enterprise seal managers on the MariaDB databases that db/start-mariadb.sh makes. */
class ZoomSealEntTest {
	static final String URL = "jdbc:mariadb://127.0.0.1:3306/zmseal";
	static ExampleApp app;
	static final String RUN = Long.toString(System.nanoTime());

	static Connection db() throws Exception {
		return DriverManager.getConnection(URL, "zmseal", "zmseal");
	}

	/**
	 * Returns bare Base64 of a transparent ARGB PNG with no data: prefix; the stored form gains
	 * that prefix, as the image test checks.
	 */
	static String png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out);
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	@BeforeAll
	static void start() throws Exception {
		app = new ExampleApp(null);
		app.addPage("/ent/newuser", (req, resp) -> {
			User user = new User();
			user.setLoginName("login" + RUN);
			user.setUserName("Zhang");
			user.setPhoneNum(RUN);
			user.setStatus("新建");
			user.setLoginMethod("userpsw");
			user.setPassword("pw");
			// The test expects the answer to be an error: message about the signing certificate,
			// not an id.
			return Integer.toString(new UserManager(req).add(user));
		});
		app.addPage("/ent/seals", (req, resp) -> {
			// The filter is passed as SQL text; SealSN=RUN matches only the row inserted by
			// sealManagerQueriesSeals.
			List seals = new SealManager(req).getQueryCollection("where SealSN='" + RUN + "'");
			Seal seal = (Seal) seals.get(0);
			return seals.size() + "|" + seal.getSealName() + "|" + seal.getSignerName() + "|" + seal.getIsPrivateSeal();
		});
		app.addPage("/ent/signatures", (req, resp) -> {
			List list = new HtmlSignSaver(req, "ent-" + RUN).getSignCollection();
			Seal seal = (Seal) list.get(0);
			return list.size() + "|" + seal.getId() + "|" + seal.getSealName() + "|" + seal.getSealType() + "|" + seal.getSignerName()
					+ "|" + seal.getDeptName() + "|" + seal.getSealImage();
		});
		app.addPage("/ent/sealimage", (req, resp) -> {
			SealImageManager images = new SealImageManager(req);
			SealImage image = new SealImage();
			image.setImageName("round");
			image.setImageData(png(300, 200));
			// The row is read straight from the database before the delete, so the stored image
			// and thumbnail can be checked.
			int id = images.add(image);
			String data;
			try (Connection db = db(); ResultSet rs = db.createStatement().executeQuery("select ImageData, ThnImageData from SealImage where ID=" + id)) {
				rs.next();
				data = rs.getString(1) + "|" + rs.getString(2);
			}
			boolean deleted = images.delete(id);
			try {
				// The second delete of the same id is expected to throw, and its message becomes
				// the fourth field.
				images.delete(id);
				return "deleted twice";
			} catch (Exception e) {
				return data + "|" + deleted + "|" + e.getMessage();
			}
		});
		app.addPage("/ent/usersealimage", (req, resp) -> {
			UserSealImageManager images = new UserSealImageManager(req);
			UserSealImage image = new UserSealImage();
			image.setImageName("sign");
			image.setImageData(png(100, 40));
			// existsLoginName supplies the id of the user that the test inserts just before the
			// request, and add then returns an id above 0.
			image.setUserId(new UserManager(req).existsLoginName("login" + RUN));
			int id = images.add(image);
			return (id > 0) + "|" + images.delete(id);
		});
	}

	@AfterAll
	static void stop() throws Exception {
		app.stop();
	}

	@Test
	void userManagerAddEndsInTheCertificateError() throws Exception {
		String answer = app.request("GET", "/ent/newuser", null, null)[1];
		assertTrue(answer.startsWith("error: 用户数据签名失败，签章证书有误：error=CertNotFound"), answer);
		// the unsigned row is not kept, so adding again meets the same error
		assertEquals(answer, app.request("GET", "/ent/newuser", null, null)[1]);
	}

	@Test
	void sealManagerQueriesSeals() throws Exception {
		try (Connection db = db()) {
			db.createStatement().executeUpdate("insert into Seals(SealName, SignerName, SealSN, IsPrivateSeal, CreateTime, UpdateTime, Status) "
					+ "values('财务章', 'Zhang', '" + RUN + "', 1, now(), now(), '有效')");
		}
		assertEquals("1|财务章|Zhang|1", app.request("GET", "/ent/seals", null, null)[1]);
	}

	@Test
	void htmlSignSaverReadsThePageSignaturesFromTheSealDatabase() throws Exception {
		String xml = "<Signature><ID>9</ID><Name>财务章</Name><SealType>公章</SealType><Signer>Zhang</Signer><DeptName>Office</DeptName>"
				+ "<Image>aW1n</Image></Signature>";
		try (Connection db = com.alvemex.pageoffice.zoomseal.SealTest.db();
				var ps = db.prepareStatement("insert into HTMLSignature(SealID,PageID,Signature) values(9,?,?)")) {
			ps.setString(1, "ent-" + RUN);
			ps.setString(2, com.alvemex.pageoffice.poserver.ServerTest.encode(xml));
			ps.executeUpdate();
		}
		assertEquals("1|9|财务章|公章|Zhang|Office|aW1n", app.request("GET", "/ent/signatures", null, null)[1]);
	}

	@Test
	void sealImageIsStoredAt254DpiWithAThumbnailAndDeleted() throws Exception {
		String[] r = app.request("GET", "/ent/sealimage", null, null)[1].split("\\|");
		assertTrue(r[0].startsWith("data:image/png;base64,"), r[0]);
		// 22 is the length of "data:image/png;base64,", which is 5 + 9 + 8 characters.
		byte[] stored = Base64.getDecoder().decode(r[0].substring(22));
		var reader = ImageIO.getImageReadersByFormatName("png").next();
		reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(stored)));
		IIOMetadataNode dims = (IIOMetadataNode) ((IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_1.0"))
				.getElementsByTagName("HorizontalPixelSize").item(0);
		assertEquals(0.1, Double.parseDouble(dims.getAttribute("value")), 0.001); // 0.1 mm a pixel = 254 dpi
		BufferedImage thumbnail = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(r[1].substring(22))));
		// The 300 px wide source yields a thumbnail 150 px wide.
		assertEquals(150, thumbnail.getWidth());
		// The first delete returns true and the second fails with the not-found message.
		assertEquals("true|无法删除图片，该图片不存在。", r[2] + "|" + r[3]);
	}

	@Test
	void userSealImageNeedsAUserAndIsDeleted() throws Exception {
		try (Connection db = db()) {
			db.createStatement().executeUpdate("insert into Users(LoginName, UserName, Status) values('login" + RUN + "', 'Zhang', '新建')");
		}
		assertEquals("true|true", app.request("GET", "/ent/usersealimage", null, null)[1]);
	}
}
