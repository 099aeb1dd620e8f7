/*
 * Reads one image element: its Index attribute gives the image number, and its first child's text
 * holds the Base64 image data that saveAsJPG decodes and writes to a file.
 */
package com.alvemex.pageoffice.word;

import org.apache.commons.codec.binary.Base64;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WordShapeReader {
    private Node node;
    private int index;
    
    WordShapeReader(Node node)
	{
    	this.node = node;
		index = 1;
		// Integer.parseInt throws NumberFormatException when the Index attribute is missing (empty
		// text) or not numeric, so construction fails for such a node.
		index = Integer.parseInt(((Element) this.node).getAttribute("Index"));
	}

    /** 
     * 获取图片索引，如文档中的第一张图片，其索引值为1；以此类推。
     * @return 返回图片索引
     */
	public int getIndex() {
		return index;
	}
	
    /** 
     * 将Word文档当前打开的图片另存为JPG文件
     * @param saveAsFileName 另存为文件名（包含文件路径）。
     */
	public void saveAsJPG(String saveAsFileName)
	{
		try
		{
        	if (saveAsFileName.equals(""))
        	{
            	throw new Exception("SaveAsFileName 参数不能为空。您必须为待保存的文件指定文件夹路径及文件名。");
        	} else
        	{
				String base64Text = ((Element) this.node).getFirstChild().getNodeValue();
				// The decoded bytes are written unchanged; this method does no image conversion.
				byte[] bytes = Base64.decodeBase64(base64Text);
				String strTargetFileName = saveAsFileName;
				// try-with-resources closes the stream even if the write fails, and a file already
				// at that path is overwritten.
				try (OutputStream output = new FileOutputStream(strTargetFileName)) {
					output.write(bytes);
				}

        	}
		}
		catch (Throwable thrown)
		{
			// Every failure, including the empty-name check, is rethrown unchanged and undeclared.
			throw sneakyThrow(thrown);
		}
	}

	// 抛出受检异常而无需在方法签名中声明
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
