/*
 * Servlet serving a licensing back end and a seal database for a document control. init fixes
 * licenseFilePath and creates the seat list; most request paths then call loadLicense, which
 * clears the license fields, rereads the file and recomputes hardwareId. POSTs with an Info
 * parameter run license and seat commands, the seat ones on the shared sessionEntries under
 * synchronized(this). Other POSTs carry XML whose text decryptText turns into CRLF-separated
 * command lines for the seal, log, password and signature handlers, and the reply goes back
 * through encryptText. GET serves fixed files from WEB-INF/lib, streams documents named in an
 * encoded parameter, or shows a status page gated on the server name.
 */
package com.alvemex.pageoffice.poserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.sql.BLOB;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.Base64;

public class Server extends HttpServlet {

	/**
	 * The license fields below are filled by loadLicense from fixed-width slices of the decoded
	 * license tail, and are written back in the same order when the file is rewritten.
	 */
	private String serialNo = "";
	private String hardwareId = "";
	private String licenseContent = "";
	private String licenseFilePath = "";
	private String stopped = "";
	private LinkedList sessionEntries;// 在线session列表
	// session结构为 appKey;PageOfficeCtrl的id属性值;控件标签保活时间（单位：分钟）;控件标签提交时间
	// 如果PageOfficeCtrl的id属性值已经存在，表示是同一次session会话；用控件标签保活时间替换掉session中的控件标签保活时间就行了

	private String companyName = "";
	private String trialEndDate = "";
	private String edition = "";
	private String productVersion = "";
	private String organization = "";
	private String appId = "";

	/**
	 * Database settings: with no posealdb-driver init parameter, loadLicense leaves dbDriver empty
	 * and points dbUrl at an ODBC URL for seal.mdb.
	 */
	private String dbDriver = "";
	private String dbUrl = "";
	private String dbUsername = "";
	private String dbPassword = "";

	/**
	 * Maps a character code to its 6-bit Base64 value; -1 marks characters outside the alphabet,
	 * '=' included.
	 */
	private static byte[] base64Table;// base64编码表，以备解码用

	static {
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/="
					.toCharArray();

		base64Table = new byte[256];
		// All 256 slots start at -1, so any byte value can be looked up without a range check.
		for (int i = 0; i < 256; i++) {
			base64Table[i] = -1;
		}
		// Example: 'A' maps to 0, 'a' to 26, '0' to 52, '+' to 62 and '/' to 63.
		for (int i = 'A'; i <= 'Z'; i++) {
			base64Table[i] = (byte) (i - 'A');
		}
		for (int i = 'a'; i <= 'z'; i++) {
			base64Table[i] = (byte) (i + 26 - 'a');
		}
		for (int i = '0'; i <= '9'; i++) {
			base64Table[i] = (byte) (i + 52 - '0');
		}
		base64Table['+'] = 62;
		base64Table['/'] = 63;

	}

	/**
	 * 根据操作系统执行平台命令读取本机MAC地址；参数不为空字符串时直接返回空字符串。
	 * 仅被{@link #computeMachineId()}调用
	 * 
	 * @return MAC地址
	 * @throws IOException
	 *             读取本机MAC失败时抛出
	 * 
	 */
	private static final String readMacAddress(String postAllow)
			throws IOException {
		if (!postAllow.equals(""))
		{
			return "";
		}

		// The OS name prefix picks both the command and the parser; several branches share
		// readNetworkConfigOutput and parseHwAddrAndInet, and an unmatched name raises IOException
		// naming the OS.
		String os = System.getProperty("os.name");
		try {
			if (os.startsWith(unscrambleText(""))) {
				Process process = Runtime.getRuntime().exec(
						unscrambleText(""));
				InputStream in = new BufferedInputStream(
						process.getInputStream());
				StringBuffer buf = new StringBuffer();
				for (int i = -1; (i = in.read()) != -1;)
					buf.append((char) i);
				String result = buf.toString();
				in.close();
				return parseColonSeparatedMac(result);
			} else if (os.startsWith(unscrambleText(""))) {
				String result = readNetworkConfigOutput();
				return parseHwAddrAndInet(result);
			} else if (os.startsWith(unscrambleText(""))) {
				String result = readCommandOutput();
				return findMacForHost(result);
			} else if (os.startsWith(unscrambleText(""))) {
				String result = readNetworkConfigOutput();
				return parseHwAddrAndInet(result);
			} else if (os.startsWith(unscrambleText(""))) {
				String result = readNetworkConfigOutput();
				return parseHwAddrAndInet(result);
			} else if (os.startsWith(unscrambleText(""))) {
				String result = readNetworkConfigOutput();
				return parseHwAddrAndInet(result);
			} else if (os.startsWith(unscrambleText(""))) {
				String result = readNetworkConfigOutput();
				return parseHwAddrAndInet(result);
			} else {
				throw new IOException("OS not supported : " + os);
			}
		} catch (Exception e) {
			// Every failure, parse errors included, is rewrapped as an IOException carrying only
			// the message, so the original stack trace is not kept.
			throw new IOException(e.getMessage());
		}
	}

	// 在命令输出中查找本机IP所在行之前以"ether"开头的MAC地址
	private static final String findMacForHost(final String str)
			throws ParseException {
		String ip;
		try {
			// The local host address anchors the search: the MAC returned is the last valid ether
			// line seen before the first line containing that address.
			ip = InetAddress.getLocalHost().getHostAddress();
		} catch (final UnknownHostException e) {
			e.printStackTrace();
			throw new ParseException(e.getMessage(), 0);
		}

		StringTokenizer tokenizer = new StringTokenizer(str, "\n");
		String mac = null, line;
		while (tokenizer.hasMoreTokens()) {
			boolean foundIP = (line = tokenizer.nextToken().trim()).indexOf(ip) >= 0;
			if (foundIP && mac != null)
				return mac;

			int i = line.indexOf("ether");
			// Only lines starting with ether are examined; i + 6 skips the word and the one
			// character after it.
			if (i != 0)
				continue;

			line = line.substring(i + 6).trim();
			// A candidate must be exactly 17 characters, six two-digit groups with five
			// separators, and must match the pattern.
			if (line.length() == 17 && line.matches(unscrambleText(""))) {
				mac = line;
			}
		}
		// Reaching here means no address line followed a MAC line; the whole command output goes
		// into the exception message.
		final ParseException ex;
		(ex = new ParseException("cannot read MAC address for " + ip
				+ " from [" + str + "]", 0)).printStackTrace();
		throw ex;
	}

	// 执行平台命令并返回其输出
	private static final String readCommandOutput() throws IOException {
		InputStream in;
		// The output is read until the process's stdout ends; each byte becomes one char, so
		// multi-byte text is not decoded.
		Process process = Runtime.getRuntime().exec(unscrambleText(""));

		in = new BufferedInputStream(process.getInputStream());
		StringBuffer buf = new StringBuffer();
		for (int i = -1; (i = in.read()) != -1;)
			buf.append((char) i);
		String result = buf.toString();
		in.close();
		return result;
	}

	/**
	 * 从网卡配置输出中解析MAC地址和inet地址
	 * 
	 * @param str
	 *            string to be parsed
	 * @return mac + "*" + ip + "..."
	 */
	private static final String parseHwAddrAndInet(final String str) {
		// Scans lines until both values are found: the first line holding HWaddr, or else ether,
		// gives the MAC, and the first holding inet gives the address.
		StringTokenizer tokenizer = new StringTokenizer(str, "\n");
		String mac = null, ip = null, line;
		while (tokenizer.hasMoreTokens()) {
			line = tokenizer.nextToken().trim();
			if (mac == null) {
				int i = line.indexOf("HWaddr");
				if (i < 0)
					i = line.indexOf("ether");

				if (i >= 0) {
					// i + 6 skips HWaddr exactly, or ether plus one character; the MAC is the next
					// 17 characters when at least that many remain.
					String rest = line.substring(i + 6).trim();
					if (rest.length() >= 17)
						mac = rest.substring(0, 17);
				}
			}
			if (ip == null) {
				int i = line.indexOf("inet");
				if (i >= 0) {
					String rest = line.substring(i + 4).trim();
					if (rest.length() >= 22)
						ip = rest.substring(0, 22);
				}
			}
			if (mac != null && ip != null)
				break;
		}
		// A value never found appears as the text null, for example 00:11:22:33:44:55*null...
		return mac + "*" + ip + "...";
	}

