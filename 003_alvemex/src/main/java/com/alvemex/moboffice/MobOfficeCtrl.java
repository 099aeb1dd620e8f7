/*
 * Builds the XML that a browser-side office control reads to open a document, and writes it to the
 * servlet response. The constructor creates an empty MobOfficeCtrl root and reads the license file
 * into memory. The caller then sets the server page, and optionally the save page, before calling
 * webOpen. webOpen checks its arguments and turns relative pages and document paths into absolute
 * URLs based on the host request. It then appends a WebOpen element plus page, license,
 * server-code and host-name elements to the shared document and prints the serialized result,
 * where the server code is an MD5 hash of JVM and OS properties and a MAC string from the static
 * helpers.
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

    // 宿主页面的Request对象
    private HttpServletRequest request;
    // 宿主页面的Response对象
    private HttpServletResponse response;
    // 是否已经执行过WebOpen
    private boolean opened;
    // 服务器页面的绝对路径或相对路径,相对于Web应用程序虚拟目录的路径,如"Server/mobserver.jsp"
    private String serverPage;
    // 服务器端用于保存客户端以“SaveToURL”方式提交至服务器端的文档数据的页面的绝对路径或相对路径,相对于Web应用程序虚拟目录的路径,如"Server/savefile.jsp"
    private String saveFilePage;
    // xml文档对象
    private Document xmlDocument;
    // 读取到的使用License文件内容
    private String license;

    /**
     * 构造函数
     */
    public MobOfficeCtrl(HttpServletRequest request, HttpServletResponse response) {

        // The request is needed right away: loadLicense, called at the end of the constructor,
        // reaches the servlet context through the request's session.
        this.request = request;
        this.response = response;
        // Empty strings mark an unset page: webOpen requires serverPage to be non-empty and emits
        // SaveFilePage only when saveFilePage is non-empty.
        this.serverPage = "";
        this.saveFilePage = "";
        this.license = "";
        // opened becomes true during the first webOpen that gets past validation, after which
        // later calls still validate but write nothing.
        this.opened = false;

        // 构造一个空的xmldocument
        this.xmlDocument = null;
        // Parses a literal XML declaration plus an empty MobOfficeCtrl element so later code can
        // append children to a real root; if the parser cannot be built or parsing fails,
        // xmlDocument stays null.
        try {
            String xmlURL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><"
                    + "MobOfficeCtrl" + "></" + "MobOfficeCtrl"
                    + ">";
            InputStream xmlInput = new ByteArrayInputStream(xmlURL.getBytes());
            DocumentBuilderFactory factory = DocumentBuilderFactory
                    .newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            this.xmlDocument = builder.parse(xmlInput);
        } catch (Exception e) {
            this.xmlDocument = null;
        }

        // 加载License文件内容
        loadLicense();
    }

    /**
     * 根据操作系统执行相应的命令读取本机MAC地址；参数不为空时直接返回全为FF的地址。
     */
    private static final String getMacAddress(String IPAddress)
            throws IOException {
        // Only an empty argument runs the OS-specific commands; any other value, such as the
        // "localhost" passed by getServerSn, returns the fixed all-FF address without touching the
        // system.
        if (IPAddress.equals("")) {
            String os = System.getProperty("os.name");

            try {
                // os.name is compared by prefix against decoded constants; the first match picks
                // which command runs and which parser reads its output, and no match throws.
                if (os.startsWith(
                        decodeString("8005170022690906e360069400956f030771700733"))) {
                    Process process = Runtime.getRuntime().exec(
                            decodeString("00060900027005063110066f00616e09066650066900716701020770020f0053610706c600062c"));
                    InputStream inputStream = new BufferedInputStream(
                            process.getInputStream());
                    StringBuffer result = new StringBuffer();
                    int b;
                    // Reads standard output one byte at a time, casting each byte to a char, until
                    // the stream ends.
                    while ((b = inputStream.read()) != -1)
                        result.append((char) b);
                    String readstr = result.toString();
                    inputStream.close();
                    return parseMacAndIp(readstr);
                } else if (os.startsWith(
                        decodeString("30049c0041690606e1700705009478"))) {
                    return parseInterfaceInfo(readCommandOutputWithFallback());
                } else if (os.startsWith(
                        decodeString("00042d00326106063980024000254f020536"))) {
                    return parseEtherMac(readCommandOutput());
                } else if (os.startsWith(
                        decodeString("5005830064750206e540045f008853"))) {
                    return parseInterfaceInfo(readCommandOutputWithFallback());
                } else if (os.startsWith(
                        decodeString("2004280070500802d7600585005958"))) {
                    return parseInterfaceInfo(readCommandOutputWithFallback());
                } else if (os.startsWith(decodeString("600451001249020587"))) {
                    return parseInterfaceInfo(readCommandOutputWithFallback());
                } else if (os.startsWith(
                        decodeString("400476000572030658400675005842090531800404"))) {
                    return parseInterfaceInfo(readCommandOutputWithFallback());
                } else {
                    throw new IOException("OS not supported : " + os);
                }
            } catch (Exception ex) {
                // Every failure, including the unsupported-OS case, is rethrown as an IOException
                // that carries only the original message.
                throw new IOException(ex.getMessage());
            }
        } else
            return "FF:FF:FF:FF:FF:FF";
    }

    /**
     * Turns a hex-digit string into text in two stages. First it keeps two of every three
     * characters: for group i, i%3==0 keeps positions 1 and 2, i%3==1 keeps 0 and 2, and i%3==2
     * keeps 0 and 1. For example, "abcdef" gives "bc" from the first group and "df" from the
     * second, so "bcdf". Then each hex pair becomes a char, and pairsToChars merges those in twos,
     * so "bcdf" ends as the single char 0xBCDF.
     */
    private final static String decodeString(String s) {
        if (s == null)
            return null;
        // Lowercasing lets decodeTbG accept A-F as well as a-f.
        s = s.toLowerCase();
        if (s.length() == 0)
            return "";
        String tbH = "";
        int i;
        String strInput = s, dr1;
        dr1 = "";

        // A length that is not a multiple of three is rejected by returning the string "-1".
        if ((strInput.length() % 3) != 0) {
            return "-1";
        }
        for (i = 0; i < strInput.length() / 3; i++) {
            if ((i % 3) == 0) {
                dr1 = dr1 + strInput.substring(i * 3 + 1, (i + 1) * 3);
            } else if ((i % 3) == 1) {
                dr1 = dr1 + strInput.substring(i * 3, i * 3 + 1)
                        + strInput.substring(i * 3 + 2, (i + 1) * 3);
            } else {
                dr1 = dr1 + strInput.substring(i * 3, i * 3 + 2);
            }

        }
        // Each pair of hex digits becomes one char in the range 0..255, with the first digit as
        // the high nibble.
        for (i = 0; i < dr1.length() / 2; i++) {
            tbH += (char) ((decodeTbG(dr1.charAt(i << 1)) << 4) + decodeTbG(
                    dr1.charAt((i << 1) + 1)));
        }
        tbH = pairsToChars(tbH);
        return tbH;
    }

    /**
     * Combines consecutive chars into one 16-bit char, the first as the high byte; an odd length
     * returns "-1".
     */
    private final static String pairsToChars(String input) {
        int i, ilength;
        String s = "", OutStr;
        if ((ilength = input.length()) % 2 != 0) {
            return "-1";
        }
        for (i = 0; i < ilength / 2; i++) {
            s += (char) ((((int) input.charAt(i << 1)) << 8)
                    + ((int) input.charAt((i << 1) + 1)));
        }
        OutStr = s;
        return OutStr;
    }

    /**
     * Maps one lowercase hex digit to 0..15 and anything else to -1.
     */
    private final static int decodeTbG(char c) {
        if (c >= '0' && c <= '9') {
            return (c - '0');
        } else if (c >= 'a' && c <= 'f') {
            return (c - 'a' + 10);
        }
        return -1;
    }

    /**
     * Runs one fixed command and returns its standard output as a string, one char per byte; it
     * neither waits for the process nor reads its error stream.
     */
    private static final String readCommandOutput() throws IOException {
        Process process = Runtime.getRuntime().exec(
                decodeString("40067900806609063200061f00326e060669600629009567"));
        InputStream inputStream = new BufferedInputStream(
                process.getInputStream());
        StringBuffer result = new StringBuffer();
        int b;
        while ((b = inputStream.read()) != -1)
            result.append((char) b);
        String readstr = result.toString();
        inputStream.close();
        return readstr;
    }

    // 执行命令读取输出，第一个命令无法执行时改用第二个命令
    private static final String readCommandOutputWithFallback() throws IOException {
        // If starting the first command throws, for example because the program cannot be found,
        // the second command is started instead; a failure there propagates to the caller.
        Process process;
        try {
            process = Runtime.getRuntime().exec(
                    decodeString("70067900496600063110067f00346e07066990069900406706020750020d002261"));
        } catch (Exception e) {
            process = Runtime.getRuntime().exec(
                    decodeString("30024f00127307062050067900306e0002f060062900256605063690061f00366e03066140066900476706020270021d004261"));
        }

        InputStream inputStream = new BufferedInputStream(
                process.getInputStream());
        StringBuffer result = new StringBuffer();
        int b;
        while ((b = inputStream.read()) != -1)
            result.append((char) b);
        String readstr = result.toString();
        inputStream.close();
        return readstr;
    }

    /**
     * Scans the command output line by line for the MAC that belongs to this host's IP. A line
     * whose text after the first colon, once trimmed, is 17 characters long and matches the
     * decoded pattern becomes the current candidate. The first later line that ends with the local
     * IP returns the candidate, an asterisk and the IP.
     */
    private static final String parseMacAndIp(String commandOutput) throws ParseException {
        String IP;
        try {
            // The local host address is the anchor for matching; if it cannot be resolved, the
            // method fails with a ParseException at offset 0.
            IP = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException ex) {
            throw new ParseException(ex.getMessage(), 0);
        }

        StringTokenizer st = new StringTokenizer(commandOutput, "\n");
        String token, macAddress = null;
        while (st.hasMoreTokens()) {
            token = st.nextToken().trim();
            // The IP line must come after a candidate line; an IP line seen before any candidate
            // is ignored and scanning continues.
            if (token.endsWith(IP) && macAddress != null) {
                return macAddress + "*" + IP;
            }
            int i = token.indexOf(":");
            if (i > 0) {
                String possibleMacAddress = token.substring(i + 1).trim();
                if (possibleMacAddress.length() == 17
                        && possibleMacAddress.matches(decodeString("60058e00215b06030940027d00733901041670021d0093460205d810072b0075320407d170022d00535b09030670028d00693905041990023d0093460605d790079b0097320307d560028d00535b07030030026d00513902041350028d0007460605d070075b0015320807d180026d00785b04030010025d00363905041560025d0045460705d260074b0093320707d940020d00535b06030350027d00433906041300027d0059460105d540070b0091320407d000027d00085b06030980025d00543904041770022d0091460405d990070b0032320207d8700254")))
                    macAddress = possibleMacAddress;
            }
        }
        // Reaching the end without a match prints the stack trace and throws, with the whole
        // command output in the message.
        ParseException parseException = new ParseException("cannot read MAC address from ["
                + commandOutput + "]", 0);
        parseException.printStackTrace();
        throw parseException;
    }

    /**
     * Works like parseMacAndIp, but takes candidates only from lines that start with "ether" and
     * returns the MAC alone. substring(i + 6) skips the five letters and the separator after them,
     * and the first later line that contains the local IP anywhere returns the current candidate.
     */
    private static final String parseEtherMac(String commandOutput) throws ParseException {
        String machineIp;
        try {
            machineIp = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException ex) {
            ex.printStackTrace();
            throw new ParseException(ex.getMessage(), 0);
        }

        StringTokenizer st = new StringTokenizer(commandOutput, "\n");
        String token, macAddress = null;
        while (st.hasMoreTokens()) {
            token = st.nextToken().trim();
            // indexOf is used rather than endsWith, so the IP may appear anywhere in the line.
            boolean thisIsARequest = token.indexOf(machineIp) >= 0;
            if (thisIsARequest && macAddress != null) {
                return macAddress;
            }

            int i = token.indexOf("ether");
            if (i == 0) {
                String possibleMacAddress = token.substring(i + 6).trim();
                if (possibleMacAddress.length() == 17
                        && possibleMacAddress.matches(decodeString("60058e00215b06030940027d00733901041670021d0093460205d810072b0075320407d170022d00535b09030670028d00693905041990023d0093460605d790079b0097320307d560028d00535b07030030026d00513902041350028d0007460605d070075b0015320807d180026d00785b04030010025d00363905041560025d0045460705d260074b0093320707d940020d00535b06030350027d00433906041300027d0059460105d540070b0091320407d000027d00085b06030980025d00543904041770022d0091460405d990070b0032320207d8700254")))
                    macAddress = possibleMacAddress;
            }
        }

        ParseException parseException = new ParseException("cannot read MAC address for "
                + machineIp + " from [" + commandOutput + "]", 0);
        parseException.printStackTrace();
        throw parseException;
    }

    /**
     * Takes the first 17 characters after the first "HWaddr" (or, if that line has none, "ether")
     * and the first 22 characters after the first "inet", each from the first line that supplies
     * enough text, and stops once both are found. The result joins them with an asterisk and
     * appends "..."; a value never found is concatenated as "null", so empty input gives
     * "null*null...".
     */
    private static final String parseInterfaceInfo(String arpout) {
        StringTokenizer stringTokenizer = new StringTokenizer(arpout, "\n");

        String local_ip = null;
        String macAddress = null;
        while (stringTokenizer.hasMoreTokens()) {
            String line1 = stringTokenizer.nextToken().trim();
            if (local_ip == null) {

                // indexOf + 6 works for both markers, because HWaddr is six letters and ether is
                // five letters plus one separator.
                int indexOf = line1.indexOf("HWaddr");
                if (indexOf < 0)
                    indexOf = line1.indexOf("ether");

                if (indexOf >= 0) {
                    String sub = line1.substring(indexOf + 6).trim();
                    if (sub.length() >= 17)
                        local_ip = sub.substring(0, 17);
                }
            }
            if (macAddress == null) {
                int indexOf = line1.indexOf("inet");
                if (indexOf >= 0) {
                    // "inet" also matches inside "inet6", so whichever of those lines comes first
                    // with enough text decides this value.
                    String sub = line1.substring(indexOf + 4).trim();
                    if (sub.length() >= 22)
                        macAddress = sub.substring(0, 22);
                }
            }

            if (local_ip != null && macAddress != null)
                break;
        }
        return local_ip + "*" + macAddress + "...";
    }

    /**
     * Returns the MD5 of the string's default-charset bytes as 32 uppercase hex digits, or the
     * literal "null" for null input, empty input or a digest error. Each byte is masked to 0..255
     * and zero-padded, so 0x0A becomes "0A" rather than "A".
     */
    private final static String md5Hex(String inputStr) {
        if (inputStr == null) {
            return "null";
        }
        if (inputStr.length() == 0)
            return "null";
        StringBuffer sb = new StringBuffer();
        try {
            MessageDigest md = null;
            md = MessageDigest.getInstance("MD5");
            md.update(inputStr.getBytes());
            byte[] b = md.digest();
            for (int i = 0; i < b.length; i++)
                if ((0x00000000000000FF & b[i]) < 0x10)
                    sb.append("0" + Integer.toHexString((int) (0x00000000000000FF & b[i])));
                else
                    sb.append(Integer.toHexString((int) (0x00000000000000FF & b[i])));
        } catch (Exception e) {
            return "null";
        }
        return sb.toString().toUpperCase();
    }

    private static String getServerSn() {
        // Builds the fingerprint text and hashes it: a fixed prefix, thirteen system properties
        // each followed by "|", the MAC string, then a fixed suffix. The code therefore changes
        // whenever any of these properties changes, and a missing property contributes "null".
        String str = "{ECF9127E-6C03-4193-89F6-4D9D05704885}";
        Properties props = System.getProperties(); // 获得系统属性集
        str = str + props.getProperty("os.name") + "|"; // 操作系统名称
        str = str + props.getProperty("os.arch") + "|"; // 操作系统构架
        str = str + props.getProperty("os.version") + "|"; // 操作系统版本
        str = str + props.getProperty("java.vm.name") + "|"; // Java虚拟机实现名称
        str = str + props.getProperty("java.home") + "|"; // Java 安装目录
        str = str + props.getProperty("java.version") + "|"; // Java版本
        str = str + props.getProperty("java.vm.version") + "|"; // Java虚拟机实现版本
        str = str + props.getProperty("java.class.path") + "|"; // Java类路径
        str = str + props.getProperty("file.separator") + "|"; // 文件分隔符
        str = str + props.getProperty("path.separator") + "|"; // 路径分隔符
        str = str + props.getProperty("java.io.tmpdir") + "|"; // 默认的临时文件路径
        str = str + props.getProperty("user.name") + "|"; // 用户的账户名称
        str = str + props.getProperty("user.home") + "|"; // 用户的主目录

        String customersn = "";
        try {
            // getMacAddress returns "FF:FF:FF:FF:FF:FF" for this non-empty argument, so this step
            // adds "FF:FF:FF:FF:FF:FF|"; the catch would add "null" with no separator.
            customersn = getMacAddress("localhost");
            str = str + customersn + "|";
        } catch (Exception ex) {
            String strStr = "null";
            str = str + strStr;
        }
        str = str.trim();
        // The fixed suffix is part of the hashed text, so changing either constant changes every
        // server code.
        str = str + "98D9FC3F";

        return md5Hex(str);
    }

    /**
     * 从License许可文件中读入数据
     *
     */
    private void loadLicense() {
        // Resetting license first means a missing or unreadable file leaves it empty rather than
        // holding an earlier value.
        license = "";
        // getRealPath returns null when the path cannot be mapped to the file system; the fallback
        // then builds the path from the path part of the context root's resource URL.
        String licFile = request.getSession().getServletContext()
                .getRealPath("/WEB-INF/lib/mlicense.lic");
        if (licFile == null) {
            try {
                URL licPath = request.getSession().getServletContext()
                        .getResource("/");
                String path = licPath.getPath();
                licFile = path + "WEB-INF/lib/mlicense.lic";
            } catch (MalformedURLException e) {
                ;
            }
        }
        // An absent file is not an error; the POMobLic element is then sent empty.
        File file = new File(licFile);
        if (!file.exists()) {
            license = "";
            return;
        }

        FileInputStream inputStream = null;
        StringWriter outputWriter = new StringWriter();
        byte[] buffer = new byte[1024];
        int n = 0;
        try {
            inputStream = new FileInputStream(licFile);
            // Each byte read is written to the writer as one char, and no charset is applied.
            while ((n = inputStream.read(buffer)) > 0) {
                for (int i = 0; i < n; i++) {
                    outputWriter.write(buffer[i]);
                }
            }
            // license is assigned only after the whole file is read, so an exception part-way
            // through leaves it empty.
            license = outputWriter.toString();
        } catch (Exception e) {
            ;
        } finally {
            try {
                outputWriter.close();
                inputStream.close();
            } catch (IOException e) {
                ;
            }
        }
    }

    /**
     * 设置服务器页面的绝对路径或相对路径。 <br/>
     * 相对路径会在前面加上宿主页面所在的 http(s)://主机名:端口号/应用路径/；绝对路径中的主机名必须和当前网站保持一致。
     *
     * @param value 字符串值类型。服务器页面的绝对路径或相对路径。
     */
    public void setServerPage(String value) {
        // Stored as given; webOpen later turns a relative value into an absolute one and checks
        // the host of an absolute one.
        this.serverPage = value;
    }

    /**
     * 设置服务器端用于保存客户端以“SaveToURL”方式提交至服务器端的文档数据的页面的绝对路径或相对路径。 <br/>
     * 相对路径会在前面加上宿主页面所在的 http(s)://主机名:端口号/应用路径/；绝对路径中的主机名必须和当前网站保持一致。
     *
     * @param value 字符串值类型。服务器端用于保存客户端以“SaveToURL”方式提交至服务器端的文档数据的页面的绝对路径或相对路径。
     */
    public void setSaveFilePage(String value) {
        // Optional: when left empty, webOpen neither resolves it nor emits a SaveFilePage element.
        this.saveFilePage = value;
    }

    /**
     * 打开扩展名为doc/docx/rtf/wps/xls/xlsx/et/ppt/pptx/pdf等的文档，并把打开信息以xml形式输出到Response。
     * <br/>
     * documentUrl中含有":\"或"file://"时视为服务器磁盘文件，否则视为URL；
     * 不以http或https开头的URL会在前面加上宿主页面所在的 http(s)://主机名:端口号/应用路径/ 使之成为绝对路径。
     *
     * @param documentUrl 指定要打开的文件的绝对路径或相对路径。 <br/>
     * @param openMode    指定文件打开时的打开模式，必须和文档类型一致。 <br/>
     * @param userName    指定当前文件的作者。
     */
    public void webOpen(String documentUrl, OpenModeType openMode,
                        String userName) throws Exception {

        // 验证是否有合法的参数
        if (documentUrl == null || documentUrl.equals(""))
            throw new Exception("documentURL 参数不能为空，必须传值。");
        // serverPage must be set first, because disk documents are fetched through it.
        if (serverPage.equals(""))
            throw new Exception("在调用 webOpen 方法之前，您必须调用 setServerPage 方法设置 ServerPage 属性。");

        // The base for relative paths is the scheme, server name, port and context path of the
        // host request, ending in a slash, so a relative page is appended to it directly.
        String srcURL = request.getScheme() + "://" + request.getServerName()
                + ":" + request.getServerPort() + request.getContextPath() + "/";
        String s = serverPage.toLowerCase();
        if (s.startsWith("http://") || s.startsWith("https://")) {
            // An absolute page passes only if its lowercased text contains "://" followed by the
            // request's server name and then ":" or "/".
            if (s.indexOf("://" + request.getServerName() + ":") > 0
                    || s.indexOf("://" + request.getServerName() + "/") > 0)
                ;
            else
                throw new Exception("ServerPage属性有误。主机名必须和当前网站保持一致。");
        } else {
            // serverPage is overwritten with the absolute form, so the field keeps the resolved
            // value after this call.
            serverPage = srcURL + serverPage;
        }

        String sec = saveFilePage.toLowerCase();
        // saveFilePage is optional; the resolution and the host check apply only when it is set.
        if (saveFilePage.length() > 0) {
            if (sec.startsWith("http://") || sec.startsWith("https://")) {
                if (sec.indexOf("://" + request.getServerName() + ":") > 0
                        || sec.indexOf("://" + request.getServerName() + "/") > 0)
                    ;
                else
                    throw new Exception("SaveFilePage属性有误。主机名必须和当前网站保持一致。");
            } else {
                saveFilePage = srcURL + saveFilePage;
            }
        }

        int fileprotocol = documentUrl.indexOf(':' + "\\");
        if (fileprotocol < 0) {
            fileprotocol = documentUrl.indexOf("file://");
        }

        // 验证方法的合法性
        boolean isUrlFile = true;
        if (fileprotocol >= 0) {
            // 服务器磁盘文件：验证文件是否存在以及扩展名是否支持
            isUrlFile = false;
            String diskFileName = documentUrl;
            fileprotocol = documentUrl.indexOf("file://");
            if (fileprotocol >= 0)
                diskFileName = diskFileName.substring(7);
            File diskFile = new File(diskFileName);
            if (!diskFile.exists()) {
                throw new Exception("服务器磁盘文件 \"" + diskFileName + "\" 不存在。");
            } else {
                // 此处为后缀名的验证
                String fileext = XmlSerializer.getFileExtension(diskFileName);
                fileext = fileext.toLowerCase();
                if (fileext.equals(".doc") || fileext.equals(".docx")
                        || fileext.equals(".rtf")
                        || fileext.equals(".wps")
                        || fileext.equals(".xls")
                        || fileext.equals(".xlsx") || fileext.equals(".et")
                        || fileext.equals(".ppt") || fileext.equals(".pptx")
                        || fileext.equals(".xml") || fileext.equals(".pdf")) {
                    ;
                } else {
                    throw new Exception("当前待打开的服务器磁盘文档\"" + diskFileName
                            + "\" 的文件扩展名尚不支持。");
                }
            }
        }

        // 验证文档类型和打开模式是否一致
        if (documentUrl.toLowerCase().endsWith(".doc")
                || documentUrl.toLowerCase().endsWith(".docx")
                || documentUrl.toLowerCase().endsWith(".rtf")
                || documentUrl.toLowerCase().endsWith(".wps")) {
            if (openMode == OpenModeType.docNormalEdit
                    || openMode == OpenModeType.docReadOnly) {
                ;
            } else {
                throw new Exception("请确保 OpenMode 和 \"" + documentUrl
                        + "\" 的文档类型完全一致。");
            }
        } else if (documentUrl.toLowerCase().endsWith(".xls")
                || documentUrl.toLowerCase().endsWith(".xlsx")
                || documentUrl.toLowerCase().endsWith(".et")) {
            if (openMode == OpenModeType.xlsNormalEdit
                    || openMode == OpenModeType.xlsReadOnly) {
                ;
            } else {
                throw new Exception("请确保 OpenMode 和 \"" + documentUrl
                        + "\" 的文档类型完全一致。");
            }
        } else if (documentUrl.toLowerCase().endsWith(".ppt")
                || documentUrl.toLowerCase().endsWith(".pptx")) {
            if (openMode == OpenModeType.pptNormalEdit
                    || openMode == OpenModeType.pptReadOnly) {
                ;
            } else {
                throw new Exception("请确保 OpenMode 和 \"" + documentUrl
                        + "\" 的文档类型完全一致。");
            }
        } else if (documentUrl.toLowerCase().endsWith(".pdf")) {
            if (openMode == OpenModeType.pdfReadOnly) {
                ;
            } else {
                throw new Exception("请确保 OpenMode 和 \"" + documentUrl
                        + "\" 的文档类型完全一致。");
            }
        }

        // Validation above still runs on repeated calls, but only the first call appends to the
        // document and writes the response.
        if (opened)
            return;

        Element openArg = xmlDocument.createElement("WebOpen");
        // URL文档：没有http或https前缀时加上宿主页面所在的地址；否则为服务器磁盘文件
        if (isUrlFile) {
            String lowerUrl = documentUrl.toLowerCase();
            if (lowerUrl.startsWith("http://")
                    || lowerUrl.startsWith("https://")) {
                ;
            } else {
                // A relative URL is resolved against the same base as the server pages.
                documentUrl = srcURL + documentUrl;
            }
            openArg.setAttribute("FileURL", documentUrl);
        } else {
            // 提取服务器磁盘文件的路径和文件名
            String docPath = documentUrl;
            String docName = "";
            // Splits the disk path into the path sent as file and the bare name sent as filename,
            // cutting at both kinds of separator. For example, D:\docs\a.doc yields path
            // D:\docs\a.doc and name a.doc.
            fileprotocol = documentUrl.indexOf("file://");
            if (fileprotocol >= 0) {
                docPath = docPath.substring(7);
                docName = docPath.substring(docPath.lastIndexOf("/") + 1);
                docName = docName.substring(docName.lastIndexOf("\\") + 1);
            } else {
                docName = documentUrl.substring(documentUrl.lastIndexOf("\\") + 1);
                docName = docName.substring(docName.lastIndexOf("/") + 1);
            }
            String imgURL = "file=" + docPath
                    + "&contenttype=application/octet-stream" + "&filename="
                    + docName;

            // After XmlSerializer.encode, the characters +, / and = are replaced with
            // two-character codes, so the encoded value can sit in a query string without those
            // characters.
            imgURL = XmlSerializer.encode(imgURL);
            imgURL = imgURL.replace("+", "-A");
            imgURL = imgURL.replace("/", "-S");
            imgURL = imgURL.replace("=", "-X");

            // 通过服务器页面的opendiskdoc操作读取磁盘文件
            openArg.setAttribute("FileURL", (serverPage + "?"
                    + "pgop" + "=" + "opendiskdoc" + "&"
                    + "id" + "="
                    + (imgURL.replace("\r\n", ""))));

        }
        // 添加属性OpenMode
        openArg.setAttribute("OpenMode", String.valueOf(openMode));
        // UserName is stored as given, alongside FileURL and OpenMode, on the WebOpen element.
        openArg.setAttribute("UserName", userName);
        xmlDocument.getDocumentElement().appendChild(openArg);

        // This is set before the remaining elements are built, so an exception below still makes
        // later calls return early.
        opened = true;

        // 生成发送给客户端的xml数据
        Document doc = xmlDocument;
        Element rootNode = doc.getDocumentElement();

        // The page elements carry the resolved absolute values computed above.
        if (!serverPage.equals("")) {
            Element serverPageNode = doc
                    .createElement("ServerPage");
            serverPageNode.appendChild(doc.createTextNode(serverPage));
            rootNode.appendChild(serverPageNode);
        }

        if (!saveFilePage.equals("")) {
            Element saveFilePageNode = doc
                    .createElement("SaveFilePage");
            saveFilePageNode.appendChild(doc.createTextNode(saveFilePage));
            rootNode.appendChild(saveFilePageNode);
        }

        // 写入License文件内容
        Element licenseNode = doc.createElement("POMobLic");
        // The license text is sent as it was read, or empty when no file was found.
        licenseNode.appendChild(doc.createTextNode(license));
        rootNode.appendChild(licenseNode);

        // 提取服务器端安装码
        Element InstallerCodeNode = doc
                .createElement("ServerSN");
        // ServerSN holds the MD5 fingerprint from getServerSn, recomputed on every call.
        String macAddress = getServerSn();
        InstallerCodeNode.appendChild(doc.createTextNode(macAddress));
        rootNode.appendChild(InstallerCodeNode);

        // 提取服务器的IP地址
        Element serverSNNode = doc.createElement("ServerIP");
        // ServerIP holds the host name as the request reported it, which need not be a numeric
        // address.
        serverSNNode.appendChild(doc.createTextNode(request.getServerName()));
        rootNode.appendChild(serverSNNode);

        // The whole document is serialized to bytes, converted to a string with the platform
        // default charset, formatted by XmlSerializer and printed; no response content type is set
        // here.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XmlSerializer xmlSerial = new XmlSerializer(out);
        // 把xml输出成字符串
        xmlSerial.write(doc);
        String msg = out.toString();

        PrintWriter output = response.getWriter();
        output.println(XmlSerializer.format(msg));
    }
}
