/*
 * Receives a client upload as one string, reads the file attributes from its second line, decodes
 * the base64 content into a temporary file and parses the trailing XML into a DOM. load must run
 * first, since it fills the name, declared size, folder, temp file, received byte count and
 * document that every other method reads. saveToFile, getFileBytes and getFileStream give the
 * received file as a copy, a byte array or a stream, and throw unless the decoded byte count
 * equals the declared size. getDocumentText and getFormField read values from the parsed XML, and
 * close deletes the temp file and builds the marker string returned to the client.
 */
package com.alvemex.pageoffice;

import org.apache.commons.codec.binary.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>
 * Title:FileSaverPHP
 * </p>
 * 
 * <p>
 * Description: 用于PHP保存从客户端发送过来的文件或文本内容。
 * </p>
 */
public class FileSaverPHP {
	/**
	 * URL-decoded FileName attribute; stays empty until load succeeds.
	 */
	private String fileName;
	private String fileExtName;
	/**
	 * Declared size from the FileSize attribute, compared against receivedSize before the file is
	 * handed out.
	 */
	private int fileSize;
	/**
	 * Raw HtmlFolder attribute; when non-empty, saveToFile writes into a subfolder of this name.
	 */
	private String htmlFolder;
	private String localFileName;
	private String localFileExtName;
	/**
	 * Base64 text of the custom message; when empty, close adds no custom-result marker.
	 */
	private String customSaveResult;
	private int showSelfWidth;
	private int showSelfHeight;
	private InputStream dataStream;
	/**
	 * Base64 text that follows the header on the second line, which is the first chunk of file
	 * content.
	 */
	private String fileContent;
	/**
	 * DOM of the trailing XML; stays null when parsing fails, which makes getDocumentText throw
	 * and getFormField return null.
	 */
	private Document document;
	private java.io.File tempFile;
	/**
	 * Running count of decoded bytes written to the temp file.
	 */
	private int receivedSize;

	/**
	 * 获取上传文档的文件名，包括文件扩展名。
	 * 
	 * @return 文件名，带扩展名。
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * 获取上传文档的文件扩展名。
	 * 
	 * @return 文件扩展名。
	 */
	public String getFileExtName() {
		return fileExtName;
	}
	
	/**
	 * 获取Word文档保存到PHP服务端时，文件的本地完整路径。
	 * 
	 * @return 文件的本地完整路径。
	 */
	public String getLocalFileName() {
		return localFileName;
	}
	
	/**
	 * 获取Word文档保存到PHP服务端时，文件的本地文件扩展名。
	 * 
	 * @return 文件的本地文件扩展名。
	 */
	public String getLocalFileExtName() {
		return localFileExtName;
	}
	
	/**
	 * 获取上传文件的大小，以字节为单位。
	 * 
	 * @return 上传文件的大小。
	 */
	public int getFileSize() {
		return fileSize;
	}
	
	/**
	 * 设置返回给客户端的自定义消息。
	 * 
	 * @param value 返回给客户端的自定义消息。
	 */
	public void setCustomSaveResult(String value) {
		// The message is kept base64-encoded, and close inserts it unchanged into its result
		// marker.
		this.customSaveResult =PoUtils.toBase64(value);
	}
	
	public FileSaverPHP() {
		this.fileName = "";
		this.fileExtName = "";
		this.fileSize = 0;
		this.fileContent = "";
		this.receivedSize = 0;
		this.localFileName = "";
		this.localFileExtName = "";
		this.customSaveResult = "";
		this.showSelfWidth = -1;
		this.showSelfHeight = -1;
	}