	/**
	 * 读取运行平台网卡
	 */
	private static final String readNetworkConfigOutput() throws IOException {
		Process process;
		try {
			// If the first command cannot be started, the second is tried; a failure of the second
			// propagates as IOException.
			process = Runtime.getRuntime().exec(unscrambleText(""));
		} catch (Exception e) {
			process = Runtime.getRuntime().exec(unscrambleText(""));
		}
		InputStream in = new BufferedInputStream(process.getInputStream());
		StringBuffer buf = new StringBuffer();
		for (int i; (i = in.read()) != -1;)
			buf.append((char) i);
		String result = buf.toString();
		in.close();
		return result;
	}

	/**
	 * 从命令输出中解析本机IP之前出现的、以":"分隔的MAC地址
	 * 
	 * @param str
	 *            string to be parsed
	 * @return mac + "*" + ip
	 * @throws ParseException
	 *             无法取得本机地址或找不到MAC地址时抛出
	 */
	private static final String parseColonSeparatedMac(final String str)
			throws ParseException {
		String ip;
		try {
			ip = InetAddress.getLocalHost().getHostAddress();
		} catch (final UnknownHostException e) {
			throw new ParseException(e.getMessage(), 0);
		}

		StringTokenizer tokenizer = new StringTokenizer(str, "\n");
		String line, mac = null;
		while (tokenizer.hasMoreTokens()) {
			// Here the address must end the line, and the MAC kept is the last colon-prefixed
			// 17-character value seen before that line.
			boolean hasIP = (line = tokenizer.nextToken().trim()).endsWith(ip);
			if (hasIP && mac != null)
				return mac + "*" + ip;

			int p = line.indexOf(":");
			// p <= 0 also skips lines that begin with a colon; the candidate is the trimmed text
			// after the first colon.
			if (p <= 0)
				continue;
			line = line.substring(p + 1).trim();
			if (line.length() == 17 && line.matches(unscrambleText(""))) {
				mac = line;
			}
		}
		final ParseException ex;
		(ex = new ParseException("cannot read MAC address from [" + str + "]",
				0)).printStackTrace();
		throw ex;
	}

	// 对要返回给客户端的数据进行编码

	private static String encryptText(String value) {
		// Even-indexed bytes are reduced by 3 and then XORed with 73, odd-indexed bytes are
		// reduced by 2, and the result is MIME Base64 with line breaks every 76 characters.
		// Example: "AB" is bytes 65 and 66; 65-3=62 and 62^73=119, 66-2=64, so the encoded bytes
		// are 119 and 64 and the text is d0A=. getBytes uses the platform charset.
		byte[] plainBytes = value.getBytes();
		byte[] encodedBytes = new byte[plainBytes.length];
		for (int i = 0; i < plainBytes.length; i++) {
			if (i % 2 != 0) {
				encodedBytes[i] = (byte) (plainBytes[i] - 2);
			} else {
				encodedBytes[i] = (byte) ((plainBytes[i] - 3) ^ 73);
			}

		}
		Base64.Encoder encoder = Base64.getMimeEncoder();
		return encoder.encodeToString(encodedBytes);
	}

	// 对接收到的客户端命令进行解码

	private static String decryptText(String value) {

		// Reverses encryptText: odd bytes gain 2, even bytes are XORed with 73 and then gain 3, so
		// 119 gives 62 and then 65. Text that is not valid Base64 yields an empty string instead
		// of an exception.
		Base64.Decoder decoder = Base64.getMimeDecoder();
		byte[] encodedBytes;
		try {
			encodedBytes = decoder.decode(value);

		} catch (Exception e) {
			return "";
		}
		byte[] plainBytes = new byte[encodedBytes.length];
		for (int i = 0; i < encodedBytes.length; i++) {

			if (i % 2 != 0) {
				plainBytes[i] = (byte) (encodedBytes[i] + 2);

			} else {
				int unmasked = encodedBytes[i] ^ 73;
				plainBytes[i] = (byte) (unmasked + 3);
			}

		}
		return new String(plainBytes);
	}

	private static final String scrambleText(String s) {
		String str1;

		// null stays null and an empty string stays empty.
		if (s == null)
			return null;
		int len = s.length();
		if (len == 0)
			return "";
		String str3 = s;
		int i = s.length();
		if (i == 0)
			str1 = "";
		else {
			String result = "";
			// First pass: each char becomes two chars, a code above 255 split into high and low
			// byte, anything else preceded by a zero char.
			for (int j = 0; j < i; j++) {
				String s3 = str3.substring(j, j + 1);
				int k = s3.hashCode();
				if (k > 255) {
					int m = k >> 8;
					int n = k & 0xFF;
					result = result + String.valueOf((char) m)
							+ String.valueOf((char) n);
				} else {
					int m = 0;
					result = result + String.valueOf((char) m)
							+ String.valueOf(s3);
				}
			}
			str1 = result;
		}
		str3 = str1;
		len = str1.length();
		String result = "";
		Random rr = new Random();
		// Second pass: each char is written as two hex digits, with one random decimal digit
		// inserted at position 0, 1 or 2 of the triple by index mod 3, and the result is
		// upper-cased. Example: A becomes chars 0 and 65, which give the triples r00 and 4r1, r
		// being random, so each input char costs six output chars.
		for (int i2 = 0; i2 < len; ++i2) {
			int k = str3.substring(i2, i2 + 1).hashCode();
			int m = k >> 4;
			int n = k & 0x0F;
			String sm = Integer.toHexString(m);
			String sn = Integer.toHexString(n);
			String r = Integer.toString(rr.nextInt());
			String r1 = r.substring(r.length() - 1, r.length());
			if (i2 % 3 == 0) {
				result = result + r1 + sm + sn;
			} else if (i2 % 3 == 1) {
				result = result + sm + r1 + sn;
			} else
				result = result + sm + sn + r1;
		}
		s = result;
		return s.toUpperCase();

	}

	private static final String hexPairsToString(String s) {
		String str1;
		int len;
		String s2;
		// Inverse of the first scrambleText pass: each pair of chars is joined as high byte then
		// low byte into one char, so char 0 followed by A gives (0<<8)+65, that is A. An odd
		// length returns the text -1.
		if ((len = s.length()) % 2 != 0) {
			len = -1;
			s = String.valueOf(len);
			return s;
		}
		str1 = "";
		for (int i = 0; i < s.length() / 2; i++) {
			int tmp1 = (s.charAt(i * 2) << 8) + s.charAt(i * 2 + 1);
			s2 = String.valueOf((char) tmp1);
			str1 += s2;

		}
		return str1;
	}

	// 还原 scrambleText 编码后的内容
	private static final String unscrambleText(String s) {
		if (s == null)
			return null;
		// The input is lower-cased first because hexDigitValue accepts lower-case digits only.
		int len = (s = s.toLowerCase()).length();
		if (len == 0)
			return "";
		String str1 = "";
		String str2 = "";
		// The length must be a multiple of 3, or the text -1 is returned; each triple drops its
		// random digit at position i % 3, matching scrambleText.
		if (s.length() % 3 != 0)
			return "-1";

		for (int i = 0; i < s.length() / 3; i++) {
			if (i % 3 == 0) {
				str1 = str1 + s.substring(i * 3 + 1, (i + 1) * 3);
			} else if (i % 3 == 1) {
				str1 = str1 + s.substring(i * 3, i * 3 + 1)
						+ s.substring(i * 3 + 2, (i + 1) * 3);
			} else
				str1 = str1 + s.substring(i * 3, i * 3 + 2);
		}
		// Each hex pair becomes one char and hexPairsToString then joins char pairs. Example: r00
		// and 4r1 give 00 and 41, that is chars 0 and 65, and then A.
		for (int j = 0; j < str1.length() / 2; j++) {
			int k = hexDigitValue(str1.charAt(j * 2));
			int m = hexDigitValue(str1.charAt(j * 2 + 1));
			str2 = str2 + String.valueOf((char) ((k << 4) + m));
		}
		s = hexPairsToString(str2);
		return s;

	}

	/**
	 * Returns -1 for any character that is not a lower-case hex digit.
	 */
	private static final int hexDigitValue(char c) {
		int result;
		if (c >= '0' && c <= '9')
			return c - '0';
		if (c >= 'a' && c <= 'f') {
			return c - 'a' + 10;

		}
		result = -1;
		return result;
	}

	private static String digestHex(String message) {
		// Null or empty input, or any exception, returns the text null; otherwise each digest byte
		// becomes two hex digits and the result is upper-cased.
		if (message == null || message.length() == 0) {
			return "null";

		}
		StringBuffer result = new StringBuffer();
		try {
			MessageDigest algorithm = MessageDigest
					.getInstance("");
			algorithm.update(message.getBytes());
			byte[] digestBytes = algorithm.digest();
			for (int i = 0; i < digestBytes.length; i++) {
				// Bytes below 0x10 get a leading zero, so every byte yields exactly two digits;
				// 0x0A gives 0A.
				if ((0xff & digestBytes[i]) < 0x10) {
					result.append("0"
							+ Integer.toHexString((0xFF & digestBytes[i])));
				} else {
					result.append(Integer.toHexString(0xFF & digestBytes[i]));
				}
			}

		} catch (Exception e) {
			return "null";
		}
		return result.toString().toUpperCase();

	}

