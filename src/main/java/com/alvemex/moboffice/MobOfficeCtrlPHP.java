/*
 * Builds the XML or URL that a mobile office client uses to open a document. The setters check and
 * store the base URL, service page, save page, user agent and license path. webOpen checks the
 * document path and open mode, then records a WebOpen element in a DOM document kept since
 * construction. On the first call that passes its checks, it returns the file URL, or, for a
 * matching user agent, adds server details and returns the serialized XML as hex. Those details
 * include a machine id: an MD5 of system properties plus a network address that OS-specific
 * commands can read, with their command lines and patterns kept as literals that decodeLiteral
 * decodes at run time.
 */
package com.alvemex.moboffice;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.text.ParseException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MobOfficeCtrlPHP
{
	/**
	 * DOM document with one empty MobOfficeCtrl root, built in the constructor. webOpen appends
	 * its WebOpen element here and appendServerInfo appends its server elements, so the content
	 * grows with those calls.
	 */
	private Document xmlDocument = null;

	// 服务器端服务页面的路径。
	private String serverPage = "";

	// 服务器端保存文档的页面路径。
	private String saveFilePage = "";

	/**
	 * Set by the first webOpen that passes validation. After that, webOpen still checks its
	 * arguments but returns an empty string without touching the document.
	 */
	private boolean opened = false;

	// License 文件的内容；是一串文本数据。
	private String licContent = "";

	// 许可证文件的路径地址。
	private String licPath = "";

	// 应用页面的根地址，必须设置为带http前缀的绝对地址。
	private String baseURL = "";

	// 用户代理头部信息。
	private String userAgent = "";

	// //////////////////////////////////////////////////////////////////////////
	// 类的构造方法。
	// //////////////////////////////////////////////////////////////////////////

	public MobOfficeCtrlPHP()
	{
		byte[] initDataBytes = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><MobOfficeCtrl></MobOfficeCtrl>"
				.getBytes();
		InputStream is = new ByteArrayInputStream(initDataBytes);
		try
		{
			// This is a JVM-wide system property, so every later
			// DocumentBuilderFactory.newInstance call in the same JVM picks this implementation,
			// not just this instance.
			System.setProperty(
					"javax.xml.parsers.DocumentBuilderFactory",
					"com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// 禁止DOCTYPE声明。
			dbf.setFeature(
					"http://apache.org/xml/features/disallow-doctype-decl",
					true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// The empty catch swallows any failure here and leaves xmlDocument null, in which case
			// webOpen would end with a NullPointerException when it creates its element.
			xmlDocument = db.parse(is);
		} catch (Exception ex)
		{
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	// 获取机器码相关的方法。
	// //////////////////////////////////////////////////////////////////////////

	// 只有传入空字符串时才按操作系统读取MAC地址，否则返回固定值。
	private static final String getMacAddress(String ip) throws IOException
	{
		String line = "";
		String macAddress = "FF:FF:FF:FF:FF:FF";
		if (ip.equals("") == true)
		{
			String osName = System.getProperty("os.name");
			try
			{
				// Each branch compares the start of os.name with a literal decoded at run time.
				// The first branch parses a command's output with parseMacAddress; the branch
				// using readCommandOutput parses with parseMacAddressForHost; the rest read
				// network configuration and summarize it with summarizeNetworkInfo.
				if (osName
						.startsWith(decodeLiteral("8005170022690906e360069400956f030771700733")))
				{
					Process p = Runtime.getRuntime().exec(decodeLiteral("00060900027005063110066f00616e09066650066900716701020770020f0053610706c600062c"));
					InputStream in = new BufferedInputStream(p.getInputStream());
					// 读取输出并不对返回的内容判断，只对其后的MAC地址返回。
					StringBuffer sb = new StringBuffer();
					// Reads standard output byte by byte until end of stream, widening each byte
					// to one char, so multi-byte output is not decoded as text.
					while (true)
					{
						int ch = in.read();
						if (ch == -1)
						{
							break;
						}
						sb.append((char) ch);
					}
					line = sb.toString();
					in.close();
					macAddress = parseMacAddress(line);
				} else if (osName
						.startsWith(decodeLiteral("30049c0041690606e1700705009478")))
				{
					line = readNetworkConfig();
					macAddress = summarizeNetworkInfo(line);
				} else if (osName
						.startsWith(decodeLiteral("00042d00326106063980024000254f020536")))
				{
					line = readCommandOutput();
					macAddress = parseMacAddressForHost(line);
				} else if (osName
						.startsWith(decodeLiteral("5005830064750206e540045f008853")))
				{
					line = readNetworkConfig();
					macAddress = summarizeNetworkInfo(line);
				} else if (osName
						.startsWith(decodeLiteral("2004280070500802d7600585005958")))
				{
					line = readNetworkConfig();
					macAddress = summarizeNetworkInfo(line);
				} else if (osName
						.startsWith(decodeLiteral("600451001249020587")))
				{
					line = readNetworkConfig();
					macAddress = summarizeNetworkInfo(line);
				} else if (osName
						.startsWith(decodeLiteral("400476000572030658400675005842090531800404")))
				{
					line = readNetworkConfig();
					macAddress = summarizeNetworkInfo(line);
				} else
				{
					// An unrecognized OS name is reported here and rewrapped by the catch below.
					throw new IOException("OS not supported : " + osName);
				}
			} catch (Exception ex)
			{
				// Only the message survives the rewrap; the original exception type and stack are
				// dropped, so callers see an IOException in every failure case.
				throw new IOException(ex.getMessage());
			}
		}
		return macAddress;
	}

	/**
	 * 从命令的输出结果中查找本机IP所在网卡的MAC地址。
	 * 遇到以本机IP结尾的行时，返回在它之前最后找到的MAC地址。
	 * 
	 * @param commandOutput
	 *            命令的输出结果；
	 * @return MAC地址与本机IP，以“*”连接
	 */
	private static final String parseMacAddress(String commandOutput) throws ParseException
	{
		InetAddress inetAddress = null;
		String mac = null;
		try
		{
			inetAddress = InetAddress.getLocalHost();
		} catch (UnknownHostException e)
		{
			throw new ParseException(e.getMessage(), 0);
		}
		String discoveryIP = inetAddress.getHostAddress();

		StringTokenizer tokenizer = new StringTokenizer(commandOutput, "\n");
		while (tokenizer.hasMoreTokens())
		{
			String line = tokenizer.nextToken().trim();
			// 查找含对应IP地址字符串，如果有就返回之前的MAC地址，没有继续；
			if (line.endsWith(discoveryIP))
			{
				// On each line the IP check runs before the MAC search, so the MAC returned is the
				// last valid one from earlier lines. An IP line seen before any MAC is ignored and
				// scanning continues.
				if (mac != null)
				{
					return mac + "*" + discoveryIP;
				}
			}
			// 查找MAC地址
			int index = line.indexOf(":");
			// The candidate is the trimmed text after the first colon, such as "00-11-22-33-44-55"
			// from "Address: 00-11-22-33-44-55". It must be exactly 17 characters long and match
			// the decoded pattern.
			if (index > 0)
			{
				String macCandidate = line.substring(index + 1).trim();
				if (macCandidate.length() == 17 && macCandidate
						.matches(decodeLiteral("60058e00215b06030940027d00733901041670021d0093460205d810072b0075320407d170022d00535b09030670028d00693905041990023d0093460605d790079b0097320307d560028d00535b07030030026d00513902041350028d0007460605d070075b0015320807d180026d00785b04030010025d00363905041560025d0045460705d260074b0093320707d940020d00535b06030350027d00433906041300027d0059460105d540070b0091320407d000027d00085b06030980025d00543904041770022d0091460405d990070b0032320207d8700254")))
				{
					mac = macCandidate;
				}
			}
		}
		// Reached when no line ending in the local IP follows a valid MAC; the trace is printed
		// before the throw, and the message carries the whole output.
		ParseException pex = new ParseException("cannot read MAC address from ["
				+ commandOutput + "]", 0);
		pex.printStackTrace();
		throw pex;
	}

	/**
	 * 在以“ether”开头的行中查找MAC地址；遇到含本机IP的行时，返回在它之前找到的MAC地址。
	 * 
	 * @param commandOutput
	 *            命令的输出结果；
	 * @return MAC地址
	 */
	private static final String parseMacAddressForHost(String commandOutput) throws ParseException
	{
		InetAddress inetAddress;
		try
		{
			inetAddress = InetAddress.getLocalHost();
		} catch (UnknownHostException e)
		{
			e.printStackTrace();
			throw new ParseException(e.getMessage(), 0);
		}
		String discoveryIP = inetAddress.getHostAddress();

		String mac = null;
		String findstr = "ether";
		StringTokenizer tokenizer = new StringTokenizer(commandOutput, "\n");
		while (tokenizer.hasMoreTokens())
		{
			String line = tokenizer.nextToken().trim();
			// 查找含对应IP地址字符串，如果有，返回之前的MAC地址
			boolean containsIP = line.indexOf(discoveryIP) >= 0;
			if (containsIP && mac != null)
			{
				return mac;
			}
			// 查找MAC地址
			int ethernetIndex = line.indexOf(findstr);
			// Only lines that start with "ether" qualify. The candidate skips the word plus one
			// separator character, so "ether 00:11:22:33:44:55" yields the 17-character
			// "00:11:22:33:44:55".
			if (ethernetIndex == 0)
			{
				String macCandidate = line
						.substring(ethernetIndex + findstr.length() + 1)
						.trim();
				if (macCandidate.length() == 17 && macCandidate
						.matches(decodeLiteral("60058e00215b06030940027d00733901041670021d0093460205d810072b0075320407d170022d00535b09030670028d00693905041990023d0093460605d790079b0097320307d560028d00535b07030030026d00513902041350028d0007460605d070075b0015320807d180026d00785b04030010025d00363905041560025d0045460705d260074b0093320707d940020d00535b06030350027d00433906041300027d0059460105d540070b0091320407d000027d00085b06030980025d00543904041770022d0091460405d990070b0032320207d8700254")))
				{
					mac = macCandidate;
				}
			}
		}
		ParseException pex = new ParseException(
				"cannot read MAC address for " + discoveryIP + " from ["
						+ commandOutput + "]", 0);
		pex.printStackTrace();
		throw pex;
	}

	/**
	 * Runs one fixed command decoded from a literal and returns all of its standard output. Unlike
	 * readNetworkConfig, there is no fallback command, so an exec failure propagates as
	 * IOException.
	 */
	private static final String readCommandOutput() throws IOException
	{
		String command = decodeLiteral("40067900806609063200061f00326e060669600629009567");

		Process p = Runtime.getRuntime().exec(command);
		InputStream in = new BufferedInputStream(p.getInputStream());
		StringBuffer sb = new StringBuffer();
		while (true)
		{
			int ch = in.read();
			if (ch == -1)
			{
				break;
			}
			sb.append((char) ch);
		}
		String line = sb.toString();
		in.close();
		return line;
	}

	/**
	 * Takes the first hardware address and the first inet text found in the output and joins them
	 * as NIC*IP followed by "...". A missing part becomes the text "null", so empty output gives
	 * "null*null...".
	 */
	private static final String summarizeNetworkInfo(String networkinfo)
	{
		String NIC = null; // 网卡信息
		String IP = null; // IP 信息

		StringTokenizer tokenizer = new StringTokenizer(networkinfo, "\n");
		while (tokenizer.hasMoreTokens())
		{
			String line = tokenizer.nextToken().trim();
			if (NIC == null)// 如果还没有
			{ // 查找网卡
				int index = line.indexOf("HWaddr");
				if (index < 0)
				{
					index = line.indexOf("ether");
				}
				if (index >= 0)
				{
					// Adding 6 skips "HWaddr" exactly, or "ether" plus one separator. For example,
					// "ether 00:11:22:33:44:55 txqueuelen 1000" gives "00:11:22:33:44:55" after
					// the cut to 17 characters.
					String temp = line.substring(index + 6).trim();
					if (temp.length() >= 17)
					{
						NIC = temp.substring(0, 17);
					}
				}
			}
			if (IP == null) // 如果还没有
			{// 查找IP
				// Matches any line containing "inet", including "inet6" lines, and keeps the first
				// 22 characters after it; a shorter remainder is skipped and the search goes on.
				int index = line.indexOf("inet");
				if (index >= 0)
				{
					String temp = line.substring(index + 4).trim();
					if (temp.length() >= 22)
					{
						IP = temp.substring(0, 22);
					}
				}
			}
			// Stops at the first line where both have been found, so later interfaces are never
			// read.
			if (NIC != null && IP != null)
			{
				break;
			}
		}
		return NIC + "*" + IP + "...";
	}

	private static final String readNetworkConfig() throws IOException
	{
		Process p = null;
		// 先尝试执行第一个命令，失败时改用备用命令
		try
		{
			p = Runtime.getRuntime().exec(
					decodeLiteral("70067900496600063110067f00346e07066990069900406706020750020d002261"));
		} catch (Exception e)
		{
			// The fallback runs only when exec itself throws, for instance when the program cannot
			// be started; a command that starts but prints nothing is not retried.
			p = Runtime.getRuntime().exec(
					decodeLiteral("30024f00127307062050067900306e0002f060062900256605063690061f00366e03066140066900476706020270021d004261"));
		}

		InputStream in = new BufferedInputStream(p.getInputStream());
		StringBuffer sb = new StringBuffer();
		while (true)
		{
			int ch = in.read();
			if (ch == -1)
			{
				break;
			}
			sb.append((char) ch);
		}
		String line = sb.toString();
		in.close();
		return line;
	}

	/**
	 * Joins each pair of chars into one 16-bit char as (first << 8) + second, so chars 0x12 and
	 * 0xB4 become 0x12B4. An odd length returns "-1" instead.
	 */
	private static final String combineCharPairs(String wh)
	{
		int len = wh.length();
		if ((len % 2) != 0)
		{
			return "-1";
		}
		String temp = "";
		for (int i = 0; i < (len / 2); i++)
		{
			int b1 = wh.charAt(i << 1);
			int b2 = wh.charAt((i << 1) + 1);
			int v = (b1 << 8) + b2;
			temp += String.valueOf((char) v);
		}
		return temp;
	}

	/**
	 * Turns an encoded literal into text in three stages. First it lowercases the input and drops
	 * one filler character from each 3-character group to leave hex digits. Then it reads each hex
	 * pair as a byte-valued char, and finally it combines byte pairs with combineCharPairs. Null
	 * returns null, empty returns empty, and a length not divisible by 3 returns "-1".
	 */
	private static final String decodeLiteral(String wh)
	{
		if (wh == null)
		{
			return null;
		}
		wh = wh.toLowerCase();
		int len = wh.length();
		if (len == 0)
		{
			return "";
		}

		String temp = "";
		if ((wh.length() % 3) != 0)
		{
			return "-1";
		}
		// Which character of a group is dropped cycles with the group index: the first for i%3==0,
		// the middle for 1 and the last for 2. So "a12b34c56d78" gives "12", "b4", "c5", "78",
		// that is, hex 12b4c578.
		for (int i = 0; i < (wh.length() / 3); i++)
		{
			if ((i % 3) == 0)
			{
				temp += wh.substring(1 + i * 3, (i + 1) * 3);
			} else if ((i % 3) == 1)
			{
				temp += wh.substring(i * 3, i * 3 + 1);
				temp += wh.substring(i * 3 + 2, (i + 1) * 3);
			} else
			{
				temp += wh.substring(i * 3, i * 3 + 2);
			}
		}

		wh = temp;
		temp = "";

		// Each hex pair becomes one char from 0 to 255, so the example yields four chars that
		// combineCharPairs folds into 0x12B4 and 0xC578. An odd number of groups leaves an odd
		// char count and ends in "-1".
		for (int i = 0; i < (wh.length() / 2); i++)
		{
			int b1 = hexDigitValue(wh.charAt(i << 1));
			int b2 = hexDigitValue(wh.charAt((i << 1) + 1));
			int v = (b1 << 4) + b2;
			temp += String.valueOf((char) v);
		}

		temp = combineCharPairs(temp);
		return temp;
	}

	/**
	 * Accepts only 0-9 and lowercase a-f, which is why decodeLiteral lowercases first; any other
	 * character gives -1.
	 */
	private static final int hexDigitValue(char c)
	{
		if ((c >= '0') && (c <= '9'))
		{
			return c - '0';
		}
		if ((c >= 'a') && (c <= 'f'))
		{
			return c - 'a' + 10;
		}
		return -1;
	}

	/**
	 * Returns the MD5 of the string's bytes, in the platform default charset, as 32 uppercase hex
	 * digits with each byte zero-padded (0x0A becomes "0A"). Null or empty input, or a digest
	 * failure, returns the text "null".
	 */
	private static String md5Hex(String source)
	{
		if ((source == null) || (source.length() == 0))
		{
			return "null";
		}
		StringBuffer hex = new StringBuffer();
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(source.getBytes());
			byte[] hash = md.digest();
			for (int i = 0; i < hash.length; ++i)
			{
				if (((0xFF) & hash[i]) < 0x10)
				{
					hex.append("0" + Integer.toHexString((0xFF) & hash[i]));
				} else
				{
					hex.append(Integer.toHexString((0xFF) & hash[i]));
				}
			}
		} catch (Exception e)
		{
			return "null";
		}
		return hex.toString().toUpperCase();
	}

	/**
	 * Concatenates a fixed GUID prefix, thirteen system properties each followed by "|", and the
	 * MAC text, then hashes the result with a fixed suffix. A missing property adds "null" through
	 * string concatenation, so the id changes whenever any of these values changes, such as the
	 * class path or user name.
	 */
	private static String computeMachineId()
	{
		String baseMachineId = "{ECF9127E-6C03-4193-89F6-4D9D05704885}";
		String systemInfo = baseMachineId;
		String machineId = "";
		Properties props = System.getProperties();
		systemInfo += props.getProperty("os.name") + "|";
		systemInfo += props.getProperty("os.arch") + "|";
		systemInfo += props.getProperty("os.version") + "|";
		systemInfo += props.getProperty("java.vm.name") + "|";
		systemInfo += props.getProperty("java.home") + "|";
		systemInfo += props.getProperty("java.version") + "|";
		systemInfo += props.getProperty("java.vm.version") + "|";
		systemInfo += props.getProperty("java.class.path") + "|";
		systemInfo += props.getProperty("file.separator") + "|";
		systemInfo += props.getProperty("path.separator") + "|";
		systemInfo += props.getProperty("java.io.tmpdir") + "|";
		systemInfo += props.getProperty("user.name") + "|";
		systemInfo += props.getProperty("user.home") + "|";

		try
		{
			String localhost = "localhost";
			// The argument is not empty, so getMacAddress returns its fixed value without running
			// any command. The catch appends "null", with no separator, only if that call throws.
			String macAddres = MobOfficeCtrlPHP.getMacAddress(localhost);
			systemInfo += macAddres + "|";
		} catch (Exception e)
		{
			systemInfo += "null";
		}

		// 机器码为系统信息加后缀后的大写MD5值。
		systemInfo = systemInfo.trim();
		machineId = md5Hex(systemInfo + "98D9FC3F");
		return machineId;
	}

	private static String extractHost(String documentURL)
	{
		int pos1 = documentURL.indexOf("://");
		int pos2 = documentURL.substring(pos1 + 3).indexOf(":");
		if (pos2 < 0)
		{
			pos2 = documentURL.substring(pos1 + 3).indexOf("/");
		}
		if (pos2 < 0)
		{
			// 主机名之后没有端口和路径
			pos2 = documentURL.length() - (pos1 + 3);
		}
		return documentURL.substring(pos1 + 3, pos1 + 3 + pos2);
	}

	/**
	 * Called only from webOpen with the shared document. Appends optional ServerPage and
	 * SaveFilePage elements, then POMobLic with the license text, then ServerSN with the machine
	 * id and ServerIP with the host of BaseURL. The license text is empty when the path is unset,
	 * starts with a backslash, or names a missing file.
	 */
	private void appendServerInfo(Document doc)
	{
		Element root = doc.getDocumentElement();
		// 读取文件内容
		licContent = "";
		if ((licPath != null) && (licPath.length() > 0)
				&& (licPath.charAt(0) != '\\'))
		{
			File file = new File(this.licPath);
			if (!file.exists())
			{
				licContent = "";
			} else
			{
				FileInputStream fis = null;

				StringWriter sw = new StringWriter();
				byte[] buffer = new byte[1024];
				int r = 0;
				try
				{
					// The empty catch swallows read errors, so a failed read leaves licContent
					// empty and still produces an empty POMobLic element.
					fis = new FileInputStream(this.licPath);
					while ((r = fis.read(buffer)) > 0)
					{
						for (int i = 0; i < r; i++)
						{
							sw.write(buffer[i]);
						}
					}
					licContent = sw.toString();
				} catch (Exception ex)
				{
				} finally
				{
					try
					{
						sw.close();
						if (fis != null)
						{
							fis.close();
						}
					} catch (IOException ex)
					{
					}
				}
			}
		}

		if (!this.serverPage.equals(""))
		{
			Element elm = doc.createElement("ServerPage");
			elm.appendChild(doc.createTextNode(serverPage));
			root.appendChild(elm);
		}

		if (!this.saveFilePage.equals(""))
		{
			// By this point webOpen has already prefixed saveFilePage with BaseURL, so the element
			// holds the absolute address.
			Element elm = doc.createElement("SaveFilePage");
			elm.appendChild(doc.createTextNode(saveFilePage));
			root.appendChild(elm);
		}

		Element elm = doc.createElement("POMobLic");
		elm.appendChild(doc.createTextNode(licContent));
		root.appendChild(elm);

		elm = doc.createElement("ServerSN");
		elm.appendChild(doc.createTextNode(computeMachineId()));
		root.appendChild(elm);

		String host = extractHost(this.baseURL);
		elm = doc.createElement("ServerIP");
		elm.appendChild(doc.createTextNode(host));
		root.appendChild(elm);
	}

	// //////////////////////////////////////////////////////////////////////////
	// 属性设置方法。
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * 设置相对路径的关键属性；此属性必须设置为以http://或https://开头的绝对路径地址。
	 * 例如，你的web应用页面地址类似 http://mydomain/webapp/ ，那么此属性必须设置为 http://mydomain/webapp/ ；
	 * 如果你的web应用页面地址类似 http://mydomain:8888/ ，那么此属性必须设置为 http://mydomain:8888/ 。
	 * 
	 * @param value
	 *            设置web应用页面的根路径，即baseURL属性的值
	 */
	public void setBaseURL(String value)
	{
		String urlLowerCase = value.toLowerCase();
		if (urlLowerCase.startsWith("http://")
				|| urlLowerCase.startsWith("https://"))
		{
			this.baseURL = value;
		} else
		{
			// sneakyThrow lets the checked Exception escape even though the method declares none.
			throw sneakyThrow(new Exception(
					"BaseURL属性有误，必须是带http的基地址。"));
		}
	}

	/**
	 * 指定服务器端的服务页面路径；此属性必须设置为以http://或https://开头的绝对路径地址，
	 * 其主机名必须与BaseURL相同。例如，你的web应用页面地址类似 http://mydomain/webapp/ ，
	 * 那么此属性可以设置为 "http://mydomain/webapp/ServerResponse.jsp" 或
	 * "http://mydomain:80/webapp/ServerResponse.jsp" ，
	 * 而不能设置为 "/webapp/ServerResponse.jsp" 或
	 * "http://myotherdomain/webapp/ServerResponse.jsp" ；
	 * 
	 * @param value
	 *            设置指向某个服务页面的完整路径，即ServerPage属性的值
	 */
	public void setServerPage(String value)
	{
		String urlLowerCase = value.toLowerCase();
		if (!(urlLowerCase.startsWith("http://") || urlLowerCase
				.startsWith("https://")))
		{
			throw sneakyThrow(new Exception(
					"ServerPage属性有误，必须是带http的完整地址。"));
		}

		// 判断主机名是否一致
		if (!extractHost(baseURL).equals(extractHost(value)))
		{
			throw sneakyThrow(new Exception(
					"ServerPage属性有误，必须和BaseURL具有相同的主机名或IP。"));
		}

		this.serverPage = value;
	}

	/**
	 * 指定服务器端保存文档的文件页面路径；此属性应设置为相对于BaseURL的路径地址。
	 * 例如，你的web应用页面地址类似 http://mydomain/webapp/ ，并且你有一个保存文件的页面
	 * SaveFile.jsp ，那么此属性可以设置为 "SaveFile.jsp" 或
	 * "pages/SaveFile.jsp" ，而不能设置为以http://或https://开头的地址，如
	 * "http://mydomain/webapp/SaveFile.jsp" ；
	 * 
	 * @param value
	 *            设置文件保存页面的路径，即SaveFilePage的值。
	 */
	public void setSaveFilePage(String value)
	{
		String urlLowerCase = value.toLowerCase();
		if (urlLowerCase.startsWith("http://")
				|| urlLowerCase.startsWith("https://"))
		{
			throw sneakyThrow(new Exception(
					"SaveFilePage属性有误，必须是相对BaseURL的地址。"));
		} else
		{
			// Stored as relative. webOpen adds the BaseURL prefix only during the first successful
			// open, and appendServerInfo runs only then, so a value set after that open is never
			// used.
			this.saveFilePage = value;
		}
	}

	/**
	 * 设置HTTP请求头部的“User-Agent”属性。
	 * <p>
	 * 如果其中包含子字符串“POMobOfficeCtrl”（区分大小写），webOpen将返回包含服务器信息的XML字符串，否则返回文档的URL地址。
	 * @param value 用户代理头部信息字符串值
	 */
	public void setUserAgent(String value)
	{
		this.userAgent = value;
	}

	/**
	 * 设置MobOffice许可证文件的路径；该文件的内容会写入webOpen返回的XML中。
	 * @param value 许可证文件的路径地址字符串值
	 */
	public void setLicPath(String value)
	{
		this.licPath = value;
	}

	// //////////////////////////////////////////////////////////////////////////
	// 打开方法的实现。
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * 打开文档。
	 * <p>
	 * 调用此方法前，需先设置 <font color="blue">BaseURL</font> 和 <font
	 * color="blue">ServerPage</font> 属性。
	 * 
	 * @param documentURL
	 *            磁盘上的服务器文件路径地址或url地址
	 *            <br>
	 *            如果此参数以 file:// 开头（或包含盘符，如e:\ ），
	 *            则通过ServerPage打开服务器磁盘上的文件，
	 *            支持的文件扩展名有.doc、.docx、.rtf、.wps、.xls、.xlsx、.et、.ppt、.pptx、.xml、.pdf
	 *            <br>
	 *            否则应是在BaseURL属性所指定根路径下的相对地址（不含http协议和主机名部分）。
	 * @param openMode
	 *            文件的打开模式，必须与文档类型一致
	 * @param userName
	 *            用户名
	 * @return 如果User-Agent包含“POMobOfficeCtrl”，返回描述打开信息的XML字符串，否则返回文件的URL地址；
	 *         已打开过文档时返回空字符串。
	 */
	public String webOpen(String documentURL, OpenModeType openMode,
			String userName)
	{
		// 判断文档URL是否合法
		if ((documentURL == null) || documentURL.equals(""))
		{
			throw sneakyThrow(new Exception(
					"documentURL 参数不能为空，必须传值。"));
		}

		// Validation runs in this order: empty path, BaseURL, ServerPage, scheme, disk file checks
		// and mode. It all runs even when a document is already open, so a repeated call with bad
		// input still throws.
		if (baseURL.equals("") == true)
		{
			throw sneakyThrow(new Exception(
					"在调用 webOpen 方法之前，您必须调用 setBaseURL 方法设置 BaseURL 属性。"));
		}

		if (serverPage.equals("") == true)
		{
			throw sneakyThrow(new Exception(
					"在调用 webOpen 方法之前，您必须调用 setServerPage 方法设置 ServerPage 属性。"));
		}

		// 标记文档是否位于Web路径下
		boolean documentInWebFlag = true;

		String lowerCaseURL = documentURL.toLowerCase();
		// 以"http://"或"https://"开头的地址不被接受
		if ((!lowerCaseURL.startsWith("http://"))
				&& (!lowerCaseURL.startsWith("https://")))
		{
			int p1 = documentURL.indexOf(":\\");
			if (p1 < 0)
			{
				p1 = documentURL.indexOf("file://");
			}
			// 含盘符或"file://"时表示服务器磁盘上的路径
			if (p1 >= 0)
			{
				documentInWebFlag = false;
				String fPath = documentURL;
				p1 = documentURL.indexOf("file://");
				// 去掉"file://"前缀
				if (p1 >= 0)
				{
					fPath = fPath.substring("file://".length());
				}
				File file = new File(fPath);
				if (file.exists() == false)
				{
					throw sneakyThrow(new Exception(
							"服务器磁盘文件 \"" + fPath + "\" 不存在。"));
				}
				// The extension is lowercased before comparison, so "A.DOCX" passes. Extensions
				// outside the list are rejected only for disk paths, not for web-relative ones.
				String fileExt = Util.getExtension(fPath);
				fileExt = fileExt.toLowerCase();
				if (fileExt.equals(".doc") || fileExt.equals(".docx")
						|| fileExt.equals(".rtf") || fileExt.equals(".wps")
						|| fileExt.equals(".xls") || fileExt.equals(".xlsx")
						|| fileExt.equals(".et") || fileExt.equals(".ppt")
						|| fileExt.equals(".pptx") || fileExt.equals(".xml")
						|| fileExt.equals(".pdf"))
				{
					// OK，全部支持
				} else
				{
					String msgString = "当前待打开的服务器磁盘文档\"" + fPath
					+ "\" 的文件扩展名尚不支持。";
					throw sneakyThrow(new Exception(msgString));
				}
			} else
			{
				// 其它的情况，视为相对于Web根路径的相对路径
				documentInWebFlag = true;
			}

			// The mode check uses the ending of documentURL for both disk and web paths. Endings
			// outside these groups, such as .xml, skip the check and accept any mode.
			if (documentURL.toLowerCase().endsWith(".doc")
					|| documentURL.toLowerCase().endsWith(".docx")
					|| documentURL.toLowerCase().endsWith(".rtf")
					|| documentURL.toLowerCase().endsWith(".wps"))
			{
				// 当文档以.doc/.docx/.rtf/.wps结尾时，openMode只能是docNormalEdit/docReadOnly
				if (openMode != OpenModeType.docNormalEdit
						&& openMode != OpenModeType.docReadOnly)
				{
					String msgString = "请确保 OpenMode 和 \"" + documentURL
					+ "\" 的文档类型完全一致。";
					throw sneakyThrow(new Exception(msgString));
				}
			} else if (documentURL.toLowerCase().endsWith(".xls")
					|| documentURL.toLowerCase().endsWith(".xlsx")
					|| documentURL.toLowerCase().endsWith(".et"))
			{
				// 当文档以.xls/.xlsx/.et结尾时，openMode只能是xlsNormalEdit/xlsReadOnly
				if (openMode != OpenModeType.xlsNormalEdit
						&& openMode != OpenModeType.xlsReadOnly)
				{
					String msgString = "请确保 OpenMode 和 \"" + documentURL
					+ "\" 的文档类型完全一致。";
					throw sneakyThrow(new Exception(msgString));
				}
			} else if (documentURL.toLowerCase().endsWith(".ppt")
					|| documentURL.toLowerCase().endsWith(".pptx"))
			{
				// 当文档以.ppt/.pptx结尾时，openMode只能是pptNormalEdit/pptReadOnly
				if (openMode != OpenModeType.pptNormalEdit
						&& openMode != OpenModeType.pptReadOnly)
				{
					String msgString = "请确保 OpenMode 和 \"" + documentURL
					+ "\" 的文档类型完全一致。";
					throw sneakyThrow(new Exception(msgString));
				}
			} else if (documentURL.toLowerCase().endsWith(".pdf"))
			{
				// 当文档以.pdf结尾时，openMode只能是pdfReadOnly
				if (openMode != OpenModeType.pdfReadOnly)
				{
					String msgString = "请确保 OpenMode 和 \"" + documentURL
					+ "\" 的文档类型完全一致。";
					throw sneakyThrow(new Exception(msgString));
				}

			}
		} else
		{
			String msgString = "documentURL参数有误，必须是相对BaseURL的地址。";
			throw sneakyThrow(new Exception(msgString));
		}

		// Checked only after validation. Later calls after a successful open return an empty
		// string and leave the document and saveFilePage untouched.
		if (opened == true)
		{
			return "";
		}

		if (!this.saveFilePage.equals(""))
		{
			this.saveFilePage = this.baseURL + this.saveFilePage;
		}

		String fileURL = "";
		Element elm = xmlDocument.createElement("WebOpen");

		if (documentInWebFlag == true)
		{
			fileURL = this.baseURL + documentURL;
			elm.setAttribute("FileURL", fileURL);
		} else
		{
			// 当前文件URL地址在磁盘上。
			int p1 = documentURL.indexOf("file://");
			String filePath = documentURL;
			String tempString;
			if (p1 >= 0)
			{
				filePath = filePath.substring(7);
				tempString = filePath
				.substring(filePath.lastIndexOf("/") + 1);
				tempString = tempString
				.substring(tempString.lastIndexOf("\\") + 1);
			} else
			{
				tempString = documentURL
				.substring(documentURL.lastIndexOf("\\") + 1);
				tempString = tempString.substring(tempString.lastIndexOf("/") + 1);
			}
			// the mobile server serves a copy in the temp folder, by an id it decodes with decodeCustom
			String filePathRendered = "file=" + Util.copyToTemp(filePath)
			+ "&contenttype=application/octet-stream" + "&filename="
			+ tempString;

			// The id carries the file reference, content type and file name as one encoded query
			// string for the opendiskdoc request.
			String codedFilePath = Util.obfuscateEncode(filePathRendered);

			// 替换字符串以防标准Url编码中含有特殊字符
			codedFilePath = codedFilePath.replace("+", "-A");
			codedFilePath = codedFilePath.replace("/", "-S");
			// Together these map '+' to "-A", '/' to "-S" and '=' to "-X", so "ab+/=" becomes
			// "ab-A-S-X".
			codedFilePath = codedFilePath.replace("=", "-X");

			// 替换字符串以防编码文件跨行
			codedFilePath = codedFilePath.replace("\r\n", "");

			fileURL = this.serverPage + "?pgop=opendiskdoc&id="
					+ codedFilePath;
			elm.setAttribute("FileURL", fileURL);
		}

		// Records the mode as the text from its toString, via String.valueOf.
		String openModeString = String.valueOf(openMode);
		elm.setAttribute("OpenMode", openModeString);

		elm.setAttribute("UserName", userName);

		Element root = xmlDocument.getDocumentElement();
		root.appendChild(elm);

		// Set before the optional XML step, so an exception from serialization still leaves the
		// control marked as opened.
		opened = true;

		// Case-sensitive substring match on the stored user agent. The default empty agent never
		// matches, so in that case the file URL is returned.
		if (this.userAgent.indexOf("POMobOfficeCtrl") >= 0)
		{
			appendServerInfo(xmlDocument);

			ByteArrayOutputStream stream = new ByteArrayOutputStream();

			Util codec = new Util(stream);

			codec.printNode(xmlDocument);

			// Converts the bytes with the platform default charset before Util.toHexString turns
			// the text into hex.
			String xmlString = stream.toString();

			try {
				xmlString = Util.toHexString(xmlString);
			} catch (Throwable e) {
				// Any Throwable from the conversion is rethrown unchanged, without a throws
				// clause.
				throw sneakyThrow(e);
			}

			return xmlString;
		} else
		{
			return fileURL;
		}
	}

	// 抛出受检异常而无需在方法上声明。
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// At call sites T is inferred as RuntimeException, and the cast is erased, so any
		// Throwable, checked or not, propagates unchanged. The method never returns; its
		// RuntimeException return type only lets callers write throw sneakyThrow(...) so the
		// compiler sees the branch end.
		throw (T) thrown;
	}

}
