/*
 * Builds one Cell element in a shared DOM document and fills in its attributes as the caller sets
 * value, formula, colors, alignment, format and submit name. Text attributes are Base64-encoded
 * through StringCodec, and colors are packed into integers. Font and border become child elements,
 * created on first request. Value and formula write the same attribute, so the last call wins. The
 * cells list is shared with other writers so that setSubmitName can reject duplicates.
 */
package com.alvemex.pageoffice.excel;

import com.alvemex.pageoffice.excelwriter.StringCodec;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** 
 单个单元格的数据写入者对象。
*/
public class ExcelCellWriter {
	/** 
	 构造函数。
	 param doc 保存数据信息的Dom对象。
	 param parent 父节点。
	 param CellName 当前单元格名称。
	 param cells 包含当前单元格对象的单元格集合。
	*/
	ExcelCellWriter(Document doc, Element parent, String CellName, ArrayList cells) {
		this.cells = cells;
		this.document = doc;

		value = "";
		formula = "";
		name = CellName;
		submitName = "";
		definedName = "";
		readOnly = false;
		font = null;
		horizontalAlignment = XlHAlign.xlHAlignLeft;
		verticalAlignment = XlVAlign.xlVAlignTop;
		numberFormatLocal = "";
		border = null;

		cellElement = this.document.createElement("Cell");
		// The cell name is written as-is, whereas the defined-name constructor Base64-encodes its
		// name.
		cellElement.setAttribute("Name", CellName);
		//将节点添加到父节点中
		parent.appendChild(cellElement);
	}

	/** 
	 构造函数。
	 param doc 保存数据信息的Dom对象。
	 param parent 父节点。
	 param cells 包含当前单元格对象的单元格集合。
	 param DefinedName 当前单元格的DefinedName值。
	*/
	ExcelCellWriter(Document doc, Element parent, ArrayList cells, String DefinedName) {
		this.cells = cells;
		this.document = doc;

		value = "";
		formula = "";
		name = "";
		definedName = DefinedName;
		submitName = "";
		readOnly = false;
		font = null;
		horizontalAlignment = XlHAlign.xlHAlignLeft;
		verticalAlignment = XlVAlign.xlVAlignTop;
		numberFormatLocal = "";
		border = null;

		cellElement = this.document.createElement("Cell");
		cellElement.setAttribute("DefinedName", StringCodec.encodeBase64Utf8(this.definedName));
		//将节点添加到父节点中
		parent.appendChild(cellElement);
	}

	private static int colorToBgr(Color value) {
		// Red takes the low byte: Color(0, 128, 255) gives 0 + 32768 + 16711680 = 16744448.
		return value.getRed() + 256 * value.getGreen() + 65536 * value.getBlue();
	}

	private Document document;
	private Element cellElement;
	private String value;
	private String formula;
	private Color backColor;
	private Color foreColor;
	private boolean readOnly;
	private String submitName;
	private String definedName;
	private ArrayList cells;
	private String name;
	private ExcelFont font;
	private XlHAlign horizontalAlignment;
	private XlVAlign verticalAlignment;
	private String numberFormatLocal;
	private ExcelBorder border;