	/**
	 * MIME output breaks lines every 76 characters; the MIME decoder below ignores those
	 * separators.
	 */
	private static String base64EncodeUtf8(String value) throws IOException {
		Base64.Encoder encoder = Base64.getMimeEncoder();
		return encoder.encodeToString(value.getBytes("UTF-8"));
	}

	private static String base64DecodeUtf8(String value) throws IOException {
		Base64.Decoder decoder = Base64.getMimeDecoder();
		byte[] newByte = decoder.decode(value);
		return new String(newByte, 0, newByte.length, "UTF-8");
	}

	private static String computeMachineId() {
		String info = "";

		// Joins thirteen system properties with | separators, then the MAC result or the text
		// null, and hashes the whole with digestHex; any change to these properties, such as the
		// class path or the user, changes the id.
		Properties prop = System.getProperties();
		info += prop.getProperty("os.name") + "|";
		info += prop.getProperty("os.arch") + "|";
		info += prop.getProperty("os.version") + "|";
		info += prop.getProperty("java.vm.name") + "|";
		info += prop.getProperty("java.home") + "|";
		info += prop.getProperty("java.version") + "|";
		info += prop.getProperty("java.vm.version") + "|";
		info += prop.getProperty("java.class.path") + "|";
		info += prop.getProperty("file.separator") + "|";
		info += prop.getProperty("path.separator") + "|";
		info += prop.getProperty("java.io.tmpdir") + "|";
		info += prop.getProperty("user.name") + "|";
		info += prop.getProperty("user.home") + "|";

		try {
			info += readMacAddress("localhost") + "|";
		} catch (Exception e) {

			info += "null";
		}

		info = info.trim();

		return digestHex(info + "");
	}

	@Override
	public void destroy() {
		// Drops every seat record held for clients.
		this.sessionEntries.clear();
		super.destroy();
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// sessionEntries is created here, so acquireSeat and releaseSeat rely on init having run.
		// getRealPath can return null when the application is not deployed as a directory;
		// loadLicense handles that case.
		serialNo = "";
		appId = "";
		sessionEntries = new LinkedList();
		licenseFilePath = getServletContext().getRealPath(
				unscrambleText(""));
	}

	private void loadLicense() {
		// All license fields are cleared first, so a missing or short file leaves them empty
		// rather than holding values from an earlier request.
		this.serialNo = "";
		this.hardwareId = "";
		this.stopped = "";
		this.licenseContent = "";
		this.companyName = "";
		this.trialEndDate = "";
		this.edition = "";
		this.productVersion = "";
		this.organization = "";

		String sealActiveDb = getServletContext().getRealPath(
				"/WEB-INF/lib/seal.mdb");
		// When getRealPath gave null, both paths are built from the path of the application's root
		// resource URL.
		if (licenseFilePath == null) {
			URL url;
			try {
				url = getServletContext().getResource("/");
				String path = url.getPath();
				licenseFilePath = path + "WEB-INF/lib/license.lic";
				sealActiveDb = path + "WEB-INF/lib/seal.mdb";
			} catch (MalformedURLException e) {
			}
		}
		String dwdriver = getServletContext().getInitParameter(
				"posealdb-driver");
		// Without a posealdb-driver init parameter the seal database is seal.mdb through ODBC;
		// otherwise driver, URL, user and password all come from init parameters.
		if (dwdriver == null) {
			this.dbDriver = "";
			this.dbUrl = "jdbc:odbc:driver={Microsoft Access Driver (*.mdb)};DBQ="
					+ sealActiveDb;
		} else {
			this.dbDriver = getServletContext().getInitParameter(
					"posealdb-driver");
			this.dbUrl = getServletContext().getInitParameter("posealdb-url");
			this.dbUsername = getServletContext().getInitParameter(
					"posealdb-username");
			this.dbPassword = getServletContext().getInitParameter(
					"posealdb-password");
		}

		File f = new File(this.licenseFilePath);
		if (!f.exists()) {
			licenseContent = "";
		} else {
			FileInputStream in = null;
			StringWriter sw = new StringWriter();
			byte[] bs = new byte[1024];
			int n = 0;
			try {
				in = new FileInputStream(this.licenseFilePath);
				// Each byte is written as one char, so multi-byte text in the file is not decoded.
				while ((n = in.read(bs)) > 0) {
					for (int i = 0; i < n; ++i) {
						sw.write(bs[i]);
					}
				}
				String data = sw.toString();
				// A file longer than 2430 chars is split: the last 1230 chars are the scrambled
				// tail and everything before it is licenseContent. 1230 scrambled chars decode to
				// 205, six per char, read as serialNo 0-40, stopped 40-56, companyName 56-77,
				// trialEndDate 77-96, edition 96-101, productVersion 101-105 and organization
				// 105-205, trimmed.
				if (data.length() > 2430) {
					this.licenseContent = data.substring(0,
							data.length() - 1230);
					data = unscrambleText(data.substring(data.length() - 1230));
					this.serialNo = data.substring(0, 40);
					this.stopped = data.substring(40, 56);
					this.companyName = data.substring(56, 77);
					this.trialEndDate = data.substring(77, 96);
					this.edition = data.substring(96, 101);
					this.productVersion = data.substring(101, 105);
					this.organization = data.substring(105, 205);
					this.organization = this.organization.trim();
				}
			} catch (Exception e) {
			} finally {
				try {
					sw.close();
					if (in != null)
						in.close();
				} catch (IOException e) {
				}
			}

		}
		// hardwareId is recomputed on each call, after the file has been read.
		this.hardwareId = computeMachineId();

	}

	private String acquireSeat(String info) {
		String answerCode = "";// 返回控件保活时间（秒）
		// Empty fields are kept by the -1 limit; field 1 is the appKey, 2 the caller's control id
		// and 3 the keep-alive in minutes.
		String[] infoarr = info.split(";", -1);
		String appKey = infoarr[1];

		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date now = new Date();// 当前时间

		// The list is shared by all requests, so purge, lookup and insert run under one lock.
		synchronized (this) {

			// 首先去除过期的session
			for (Iterator itrsession = sessionEntries.iterator(); itrsession
					.hasNext();) {
				String softSession = (String) itrsession.next();
				// session结构为appKey;PageOfficeCtrl的id属性值;控件标签保活时间（单位：分钟）;控件标签提交时间
				String[] sessionarr = softSession.split(";", -1);
				try {
					Date keepalivedate = format.parse(sessionarr[3]);
					long spendtime = (now.getTime() - keepalivedate.getTime())
							/ (1000);

					// An entry expires once more than minutes*60+3 seconds have passed since it
					// was stored, so keep-alive 5 allows 303 seconds; entries whose date or
					// minutes fail to parse are removed as well.
					if (spendtime > 3 + Integer.parseInt(sessionarr[2]) * 60) {
						itrsession.remove();
					}
				} catch (Exception e) {
					itrsession.remove();
				}
			}

			// 查询已经存在的session
			Iterator itrsession = sessionEntries.iterator();

			while (itrsession.hasNext()) {
				String softSession = (String) itrsession.next();
				// session结构为appKey;PageOfficeCtrl的id属性值;控件标签保活时间（单位：分钟）;控件标签提交时间
				String[] sessionarr = softSession.split(";", -1);

				// The first live entry with the same appKey decides the answer.
				if (!sessionarr[0].equals(appKey)) {
					continue;
				}

				// Same control id: the old entry is dropped and answerCode reset to its initial
				// value, so a fresh entry stamped now is added below, renewing the lease.
				if (sessionarr[1].equals(infoarr[2])) {
					// 已经存在的同一个session的消息
					itrsession.remove();
					answerCode = "";
					break;
				} else {
					try {
						Date keepalivedate = format.parse(sessionarr[3]);
						long spendtime = (now.getTime() - keepalivedate
								.getTime()) / (1000);
						// Another control holds this appKey: the answer is its id and the seconds
						// it has left, e.g. keep-alive 5 stored 100 seconds ago gives id;203, and
						// no entry is added.
						answerCode = sessionarr[1]
								+ ";"
								+ (String.valueOf(Integer
										.parseInt(sessionarr[2])
										* 60
										+ 3 - spendtime));
						// 已经存在session，反馈当前控件标签的剩余保活时间
						break;
					} catch (Exception e) {
						itrsession.remove();
					}
				}
			}
			// No holder found: appKey;controlId;minutes;now is stored and the answer is the
			// granted seconds, e.g. minutes 5 gives 300.
			if (answerCode.equals("")) {
				sessionEntries.add(appKey + ";" + infoarr[2] + ";" + infoarr[3]
						+ ";" + format.format(now));
				answerCode = String.valueOf(Integer.parseInt(infoarr[3]) * 60);
			}
		}
		return answerCode;

	}

