/*
 * Writes one WaterMark element under the document root holding encoded watermark text and an image
 * reference. setImage turns a local file path into a server-page address, the same way the cell
 * and region setters do, and leaves other paths unchanged before encoding.
 */
package com.alvemex.pageoffice.wordwriter;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WaterMark {

	/**
	 * 文本内容
	 */
	private String text;
	/**
	 * XML文档
	 */
	private Document document;
	/**
	 * 水印元素
	 */
	private Element element;

	/**
	 * 设置水印的文本内容
	 * 
	 * @param text
	 *            水印文本内容
	 */
	public void setText(String text) throws UnsupportedEncodingException {
		this.text = text;
		// The raw text is kept in the field. Only the attribute receives the result of WordStringUtils.encodeBase64.
		this.element.setAttribute("Text", WordStringUtils.encodeBase64(this.text));
	}

	/**
	 * 添加水印图片
	 * 
	 * @param imageUrl
	 *            水印图片路径
	 */
	public void setImage(String imageUrl) {
		try {
			String path = imageUrl;

			// An empty path writes nothing and keeps any earlier Image attribute; a null path
			// throws NullPointerException, rethrown unchanged.
			if (!path.equals("")) {

				int i = path.indexOf(":\\");
				if (i < 0) {
					i = path.indexOf("file://");
				}

				if (i >= 0) {
					String localPath = path;
					int j = path.indexOf("file://");
					if (j >= 0) {
						localPath = localPath.substring(7);
					}

					j = localPath.lastIndexOf("/");
					int backslashPos = localPath.lastIndexOf("\\");
					if (j < backslashPos) {
						j = backslashPos;
					}
					String fileName = localPath.substring(j + 1);

					// 文件是否存在
					File file = new File(localPath);
					if (!file.exists()) {
						throw new Exception("服务器磁盘文件 \"" + localPath + "\" 不存在。");
					}

					String id = WordStringUtils.encodeViewState("file=" + WordStringUtils.copyToTempFile(localPath)
							+ "&contenttype=application/octet-stream&filename="
							+ fileName);
					id = id.replace("+", "-A");
					id = id.replace("/", "-S");
					id = id.replace("=", "-X");
					path = "{POServerPage}?pgop=opendiskdoc&id=" + id;
				}
				this.element.setAttribute("Image", WordStringUtils.encodeBase64(path));
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * WaterMark 类的构造函数，用来创建一个水印
	 * 
	 * @param document
	 *            XML文档
	 */
	WaterMark(Document document) {
		this.document = document;
		this.text = "";

		this.element = this.document.createElement("WaterMark");
		// Every constructed WaterMark appends its own element to the root.
		this.document.getDocumentElement().appendChild(this.element);
	}

	/**
	 * 原样抛出异常（包括受检异常），不做包装
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
