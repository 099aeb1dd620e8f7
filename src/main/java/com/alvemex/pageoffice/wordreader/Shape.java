/*
 * Represents one embedded picture element, identified by its integer Index attribute and carrying
 * its content as Base64 text in its first child. saveAsJPG decodes that text and writes the raw
 * bytes to the given path, rethrowing any failure unchanged.
 */
package com.alvemex.pageoffice.wordreader;

import org.apache.commons.codec.binary.Base64;

import java.io.FileOutputStream;
import java.io.OutputStream;

@Deprecated
public class Shape {
	private int index;
	private org.w3c.dom.Node node;

	Shape(org.w3c.dom.Node node) {
		this.node = node;
		this.index = 1;

		String str = ((org.w3c.dom.Element) this.node).getAttribute("Index");
		this.index = Integer.parseInt(str);
	}

	public int getIndex() {
		return index;
	}

	public void saveAsJPG(String saveasFileName) {
		try {
			if (saveasFileName.equals("")) {
				Exception e = new Exception("SaveAsFileName 参数不能为空。您必须为待保存的文件指定文件夹路径及文件名。");
				throw e;
			}
			String fileString = ((org.w3c.dom.Element) this.node).getFirstChild().getNodeValue();
			byte[] b = Base64.decodeBase64(fileString);
			// The file is created or overwritten, and try-with-resources closes it even when the
			// write fails.
			try (OutputStream opt = new FileOutputStream(saveasFileName)) {
				opt.write(b);
			}
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	// Rethrows any throwable, checked or not, without wrapping it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