	private String releaseSeat(String info) {
		String answerCode = "";
		// Removes only the first entry whose appKey matches field 1 of info, and returns
		// answerCode as initialised.
		String[] infoarr = info.split(";", -1);
		String appKey = infoarr[1];

		synchronized (this) {
			for (Iterator itrsession = sessionEntries.iterator(); itrsession
					.hasNext();) {
				String softSession = (String) itrsession.next();
				// session结构为appKey;PageOfficeCtrl的id属性值;控件标签保活时间（单位：分钟）;控件标签提交时间
				String[] sessionarr = softSession.split(";", -1);

				if (sessionarr[0].equals(appKey)) {
					itrsession.remove();
					break;
				}
			}
		}
		return answerCode;
	}

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws IOException {

		// An Info parameter selects the license and seat commands; the reply is written, the
		// writer closed, and the XML path below skipped.
		String info = request.getParameter("Info");
		if (info != null) {
			String code = "";
			PrintWriter out = response.getWriter();
			// The license file is reread before any Info command, so the fields reflect the file.
			loadLicense();
			if (info.length() >= 52
					&& info.substring(0, 20).equals("")) {
				// Seat replies are printed as they are, without encryptText.
				String reslt = acquireSeat(info);
				out.print(reslt);
			} else if (info.length() >= 52
					&& info.substring(0, 20).equals("")) {
				String reslt = releaseSeat(info);
				out.print(reslt);
			} else if (info.length() >= 36
					&& info.substring(0, 28).equals("")) {
				// The reply joins appId, serialNo and hardwareId (the text null when empty),
				// stopped twice and the Servlet marker with semicolons, appends encryptText of
				// everything after the first 28 chars of info, and encodes the whole with
				// encryptText.
				String reStr = "";
				reStr = reStr + appId + "" + "null" + ";";
				if(this.serialNo.length()<=0)
				{
					reStr = reStr + "null" + ";";
				}else
				{
					reStr = reStr + this.serialNo + ";";
				}
				if(this.hardwareId.length()<=0)
				{
					reStr = reStr + "null" + ";";
				}else
				{
					reStr = reStr + this.hardwareId + ";";
				}
				reStr = reStr + this.stopped + ";";
				reStr = reStr + this.stopped + ";";
				reStr = reStr + "Servlet" + ";";
				reStr = encryptText(reStr + encryptText(info.substring(28)) + "");
				
				out.print(reStr);
			} else if (info.equals("")) {
				// 返回license内容，没有时返回空字符串""
				String reStr = "";
				// The license body read by loadLicense is returned unchanged.
				if(this.licenseContent.length() <= 0)
				{
					reStr = "";
				}
				else
				{
					reStr = this.licenseContent;
				}
				out.print(reStr);
			} else if (info.equals("")) {
				this.stopped = "";
				// Rewrites the license file: the body first, then a newly scrambled tail of the
				// current fields in the order loadLicense reads them.
				try {
					FileOutputStream out1 = new FileOutputStream(
							licenseFilePath, false);
					OutputStreamWriter osw = new OutputStreamWriter(out1);
					osw.write(this.licenseContent);
					osw.write(scrambleText(this.serialNo + this.stopped
							+ this.companyName + this.trialEndDate
							+ this.edition + this.productVersion
							+ this.organization));
					osw.close();
					out1.close();
				} catch (IOException e) {
					// 写入license文件失败
				}
				out.print("");
			} else if (info.equals("")) {
				this.stopped = "";
				// Same file rewrite as the branch above.
				try {
					FileOutputStream out1 = new FileOutputStream(
							licenseFilePath, false);
					OutputStreamWriter osw = new OutputStreamWriter(out1);
					osw.write(this.licenseContent);
					osw.write(scrambleText(this.serialNo + this.stopped
							+ this.companyName + this.trialEndDate
							+ this.edition + this.productVersion
							+ this.organization));
					osw.close();
					out1.close();
				} catch (IOException e) {
					// 写入license文件失败
				}
				out.print("");
			} else if (info.equals("")) {
				this.stopped = "";
				out.print("");
			} else if (info.equals("")) {
				String result = "";
				// A non-empty parameter replaces serialNo in memory only; nothing is written, so
				// the next loadLicense restores the file's value.
				String s2 = request.getParameter("");
				if (!(s2 == null || s2.equals(""))) {
					this.stopped = "";
					this.serialNo=s2;
					result = "";
				}
				out.print(result);
			} else if (info.equals("")) {
				// Registration: s2 becomes the license body, and the tail is built from the
				// submitted values, s6 being decoded from Base64 UTF-8 to fill the organization
				// slot.
				String s2 = request.getParameter("");
				String str2 = request.getParameter("");
				String s3 = request.getParameter("");
				String s4 = request.getParameter("");
				String s5 = request.getParameter("");
				String s7 = request.getParameter("");
				String s6 = base64DecodeUtf8(request.getParameter(""));
				if (!(str2 == null || str2.equals(""))) {
					this.stopped = "";
					this.serialNo=str2;
					// The part of s5 after its third char is padded to two digits, so abc5 becomes
					// abc05.
					String year = s5.substring(3);
					if (year.length() == 1) {
						year = "0" + year;
					}
					s5 = s5.substring(0, 3) + year;
				}
				try {
					code = "";
					FileOutputStream out1 = new FileOutputStream(
							licenseFilePath, false);
					OutputStreamWriter osw = new OutputStreamWriter(out1);
					osw.write(s2);
					int iLength = s6.length();
					// 补足到100个字符
					for (int k = 0; k < (100 - iLength); k++) {
						s6 += " ";
					}
					osw.write(scrambleText(this.serialNo + this.stopped
							+ s3 + s4 + s5 + s7 + s6));
					osw.close();
					out1.close();
					code = "";
					// licenseContent changes only after the file has been written; an IOException
					// leaves it and code as they were.
					this.licenseContent = s2;
				} catch (IOException e) {
					// 写入license文件失败
				}
				out.print(code);
			}
			// out is closed on every Info path, including values that match no branch and print
			// nothing.
			out.close();

			return;
		}
		ServletInputStream ins = null;
		String xml = "";
		ins = request.getInputStream();
		try {
			Document doc;
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// The body must be XML without a DOCTYPE, and entity references are not expanded.
			factory.setFeature(
					"http://apache.org/xml/features/disallow-doctype-decl",
					true);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();

			doc = builder.parse(ins);// 解析请求XML
			ins.close();
			NodeList nodes = doc.getElementsByTagName("ZoomSealRequest");
			// A body without a ZoomSealRequest element, or one that fails to parse, gets a
			// response with no body.
			if (nodes.getLength() == 0) {
				return;
			}

			Node node;
			org.w3c.dom.Element root = doc.getDocumentElement();
			// The encoded command is the value of the root's first child; a root with no children
			// ends the request through the catch.
			node = root.getFirstChild();
			xml = node.getNodeValue();
		} catch (Exception e) {
			return;
		}
		loadLicense();
		xml = decryptText(xml);
		// Decoded commands are CRLF-separated lines: the first is the command name, matched
		// case-insensitively, and the rest are its arguments by position.
		String[] commandarr = xml.split("\r\n", -1);
		String cmdName = commandarr[0];

		String onlineResult = "";
		cmdName = cmdName.toUpperCase();
		if (cmdName.equals("TESTCONNECT")) {
			onlineResult = "";
		} else if (cmdName.equals("GETSEAL"))// 获取印章列表
		{
			onlineResult = getSealList(commandarr);
		} else if (cmdName.equals("GETCONTROLINFO"))// 获取签控件所需要的参数
		{
			// The reply is semicolon-separated key=value pairs: server time, seal count (-1 when
			// the database fails), hardware id and stopped flag, then the trial or license
			// entries, the organization in Base64 and the license body.
			String change = "ServerTime=";
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date now = new Date();// 当前时间
			change = change + format.format(now) + ";";
			change = change + "SealCount=" + String.valueOf(countSeals()) + ";";
			change = change + "HardID=" + this.hardwareId + ";";

			change = change + "Stopped=" + this.stopped + ";";
			// A trial end date, or having no license body, both report the same fixed Trial value.
			if (!this.trialEndDate.equals("")) {
				change = change + "Trial="
						+ (String) "615A80D2000000000812" + ";";
			} else if (!this.licenseContent.equals("")) {
				change = change + (String) "";
			} else {
				change = change + "Trial="
						+ (String) "615A80D2000000000812" + ";";
			}
			change = change + "Org=" + base64EncodeUtf8(organization) + ";";
			change = change
					+ (String) ""
					+ licenseContent + ";";
			onlineResult = change;

		} else if (cmdName.equals("LOG_ADDSEALOK"))// 记录印章使用情况
		{
			onlineResult = addSealLog(commandarr);
		} else if (cmdName.equals("CHANGE_USERPSW"))// 修改印章应用系统用户密码
		{
			onlineResult = changePassword(commandarr);
		} else if (cmdName.equals("HTMLSIGNATURES_LOAD"))// 加载Html格式正文签名
		{
			onlineResult = loadHtmlSignatures(commandarr);
		} else if (cmdName.equals("HTMLSIGNATURE_SAVE"))// 保存手写签名信息到服务器上
		{
			// A database URL containing oracle gets the BLOB-based save; any other gets the
			// string-based one.
			onlineResult = this.dbUrl.toLowerCase().indexOf("oracle") >= 0 ? saveHtmlSignatureOracle(commandarr)
					: saveHtmlSignature(commandarr);
		} else if (cmdName.equals("HTMLSIGNATURE_DELETE"))// 删除Html格式正文签名
		{
			onlineResult = deleteHtmlSignature(commandarr);
		}
		// A command that matches no branch leaves onlineResult as initialised, which is still
		// encoded and sent.
		String data = encryptText(onlineResult);
		PrintWriter out = response.getWriter();
		out.print(data);
		out.close();
		return;
	}