	// 数据接收
	public void load(String Data) {
		try {

			// Input shorter than 24 characters is treated as a request that did not come from the
			// control.
			if (Data.length() < 24) {
				throw new Exception("You can not directly view this page because this page only accepts the requests from PageOfficeCtrl.");
			}

			String linestr = "";
			String tempStr = "";
			int strPOs;

			this.dataStream = new ByteArrayInputStream(Data.getBytes());

			// The first line (the header) is discarded; the second line must hold the File1
			// element with its attributes followed by the first base64 chunk.
			linestr = readLine(this.dataStream); // 读取信息头
			linestr = readLine(this.dataStream); // 读取第二行

			String fnSign = "<File1 dt:dt=\"bin.base64\" FileName=\"";
			// For example, FileName="report.docx" gives fileName report.docx and fileExtName
			// .docx; tempStr keeps the text after the name so later searches start past it.
			if ((strPOs = linestr.indexOf(fnSign)) >= 0) {
				tempStr = linestr.substring(strPOs + fnSign.length());
				strPOs = tempStr.indexOf("\"");
				String fileNameBase64 = tempStr.substring(0, strPOs);
				this.fileName = java.net.URLDecoder.decode(fileNameBase64,"UTF-8");

				// lastIndexOf must be above zero, so a name without a dot or with only a leading
				// dot such as .docx skips the format check and leaves fileExtName empty.
				if (this.fileName.lastIndexOf(".") > 0) {
					this.fileExtName = this.fileName.substring(this.fileName
							.lastIndexOf(".")).toLowerCase();
					if (!PoUtils.isOfficeFile(this.fileExtName)) {
						this.fileName = "";
						this.fileExtName = "";
						throw new Exception("The file format is not allowed!");
					}
				}
			} else {
				// A second line that starts with a reader tag means the post was meant for one of
				// the reader classes named in the message.
				if(linestr.startsWith("<WordReader>")){
					throw new Exception("您应该创建 com.alvemex.pageoffice.word.WordDocumentReader 对象获取数据。");
				}else if(linestr.startsWith("<ExcelReader>")){
					throw new Exception("您应该创建 com.alvemex.pageoffice.excel.WorkbookReader 对象获取数据。");
				}else{
					throw new Exception("The file data have errors!");
				}
			}

			// Attributes are searched in a fixed order (LocalFileName, HtmlFolder, FileSize), each
			// starting where the previous one ended, so any other order fails as a data error.
			String lfnSign = "LocalFileName=\"";
			if ((strPOs = tempStr.indexOf(lfnSign)) >= 0) {
				tempStr = tempStr.substring(strPOs + lfnSign.length());
				strPOs = tempStr.indexOf("\"");
				this.localFileName = tempStr.substring(0, strPOs);
				// The local name is base64-decoded, unlike FileName, which is URL-decoded.
				this.localFileName = PoUtils.fromBase64(this.localFileName);
				
				if (this.localFileName.lastIndexOf(".") > 0) {
					this.localFileExtName = this.localFileName.substring(this.localFileName.lastIndexOf(".")).toLowerCase();
					if (!PoUtils.isOfficeFile(this.localFileExtName)) {
						this.localFileName = "";
						this.localFileExtName = "";
						throw new Exception("The local file format is not allowed!");
					}
				}
			}else {
				throw new Exception("The file data have errors!");
			}
			
			String htmlFolderSign = "HtmlFolder=\"";
			if ((strPOs = tempStr.indexOf(htmlFolderSign)) >= 0) {
				tempStr = tempStr.substring(strPOs + htmlFolderSign.length());
				strPOs = tempStr.indexOf("\"");
				this.htmlFolder = tempStr.substring(0, strPOs);
			}else {
				throw new Exception("The file data have errors!");
			}
			
			String fsSign = "FileSize=\"";
			if ((strPOs = tempStr.indexOf(fsSign)) >= 0) {
				tempStr = tempStr.substring(strPOs + fsSign.length());
				strPOs = tempStr.indexOf("\"");
				// A non-numeric value makes parseInt throw, and load passes that exception on.
				this.fileSize = java.lang.Integer.parseInt(tempStr.substring(0,
						strPOs));
			} else {
				throw new Exception("The file data have errors!");
			}

			// The content starts after the quote that closes FileSize and the tag's closing
			// bracket; the rest of the line is the first base64 chunk.
			String fcSign = "\">";
			if ((strPOs = tempStr.indexOf(fcSign)) >= 0) {
				this.fileContent = tempStr.substring(strPOs + fcSign.length());
			} else {
				throw new Exception("The file data have errors!");
			}

			// 创建临时文件，接收数据
			try {
				// A null suffix makes createTempFile use its default .tmp suffix.
				this.tempFile = java.io.File.createTempFile("~pos", null);
			} catch (Exception ex) {
				throw new Exception(ex.getMessage()
						+ " Please check the permission of temp folder "
						+ System.getProperty("java.io.tmpdir"));
			}
			this.tempFile.deleteOnExit(); // JVM退出时删除临时文件
			FileOutputStream tempFileStream = new FileOutputStream(
					this.tempFile.getPath());
			// The first chunk is decoded and counted on its own before the stream is read.
			byte[] oByte = Base64.decodeBase64(this.fileContent);
			tempFileStream.write(oByte, 0, oByte.length);
			this.receivedSize += oByte.length;

			// 从数据流接收Base64数据，解码后写入到临时文件
			int readLength = 74000;
			int tempReadLength = 74000;
			byte[] readBuffer = new byte[74000];
			byte[] readTempBuffer = new byte[74000];
			boolean readFinished = false;
			// strTail starts with an XML prolog and open root and File1 tags, so the closing File1
			// tag and the elements read later complete a document that parseXml can parse.
			String customHead = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><File1>";
			String strTail = customHead;

			// Each outer round fills readBuffer with up to 74000 base64 characters, decodes them
			// and writes the bytes; 74000 = 4 × 18500, so a full buffer of unbroken base64 ends on
			// a 4-character boundary and decodes on its own.
			while (tempReadLength > 0) {
				int tempLength = 0;
				readLength = 74000;
				while (readLength > 0
						&& (tempReadLength = this.dataStream.read(readTempBuffer, 0,
								readLength)) >= 0) {

					// 为防止读取文件结尾信息，当检测到有“<”字符时，将其保存到strTail中
					boolean fsFinished = false;
					// At the first '<' the rest of the read goes to strTail; for example, a
					// 100-byte read with '<' at index 60 keeps 60 bytes for decoding and appends
					// 40 to strTail.
					for (int i = 0; i < tempReadLength; i++) {
						if (readTempBuffer[i] == '<') {
							strTail += new String(readTempBuffer, i,
									tempReadLength - i);
							tempReadLength = i;
							fsFinished = true;
							break;
						} else {
							readBuffer[tempLength + i] = readTempBuffer[i];
						}
					}
					// tempReadLength was cut to the position of '<', so only bytes before it are
					// counted.
					tempLength += tempReadLength;

					if (fsFinished) {
						readFinished = true;
						break;
					} else {
						// Further reads ask only for the space left in the 74000-byte buffer.
						readLength = 74000 - tempLength;
					}
				}

				// 转换文件流
				String tempStr2 = new String(readBuffer, 0, tempLength);
				byte[] oByte2 = Base64.decodeBase64(tempStr2);
				tempFileStream.write(oByte2, 0, oByte2.length);
				this.receivedSize += oByte2.length;

				// Once '<' is seen, the base64 part has ended and no further rounds are decoded.
				if (readFinished) {
					break;
				}
			}

			// The temp file is complete here; everything still in the stream is XML.
			tempFileStream.close();

			// 读取数据流的剩余内容，追加到strTail中
			tempReadLength = 74000;
			// Drains the remaining input into strTail in buffer-sized rounds until read reports
			// end of stream.
			while (tempReadLength > 0) {
				int tempLength = 0;
				readLength = 74000;
				while (readLength > 0
						&& (tempReadLength = this.dataStream.read(readTempBuffer, 0,
								readLength)) >= 0) {
					for (int i = 0; i < tempReadLength; i++) {
						readBuffer[tempLength + i] = readTempBuffer[i];
					}

					tempLength += tempReadLength;
					readLength = 74000 - tempLength;
				}

				strTail += new String(readBuffer, 0, tempLength);
			}

			// Parse errors are swallowed, so a malformed tail leaves document null rather than
			// failing load.
			parseXml(strTail);

			this.dataStream.close();

		} catch (Exception ex) {
			// rethrow passes checked exceptions on unchanged without declaring them.
			throw rethrow(ex);
		}
	}

