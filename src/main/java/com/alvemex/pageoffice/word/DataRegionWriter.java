/*
 * Writes one data region as a DataRegion element that is appended to the document root on
 * construction. Setters record flags as attributes at once, and getFont, getParagraphFormat and
 * getShading each build their helper on the element at the first call and then reuse it. setValue
 * stores text, swaps a local file path for a {POServerPage} request after copying the file, and
 * writes the encoded result to the Value attribute. openTable and createTable add WordTableWriter
 * objects to tables, and setValue refuses to run once that list is non-empty, so a value must be
 * set before any table is used.
 */
package com.alvemex.pageoffice.word;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DataRegionWriter {

	/** 数据区域名称 */
	protected String name;
	/** RTF文本 */
	private String value;
	/** XML文档 */
	private Document document;
	/** 数据区域标签 */
	private Element element;
	/** 数据区域是否允许编辑 */
	private boolean editing;
	/** 是否按照文件方式提交 */
	private boolean submitAsFile;
	/** 存储表格集合 */
	private ArrayList tables;

	/** 填充内容在Word中的字体属性 */
	private WordFont font;
	/** 填充内容在Word中的段落属性 */
	private WordParagraphFormat paragraphFormat;
	/** 填充内容在Word中的表格底纹属性 */
	private WordShading shading;

	/**
	 * 构造函数（用来创建一个数据区域）
	 * 
	 * @param document
	 *            XML文档
	 * @param name
	 *            数据区域名称
	 */
	DataRegionWriter(Document document, String name) {
		this.tables = new ArrayList();
		this.name = name;
		this.value = "";
		this.editing = false;
		this.submitAsFile = false;
		this.document = document;
		this.font = null;
		this.paragraphFormat = null;
		this.shading = null;

		this.element = this.document.createElement("DataRegion");
		this.element.setAttribute("Name", name);
		this.document.getDocumentElement().appendChild(this.element);
	}

	/**
	 * 获取数据区域的名称
	 */
	public String getName() throws UnsupportedEncodingException {
		String tmpname = EncodingUtil.decodeBase64(name);
		tmpname = tmpname.substring(3);
		return tmpname;
	}

	/**
	 * 数据区域是否允许编辑
	 */
	public boolean getEditing() {
		return this.editing;
	}

	public void setEditing(boolean newEditing) {
		this.editing = newEditing;
		// The attribute is written only when this setter runs; otherwise the field's false default
		// never reaches the XML.
		this.element.setAttribute("Editing", newEditing ? "true" : "false");
	}

	/**
	 * 是否按照文件方式提交
	 */
	public boolean getSubmitAsFile() {
		return this.submitAsFile;
	}

	public void setSubmitAsFile(boolean newSubmitAsFile) {
		this.submitAsFile = newSubmitAsFile;
		this.element.setAttribute("SubmitAsFile", newSubmitAsFile ? "true"
				: "false");
	}

	/**
	 * 给word模板域赋值。
	 * 
	 * @param value
	 *            word模板域标签值
	 */
	public void setValue(String value) {
		try {
			// Order matters: setValue must come before openTable or createTable, because any
			// recorded table makes it throw.
			if (this.tables.size() > 0) {
				throw new Exception(
						"当前 DataRegion 已有表格调用，如果再赋值会导致已经进行的表格调用失效。");
			}

			if (value.equals("")) {
				// An empty value is stored as a fixed marker, so this.value is non-empty
				// afterwards, and openTable then throws because the marker lacks the [word] tags.
				this.value = "~E$";
			} else {
				this.value = value;

				String fullPath;
				if (!(fullPath = EncodingUtil.extractTagContent(value)).equals("")) {
					int i = fullPath.indexOf(":\\");
					if (i < 0) {
						i = fullPath.indexOf("file://");
					}

					if (i >= 0) {
						String localPath = fullPath;
						int j = fullPath.indexOf("file://");
						if (j >= 0) {
							localPath = localPath.substring(7);
						}

						j = localPath.lastIndexOf("/");
						int backslashPos = localPath.lastIndexOf("\\");
						// The later of / and \ wins, so mixed separators still yield "a.doc"; with
						// neither present j is -1 and the whole path becomes the file name.
						if (j < backslashPos) {
							j = backslashPos;
						}
						String fileName = localPath.substring(j + 1);

						// 文件是否存在
						File file = new File(localPath);
						if (!file.exists()) {
							throw new Exception("服务器磁盘文件 \"" + localPath
									+ "\" 不存在。");
						}

						String id = EncodingUtil
								.encodeShifted("file="
										+ EncodingUtil.copyToTempFile(localPath)
										+ "&contenttype=application/octet-stream&filename="
										+ fileName);
						// The characters +, / and = in the encoded id are replaced by -A, -S and
						// -X, so none of them appear in the id inside the query string.
						id = id.replace("+", "-A");
						id = id.replace("/", "-S");
						id = id.replace("=", "-X");
						// String.replace swaps every occurrence of the path in the value.
						this.value = value.replace(fullPath,
								"{POServerPage}?pgop=opendiskdoc&id=" + id);
					}

				}
			}

			// this.value keeps the unencoded text, because openTable inspects it. Only the
			// attribute receives the result of EncodingUtil.encodeBase64.
			this.element.setAttribute("Value", EncodingUtil.encodeBase64(this.value));
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * 填充内容在Word中的字体属性
	 */
	public WordFont getFont() {
		if (font == null) {
			font = new WordFont(document, element);
		}
		return font;
	}

	/**
	 * 填充内容在Word中的段落属性
	 */
	public WordParagraphFormat getParagraphFormat() {
		if (paragraphFormat == null) {
			paragraphFormat = new WordParagraphFormat(this.document, this.element);
		}
		return paragraphFormat;
	}

	/**
	 * 插入数据区域的类型
	 */
	final void setInsertPosition(DataRegionInsertType newInsertType,
			String newRelativeDataRegionName) {
		this.element
				.setAttribute("InsertType", String.valueOf(newInsertType));
		// The relative name is written as given, with no encoding step.
		this.element.setAttribute("RelativeDataRegionName",
				newRelativeDataRegionName);
	}

	/**
	 * 填充内容在Word中的表格底纹属性
	 */
	public WordShading getShading() {
		if (shading == null) {
			shading = new WordShading(this.document, this.element);
		}
		return shading;
	}

	// Word相关的表格操作
	/**
	 * 打开word文档中的一个表格（因为在word文档中存在表格填充标记，所以该方法只能调用表格填充标记所生成的表格）
	 * 
	 * @param tableIndex
	 *            表格索引号
	 */
	public WordTableWriter openTable(int tableIndex) {
		try {
			// Case is ignored, so "[Word]x[/WORD]" passes, and an unset value ("") passes as well.
			if (!this.value.equals("")
					&& (!(this.value.toLowerCase().startsWith("[word]")) || !(this.value
							.toLowerCase().endsWith("[/word]")))) {
				throw new Exception(
						"当前 DataRegion 已赋值，数据区域中可能存在的表格已经被覆盖，您不能再调用 OpenTable 打开其中的表格。");
			}

			if (this.tables.size() > 0) {
				// The search runs newest first and reuses a WordTableWriter with the same index, so each
				// index yields one Table element. Tables from createTable carry index -1, so
				// openTable(-1) returns the latest created one.
				for (int j = this.tables.size() - 1; j >= 0; j -= 1) {
					WordTableWriter table = (WordTableWriter) this.tables.get(j);
					if (table.getIndex() == tableIndex) {
						return table;
					}
				}
			}

			// tableIndex is not range-checked here; an index not seen before always creates and
			// records a new WordTableWriter.
			WordTableWriter table = new WordTableWriter(this.document, this.element, tableIndex);
			this.tables.add(table);
			return table;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * 创建一个表格。
	 * 
	 * @param rows
	 *            表格的行数
	 * @param columns
	 *            表格的列数
	 * @param behavior
	 *            表格的列宽自适应行为
	 */
	public WordTableWriter createTable(int rows, int columns, WdAutoFitBehavior behavior) {
		// Unlike openTable, no check of value runs here, and setDimensions is applied before the
		// writer is recorded.
		WordTableWriter table = new WordTableWriter(this.document, this.element, -1);
		table.setDimensions(rows, columns, behavior);
		this.tables.add(table);
		return table;
	}

	/**
	 * 光标移到数据区域内容的开始处
	 */
	public void selectStart() {
		// Both select methods write the same attribute, so the later call wins.
		this.element.setAttribute("Select", "start");
	}

	/**
	 * 光标移到数据区域内容的结束处
	 */
	public void selectEnd() {
		this.element.setAttribute("Select", "end");
	}

	/**
	 * 原样抛出异常（包括受检异常），不做包装
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