	/**
	 * Wraps query in the delimiter so the first and last pairs match like the others, then returns
	 * the text between name= and the next delimiter. Example: a=1&file=x.doc with name file gives
	 * x.doc; name le does not match file, because the delimiter must come right before the name.
	 */
	private static String extractParam(String query, String name, String delim) {
		String value = "";
		query = delim + query + delim;
		String tag = delim + name + "=";
		int i = query.indexOf(tag);
		if (i >= 0) {
			String rest = query.substring(i + tag.length());
			i = rest.indexOf(delim);
			if (i >= 0) {
				value = rest.substring(0, i);
			}
		}
		return value;
	}

	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		String url = request.getRequestURL().toString();
		// Fixed downloads: the URL suffix picks a file under WEB-INF/lib, sent as an attachment;
		// when the resource cannot be opened the method returns without writing.
		if (url.endsWith("/pageoffice.cab")) {
			InputStream in = this.getServletContext().getResourceAsStream(
					"/WEB-INF/lib/pageoffice.cab");
			if (in != null) {
				response.reset();
				response.setContentType("application/octet-stream");
				response.addHeader("Content-Disposition",
						"attachment; filename=pageoffice.cab;");
				OutputStream out = response.getOutputStream();
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
				out.flush();
				out.close();
				in.close();
			}
			return;
		} else if (url.endsWith("/popdf.cab")) {
			InputStream in = this.getServletContext().getResourceAsStream(
					"/WEB-INF/lib/popdf.cab");
			if (in != null) {
				response.reset();
				response.setContentType("application/octet-stream");
				response.addHeader("Content-Disposition",
						"attachment; filename=popdf.cab;");
				OutputStream out = response.getOutputStream();
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
				out.flush();
				out.close();
				in.close();
			}
			return;
		} else if (url.endsWith("/sealsetup.exe")) {
			InputStream in = this.getServletContext().getResourceAsStream(
					"/WEB-INF/lib/sealsetup.exe");
			if (in != null) {
				response.reset();
				response.setContentType("application/octet-stream");
				response.addHeader("Content-Disposition",
						"attachment; filename=sealsetup.exe;");
				OutputStream out = response.getOutputStream();
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
				out.flush();
				out.close();
				in.close();
			}
			return;
		} else if (url.endsWith("/posetup.exe")) {
			InputStream in = this.getServletContext().getResourceAsStream(
					"/WEB-INF/lib/posetup.exe");
			if (in != null) {
				response.reset();
				response.setContentType("application/octet-stream");
				response.addHeader("Content-Disposition",
						"attachment; filename=posetup.exe;");
				// Only this and the seal_logo.jpg download declare Content-Length, taken from
				// available().
				response.setContentLength(in.available());
				OutputStream out = response.getOutputStream();
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
				out.flush();
				out.close();
				in.close();
			}
			return;
		} else if (url.endsWith("/seal_logo.jpg")) {
			InputStream in = this.getServletContext().getResourceAsStream(
					"/WEB-INF/lib/seal_logo.jpg");
			if (in != null) {
				response.reset();
				response.setContentType("application/octet-stream");
				response.addHeader("Content-Disposition",
						"attachment; filename=seal_logo.jpg;");
				response.setContentLength(in.available());
				OutputStream out = response.getOutputStream();
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
				out.flush();
				out.close();
				in.close();
			}
			return;
		}
		String posevent = request.getParameter("pgop");

		String regparam = request.getParameter("");
		if (regparam != null && regparam.length() > 0) {

			regparam = regparam.replace("", "+")
					.replace("", "/").replace("", "=");
			String reg = decryptText(regparam);
			if (posevent != null && posevent.equals("createnewdoc")) {
				// The decoded text is an &-separated query naming file, filename and contenttype;
				// all three must be non-empty, or the request falls through to the status page.
				String filepath = extractParam(reg, "file", "&");
				String filename = extractParam(reg, "filename", "&");
				String contenttype = extractParam(reg, "contenttype", "&");
				if (filepath.length() > 0 && contenttype.length() > 0
						&& filename.length() > 0) {
					// Slashes and backslashes are stripped, so the name resolves as a class
					// resource relative to this class's package.
					filepath = filepath.replace("\\", "");
					filepath = filepath.replace("/", "");
					InputStream in = this.getClass().getResourceAsStream(
							filepath);

					response.reset();
					response.setContentType(contenttype);
					response.addHeader("Content-Disposition",
							"attachment; filename=" + filename + ";");
					// Headers are set before the stream is checked, so a resource that cannot be
					// found gives an empty attachment and a console message.
					if (in != null) {
						OutputStream out = response.getOutputStream();
						byte[] buffer = new byte[1024];
						int len = 0;
						while ((len = in.read(buffer)) > 0) {
							out.write(buffer, 0, len);
						}
						out.flush();
						out.close();
						in.close();
					} else {
						System.out.println("" + filepath + ""); }
						
					return;
				}

			} else if (posevent != null && posevent.equals("opendiskdoc")) {
				String filepath = extractParam(reg, "file", "&");
				String filename = extractParam(reg, "filename", "&");
				String contenttype = extractParam(reg, "contenttype", "&");
				if (filepath.length() > 0 && contenttype.length() > 0
						&& filename.length() > 0) {

					// The file value is opened directly from the filesystem; a file that cannot be
					// opened throws out of doGet before any header is set.
					FileInputStream in = new FileInputStream(filepath);
					response.reset();
					response.setContentType(contenttype);
					response.addHeader("Content-Disposition",
							"attachment; filename="
									+ URLEncoder.encode(filename,
											"UTF-8") + ";");
					OutputStream out = response.getOutputStream();
					byte[] buffer = new byte[1024];
					int len = 0;
					while ((len = in.read(buffer)) > 0) {
						out.write(buffer, 0, len);
					}
					out.flush();
					out.close();
					in.close();

					return;
				}
			}

		}

		loadLicense();
		String posarch = "";
		String posver = "";