	/** 
	 单元格的Value值。
	*/
	public void setValue(String value) {
		try {
			String strValue = value;
			if (value.length() > 0) {
				if (strValue.charAt(0) == '=') {
					//值以 = 开头时在前面加一个空格
					strValue = (new StringBuilder(" ")).append(strValue).toString();
				}
				String strFile;

				strFile = StringCodec.extractTaggedContent(value);
				if (!strFile.equals("")) {
					int index = strFile.indexOf(":\\");
					if (index < 0) {
						index = strFile.indexOf("file://");
					}
					if (index >= 0) {

						String fullPath = strFile;
						int index2 = strFile.indexOf("file://");
						if (index2 >= 0) {
							fullPath = fullPath.substring(7);
						}

						// The file name starts after whichever separator, slash or backslash,
						// occurs last: "C:\data/report.xlsx" yields "report.xlsx".
						int position = fullPath.lastIndexOf("/");
						int position2 = fullPath.lastIndexOf("\\");
						if (position < position2) {
							position = position2;
						}
						//获取文件名
						String fileName = fullPath.substring(position + 1);
						//检查文件是否存在
						File ff;

						ff = new File(fullPath);
						if (!ff.exists()) {
							// Thrown before any copying, so a missing file leaves the Value
							// attribute unchanged; the catch below rethrows it unchecked.
							throw new Exception((new StringBuilder("服务器磁盘文件 \"")).append(fullPath).append("\" 不存在。").toString());
						}

						{

							StringBuilder sbQueryString = new StringBuilder();
							sbQueryString.append("file=");

							String strOriginalFile = fullPath;

							// 清理服务器端～potemp目录下超过2天的文件
							String clearPath = System.getProperty("java.io.tmpdir") + File.separator + "~potemp";
							File fileAll;

							// Every call that carries a file path also sweeps the "~potemp" folder
							// under the JVM temp directory, creating it if absent.
							fileAll = new File(clearPath);
							if (!fileAll.exists()) {
								fileAll.mkdir();
							}

							File[] files = fileAll.listFiles();
							if (files != null) {
								// Files older than 2 × 24 × 60 × 60 = 172800 seconds are deleted.
								Instant currentTime = Instant.now();
								// 设置过期时间为2天前
								Instant expiredTime = currentTime.minusSeconds(2 * 24 * 60 * 60);
								// lastModified returns 0 for a file that has since vanished, which
								// fails isAfter(EPOCH), so such files are skipped.
								for (File file : files) {
									// 获取文件的最后修改时间；另一请求已删除的文件没有时间，跳过
									Instant lastModifiedTime = Instant.ofEpochMilli(file.lastModified());
									// 判断文件是否过期
									if (lastModifiedTime.isAfter(Instant.EPOCH) && lastModifiedTime.isBefore(expiredTime)) {
										file.delete();
									}
								}
							}

							String strTFile="";
							java.lang.StringBuilder strbTemp = new java.lang.StringBuilder();
							strbTemp.append("~pos");
							// The copy is named "~pos" plus eight characters drawn from the 62
							// letters and digits, then ".tmp", for example "~posK3x9QbZ1.tmp".
							int defaultFileNameLength = 8;
							String defaultCharset = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"; 
						    SecureRandom random = new SecureRandom();
						    java.lang.StringBuilder stringBuilder = new java.lang.StringBuilder(defaultFileNameLength);
						    for (int i = 0; i < defaultFileNameLength; i++) {
						        int randomIndex = random.nextInt(defaultCharset.length());
						        stringBuilder.append(defaultCharset.charAt(randomIndex));
						    }
						    String strFileName;
						    strFileName = stringBuilder.toString();
						    strbTemp.append(strFileName);
						    strbTemp.append(".tmp");
						    strFileName = strbTemp.toString();
							File f = new File(clearPath,strFileName);
							
							
							// try-with-resources closes the stream even if the copy fails.
							Path sourcePath = Paths.get(strOriginalFile);
						    // 创建目标文件的输出流
						    try (FileOutputStream fos = new FileOutputStream(f)) {
						    	// 复制文件
						    	Files.copy(sourcePath, fos);
						    }
							
							strTFile = f.getName();
							// The finished string reads "file=<temp
							// name>&contenttype=application/octet-stream&filename=<original
							// name>".
							sbQueryString.append(strTFile).append("&");
							sbQueryString.append("contenttype=");

							String strContentType = "application/octet-stream";

							sbQueryString.append(strContentType).append("&");
							sbQueryString.append("filename=");
							sbQueryString.append(fileName);
						
							// 加密
							String str1 = StringCodec.scramble(sbQueryString.toString());
							
							// 将字符串中的 + / = 分别替换为 -A -S -X
							str1=str1.replace("+", "-A");
							// Each replacement introduces only '-', 'A', 'S' or 'X', so later
							// replacements never alter the output of earlier ones.
							str1=str1.replace("/", "-S");
							str1=str1.replace("=", "-X");
							str1 = (new StringBuilder("{POServerPage}?pgop=opendiskdoc&id=")).append(str1).toString();
							// Only the extracted path inside the value is swapped for the request
							// string; the surrounding text is kept.
							strValue = value.replace(strFile, str1);
						}
					}
				}
			} else {
				// An empty value is written as this fixed marker, while setFormula encodes an
				// empty string.
				strValue = "~E$";
			}

			this.value = StringCodec.encodeBase64Utf8(strValue);
			this.cellElement.setAttribute("Value", this.value);
		} catch (Throwable thrown) {
			// Rethrows checked exceptions, including the missing-file one, without declaring them.
			throw sneakyThrow(thrown);
		}
	}

	/** 
	 单元格的Formula值。
	*/
	public void setFormula(String value) {
		String strValue = value;
		if (value.length() > 0) {
			if (strValue.charAt(0) != '=') {
				strValue = (new StringBuilder("=")).append(strValue).toString();
			}
			// Any line break or tab adds a leading space, so "=A1\tB1" becomes " =A1\tB1".
			if (strValue.indexOf("\r") >= 0 || strValue.indexOf("\n") >= 0 || strValue.indexOf("\t") >= 0) {
				//包含回车、换行或Tab符时在前面加一个空格
				strValue = (new StringBuilder(" ")).append(strValue).toString();
			}
		}

		this.formula = StringCodec.encodeBase64Utf8(strValue);
		this.cellElement.setAttribute("Value", this.formula);
	}