	// 生成关闭的OCX文件信息内容
	public String close() {
		try {
			// A failed delete is ignored; after this call the accessors that open the temp file
			// have nothing to read.
			this.tempFile.delete();
		} catch (Exception ex) {
		}
		String msg = "";
		// The ShowSelf marker goes first and only when the width is positive; the SaveOK marker is
		// always present, and the custom result comes last.
		if (this.showSelfWidth > 0) {
			msg += "<!--PageOffice_ServerPage_ShowSelf_8EA6_"
					+ String.valueOf(this.showSelfWidth) + "_"
					+ String.valueOf(this.showSelfHeight) + "-->";
		}
		msg += "<!--PageOffice_ServerPage_SaveOK_6E93-->";
		if (this.customSaveResult.length() > 0) {
			msg += "<!--PageOffice_CustomSaveResult_F03E"
					+ this.customSaveResult + "-->";
		}
		return msg;

	}

	/**
	 * 将文件保存到指定路径。
	 * 
	 * @param saveAsFilePath
	 *            文件保存到指定路径
	 */
	// 文件保存
	public void saveToFile(String saveAsFilePath) {
		try {
			// Refuses to save a partly received upload, because the decoded byte count must match
			// the declared size.
			if (this.receivedSize != this.fileSize) {
				throw new Exception("The file is not completely received.");
			}

			if (saveAsFilePath == null || saveAsFilePath.equals(""))
				throw new Exception(
						"saveAsFileName 参数不能为空。您必须为待保存的文档指定文件夹路径及文件名。");

			String htmlFileName = saveAsFilePath;
			//获取同名目录
			String folderName =  this.htmlFolder;
			//如果同名文件夹名称不为空，则将文件保存到与html文件同名的目录中。
			if (!folderName.equals("")) {
				String pathStr = "";
				// '/' is checked before '\\'; a path with neither gives an empty pathStr, so paths
				// resolve against the working directory.
				if (htmlFileName.lastIndexOf('/') >= 0) {
					pathStr = htmlFileName.substring(0,
							htmlFileName.lastIndexOf('/') + 1);
				} else if (htmlFileName.lastIndexOf('\\') >= 0) {
					pathStr = htmlFileName.substring(0,
							htmlFileName.lastIndexOf('\\') + 1);
				}
				//newFile 的第一个参数是新的目录地址
				File newFile = new File(pathStr+folderName);
				File baseDir = new File(pathStr).getAbsoluteFile();
				// Both checks compare canonical paths, so a folder or file name that uses .. to
				// leave the directory is rejected.
				if (!isInside(baseDir, newFile)
						|| !isInside(newFile, new File(newFile, this.fileName))) {
					throw new Exception("The file path is not allowed!");
				}
				if (!newFile.exists()) {
					newFile.mkdir();
				}

				folderName += "/";
				htmlFileName = pathStr+folderName
						+ this.fileName;
			}
			
			String fileSource = this.tempFile.getPath();
			// Without a folder, the upload is copied to saveAsFilePath exactly as given.
			String fileDestin = htmlFileName;
			// 创建输入流和输出流对象，结束时释放
			try (FileInputStream fileInputStream = new FileInputStream(fileSource);
					FileOutputStream fileOutputStream = new FileOutputStream(fileDestin)) {
				// 创建一个临时存储空间
				byte[] buf = new byte[1024];

				int len = 0;
				// while循环，当len对与-1时，结束读取字节
				while ((len = fileInputStream.read(buf)) != -1) {
					fileOutputStream.write(buf, 0, len);
				}
			}

		} catch (Exception ex) {
			throw rethrow(ex);
		}
	}