		String servername = request.getServerName().toLowerCase();
		// Requests whose server name is not one of the two accepted names get only a fixed notice,
		// never the license details below.
		if ((!servername.equals("")) && (!servername.equals("localhost"))) {
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			out.println("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" /></head><body>");
			out.println("<p>出于安全考虑，您只能在Web服务器上通过localhost方式来查看本页显示的PageOffice系统信息。</p></body></html>");
			out.close();
			return;
		}

		if (this.licenseContent.equals("")) {

			posver = posver
					+ "";

			posver = posver
					+ "<p>如果您使用<strong>离线注册</strong>，<br>请把获取的 license 文件放到此处：\""
					+ licenseFilePath.substring(0,
							licenseFilePath.length() - 11) + "";
		} else {

			// The edition field is turned into a label by text replacement, with zeros removed.
			String strType = this.edition;
			strType = strType.replace("", "Enterprise ");
			strType = strType.replace("", "Professional ");
			strType = strType.replace("", "Standard ");
			strType = strType.replace("0", "");
			posver = posver + "" + this.companyName + ""
				+ strType;
			if (!this.trialEndDate.equals("")) {
				posver = posver
						+ "<br>此产品是<span style=\"color:Red;\">试用版</span>，试用结束时间是 "
						+ this.trialEndDate + ".";
			}
			posver = posver
			+ "" + licenseFilePath+ "";
		}

		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.println("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" /></head><body>");
		out.println("<div><h3>欢迎使用 PageOffice 产品</h3>");
		out.println("" + posver);
		out.println("");
		if (posarch.length() <= 0) {
			posarch = "";
		}
		out.println("" + posarch);
		out.println("</div></body></html>");
		out.close();
	}

	private boolean verifySealCode(Connection conn, int sealId) {
		boolean ret = false;
		try {

			// Recomputes a seal's check value from its row and compares it with VCode; on a
			// mismatch the seal's Status is set to 无效 in the database.
			String sql = "select SealName,SealType,SignerName,SignerID,DeptID,DeptName,";
			sql += "CreateTime,UpdateTime,Status,Description,AuthType,IssueTo,IssueBy,CertSerialNum,ValidFrom,ValidTo,CertPKCS7,SealImage,SealImageType,VCode from Seals ";
			sql += "Where ID=" + sealId;

			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);

			if (rs.next()) {
				// The hashed text is the id, then fourteen columns in a fixed order, then the
				// image as MIME Base64; a null column appends the text null, and changing the
				// order or the columns changes every hash.
				StringBuilder plaincode = new StringBuilder();
				plaincode.append(sealId);
				plaincode.append(rs.getString("SealName"));
				plaincode.append(rs.getString("SealType"));
				plaincode.append(rs.getString("SignerName"));
				plaincode.append(rs.getString("SignerID"));
				plaincode.append(rs.getString("DeptID"));
				plaincode.append(rs.getString("DeptName"));
				plaincode.append(rs.getString("Status"));
				plaincode.append(rs.getString("AuthType"));
				plaincode.append(rs.getString("IssueTo"));
				plaincode.append(rs.getString("IssueBy"));
				plaincode.append(rs.getString("CertSerialNum"));
				plaincode.append(rs.getString("ValidFrom"));
				plaincode.append(rs.getString("ValidTo"));
				plaincode.append(rs.getString("CertPKCS7"));
				// URLs containing oracle read the image through the driver's BLOB stream, others
				// through getBytes; both encode it the same way before hashing.
				if (this.dbUrl.toLowerCase().indexOf("oracle") >= 0) {

					BLOB blob = (BLOB) rs
							.getBlob("SealImage");
					BufferedInputStream in = new BufferedInputStream(blob
							.getBinaryStream());
					ByteArrayOutputStream outstream = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int len = 0;
					while ((len = in.read(buffer)) != (-1)) {
						outstream.write(buffer, 0, len);
					}
					byte[] imageBytes = outstream.toByteArray();
					if (imageBytes != null) {
						Base64.Encoder encoder = Base64.getMimeEncoder();
						String imgbase64 = encoder.encodeToString(imageBytes);
						plaincode.append(imgbase64);
					}
					in.close();
					outstream.close();
				} else {
					byte[] imgbytes = rs.getBytes("SealImage");
					if (imgbytes != null) {
						Base64.Encoder encoder = Base64.getMimeEncoder();
						String imgbase64 = encoder.encodeToString(imgbytes);
						plaincode.append(imgbase64);
					}
				}
				plaincode.append("");
				String code = plaincode.toString();
				// The text is hashed as UTF-8 with SHA-1, one formatted string per digest byte.
				byte[] bts = code.getBytes("UTF-8");
				MessageDigest algorithm = MessageDigest.getInstance("SHA-1");
				algorithm.update(bts);
				byte[] encodedbts = algorithm.digest();
				String strBuilder = "";
				for (int i = 0; i < encodedbts.length; i++) {
					strBuilder += (String.format("", encodedbts[i]));
				}
				// A null VCode never matches, so such a seal is marked invalid too.
				if (strBuilder.equals(rs.getString("VCode"))) {
					ret = true;
				} else {
					rs.close();
					stmt.close();
					sql = "update Seals set Status='无效' where ID=" + sealId;
					Statement stmt1 = conn.createStatement();
					stmt1.executeUpdate(sql);
					stmt1.close();
				}

			} else {
				rs.close();
				stmt.close();
			}
		} catch (Exception e) {

		}

		return ret;
	}

	private String getSealList(String[] commandarr) {
		String username = commandarr[1];
		String appKey = commandarr[2];
		String sealxml = null;
		try {
			username = base64DecodeUtf8(username);
			Class.forName(dbDriver);
			Connection conn = null;
			if (dbUrl.toLowerCase().indexOf("microsoft access") >= 0) {
				Properties prop = new Properties();
				prop.put("charSet", "");
				conn = DriverManager.getConnection(dbUrl, prop);
			} else {
				conn = DriverManager.getConnection(dbUrl, dbUsername,
						dbPassword);
			}
			String sql = null;
			// An empty password looks the user up by name alone; otherwise the stored Password is
			// compared with the digestHex value of the given one.
			if (appKey.equals("")) {
				sql = "select ID from Users Where UserName=?";
			} else {
				sql = "select ID from Users Where UserName=? and Password=?";
			}
			PreparedStatement pstmt = conn.prepareStatement(sql);
			if (appKey.equals("")) {
				pstmt.setString(1, username);
			} else {
				pstmt.setString(1, username);
				pstmt.setString(2, digestHex(appKey + ""));
			}
			ResultSet rs = pstmt.executeQuery();
			// No matching user gives NotFound; otherwise the user's seals are selected by
			// SignerID, leaving out rows with status 申请.
			if (rs.next()) {
				String userid = rs.getString("");
				rs.close();
				pstmt.close();
				// 先把用户的印章列表返回去
				Statement stmt = conn.createStatement();
				// 选择出所有用户印章
				sql = "select SealImage, ID, SealName,SealType,SignerName,AuthType,DeptName,Status,CertSerialNum,ValidFrom,ValidTo,IssueTo from Seals Where SignerID="
						+ userid + " and Status<>'申请'";
				ResultSet srs = stmt.executeQuery(sql);
				StringBuffer bufxml = new StringBuffer();
				bufxml.append("<?xml version=\"1.0\" encoding=\"gb2312\"?>\r\n");
				bufxml.append("<Root>\r\n");
				bufxml.append("<ZoomSealList>\r\n");
				// Each seal becomes a ZoomSeal element of Field children; text fields are Base64
				// UTF-8, certificate serial and dates are written raw, and null columns as empty
				// fields.
				while (srs.next()) {
					bufxml.append("<ZoomSeal>");
					int sealid = srs.getInt("");
					// 记录的ID
					bufxml.append("<Field Name=\"ID\">"
							+ String.valueOf(sealid) + "</Field>");
					// 印章名称
					bufxml.append("<Field Name=\"Name\">"
							+ base64EncodeUtf8(srs.getString("SealName"))
							+ "</Field>");
					// 印章类型
					bufxml.append("<Field Name=\"SealType\">"
							+ base64EncodeUtf8(srs.getString("SealType"))
							+ "</Field>");
					// 签名者名称
					bufxml.append("<Field Name=\"Signer\">"
							+ base64EncodeUtf8(srs.getString("SignerName"))
							+ "</Field>");
					// 授权类型
					bufxml.append("<Field Name=\"AuthType\">"
							+ base64EncodeUtf8(srs.getString("AuthType"))
							+ "</Field>");
					// 岗位名称
					bufxml.append("<Field Name=\"DeptName\">"
							+ base64EncodeUtf8(srs.getString("DeptName"))
							+ "</Field>");
					// 对印章防篡改代码进行校验
					if (verifySealCode(conn, sealid)) {
						// 印章状态
						bufxml.append("<Field Name=\"Status\">"
								+ base64EncodeUtf8(srs.getString("Status"))
								+ "</Field>");
					} else {
						bufxml.append("<Field Name=\"Status\">"
								+ base64EncodeUtf8("") + "</Field>");
					}
					// 数字证书
					String tmpstr = srs.getString("CertSerialNum");
					if (tmpstr != null) {
						bufxml.append("<Field Name=\"CertSerialNum\">" + tmpstr
								+ "</Field>");
					} else {
						bufxml.append("<Field Name=\"CertSerialNum\"></Field>");
					}
					tmpstr = srs.getString("ValidFrom");
					if (tmpstr != null) {
						bufxml.append("<Field Name=\"ValidFrom\">" + tmpstr
								+ "</Field>");
					} else {
						bufxml.append("<Field Name=\"ValidFrom\"></Field>");
					}

					tmpstr = srs.getString("ValidTo");
					if (tmpstr != null) {
						bufxml.append("<Field Name=\"ValidTo\">" + tmpstr
								+ "</Field>");
					} else {
						bufxml.append("<Field Name=\"ValidTo\"></Field>");
					}

					tmpstr = srs.getString("IssueTo");
					if (tmpstr != null) {
						bufxml.append("<Field Name=\"IssueTo\">"
								+ base64EncodeUtf8(tmpstr) + "</Field>");
					} else {
						bufxml.append("<Field Name=\"IssueTo\"></Field>");
					}
					// 印章图片数据
					String base64imageString = "";
					if (dbUrl.toLowerCase().indexOf("oracle") >= 0) {
						BLOB blob = (BLOB) srs
								.getBlob("SealImage");
						BufferedInputStream in = new BufferedInputStream(blob
								.getBinaryStream());
						ByteArrayOutputStream outstream = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int len = 0;
						while ((len = in.read(buffer)) != (-1)) {
							outstream.write(buffer, 0, len);
						}
						byte[] imageBytes = outstream.toByteArray();
						if (imageBytes != null) {
							Base64.Encoder encoder = Base64.getMimeEncoder();
							base64imageString = encoder.encodeToString(imageBytes);
						}
						in.close();
						outstream.close();
					} else {
						byte[] imgbytes = srs.getBytes("SealImage");
						if (imgbytes != null) {
							Base64.Encoder encoder = Base64.getMimeEncoder();
							base64imageString = encoder.encodeToString(imgbytes);
						}
					}
					bufxml.append("<Field Name=\"SealImage\">"
							+ base64imageString + "</Field>");
					bufxml.append("</ZoomSeal>\r\n");
				}
				bufxml.append("</ZoomSealList>\r\n");
				srs.close();
				// Root certificates follow the seals, each as the attributes of one RootCert
				// element.
				bufxml.append("<RootCertList>\r\n");
				srs = stmt
						.executeQuery("select ID,CertName,CreateTime,Description,CertSerialNum,ValidFrom,ValidTo,CertPKCS7 from RootCerts ");
				while (srs.next()) {
					bufxml.append("<RootCert CertName=\""
							+ base64EncodeUtf8(srs.getString("CertName"))
							+ "\" SerialNum=\""
							+ srs.getString("CertSerialNum")
							+ "\" CertPKCS7=\"" + srs.getString("CertPKCS7")
							+ "\"></RootCert>\r\n");
				}
				bufxml.append("</RootCertList>\r\n");
				bufxml.append("</Root>\r\n");
				srs.close();
				stmt.close();
				sealxml = bufxml.toString();
			} else {
				rs.close();
				pstmt.close();
				sealxml = "NotFound";
			}
			conn.close();
		} catch (Exception e) {
			// Errors come back as error= followed by the exception message.
			sealxml = "error=" + e.getMessage();
		}
		return sealxml;
	}