	/** 
	 单元格边框对象。
	*/
	public ExcelBorder getBorder() {
		// Created once and cached, so repeated calls add no extra Border elements.
		if (this.border == null) {
			this.border = new ExcelBorder(this.document, cellElement);
		}
		return this.border;
	}

	/** 
	 单元格的BackColor值。
	*/
	public void setBackColor(Color value) {
		this.backColor = value;
		this.cellElement.setAttribute("BackColor", String.valueOf(colorToBgr(this.backColor)));
	}

	/** 
	 单元格的ForeColor值。
	*/
	public void setForeColor(Color value) {
		this.foreColor = value;
		this.cellElement.setAttribute("ForeColor", String.valueOf(colorToBgr(this.foreColor)));
	}

	/** 
	 单元格是否只读。
	*/
	public void setReadOnly(boolean value) {
		this.readOnly = value;
		this.cellElement.setAttribute("ReadOnly", this.readOnly ? "true" : "false");
	}

	/** 
	 为单元格对象设置SubmitName值。
	*/
	public void setSubmitName(String value) {
		try {
			String strValue = value;

			// An empty name skips every check and writes nothing, so an existing SubmitName is
			// never cleared this way.
			if (!value.equals("")) {
				if (CellRange.isCellReference(strValue)) {
					throw new Exception("SubmitName不能定义为单元格引用字符串，请重新命名。");
				}

				// 检查是否有定义了相同submitname的单元格
				if (this.cells.size() > 0) {
					ExcelCellWriter cell;
					// Scans from the end. An entry counts as the same cell only when both name and
					// definedName match; any other entry holding the same name is an error.
					for (int i = this.cells.size() - 1; i >= 0; i--) {
						cell = (ExcelCellWriter)this.cells.get(i);
						if (!cell.name.equals(name) || !cell.definedName.equals(definedName)) {
							if (cell.submitName.equals(strValue)) {
								throw new Exception((new StringBuilder("已经存在SubmitName= \"")).append(cell.submitName).append(
										"\" 的单元格。您需要为当前单元格定义一个新的SubmitName。").toString());
							} else {
								continue;
							}
						} else {
							if (cell.submitName.equals(strValue)) {
								// 相同的直接跳出
								strValue = "";
								// Re-setting the same name on the same cell does nothing, because
								// clearing strValue skips the attribute write below.
								break;
							} else if (cell.submitName.equals("")) {
								// A same-cell entry without a name decides nothing, so the scan
								// continues to older entries.
								continue;
							} else {
								// A same-cell entry with a different name is refused, so a cell's
								// SubmitName can be set only once.
								throw new Exception((new StringBuilder("当前单元格已被定义SubmitName=  \"")).append(cell.submitName).append(
										"\"。您不能为当前单元格重复定义SubmitName。").toString());
							}
						}
					}
				}
			}

			if (!strValue.equals("")) {
				this.submitName = strValue;
				this.cellElement.setAttribute("SubmitName", StringCodec.encodeBase64Utf8(strValue));
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/** 
	 单元格的字体。
	*/
	public ExcelFont getFont() {
		if (font == null) {
			// Created on first access and reused, so each cell gets at most one Font element.
			font = new ExcelFont(this.document, this.cellElement);
		}
		return font;
	}

	/** 
	 单元格内容的水平对齐方式。
	*/
	public void setHorizontalAlignment(XlHAlign value) {
		horizontalAlignment = value;
		// The initial value is overwritten on every path; any alignment other than center or right
		// writes -4131.
		String strValue = "-4131";
		switch (horizontalAlignment) {
		case xlHAlignCenter:
			strValue = "-4108";
			break;
		case xlHAlignRight:
			strValue = "-4152";
			break;
		default:
			strValue = "-4131";
			break;
		}
		this.cellElement.setAttribute("HAlign", strValue);
	}

	/** 
	 单元格内容的垂直对齐方式。
	*/
	public void setVerticalAlignment(XlVAlign value) {
		verticalAlignment = value;
		// Likewise, every value except center and bottom falls back to -4160.
		String strValue = "-4160";
		switch (verticalAlignment) {
		case xlVAlignCenter:
			strValue = "-4108";
			break;
		case xlVAlignBottom:
			strValue = "-4107";
			break;
		default:
			strValue = "-4160";
			break;
		}
		this.cellElement.setAttribute("VAlign", strValue);
	}

	/** 
	 单元格的显示格式。
	*/
	public void setNumberFormatLocal(String value) {
		numberFormatLocal = value;
		this.cellElement.setAttribute("NumberFormatLocal", StringCodec.encodeBase64Utf8(numberFormatLocal));
	}

	// 抛出受检异常而无需在方法上声明
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
