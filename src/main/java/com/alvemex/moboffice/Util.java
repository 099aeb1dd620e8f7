package com.alvemex.moboffice;

import org.apache.commons.codec.binary.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The class Util is utility.
 */
public class Util {

	static String base64Encode(String itemName) {
		try {
			return Base64.encodeBase64String(itemName
					.getBytes("UTF-8"));
		} catch (Throwable e) {
			// rethrow lets a checked exception pass out even though the method declares none.
			throw rethrow(e);
		}
	}

	static String obfuscateEncode(String source) {
		// 先进行简单的加密处理
		byte[] byteSource = source.getBytes();
		byte[] result = new byte[byteSource.length];
		// Even indexes drop by 3 and are then XORed with 0x49, because subtraction binds tighter
		// than ^. Odd indexes drop by 2. For example, 0x41 at index 0 becomes 0x3E and then 0x77.
		for (int i = 0; i < byteSource.length; i++) {
			if (i % 2 != 0) {
				result[i] = (byte) (byteSource[i] - 2);
			} else {
				int masked = (byteSource[i] - 3 ^ 0x49);
				result[i] = (byte) masked;
			}
		}
		return Base64.encodeBase64String(result);
	}

	public static String decodeCustom(String source) {
		byte[] byteSource;
		try {
			byteSource = Base64.decodeBase64(source);
		} catch (Exception e) {
			// Input that cannot be decoded yields an empty string instead of an exception.
			return "";
		}
		byte[] result = new byte[byteSource.length];
		for (int i = 0; i < byteSource.length; i++) {
			if (i % 2 != 0) {
				result[i] = (byte) (byteSource[i] + 2);
			} else {
				int unmasked = (byteSource[i] ^ 0x49);
				result[i] = (byte) (unmasked + 3);
			}
		}
		return new String(result);
	}

	/**
	 * 
	 * @param path
	 * @return The extension of path
	 */
    static String getExtension(String path){
    	// Returns the suffix with its dot, so "/docs/report.docx" gives ".docx". If there is no
    	// dot, loc is -1, which cannot exceed the max, so the result is "".
    	int loc = path.lastIndexOf(".");
		// a dot in a folder name is no extension
		if (loc > Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'))) {
			return path.substring(loc);
		} else {
			return "";
		}
    }
    
	/**
	 * 
	 * @param itemName
	 * @return The content of hex style
	 */
	static String toHexString(String itemName) throws UnsupportedEncodingException {	
		// The Base64 text is what gets hex-encoded, so "A" becomes "QQ==" and then "51513D3D".
		String strText =  Base64.encodeBase64String(itemName.getBytes("UTF-8"));

		String ret = "";
		try {
			byte[] contents = strText.getBytes("UTF-8");
			StringBuilder sb = new StringBuilder("");
			if ((null != contents) && (contents.length > 0)) {
				for (int i = 0; i < contents.length; i++) {
					// Byte 10 is a line feed, so any line breaks in the Base64 output never reach
					// the hex.
					if (10 != contents[i]) {
						int v = contents[i] & 0xFF;
						String hv = Integer.toHexString(v);
						if (hv.length() < 2) {
							// Pads each byte to exactly two characters, because hexToText reads
							// fixed pairs.
							sb.append(0);
						}
						sb.append(hv);
					}
				}
				
				ret = sb.toString().toUpperCase();
			} else {
					// This branch is reached only for empty input, so an empty string returns
					// null.
					ret = null;
				}
		} catch (Exception e) {
		}
		return ret;
	} 