	private String changePassword(String[] commandarr) {
		String result = "error";
		String username = commandarr[1];
		String oldpsw = commandarr[2];
		String newpsw = commandarr[3];
		try {
			username = base64DecodeUtf8(username);
			Class.forName(dbDriver);
			Connection conn = null;
			if (this.dbUrl.toLowerCase().indexOf("microsoft access") >= 0) {
				Properties prop = new Properties();
				prop.put("charSet", "");
				conn = DriverManager.getConnection(dbUrl, prop);
			} else {
				conn = DriverManager.getConnection(dbUrl, this.dbUsername,
						this.dbPassword);
			}

			PreparedStatement pstmt = conn
					.prepareStatement("select ID from Users Where UserName=? and Password=?");
			pstmt.setString(1, username);
			// The old password is checked by comparing digestHex values; a wrong name or password
			// gives NotFound.
			pstmt.setString(2, digestHex(oldpsw + ""));
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				int userid = rs.getInt("");
				rs.close();
				pstmt.close();
				pstmt = conn
						.prepareStatement("update Users set Password=? where ID=?");
				pstmt.setString(1, digestHex(newpsw + ""));
				pstmt.setInt(2, userid);
				int flag = pstmt.executeUpdate();// 执行UPDATE语句的时候，flag的值为修改的记录数
				// Success needs exactly one updated row; any other count leaves result as error.
				if (flag == 1) {
					result = "";
				}
			} else {
				result = "NotFound";
				rs.close();
			}
			pstmt.close();
			conn.close();
		} catch (Exception e) {
			result = "error=" + e.getMessage();
		}
		return result;
	}

	/**
	 * 保存印章日志
	 * 
	 * @param actions
	 *            请求命令参数
	 * @return 成功时返回空字符串，失败时返回错误信息
	 * 
	 */
	private String addSealLog(String[] actions) {
		String result = null;
		// Argument lines: seal id, date-time text, file name in Base64 and page count in Base64.
		String sealId = actions[1];
		String dateTime = actions[2];
		String fileName = actions[3];
		String pageCount = actions[4];
		try {
			fileName = base64DecodeUtf8(fileName);
			pageCount = base64DecodeUtf8(pageCount);
			// 拼接到SQL中的客户端参数先做校验和转义
			sealId = String.valueOf(Integer.parseInt(sealId));
			// sealId is reparsed as an int, so a non-number fails with error=, and doubled quotes
			// keep the text values inside the SQL string literals built below.
			dateTime = dateTime.replace("'", "''");
			fileName = fileName.replace("'", "''");
			Class.forName(dbDriver);
			Connection conn = null;
			if (this.dbUrl.toLowerCase().indexOf("microsoft access") >= 0) {
				Properties prop = new Properties();
				prop.put("charSet", "");
				conn = DriverManager.getConnection(dbUrl, prop);
			} else {
				conn = DriverManager.getConnection(dbUrl, this.dbUsername,
						this.dbPassword);
			}

			Statement stm = conn.createStatement();
			String sealsql = "SELECT ID, SealName,DeptID,DeptName,SignerName,CertSerialNum,IssueTo,IssueBy from Seals Where ID="
					+ sealId;
			ResultSet sealrs = stm.executeQuery(sealsql);
			// Only an existing seal produces a log row, its descriptive columns copied from the
			// Seals row; an unknown id still reports success.
			if (sealrs.next()) {
				String sql = "";
				if (this.dbUrl.toLowerCase().indexOf("oracle") >= 0) {
					sql = "Insert into SealLog(ID,OPDate,OPType,SealName,SealID,DeptID,DeptName,SignerName,CertSerialNum,IssueTo,IssueBy,FileName) values(";
					// On oracle the ID comes from SealLog_Seq and the date goes through TO_DATE
					// with the yyyy-mm-dd hh24:mi:ss mask; the other branch leaves ID out and
					// passes the date as a plain string literal.
					sql += "SealLog_Seq.nextval,TO_DATE('" + dateTime
							+ "','yyyy-mm-dd hh24:mi:ss'),";
					if (pageCount == "") {
						sql += "" + sealrs.getString("SealName") + "',";
					} else {
						sql += "" + sealrs.getString("SealName") + "',";
					}
					sql += sealId + "," + sealrs.getString("DeptID") + ",'"
							+ sealrs.getString("DeptName") + "','"
							+ sealrs.getString("SignerName") + "','"
							+ sealrs.getString("CertSerialNum") + "','"
							+ sealrs.getString("IssueTo") + "','"
							+ sealrs.getString("IssueBy") + "','" + fileName
							+ "')";
				} else {
					sql = "Insert into SealLog(OPDate,OPType,SealName,SealID,DeptID,DeptName,SignerName,CertSerialNum,IssueTo,IssueBy,FileName) values(";
					sql += "'" + dateTime + "',";
					if (pageCount == "") {
						sql += "" + sealrs.getString("SealName") + "',";
					} else {
						sql += "" + sealrs.getString("SealName") + "',";
					}
					sql += sealId + "," + sealrs.getString("DeptID") + ",'"
							+ sealrs.getString("DeptName") + "','"
							+ sealrs.getString("SignerName") + "','"
							+ sealrs.getString("CertSerialNum") + "','"
							+ sealrs.getString("IssueTo") + "','"
							+ sealrs.getString("IssueBy") + "','" + fileName
							+ "')";
				}
				sealrs.close();
				stm.executeUpdate(sql);
			} else {
				sealrs.close();
			}

			result = "";
			stm.close();
			conn.close();
		} catch (Exception e) {
			result = "error=" + e.getMessage();
		}
		return result;
	}

	/**
	 * 返回印章数量，失败时返回-1
	 */
	private int countSeals() {
		int ret = -1;
		try {

			Class.forName(dbDriver);
			Connection conn = null;
			if (this.dbUrl.toLowerCase().indexOf("microsoft access") >= 0) {
				Properties prop = new Properties();
				prop.put("charSet", "");
				conn = DriverManager.getConnection(dbUrl, prop);
			} else {
				conn = DriverManager.getConnection(dbUrl, this.dbUsername,
						this.dbPassword);
			}
			// Counts every row in Seals; any failure, a driver or connection error included, gives
			// -1, which GETCONTROLINFO reports as SealCount.
			String sql = "select Count(1) as SC from Seals";
			Statement stm = conn.createStatement();
			ResultSet rs2 = stm.executeQuery(sql);

			if (rs2.next()) {
				ret = rs2.getInt(1);
			}
			rs2.close();
			stm.close();
			conn.close();
		} catch (Exception e) {
			ret = -1;
		}
		return ret;
	}

	/**
	 * 加载手写签名
	 * 
	 * @param actions
	 *            请求命令参数
	 * @return XML格式，失败时返回错误信息
	 * 
	 */
	private String loadHtmlSignatures(String[] actions) {
		String sealxml = null;
		String pageid = actions[1];
		try {
			Class.forName(dbDriver);
			Connection conn = null;
			if (this.dbUrl.toLowerCase().indexOf("microsoft access") >= 0) {
				Properties prop = new Properties();
				prop.put("charSet", "");
				conn = DriverManager.getConnection(dbUrl, prop);
			} else {
				conn = DriverManager.getConnection(dbUrl, this.dbUsername,
						this.dbPassword);
			}
			String sql = "select ID, SealID, Signature from HTMLSignature Where PageID=?";
			PreparedStatement pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, pageid);
			ResultSet rs = pstmt.executeQuery();
			StringBuffer bufxml = new StringBuffer();
			bufxml.append("<?xml version=\"1.0\" encoding=\"gb2312\"?>\r\n");
			bufxml.append("<Root>\r\n");
			bufxml.append("<ZoomSealList>\r\n");
			while (rs.next()) {
				bufxml.append("<ZoomSeal>");
				// 记录的ID
				bufxml.append("<Field Name=\"ID\">" + rs.getInt("")
						+ "</Field>");
				// 印章ID
				bufxml.append("<Field Name=\"SealID\">"
						+ rs.getString("SealID") + "</Field>");
				// 签章图片
				byte[] imgbytes = rs.getBytes("Signature");
				// Signature bytes are returned as text in the platform charset, since saves store
				// the Base64 text itself; a null column throws and the reply becomes error=.
				String base64imageString = new String(imgbytes, 0,
						imgbytes.length);
				bufxml.append("<Field Name=\"Signature\">" + base64imageString
						+ "</Field>");
				bufxml.append("</ZoomSeal>\r\n");
			}
			bufxml.append("</ZoomSealList>\r\n");
			rs.close();
			bufxml.append("</Root>\r\n");
			pstmt.close();
			conn.close();
			sealxml = bufxml.toString();
		} catch (Exception e) {
			sealxml = "error=" + e.getMessage();
		}
		return sealxml;
	}

	/**
	 * 保存手写签名到数据库
	 * 
	 * @param actions
	 *            请求命令参数
	 * @return 签名记录ID，失败时返回错误信息
	 * 
	 */
	private String saveHtmlSignature(String[] actions) {
		String result = null;
		// Argument lines: 1 seal id, 2 page id, 4 signature id, 5 image data in Base64.
		String sealId = actions[1];
		String pageId = actions[2];
		String signatureId = actions[4];
		String imageDataBase64 = actions[5];
		try {
			Class.forName(dbDriver);
			Connection conn = null;
			if (this.dbUrl.toLowerCase().indexOf("microsoft access") >= 0) {
				Properties prop = new Properties();
				prop.put("charSet", "");
				conn = DriverManager.getConnection(dbUrl, prop);
			} else {
				conn = DriverManager.getConnection(dbUrl, this.dbUsername,
						this.dbPassword);
			}
			// Signature id -1 means insert; any other value updates that row's image and echoes
			// the id back.
			if (signatureId.equals("-1")) {
				StringBuffer bufsql = new StringBuffer();
				bufsql.append("insert into HTMLSignature(");
				bufsql.append("SealID,PageID,Signature)");
				bufsql.append(" values (");
				bufsql.append("?,?,?)");
				PreparedStatement pstmt = conn.prepareStatement(bufsql
						.toString());
				pstmt.setString(1, sealId);
				pstmt.setString(2, pageId);
				pstmt.setString(3, imageDataBase64);
				pstmt.executeUpdate();
				pstmt.close();

				Statement stm2 = conn.createStatement();
				// The new id is read with SELECT @@IDENTITY on the same connection; if no row
				// comes back the reply is -1.
				ResultSet rs = stm2.executeQuery("SELECT @@IDENTITY");
				int id = -1;
				if (rs.next()) {
					id = rs.getInt(1);
					rs.close();
					stm2.close();
				} else {
					rs.close();
					stm2.close();
				}
				result = String.valueOf(id);
			} else {
				PreparedStatement updateStmt = conn
						.prepareStatement("update HTMLSignature set Signature=?  where ID=?");
				updateStmt.setString(1, imageDataBase64);
				updateStmt.setInt(2, Integer.parseInt(signatureId));

				updateStmt.executeUpdate();
				updateStmt.close();
				result = signatureId;
			}
			conn.close();
		} catch (Exception e) {
			result = "error=" + e.getMessage();
		}
		return result;
	}

	private String saveHtmlSignatureOracle(String[] actions) {
		String result = null;
		String sealId = actions[1];
		String pageId = actions[2];
		String signatureId = actions[4];
		String imageDataBase64 = actions[5];
		try {
			Class.forName(dbDriver);
			Connection conn = DriverManager.getConnection(this.dbUrl, this.dbUsername,
					this.dbPassword);
			// The id comes from HTMLSignature_Seq before the insert, and the Base64 text is stored
			// as bytes through setBinaryStream.
			if (signatureId.equals("-1")) {
				// 首先取得主键ID的值
				int id = -1;
				Statement stmt = conn.createStatement();
				ResultSet rs = stmt
						.executeQuery("select HTMLSignature_Seq.nextval from dual");
				// If the sequence query returns no row, the insert uses id -1.
				if (rs.next()) {
					id = rs.getInt(1);
				}
				rs.close();
				stmt.close();
				StringBuffer bufsql = new StringBuffer();
				bufsql.append("insert into HTMLSignature(");
				bufsql.append("ID,SealID,PageID,Signature)");
				bufsql.append(" values (");
				bufsql.append("?,?,?,?)");
				PreparedStatement pstmt = conn.prepareStatement(bufsql
						.toString());
				pstmt.setInt(1, id);
				pstmt.setString(2, sealId);
				pstmt.setString(3, pageId);
				byte[] sealImage = imageDataBase64.getBytes();
				ByteArrayInputStream bais = new ByteArrayInputStream(sealImage);
				pstmt.setBinaryStream(4, bais, sealImage.length);
				pstmt.executeUpdate();
				pstmt.close();
				bais.close();
				result = String.valueOf(id);
			} else {
				PreparedStatement updateStmt = conn
						.prepareStatement("update HTMLSignature set Signature=?  where ID=?");
				byte[] sealImage = imageDataBase64.getBytes();
				ByteArrayInputStream bais = new ByteArrayInputStream(sealImage);
				updateStmt.setBinaryStream(1, bais, sealImage.length);
				updateStmt.setInt(2, Integer.parseInt(signatureId));
				updateStmt.executeUpdate();
				updateStmt.close();
				bais.close();
				result = signatureId;
			}
			conn.close();
		} catch (Exception e) {
			result = "error=" + e.getMessage();
		}
		return result;
	}

	/**
	 * 从数据库删除手写签名
	 * 
	 * @param actions
	 *            请求命令参数
	 * @return 成功时返回空字符串，失败时返回错误信息
	 * 
	 */
	private String deleteHtmlSignature(String[] actions) {
		String result = null;
		String signatureId = actions[2];
		try {
			Class.forName(dbDriver);
			Connection conn = null;
			if (this.dbUrl.toLowerCase().indexOf("microsoft access") >= 0) {
				Properties prop = new Properties();
				prop.put("charSet", "");
				conn = DriverManager.getConnection(dbUrl, prop);
			} else {
				conn = DriverManager.getConnection(dbUrl, this.dbUsername,
						this.dbPassword);
			}
			PreparedStatement deleteStmt = conn
					.prepareStatement("delete from HTMLSignature where ID=?");
			deleteStmt.setInt(1, Integer.parseInt(signatureId));
			deleteStmt.executeUpdate();
			deleteStmt.close();
			result = "";
			conn.close();
		} catch (Exception e) {
			result = "error=" + e.getMessage();
		}
		return result;
	}
}
