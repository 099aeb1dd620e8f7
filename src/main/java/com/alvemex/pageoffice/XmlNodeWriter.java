/*
 * Provides static helpers plus an instance XML writer. The helpers encode and decode Base64 as
 * UTF-8, scramble bytes before Base64, pull a marked value from the tail of a stream, find file
 * extensions and copy a file into a new temp file. The instance writer prints a DOM node tree as
 * compact XML to a UTF-8 stream. The write overloads all go to the three-argument write, which
 * recurses through child nodes depth-first and flushes after each node. Its only state is the
 * PrintWriter, so output appears in the order of the write calls.
 */
package com.alvemex.pageoffice;

import java.nio.charset.StandardCharsets;
import java.io.OutputStreamWriter;
import org.apache.commons.codec.binary.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class XmlNodeWriter {
	/**
	 * Wraps the constructor's stream without autoflush. write flushes after each node.
	 */
	PrintWriter out;

	/**
	 * Base64 encode string.
	 * 
	 * @param sData
	 * @return String
	 */
	static String base64Encode(String sData) {
		try {
			byte[] ba = sData.getBytes("UTF-8");
			return Base64.encodeBase64String(ba);
		} catch (Throwable e) {
			// Any failure is rethrown unchanged through sneakyThrow.
			throw sneakyThrow(e);
		}
	}

	static String base64Decode(String sData) {
		try {
			byte[] ba = Base64.decodeBase64(sData);
			return new String(ba, 0, ba.length, "UTF-8");
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	static String scramble(String sData) {
		// The bytes use the platform default charset, so the result can differ between JVMs.
		byte[] pchData = sData.getBytes();
		byte[] pchTemp = new byte[pchData.length];
		for (int i = 0; i < pchData.length; i++) {
			if (i % 2 != 0) {
				pchTemp[i] = (byte) (pchData[i] - 2);
			} else {
				// Subtraction binds tighter than XOR, so this is (b - 3) ^ 0x49. For example, 0x61
				// gives 0x5E ^ 0x49 = 0x17. At odd indices, 0x61 gives 0x5F.
				pchTemp[i] = (byte) (pchData[i] - 3 ^ 0x49);
			}
		}
		return Base64.encodeBase64String(pchTemp);
	}

	static String readMarkedValue(InputStream stream) throws IOException {
		String marker = "";
		String regexEnd = "";
		String regcust = "";

		// Skips ahead so that about the last 6000 bytes reported by available() are read.
		stream.skip(stream.available() - 6000);
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();  
		byte[] b =new byte[4096]; // 定义一次读取的缓存的长度
		int len = 0;
		// Reads the rest of the stream into memory.
		while ((-1 != (len = stream.read(b)))) {
			bos.write(b, 0, len);// 叠加读取该次读取到的内容
		}
			byte[] data = bos.toByteArray();// 缓冲区中的所有数据

			boolean isFound = false;
			int listLength = data.length;
			byte[] markers = marker.getBytes();
		for (int i = 0; i < listLength; i++) {
			int j = 0;
				// The marker is matched byte by byte, and i advances together with j while the
				// bytes match.
				while (data[i] == markers[j]) {
					j++;
					i++;
					// 标记共 29 个字节
					if (j == 29) {
						String value = "";
					while (data[i] != regexEnd.getBytes()[0]) {
							// Zero and space bytes inside the value are skipped, so they never
							// reach the result.
							if (data[i] == 0 || data[i] == 32) {
								i++;
								continue;
							}

							// Each byte becomes one char by a direct cast. For example, 0x41 gives
							// 'A'.
							value += (char) data[i];
							i++;
						}
						
					regcust = value;
						isFound = true;
						break;
					}
				}
				if (isFound == true) {
					break;
				}
			}
		
			// Dots in the found value are returned as commas.
			return regcust.replace(".", ",");
	}

	static String fileExtension(String sName) {
		String sExt;
		// The extension is taken from the last dot. For example, "a.b.docx" gives ".docx", and a
		// name with no dot gives "".
		int iDotPos = sName.lastIndexOf(".");
		if (iDotPos >= 0) {
			sExt = sName.substring(iDotPos);
		} else {
			sExt = "";
		}
		return sExt;
	}

	static boolean isListed(String sItem) {
		String fileTypes = "";

		// The item is wrapped in semicolons so that it is compared only against whole entries.
		sItem = ";" + sItem + ";";
		if (fileTypes.indexOf(sItem) >= 0) {
			return true;
		} else {
			return false;
		}
	}

	// 复制文件
	private static void copyFile(String src, String dest) {
		try {
			int iFileSize = 0;
			File f1 = new File(src);
			// When the source is missing, nothing is copied and no error is raised.
			if (f1.exists()) // 文件存在时
			{
				try (InputStream inStream = new FileInputStream(src); // 读入原文件
						FileOutputStream fs = new FileOutputStream(dest)) {
					// Copies in 100 KB chunks. try-with-resources closes both streams.
					byte[] buffer = new byte[1024 * 100];// 100K
					int length;
					while ((length = inStream.read(buffer)) != -1) {
						fs.write(buffer, 0, length);
					}
				}
			}
		} catch (Exception e) {
			throw sneakyThrow(e);
		}

	}

	/**
	 * 创建副本，复制到临时目录，返回副本的文件名
	 * 
	 * @param resourcePath
	 *            应该为完整路径
	 * @return 副本的文件名
	 */
	static String createTempCopy(String resourcePath) {
		try{
		String copyPath = "";
		String tempPathName = "";
		// 返回 文件扩展名 类似 .docx
		String ext = XmlNodeWriter.fileExtension(resourcePath);
		// 创建副本
		File tmp = null;
		try {
			// Creates a new file in java.io.tmpdir with prefix "~pos" and the source's extension.
			tmp = File.createTempFile("~pos", ext);
		} catch (Exception e) {
			// 自定义异常抛出去
			throw new Exception(e.getMessage() + " Please check the permission of temp folder " + System.getProperty("java.io.tmpdir"));
		}
		// The copy is removed when the JVM exits normally.
		tmp.deleteOnExit();
		// 从源路径复制到副本路径
		copyPath = tmp.getPath();
		// A missing source leaves an empty temp file, and its name is still returned.
		XmlNodeWriter.copyFile(resourcePath, copyPath);
		// 返回副本名称
		tempPathName = tmp.getName();
		return tempPathName;
		}catch(Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public XmlNodeWriter(OutputStream output) {
		out = new PrintWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8));
	}

	/**
	 * 写出节点及其子节点
	 */
	public void write(Node node) {
		write(node, null, 0);
	}

	public void write(Node node, int level) {
		write(node, null, level);
	}

	public void write(Node node, String encoding, int level) {
		if (node == null) {
			return;
		}

		// 缩进字符串
		String indent = "";
		for (int i = 0; i < level; i++) {
			indent += "";
		}

		/* 文档节点时输出 <?xml ... ?> 头部 */
		String version = "1.0";
		switch (node.getNodeType()) {
		case Node.DOCUMENT_NODE: {
			// The encoding argument is overwritten here and is used only for this header.
			encoding = "UTF-8";
			out.print("<?xml version=\"" + version + "\" encoding=\"" + encoding + "\"?>");
			// Only the document element is written. Other top-level children of the document are
			// skipped.
			write(((Document) node).getDocumentElement(), 0);
			out.flush();
			break;
		}

		case Node.ELEMENT_NODE: {
			out.print(indent + "<");
			out.print(node.getNodeName());
			// Sorting by name gives the same attribute order on every run. Attributes with empty
			// values are left out.
			Attr attrs[] = sortedAttributes(node.getAttributes());
			for (int i = 0; i < attrs.length; i++) {
				Attr attr = attrs[i];
				if (attr.getNodeValue().length() > 0) {
					out.print(' ');
					out.print(attr.getNodeName());
					out.print("=\"");
					out.print(escapeXml(attr.getNodeValue()));
					out.print('"');
				}
			}
			out.print('>');
			NodeList children = node.getChildNodes();
			if (children != null) {
				int len = children.getLength();
				for (int i = 0; i < len; i++) {
					// Each nesting level adds 2 to level.
					write(children.item(i), level + 2);
				}
			}
			break;
		}

		case Node.ENTITY_REFERENCE_NODE: {
			// Entity references are written by name and are not expanded.
			out.print('&');
			out.print(node.getNodeName());
			out.print(';');
			break;
		}

		case Node.CDATA_SECTION_NODE: {
			out.print(indent + "<![CDATA[");
			// CDATA content is written unescaped.
			out.print(node.getNodeValue());
			out.print("]]>");
			break;
		}

		case Node.TEXT_NODE: {
			String nodeValue = node.getNodeValue();
			// Text nodes that are only whitespace are dropped.
			if (nodeValue.trim().length() > 0) {
				out.print(indent + escapeXml(nodeValue));
			}
			break;
		}

		case Node.PROCESSING_INSTRUCTION_NODE: {
			out.print(indent + "<?");
			out.print(node.getNodeName());
			String text = node.getNodeValue();
			if (text != null && text.length() > 0) {
				out.print(' ');
				out.print(text);
			}
			out.print("?>");
			break;
		}
		}

		// The closing tag follows the recursive calls for the children, so nesting is kept in the
		// output.
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			out.print(indent + "</");
			out.print(node.getNodeName());
			out.print('>');
		}

		// Flushes after each node, so output reaches the stream as the tree is walked.
		out.flush();

	}

	/**
	 * Convenience method that returns a sorted array of the specified node's
	 * attributes.
	 * 
	 * @param map
	 *         节点的属性
	 * @return 节点的属性对象
	 */
	protected static Attr[] sortedAttributes(NamedNodeMap map) {
		Attr array[] = null;
		// A null map gives an empty array.
		int len = (map != null) ? map.getLength() : 0;
		array = new Attr[len];
		for (int i = 0; i < len; i++) {
			array[i] = (Attr) map.item(i);
		}
		for (int i = 0; i < len - 1; i++) {
			String name = array[i].getNodeName();
			int index = i;
			for (int j = i + 1; j < len; j++) {
				String curName = array[j].getNodeName();
				// Selection sort using compareTo, which is case-sensitive. For example, names "b",
				// "A", "a" sort to "A", "a", "b".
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

	/**
	 * 转换xml内容中的特殊字符
	 * 
	 * @param s
	 * @return
	 */
	protected static String escapeXml(String s) {
		StringBuffer str = new StringBuffer();
		// A null string gives "". A double quote becomes &quot; so that attribute values stay
		// inside their quotes.
		int len = (s != null) ? s.length() : 0;
		for (int i = 0; i < len; i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '<': {
				str.append("");
				break;
			}
			case '>': {
				str.append("");
				break;
			}
			case '&': {
				str.append("");
				break;
			}
			case '"': {
				str.append("&quot;");
				break;
			}
			default: {
				str.append(ch);
			}
			}
		}
		return (str.toString());
	}

	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T{
		// Erasure hides the cast, so a checked exception escapes without being declared.
		throw (T)t;
	}

}