   	public static String hexToText(String hexString) throws UnsupportedEncodingException{
		String result = "";
		try {
			hexString = hexString != null ? hexString.toUpperCase() : null;
			byte[] bytes = null;
			if ((null != hexString) && (!hexString.equals(""))) {
				// Integer division drops a trailing odd character.
				int length = hexString.length() / 2;
				char[] hexChars = hexString.toCharArray();
				bytes = new byte[length];
				for (int i = 0; i < length; i++) {
					int pos = i * 2;
					bytes[i] = (byte) (("0123456789ABCDEF"
							.indexOf(hexChars[pos]) << 4) | ("0123456789ABCDEF"
							.indexOf(hexChars[pos + 1])));
				}
			}
			// Null or empty input leaves bytes null, so this constructor throws and the catch
			// returns "". Otherwise "51513D3D" becomes "QQ==" here and then "A".
			result = new String(bytes, "UTF-8");
			bytes = Base64.decodeBase64(result);
			result = new String(bytes, "UTF-8");			
		} catch (Exception e) {
			result = "";
		}	
		return result;
	}

	/**
	 * 
	 * @param extension
	 * @return If the extension is allowed.
	 */
	static boolean isAllowedExtension(String extension){
		String allowedExt = ";.doc;.docx;.docm;.dotx;.xls;.xlsx;.xlsm;.ppt;.pptx;.pptm;.rtf;.wps;.et;.vsd;.mpp;.pdf;.htm;.html;.mht;.xml;.png;.thmx;.jpg;.bmp;.wmf;.emf;.gif;.mso;.wmz;.css;.js;";
		// Wrapping the extension in semicolons matches whole entries only, so ".doc" never matches
		// inside ".docx". The match is case-sensitive and expects the leading dot. An empty
		// extension becomes ";;" and is rejected.
		if (allowedExt.indexOf(";" + extension + ";") >= 0) {
			return true;
		} else {
			return false;
		}
    }

	PrintWriter writer;

	/**
	 * copy a file to a path.
	 * @param sourcePath 原文件路径如：c:/fqf.txt
	 * @param targetPath 复制后路径如：f:/fqf.txt
	 */
	private static void copyFile(String sourcePath, String targetPath) {
		try {
			int bytesum = 0;
			int byteread = 0;
			File oldfile = new File(sourcePath);
			// A missing source returns quietly without creating the target.
			if (oldfile.exists()) { // 文件存在时
				try (InputStream inStream = new FileInputStream(sourcePath); // 读入原文件
						FileOutputStream fs = new FileOutputStream(targetPath)) {
					// try-with-resources closes both streams even when a read or write fails.
					byte[] buffer = new byte[1024 * 100];
					while ((byteread = inStream.read(buffer)) != -1) {
						bytesum += byteread; // 字节数 文件大小
						fs.write(buffer, 0, byteread);
					}
				}
			}
		} catch (Exception e) {
			throw rethrow(e);
		}
	}
	
    /**
     * 拷贝文档到临时目录，返回文档名称
     * @param path 文档的路径
     * @return 文档名称
     */
    static String copyToTemp(String path) {
    	try{
    		String extension = Util.getExtension(path);
			File temp;
			try{
				temp = File.createTempFile("~pos", extension);
			} catch (Exception e){
				// Adds the temp directory to the message so a permission problem can be traced.
				throw new Exception(e.getMessage() + " Please check the permission of temp folder " + System.getProperty("java.io.tmpdir"));
			}			
			temp.deleteOnExit();
			Util.copyFile(path, temp.getPath());
			// Returns only the bare name, relative to java.io.tmpdir. deleteOnExit removes the
			// file when the JVM exits normally.
			return temp.getName();
    	} catch (Throwable e) {
			throw rethrow(e);
		}
    }
    	
	public Util(OutputStream os) {
		writer = new PrintWriter(os);
	}

	public void printNode(Node node) {
		printNode(node, null, 0);
	}

	public void printNode(Node node, int indent) {
		printNode(node, null, indent);
	}

