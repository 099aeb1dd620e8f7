/*
 * Builds an XML control message that tells a mobile office client which document to open and in
 * which mode, then sends it along with server and licence details. The constructor creates an
 * empty MobOfficeCtrl root. setServerPage must run before webOpen; setSaveFilePage and setSysPath
 * are optional. webOpen checks the URLs and document type and adds a WebOpen element. It then
 * redirects an ordinary browser to the document, or, for a client whose User-Agent contains
 * POMobOfficeCtrl, adds licence, page, serial and host nodes and writes the whole tree as a hex
 * string. The serial is an MD5 of system properties plus a MAC lookup that runs platform commands
 * and scans their text output line by line.
 */
package com.alvemex.moboffice;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.text.ParseException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MobOfficeCtrl {

  /**
   * Root built by the constructor; it stays null if parsing failed, and webOpen then fails at its
   * first createElement call.
   */
  private Document  document;
  private HttpServletRequest request;
  private HttpServletResponse response;
  /**
   * Required before webOpen, which overwrites a relative value with an absolute URL on the current
   * host.
   */
  private String serverPage;
  /**
   * Optional; while empty, no SaveFilePage node is written and no host check is made.
   */
  private String saveFilePage;
  /**
   * Once true, later webOpen calls still validate their arguments but return before adding another
   * WebOpen element or writing any response.
   */
  private boolean webOpened;
  /**
   * Reset to empty on each appendLicenseNodes call and filled only when the licence file is read.
   */
  private String licenseContent;

  /**
   * Empty means appendLicenseNodes resolves the default location under WEB-INF/lib and stores it
   * here for later calls.
   */
  private String licensePath = "";


  /**
   * Parses a fixed one-element XML string to get a document whose root is MobOfficeCtrl; every
   * field starts empty or false.
   */
  public MobOfficeCtrl(HttpServletRequest request, HttpServletResponse response) {
    this.request = request;
    this.response = response;
    this.serverPage = "";
    this.saveFilePage = "";
    this.licenseContent = "";
    this.webOpened = false;
    String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    xml += "<" + "MobOfficeCtrl" + "></" + "MobOfficeCtrl" + ">";
    try {
      DocumentBuilderFactory factory = null;
      DocumentBuilder builder = null;
      ByteArrayInputStream strm = new ByteArrayInputStream(xml.getBytes());
      // System.setProperty is JVM-wide, so this factory choice also applies to every later
      // DocumentBuilderFactory.newInstance call in the same process.
      System.setProperty("javax.xml.parsers.DocumentBuilderFactory",
          "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");
      factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      builder = factory.newDocumentBuilder();
      // Any exception above is swallowed by the empty catch, leaving document null.
      this.document = builder.parse(strm);
    } catch (Exception e) {

    }
  }

  /**
   * Any non-empty host returns the fixed all-FF address without running a command; only an empty
   * host selects a command by the os.name prefix. Every failure, including an unsupported system,
   * leaves as an IOException that carries only the original message.
   */
  private static final String getMacAddress(String host) throws IOException {
    if (!host.equals("")) {
      return ("FF:FF:FF:FF:FF:FF");
    } else {
      String os = System.getProperty("os.name");
      String macAddr;

      try {
        // The os.name value is compared against decoded constants in order, and the first matching
        // prefix wins.
        if (os.startsWith(decodeString("8005170022690906e360069400956f030771700733"))) {
          // The whole standard output is read one byte at a time, each byte cast to one char, so
          // only single-byte text survives unchanged; standard error is not read.
          Process p = Runtime.getRuntime().exec(decodeString("00060900027005063110066f00616e09066650066900716701020770020f0053610706c600062c"));
          InputStream in = new BufferedInputStream(p.getInputStream());
          StringBuffer l = new StringBuffer();

          for (int b = 0; (b = in.read()) != -1;) {
            l.append((char) b);
          }

          String output = l.toString();
          in.close();

          macAddr = parseMacAddress(output);
        } else if (os.startsWith(decodeString("30049c0041690606e1700705009478"))) {
          // Several branches share readIfconfigOutput and parseInterfaceInfo and differ only in
          // the os.name prefix they accept.
          String s = readIfconfigOutput();

          macAddr = parseInterfaceInfo(s);
        } else if (os.startsWith(decodeString("00042d00326106063980024000254f020536"))) {
          String parsedString = readNetworkCommandOutput();

          macAddr = parseMacForHost(parsedString);
        } else if (os.startsWith(decodeString("5005830064750206e540045f008853"))) {
          String outputBuffer = readIfconfigOutput();

          macAddr = parseInterfaceInfo(outputBuffer);
        } else if (os.startsWith(decodeString("2004280070500802d7600585005958"))) {
          String outputBuffer = readIfconfigOutput();

          macAddr = parseInterfaceInfo(outputBuffer);
        } else if (os.startsWith(decodeString("600451001249020587"))) {
          String outputBuffer = readIfconfigOutput();

          macAddr = parseInterfaceInfo(outputBuffer);
        } else if (os.startsWith(decodeString("400476000572030658400675005842090531800404"))) {
          String outputBuffer = readIfconfigOutput();

          macAddr = parseInterfaceInfo(outputBuffer);
        } else {
          // This is thrown inside the try, so the catch below wraps it again with the same
          // message.
          throw new IOException(("OS not supported : " + os));
        }
      } catch (Exception e) {
        // Only the message survives; the original exception type and its stack trace are lost.
        throw new IOException(e.getMessage());
      }

      return (macAddr);
    }
  }

  /**
   * Keeps the most recent 17-character value found after a colon that matches the pattern. At the
   * first later line ending with the local host address, it returns that value, a "*", and the
   * address. If no such line follows a candidate, it throws.
   */
  private static final String parseMacAddress(String parsedString) throws ParseException {
    String addr = null;
    String localHost = null;

    try {
      localHost = InetAddress.getLocalHost().getHostAddress();
    } catch (UnknownHostException x) {

      // The host name lookup failure becomes a ParseException at offset 0 so that callers see a
      // single exception type.
      throw new ParseException(x.getMessage(), 0);
    }

    for (StringTokenizer tok = new StringTokenizer(parsedString, "\n");
        tok.hasMoreTokens();) {
      String line = tok.nextToken().trim();

      // A line that ends with the local address is ignored until a candidate has been seen, so the
      // candidate must come earlier in the output.
      if (line.endsWith(localHost) && (addr != null)) {
        return (addr + "*" + localHost);
      }

      int p;

      // The test p > 0 ignores a colon at index 0; only the text after the first colon is checked.
      if ((p = line.indexOf(":")) > 0) {
        String temp = line.substring((p + 1));

        temp = temp.trim();

        // The length test comes first, so the pattern is tried only on values exactly 17
        // characters long.
        if ((temp.length() == 17) && temp.matches(decodeString("60058e00215b06030940027d00733901041670021d0093460205d810072b0075320407d170022d00535b09030670028d00693905041990023d0093460605d790079b0097320307d560028d00535b07030030026d00513902041350028d0007460605d070075b0015320807d180026d00785b04030010025d00363905041560025d0045460705d260074b0093320707d940020d00535b06030350027d00433906041300027d0059460105d540070b0091320407d000027d00085b06030980025d00543904041770022d0091460405d990070b0032320207d8700254"))) {
        	addr = temp;
        }

      }

    }

    // Reached when no candidate is followed by a local-address line; the message embeds the entire
    // command output.
    ParseException x = new ParseException("cannot read MAC address from [" + parsedString + "]", 0);

    x.printStackTrace();

    throw x;
  }

  /**
   * Works like parseMacAddress, but candidates come only from lines starting with "ether". A later
   * line that contains the local address anywhere returns the bare candidate, with no address
   * appended.
   */
  private static final String parseMacForHost(String parsedString) throws ParseException {
    String localHost = null;

    try {
      localHost = InetAddress.getLocalHost().getHostAddress();
    } catch (UnknownHostException x) {
      x.printStackTrace();
      throw new ParseException(x.getMessage(), 0);
    }

    String prevAddr = null;

    for (StringTokenizer tok = new StringTokenizer(parsedString, "\n");
        tok.hasMoreTokens();) {
      String line = tok.nextToken().trim();

      // The ternary compared with zero is the same test as indexOf(localHost) >= 0.
      if (((line.indexOf(localHost) >= 0) ? 1 : 0) != 0) {
        if (prevAddr != null) {
          return (prevAddr);
        }
      }

      int p = line.indexOf("ether");

      // Requires "ether" at the very start of the trimmed line; substring(p + 6) skips the word
      // and the single character after it.
      if (p == 0) {
        String temp = line.substring(p + 6);

        temp = temp.trim();

        if ((temp.length() == 17) && temp.matches(decodeString("60058e00215b06030940027d00733901041670021d0093460205d810072b0075320407d170022d00535b09030670028d00693905041990023d0093460605d790079b0097320307d560028d00535b07030030026d00513902041350028d0007460605d070075b0015320807d180026d00785b04030010025d00363905041560025d0045460705d260074b0093320707d940020d00535b06030350027d00433906041300027d0059460105d540070b0091320407d000027d00085b06030980025d00543904041770022d0091460405d990070b0032320207d8700254"))) {
        	prevAddr = temp;
        }
      }

    }

    ParseException ex = new ParseException(("cannot read MAC address for " + localHost + " from [" + parsedString + "]"), 0);

    ex.printStackTrace();

    throw ex;
  }

  /**
   * Runs one fixed command and returns its standard output, with each byte as one char; reading
   * until end of stream lasts as long as the process keeps output open.
   */
  private static final String readNetworkCommandOutput() throws IOException {
    Process process = Runtime.getRuntime().exec(decodeString("40067900806609063200061f00326e060669600629009567"));
    InputStream in = new BufferedInputStream(process.getInputStream());
    StringBuffer outputBuilder = new StringBuffer();

    for (int b = 0; (b = in.read()) != -1;) {
      outputBuilder.append((char) b);
    }

    String outputBuffer = outputBuilder.toString();

    in.close();

    return outputBuffer;
  }

  /**
   * Takes the first 17 characters after the first "HWaddr" or "ether", and the first 22 characters
   * after the first "inet", whichever lines they appear on. It never throws. A part that is not
   * found prints as "null", so output with neither gives "null*null...".
   */
  private static final String parseInterfaceInfo(String outputBuffer) {
    String macAddress = null;
    String inetAddress = null;

    for (StringTokenizer tok = new StringTokenizer(outputBuffer, "\n");
        tok.hasMoreTokens();) {
      String line = tok.nextToken().trim();

      String subs;

      if (macAddress == null) {
        int macOffset;
        // "HWaddr" is searched first; "ether" is tried only on lines without it, and in both cases
        // offset + 6 lands just past the word.
        if ((macOffset = line.indexOf("HWaddr")) < 0) {
          macOffset = line.indexOf("ether");
        }

        if (macOffset >= 0) {
          subs = line.substring(macOffset + 6).trim();
          // Text shorter than 17 characters is skipped, and the search goes on with later lines.
          if (subs.length() >= 17) {
            macAddress = subs.substring(0, 17);
          }
        }
      }

      // After the first inet match, later lines feed only the MAC search, and this continue also
      // bypasses the break, so the scan may run to the end without changing the result.
      if (inetAddress != null) {
        continue;
      }

      int inetOffset = line.indexOf("inet");

      if (inetOffset >= 0) {
    	  subs = line.substring(inetOffset + 4).trim();
    	  // As with the MAC, a short remainder leaves inetAddress null and the search continues.
    	  if (subs.length() >= 22) {
    		  inetAddress = subs.substring(0, 22);
    	  }
      }

      if ((macAddress != null) && (inetAddress != null)) {
        break;
      }
    }

    return macAddress + "*" + inetAddress + "...";
  }

  /**
   * The second command runs only if starting the first one throws. A first command that starts but
   * prints nothing is read as-is, and an exception from the fallback propagates.
   */
  private static final String readIfconfigOutput() throws IOException {
    Process process = null;
    try {
      process = Runtime.getRuntime().exec(decodeString("70067900496600063110067f00346e07066990069900406706020750020d002261"));
    } catch (Exception e) {
      process = Runtime.getRuntime().exec(decodeString("30024f00127307062050067900306e0002f060062900256605063690061f00366e03066140066900476706020270021d004261"));
    }

    InputStream in = new BufferedInputStream(process.getInputStream());
    StringBuffer outputBuilder = new StringBuffer();

    for (int b = 0; (b = in.read()) != -1;) {
      outputBuilder.append((char) b);
    }

    String outputBuffer = outputBuilder.toString();

    in.close();

    return outputBuffer;
  }

  // joins each pair of chars into one 16-bit char; "-1" for an odd length.
  private static final String hexToString(String raw) {
    int len;
    if ((len = raw.length()) % 2 != 0) {
      return ("-1");
    }
    String res = "";
    for (int i = 0; i < len / 2; i++) {
      // Each pair becomes (first << 8) + second; for example 'a' (0x61) and 'b' (0x62) give the
      // single char 0x6162.
      int fchar = raw.charAt(i << 1);
      int schar = raw.charAt((i << 1) + 1);
      fchar <<= 8;
      int uchar = fchar + schar;
      char tmpc = (char) uchar;
      res += String.valueOf(tmpc);
    }
    return (res);
  }

  // decodes an obfuscated string; "-1" if its length is not a multiple of 3.
  private static final String decodeString(String raw) {
    // The input is lower-cased and read in 3-character groups, and each group yields two hex
    // digits according to its index mod 3: group 0 drops its first character, group 1 its middle
    // one, group 2 its last. Each digit pair becomes one char, and hexToString joins pairs of
    // those, so six input characters make one output char. Example: "041009" gives "41" and "09",
    // which become chars 0x41 and 0x09, then the single char 0x4109.
    if (null == raw) return (null);
    String input, fstr, str, res;
    int ilen;
    // Empty input returns "" before the length check.
    if ((ilen = (raw.toLowerCase().length())) == 0) return ("");
    input = raw.toLowerCase();
    str = "";
    fstr = "";
    res = "";
    if (input.length() % 3 != 0) return ("-1");
    for (int i = 0; i < input.length() / 3; i++) {
      if (i % 3 == 0)
        str += input.substring(i * 3 + 1, (i + 1) * 3);
      else if (i % 3 == 1)
        str += input.substring(i * 3, i * 3 + 1) + input.substring(i * 3 + 2, (i + 1) * 3);
      else
        str += input.substring(i * 3, i * 3 + 2);
    }
    for (int i = 0; i < str.length() / 2; i++) {
      char firstc, secondc;
      int firsti, secondi, orchar;
      // A character outside 0-9 and a-f yields -1 here, which silently produces a wrong char
      // rather than an error.
      firsti = hexDigitValue(str.charAt(i << 1));
      firsti = firsti << 4;
      secondi = hexDigitValue(str.charAt((i << 1) + 1));
      orchar = (int)(firsti + secondi);
      firstc = (char)orchar;
      fstr += String.valueOf(firstc);
    }
    // An odd number of 3-character groups leaves an odd-length fstr, which hexToString turns into
    // "-1".
    res = hexToString(fstr);
    return (res);
  }

  // the integer value of one lower-case hex character, -1 otherwise.
  private static final int hexDigitValue(char value) {
    if (value >= '0' && value <= '9')
      return (value - '0');
    else if (value >= 'a' && value <= 'f')
      return (value - 'a' + 10);
    else
      return (-1);
  }

  // upper-case hex MD5 digest; "null" for empty input or on error.
  private static String md5Hex(String sMsg) {
    if (sMsg == null || sMsg.length() == 0)
      return "null";

    StringBuffer sb = new StringBuffer();
    try {
      MessageDigest MD5 = MessageDigest.getInstance("MD5");
      // getBytes uses the platform default charset, so the same non-ASCII text can hash
      // differently on servers with different defaults.
      MD5.update(sMsg.getBytes());
      byte[] bytes = MD5.digest();
      for (int i = 0; i < bytes.length; i++) {
        // Pads each byte to two digits, for example 0x0a becomes "0a", so the digest is always 32
        // characters before upper-casing.
        if ((0xff & bytes[i]) < 0x10) {
          sb.append("0" + Integer.toHexString(0xff & bytes[i]));
        } else {
          sb.append(Integer.toHexString(0xff & bytes[i]));
        }
      }
    } catch (Exception e) {
      return "null";
    }
    return sb.toString().toUpperCase();
  }

  /**
   * Concatenates the base salt, thirteen system properties each followed by "|", and the MAC
   * result. It then trims the string, appends the second salt and returns the MD5 hex. A missing
   * property contributes "null|". Any change to the JVM, install paths, class path, temp dir or
   * user changes the serial.
   */
  private static String computeServerSn() {
    String signstr = "";
    String secSalt = "";
    String baseSalt = "<BASE_SALT_PLACEHOLDER>";
    signstr = baseSalt;
    Properties properties = System.getProperties();

    signstr += (properties.getProperty("os.name") + "|");
    signstr += (properties.getProperty("os.arch") + "|");
    signstr += (properties.getProperty("os.version") + "|");
    signstr += (properties.getProperty("java.vm.name") + "|");
    signstr += (properties.getProperty("java.home") + "|");
    signstr += (properties.getProperty("java.version") + "|");
    signstr += (properties.getProperty("java.vm.version") + "|");
    signstr += (properties.getProperty("java.class.path") + "|");
    signstr += (properties.getProperty("file.separator") + "|");
    signstr += (properties.getProperty("path.separator") + "|");
    signstr += (properties.getProperty("java.io.tmpdir") + "|");
    signstr += (properties.getProperty("user.name") + "|");
    signstr += (properties.getProperty("user.home") + "|");

    String ipstr = "";
    try {
      // "localhost" is non-empty, so getMacAddress takes its fixed branch and this always appends
      // "FF:FF:FF:FF:FF:FF|".
      ipstr = getMacAddress("localhost");
      ipstr += "|";
    } catch (Exception e) {
      ipstr = "null";
    }
    signstr = signstr + ipstr;
    signstr = signstr.trim();
    secSalt = "<SECRET_SALT_PLACEHOLDER>";
    return md5Hex(signstr + secSalt);
  }

  /**
   * Points licensePath at mlicense.lic inside an existing directory: "/opt/app" becomes "/opt/app"
   * + File.separator + "mlicense.lic", while "/opt/app/" is used as is. A missing path or a
   * non-directory throws a checked Exception through sneakyThrow, even though no throws clause is
   * declared.
   */
  public void setSysPath(String syspath) {
    try {
      File f = new File(syspath);
      if (f.exists()) {
        if (!f.isDirectory()) {
          Exception e = new Exception("The \"" + syspath
              + "\" is not a directory.");
          throw e;
        } else {
          if (syspath.endsWith("/") || syspath.endsWith("\\")) {
            licensePath = syspath + "mlicense.lic";
          } else {
            licensePath = syspath + File.separator + "mlicense.lic";
          }
        }
      } else {
        Exception e = new Exception("The \"" + syspath + "\" does not exist.");
        throw e;
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Loads the licence text, then appends children to the root: ServerPage and SaveFilePage only
   * when non-empty, and POMobLic, ServerSN and ServerIP always. A missing or unreadable file gives
   * an empty POMobLic and only a console message.
   */
  private void appendLicenseNodes(Document doc) {
    licenseContent = "";

    // without an explicit path, the license is looked up under WEB-INF/lib
    if (licensePath == null || licensePath.equals("")) {
      // getRealPath returns null when the servlet container cannot map the path to disk; the
      // fallback then builds the path from the context's root resource URL.
      licensePath = request.getSession().getServletContext().getRealPath("/WEB-INF/lib/mlicense.lic");
      if (licensePath == null) {
        try {
          URL baseURL = request.getSession().getServletContext().getResource("/");
          String path = baseURL.getPath();
          licensePath = path + "WEB-INF/lib/mlicense.lic";
        } catch (MalformedURLException e1) {

        }
      }
    }

    File licFile = new File(licensePath);
    if (!licFile.exists()) {
      licenseContent = "";
      System.out.println(licensePath + " does not exist.");
    } else {
      FileInputStream fis = null;
      StringWriter sw = new StringWriter();
      byte[] buf = new byte[1024];
      try {
        fis = new FileInputStream(licensePath);
        int numRead;
        // Reading stops at the first read that returns 0 or -1.
        while ((numRead = fis.read(buf)) > 0) {
          for (int i = 0; i < numRead; i++)
            sw.write(buf[i]);
        }
        licenseContent = sw.toString();
      } catch (Exception e) {
        System.out.println(e.getMessage());
      } finally {
        try {
          sw.close();
          if (fis != null)
            fis.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    Element docElement = doc.getDocumentElement();

    if (!serverPage.equals("")) {
      Element serverPageElement = doc.createElement("ServerPage");
      serverPageElement.appendChild(doc.createTextNode(serverPage));
      docElement.appendChild(serverPageElement);
    }

    if (!this.saveFilePage.equals("")) {
      Element saveFilePageElement = doc.createElement("SaveFilePage");
      saveFilePageElement.appendChild(doc.createTextNode(this.saveFilePage));
      docElement.appendChild(saveFilePageElement);
    }

    Element licenseElement = doc.createElement("POMobLic");
    licenseElement.appendChild(doc.createTextNode(licenseContent));
    docElement.appendChild(licenseElement);

    Element serverSnElement = doc.createElement("ServerSN");
    // Computed on every call, so it reflects the system properties at the time of the request.
    serverSnElement.appendChild(doc.createTextNode(computeServerSn()));
    docElement.appendChild(serverSnElement);
    
    Element serverIpElement = doc.createElement("ServerIP");
    // getServerName reports the host the request was addressed to, which may be a name rather than
    // an IP.
    serverIpElement.appendChild(doc.createTextNode(request.getServerName()));
    docElement.appendChild(serverIpElement);
  }

  public void setServerPage(String serverPage) {
    this.serverPage = serverPage;
  }

  public void setSaveFilePage(String saveFilePage) {
    this.saveFilePage = saveFilePage;
  }

  /**
   * Validates the arguments, builds one WebOpen element whose FileURL points at a web URL or a
   * server disk file, then redirects a browser or writes the full hex-encoded XML to the client.
   * Every failure leaves unchanged through sneakyThrow.
   */
  public void webOpen(String documentUrl, OpenModeType openMode, String userName) {

    try {
      if (documentUrl == null || documentUrl.equals("")) {
        throw new Exception("documentURL 参数不能为空，必须传值。");
      }

      if (this.serverPage.equals("")) {
        Exception e = new Exception(("在调用 webOpen 方法之前，您必须调用 setServerPage 方法设置 ServerPage 属性。"));
        throw (e);
      }

      String serverPart = request.getScheme() + "://" + request.getServerName()
          + ":" + request.getServerPort() + request.getContextPath() + "/";
      String servpage = serverPage, servpageTmp = servpage.toLowerCase();
      // An absolute page must contain the current server name followed by ":" or "/". A relative
      // page such as "mob.jsp" becomes serverPart + "mob.jsp", and it is stored back into the
      // field, so a second call sees it as absolute.
      if ((servpageTmp.startsWith("http://") || servpageTmp.startsWith("https://"))) {
        if (!((servpageTmp.indexOf("://" + request.getServerName() + ":") > 0)
            || (servpageTmp.indexOf("://" + request.getServerName() + "/") > 0))) {
          Exception e = new Exception(
              ("ServerPage属性有误。主机名必须和当前网站保持一致。"));
          throw (e);
        }
      } else {
        serverPage = serverPart + servpage;
      }

      servpageTmp = saveFilePage.toLowerCase();
      if (saveFilePage.length() > 0) {
        if ((servpageTmp.startsWith("http://") || servpageTmp.startsWith("https://"))) {
          if (!((servpageTmp.indexOf("://" + request.getServerName() + ":") > 0)
              || (servpageTmp.indexOf("://" + request.getServerName() + "/") > 0))) {
            Exception e = new Exception(("SaveFilePage属性有误。主机名必须和当前网站保持一致。"));
            throw (e);
          }
        } else {
          saveFilePage = serverPart + saveFilePage;
        }
      }

      int index = -1;
      boolean treatAsUrl = true;

      if ((index = documentUrl.indexOf(":\\")) >= 0
          || (index = documentUrl.indexOf("file://")) >= 0) {
        treatAsUrl = false;
        String localPath = documentUrl;
        if ((index = documentUrl.indexOf("file://")) >= 0) {
          localPath = localPath.substring(7);
        }

        File f = new File(localPath);
        if (!f.exists()) {
          Exception e = new Exception("服务器磁盘文件 \"" + localPath + "\" 不存在。");
          throw e;
        }

        String fileExt = Util.getExtension(localPath);
        fileExt = fileExt.toLowerCase();
        // Disk files are limited to this list of lower-cased dotted extensions, checked before the
        // mode check below.
        if (!(fileExt.equals(".doc") || fileExt.equals(".docx")
            || fileExt.equals(".rtf") || fileExt.equals(".wps")
            || fileExt.equals(".xls") || fileExt.equals(".xlsx")
            || fileExt.equals(".et") || fileExt.equals(".ppt")
            || fileExt.equals(".pptx") || fileExt.equals(".xml")
            || fileExt.equals(".pdf"))) {
          Exception e = new Exception("当前待打开的服务器磁盘文档\"" + localPath + "\"" + " 的文件扩展名尚不支持。");
          throw e;
        }

      }

      // The open mode must fit the document family given by the URL suffix; a suffix outside these
      // groups, such as .xml or a URL ending in a query, passes with any mode.
      if (documentUrl.toLowerCase().endsWith(".doc")
          || documentUrl.toLowerCase().endsWith(".docx")
          || documentUrl.toLowerCase().endsWith(".rtf")
          || documentUrl.toLowerCase().endsWith(".wps")) {
        if (openMode != OpenModeType.docNormalEdit
            && openMode != OpenModeType.docReadOnly) {
          Exception e = new Exception("请确保 OpenMode 和 \"" + documentUrl
              + "\" 的文档类型完全一致。");
          throw e;
        }
      } else if (documentUrl.toLowerCase().endsWith(".xls")
          || documentUrl.toLowerCase().endsWith(".xlsx")
          || documentUrl.toLowerCase().endsWith(".et")) {
        if (openMode != OpenModeType.xlsNormalEdit
            && openMode != OpenModeType.xlsReadOnly) {
          Exception e = new Exception("请确保 OpenMode 和 \"" + documentUrl
              + "\" 的文档类型完全一致。");
          throw e;
        }
      } else if (documentUrl.toLowerCase().endsWith(".ppt")
          || documentUrl.toLowerCase().endsWith(".pptx")) {
        if (openMode != OpenModeType.pptNormalEdit
            && openMode != OpenModeType.pptReadOnly) {
          Exception e = new Exception("请确保 OpenMode 和 \"" + documentUrl
              + "\" 的文档类型完全一致。");
          throw e;
        }
      } else if (documentUrl.toLowerCase().endsWith(".pdf")) {
        if (openMode != OpenModeType.pdfReadOnly) {
          Exception e = new Exception("请确保 OpenMode 和 \"" + documentUrl
              + "\" 的文档类型完全一致。");
          throw e;
        }
      }

      // This comes after validation, so a repeated call can still throw but never appends a second
      // element or writes twice.
      if (this.webOpened) {
        return;
      }

      Element webOpenElement = document.createElement("WebOpen");
      if (treatAsUrl) {
        servpageTmp = documentUrl.toLowerCase();
        if (!(servpageTmp.startsWith("http://") || servpageTmp.startsWith("https://"))) {
          documentUrl = serverPart + documentUrl;
        }

        webOpenElement.setAttribute("FileURL", documentUrl);
      } else {
        String localPath = documentUrl, fileName = "";
        if ((index = documentUrl.indexOf("file://")) >= 0) {
          localPath = localPath.substring(7);
          // The file name is the last segment after "/" and then after "\", so "C:\docs\a.doc"
          // gives "a.doc".
          fileName = localPath.substring(localPath.lastIndexOf("/") + 1);
          fileName = fileName.substring(fileName.lastIndexOf("\\") + 1);
        } else {
          fileName = documentUrl.substring(documentUrl.lastIndexOf("\\") + 1);
          fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
        }

        // the mobile server serves a copy in the temp folder, by an id it decodes with decodeCustom
        String urlEncode = Util.obfuscateEncode("file=" + Util.copyToTemp(localPath)
            + "&contenttype=application/octet-stream&filename=" + fileName);
        // Replaces "+", "/" and "=" with two-character sequences so the id can sit in a query
        // string; for example "ab+/=" becomes "ab-A-S-X".
        urlEncode = urlEncode.replace("+", "-A").replace("/", "-S").replace("=", "-X");
        documentUrl = serverPage + "?pgop=opendiskdoc&id="
            + urlEncode.replace("\r\n", "");
        webOpenElement.setAttribute("FileURL", documentUrl);
      }

      webOpenElement.setAttribute("OpenMode", String.valueOf(openMode));
      webOpenElement.setAttribute("UserName", userName);

      document.getDocumentElement().appendChild(webOpenElement);
      webOpened = true;

      // String.valueOf turns a missing User-Agent into "null", so such a request is redirected
      // like a browser.
      if (String.valueOf(request.getHeader("User-Agent")).indexOf("POMobOfficeCtrl") < 0) {
        // For a disk file, this redirect goes to serverPage with the encoded id, not to the file
        // path.
        response.sendRedirect(documentUrl);
        return;
      } else {
        // Licence nodes are added only on this client path, and at most once per instance, because
        // webOpened blocks later calls.
        appendLicenseNodes(document);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Util mc = new Util(output);
        mc.printNode(document);
        // toString uses the platform default charset, and the text is then written as hex on one
        // line.
        String retxml = output.toString();
        PrintWriter out = response.getWriter();
        out.println(Util.toHexString(retxml));
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  // rethrows any throwable, checked ones included, without wrapping it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is unchecked and erased, so nothing is checked at runtime; the RuntimeException
    // return type only lets callers write "throw sneakyThrow(e)", and the method never returns.
    throw (T) thrown;
  }

}