	/**
	 * 获取保存到数据库供读取使用的文件二进制内容。
	 * 
	 * @return 文件的二进制内容
	 */
	public byte[] getFileBytes() {
		try {
			if (this.receivedSize != this.fileSize)
				throw new Exception("The file is not completely received.");

			// Reads the temp file in 10240-byte blocks and appends each block to a growing array.
			byte[] b = new byte[10240];
			byte[] file = new byte[0];
			// 创建一个输入流对象
			FileInputStream fileInputStream = new FileInputStream(
					this.tempFile.getPath());
			int len = 0;
			// while循环，当len对与-1时，结束读取字节
			while ((len = fileInputStream.read(b)) != -1) {
				// A full block is appended as is (concat copies it), and a short read is trimmed
				// to len first; a 25000-byte file reads 10240, 10240 and 4520 bytes, giving 25000.
				if (len == b.length)
					file = concat(file, b);
				else {
					byte[] b2 = new byte[len];
					System.arraycopy(b, 0, b2, 0, len);
					file = concat(file, b2);
				}
			}

			fileInputStream.close();

			return file;
		} catch (Exception ex) {
			throw rethrow(ex);
		}
	}

	private static boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}

	private static byte[] concat(byte[] first, byte[] second) {
		byte[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/**
	 * 获取保存供读取使用的文件二进制流。
	 * 
	 * @return 文件的二进制流。
	 */
	public FileInputStream getFileStream() {
		try {
			if (this.receivedSize != this.fileSize)
				throw new Exception("The file is not completely received.");

			// 创建一个输入流对象
			FileInputStream fileInputStream = new FileInputStream(
					this.tempFile.getPath());

			// The caller owns the returned stream and must close it.
			return fileInputStream;
		} catch (Exception ex) {
			throw rethrow(ex);
		}
	}

	/**
	 * 获取文档的文本内容。本方法返回客户端提交到服务端的文档文本内容。
	 * 
	 * @return 返回客户端提交到服务端的Word文档的文本内容。
	 */
	public String getDocumentText() {
		try {
			if (this.document == null) {
				throw new Exception("The document text does not exist.");
			} else {
				NodeList docText = this.document
						.getElementsByTagName("DocumentText");
				// Only the first DocumentText element is used; its first child text is
				// base64-decoded, and an empty element causes a NullPointerException that is
				// passed on.
				if (docText.getLength() > 0) {
					Element el = (Element) docText.item(0);
					String dtp = el.getFirstChild().getNodeValue();
					return PoUtils.fromBase64(dtp);
				} else {
					throw new Exception("The document text does not exist.");
				}
			}
		} catch (Exception ex) {
			throw rethrow(ex);
		}
	}

	/**
	 * 获取 Word的 HTML Form 域的内容。本方法返回客户端提交到服务端的 HTML
	 * Form域内容。
	 * 
	 * @param formFieldName
	 *            表单域的name属性值或id属性值。
	 * @return 返回客户端提交到服务端的Word文档的 HTML Form 域内容。
	 */
	public String getFormField(String formFieldName) {
		try {
			boolean formFieldExist = false;
			String strXmlFormFields = "";
			// The requested name is upper-cased and then base64-encoded before it is compared with
			// the stored Id and Name attributes, so a match needs the client to have encoded the
			// upper-cased name.
			String formFieldNameBase64 = PoUtils.toBase64(formFieldName.toUpperCase());

			if (this.document == null) {
				throw new Exception("名称为 \"" + formFieldName + "\" 的 Form 域不存在。");
			} else {

				NodeList formFields = this.document
						.getElementsByTagName("HTMLFields");
				if (formFields.getLength() > 0) {
					Node nodeXmlFields = formFields.item(0);
					Node nodeField = nodeXmlFields.getFirstChild();

					// Walks the direct children of the first HTMLFields element and skips nodes
					// that are not elements.
					while (nodeField != null) {
						if (nodeField.getNodeType() == Node.ELEMENT_NODE) {
							String fieldId = ((Element) nodeField).getAttribute("Id");
							String fieldName = ((Element) nodeField).getAttribute("Name");

							if (formFieldNameBase64.equals(fieldId)
									|| formFieldNameBase64.equals(fieldName)) {
								try {
									formFieldExist = true;
									String strText = ((Element) nodeField)
											.getFirstChild().getNodeValue();
									// A field value is base64-decoded and then URL-decoded.
									strText = PoUtils.fromBase64(strText);
									strText = URLDecoder.decode(strText,
											"UTF-8");
									return strText;
								} catch (Exception ex) {
									// A decoding failure ends the search, and the method then
									// returns the empty strXmlFormFields.
									break;
								}
							}
						}

						nodeField = nodeField.getNextSibling();
					}
				}
			}

			// A field that is not found yields null rather than an exception.
			if (formFieldExist == false) {
				return null;
			} else {
				return strXmlFormFields;
			}
		} catch (Exception ex) {
			throw rethrow(ex);
		}
	}

	// 一次读取一行字符
	private static String readLine(InputStream ins) {
		// Maps each byte to one char and stops at '\r', consuming the byte after it; reaching end
		// of stream without '\r', or any exception, returns an empty string.
		String retVal = "";
		byte[] buf = new byte[1];

		try {
			while (ins.read(buf) > 0) {
				if (buf[0] == '\r') {
					ins.read(buf);
					return retVal;
				}
				retVal += (char) buf[0];
			}

			return "";
		} catch (Exception ex) {
			return "";
		}
	}

	// 解析Xml文件
	private void parseXml(String xmlInfo) {
		try {
			ByteArrayInputStream InputXml = new ByteArrayInputStream(
					xmlInfo.getBytes());

			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// DOCTYPE declarations are rejected, so such input fails to parse and document keeps
			// its earlier value.
			builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();

			this.document = builder.parse(InputXml);
		} catch (Exception ex) {
		}

	}

	// 不声明受检异常地重新抛出异常
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast to T is erased, so a checked exception leaves without being declared;
		// the return type lets callers write throw rethrow(ex).
		throw (T) thrown;
	}
}