	/**
	 * Null is ignored, and node types without a case, such as comments, print nothing.
	 */
	public void printNode(Node node, String filter, int indent) {

		if (node == null) {
			return;
		}

		String indentString = "";
		for (int i = 0; i < indent; i++) {
			indentString += "";
		}

		switch (node.getNodeType()) {

		// Only the root element is visited, so siblings of the root are not written.
		case Node.DOCUMENT_NODE:
			writer.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			Document doc = (Document) node;
			printNode(doc.getDocumentElement(), 0);
			writer.flush();
			break;

		case Node.PROCESSING_INSTRUCTION_NODE:
			writer.print(indentString + "<?");
			writer.print(node.getNodeName());
			String text = node.getNodeValue();
			if (text != null && text.length() > 0) {
				writer.print(' ');
				writer.print(text);
			}
			writer.print("?>");
			break;

		case Node.ELEMENT_NODE:
			writer.print(indentString + "<");
			writer.print(node.getNodeName());
			// Attributes are written in name order, and any attribute with an empty value is
			// dropped.
			Attr attrs[] = sortedAttributes(node.getAttributes());
			for (int i = 0; i < attrs.length; i++) {
				Attr attr = attrs[i];
				if (attr.getNodeValue().length() > 0) {
					writer.print(' ');
					writer.print(attr.getNodeName());
					writer.print("=\"");
					writer.print(escape(attr.getNodeValue()));
					writer.print('"');
				}
			}
			writer.print('>');
			NodeList children;
			if ((children = node.getChildNodes()) != null) {
				int len;
				if ((len = children.getLength()) > 0)
					for (int i = 0; i < len; i++)
						printNode(children.item(i), indent + 2);
			}
			break;

		case Node.ENTITY_REFERENCE_NODE:
			writer.print('&');
			writer.print(node.getNodeName());
			writer.print(';');
			break;

		case Node.CDATA_SECTION_NODE:
			writer.print(indentString + "<![CDATA[");
			writer.print(node.getNodeValue());
			writer.print("]]>");
			break;

		case Node.TEXT_NODE:
			// Skips whitespace-only text; other text is written with its surrounding spaces kept.
			if (node.getNodeValue().trim().length() > 0)
				writer.print(indentString + escape(node.getNodeValue()));
			break;
		}

		// The closing tag comes after the switch, once the recursion has printed every child.
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			writer.print(indentString + "</");
			writer.print(node.getNodeName());
			writer.print('>');
		}

		writer.flush();

	}

	protected static Attr[] sortedAttributes(NamedNodeMap attrs) {
		int len = attrs != null ? attrs.getLength() : 0;
		Attr array[] = new Attr[len];
		for (int i = 0; i < len; i++) {
			array[i] = (Attr) attrs.item(i);
		}
		// Selection sort by String.compareTo, so uppercase names sort before lowercase ones. For
		// example, z, a, m becomes a, z, m and then a, m, z. A null map gives an empty array.
		for (int i = 0; i < len - 1; i++) {
			String name = array[i].getNodeName();
			int index = i;
			for (int j = i + 1; j < len; j++) {
				String curName = array[j].getNodeName();
				if (curName.compareTo(name) < 0) {
					name = curName;
					index = j;
				}
			}
			if (index != i) {
				Attr temp = array[i];
				array[i] = array[index];
				array[index] = temp;
			}
		}
		return (array);
	}

	protected static String escape(String s) {
		StringBuffer str = new StringBuffer();
		// Null counts as length 0 and yields "". Only the four listed characters are replaced.
		int len = s != null ? s.length() : 0;
		for (int i = 0; i < len; i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '<':
				str.append("&lt;");
				break;
			case '>':
				str.append("&gt;");
				break;
			case '&':
				str.append("&amp;");
				break;
			case '"':
				str.append("&quot;");
				break;
			default:
				str.append(ch);
			}
		}
		return (str.toString());
	}

	/**
	 * Rethrows the given throwable unchanged without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is unchecked and erased, so the original throwable propagates unchanged.
		// Callers write "throw rethrow(e)" so the compiler sees that control ends there.
		throw (T) thrown;
	}

}
