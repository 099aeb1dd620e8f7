/*
 * Records watermark settings on a "WaterMark" element, which is appended to the document root when
 * the writer is built. Text and image values are stored Base64-encoded. A local image path is
 * first copied to the temp folder and turned into a server link whose query carries the shifted
 * encoding of the copy's name.
 */
package com.alvemex.pageoffice.word;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WordWaterMarkWriter
{
    private Element element;
    private Document document;
    private String text;

    /** Set watermark text content */
    public void setText(String text)
    {
        this.text = text;
        // A null text is stored as an empty value, since encodeBase64 returns an empty string on
        // failure.
        this.element.setAttribute("Text",
                EncodingUtil.encodeBase64(this.text));
    }

    /**
     * set watermark image path
     * if the image is a server disk path or a file:// path, it is copied to the temp directory
     * */
    public void setImage(String imgPath)
    {
        try
        {
            String imgPath_ = imgPath;
            // An empty path leaves the Image attribute unchanged. A null path fails here, and the
            // exception is rethrown by sneakyThrow.
            if (!imgPath_.equals(""))
            {
                int hIndex = imgPath_.indexOf(":\\");
                int tIndex = imgPath_.indexOf("file://");
                if (hIndex >= 0 || tIndex >= 0)
                {
                    String filePath = imgPath_;
                    tIndex = imgPath_.indexOf("file://");
                    if (tIndex >= 0)
                        filePath = filePath.substring(7);
                    // The file name is the part after whichever separator, '/' or '\', occurs
                    // last, so "C:\img\a.png" gives "a.png".
                    int sIndex = filePath.lastIndexOf("/");
                    if (sIndex < filePath.lastIndexOf("\\"))
                        sIndex = filePath.lastIndexOf("\\");
                    String fileName = filePath.substring(sIndex + 1);
                    File f = new File(filePath);
                    if (!f.exists())
                    {
                        throw new java.lang.Exception("服务器磁盘文件 \"" + filePath + "\" 不存在。");
                    }
                    imgPath_ = "file=" + EncodingUtil.copyToTempFile(filePath) + "&contenttype=application/octet-stream&filename=" + fileName;
                    String tmpfilePath = EncodingUtil.encodeShifted(imgPath_);
                    // The '+', '/' and '=' characters from Base64 are replaced by two-character
                    // codes so the value can travel in a query string.
                    tmpfilePath = tmpfilePath.replace("+", "-A").replace("/", "-S").replace("=", "-X");
                    imgPath_ = "{POServerPage}?pgop=opendiskdoc&id="
                            + tmpfilePath;
                }
                // Image holds the Base64 of either the rewritten link or the original path.
                this.element.setAttribute("Image", EncodingUtil.encodeBase64(imgPath_));
            }
        }
        catch (Throwable e)
        {
            throw sneakyThrow(e);
        }
    }

    WordWaterMarkWriter(Document aDocument)
    {
        this.document = aDocument;
        this.text = "";
        this.element = this.document.createElement("WaterMark");
        this.document.getDocumentElement().appendChild(this.element);
    }

    /** Rethrows the given throwable unchanged without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
