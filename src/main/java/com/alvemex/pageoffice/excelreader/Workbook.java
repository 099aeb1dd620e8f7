/*
 * Reads a spreadsheet submission posted to a servlet and writes the save acknowledgment back. The
 * constructor parses the request body as XML and requires an ExcelReader element. It then decodes
 * the root's first child text with TextCodec.decodeScrambled into a second XML document, keeping
 * that document's HTMLFields list and Sheet count. getSheets and openSheet build Sheet wrappers
 * from the inner document into one shared cache, getFormField reads form values from it, and close
 * writes marker comments reporting the result. Failures are rethrown unchecked through
 * sneakyThrow.
 */
package com.alvemex.pageoffice.excelreader;

import java.nio.charset.StandardCharsets;
import com.alvemex.pageoffice.wordreader.TextCodec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Deprecated
public class Workbook
{

        /**
         * HTMLFields elements of the inner document. getFormField reads only the first one.
         */
        private NodeList formFields;
        private Document document;
        private ArrayList sheets = new ArrayList();
        private HttpServletRequest request;
        private HttpServletResponse response;
        /**
         * Already-encoded text that close appends as a marker. An empty value means no custom
         * result is sent.
         */
        private String customSaveResult;
        private int sheetCount;
        /**
         * Pair written into the ShowSelf marker by close when showSelfFirst is positive. The
         * constructor sets both to -1.
         */
        private int showSelfFirst;
        private int showSelfSecond ;

        public Workbook(HttpServletRequest httpServletRequest, HttpServletResponse httpResponse)
        {
            try
            {
                String docData;

                request = httpServletRequest;
                response = httpResponse;
                showSelfFirst = -1;
                showSelfSecond = -1;
                // This is set before the body stream is taken, because the servlet API applies a
                // request encoding only if it is set before the body is read.
                httpServletRequest.setCharacterEncoding("utf-8");
                customSaveResult = "";
                ServletInputStream streamReader = request.getInputStream();
                DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
                
                // This feature makes the parser reject any document that contains a DOCTYPE
                // declaration; the inner parse below sets the same feature.
                documentFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder loader = documentFactory.newDocumentBuilder();
                Document requestDocument = loader.parse(streamReader);
                streamReader.close();
                // Without an ExcelReader element the body came from another kind of submission.
                // Word and file-save bodies get messages naming the class to use instead, and
                // anything else gets a generic error.
                if (requestDocument.getElementsByTagName("ExcelReader").getLength() == 0)
                {
                    if (requestDocument.getElementsByTagName("WordReader").getLength() > 0)
                    {
                        throw new Exception(
                            "当前是Word文档，您应该使用 com.alvemex.pageoffice.wordreader.WordDocument 对象来获取数据。");
                    }
                    if (requestDocument.getElementsByTagName("File1").getLength() > 0)
                    {
                        throw new Exception("当前是保存文件操作，您应该使用 com.alvemex.pageoffice.FileSaver 对象获取提交的文件。");
                    }
                    throw new Exception("An unexpected error occurred.");
                }
                // The encoded inner document is expected as the node value of the root's first
                // child node.
                Node n = requestDocument.getDocumentElement().getFirstChild();
                docData = TextCodec.decodeScrambled(n.getNodeValue());
                try
                {
                    ByteArrayInputStream byteStream = new ByteArrayInputStream(docData.getBytes(StandardCharsets.UTF_8));
                    DocumentBuilderFactory documentFactory2 = DocumentBuilderFactory.newInstance();
                    documentFactory2.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    DocumentBuilder loader2 = documentFactory2.newDocumentBuilder();
                    document = loader2.parse(byteStream);
                }
                catch (Exception e)
                {
                    // Any failure while decoding or parsing the inner XML is replaced by one
                    // generic message, so the original cause is not passed on.
                    throw new Exception("Failed to decode data from Workbook object.");
                }
                // Both lookups search all descendants of the inner root.
                formFields = document.getDocumentElement().getElementsByTagName(
                    "HTMLFields");
                sheetCount = document.getDocumentElement().getElementsByTagName(
                    "Sheet").getLength();
            }
            catch (Throwable thrown)
            {
                // Catching Throwable and rethrowing it unchanged lets the constructor declare no
                // checked exceptions.
                throw sneakyThrow(thrown);
            }
        }

        public void setCustomSaveResult(String value)
        {
            // The value is encoded when it is set, so close can append it as is.
            customSaveResult = TextCodec.encode(value);
        }

        public ArrayList getSheets()
        {
            Sheet sheet;
            // Lazy rebuild as in Sheet.getCells. The raw Name attribute is passed, which is the
            // same encoded form openSheet compares with.
            if (sheets.size() < sheetCount)
            {
                sheets.clear();
                NodeList nodeList = document.getDocumentElement().getElementsByTagName("Sheet");
                for (int i = 0; i < nodeList.getLength(); i++)
                {
                    Node node = nodeList.item(i);
                    String name = ((Element)node).getAttribute("Name");
                    sheet = new Sheet(node, name);
                    sheets.add(sheet);
                }
            }
            return sheets;
        }

        public Sheet openSheet(String sheetName)
        {
            Sheet sheet;
            String s;
            Node n_sheet;
            if (sheetName == null || sheetName.length() <= 0)
            {
                throw sneakyThrow(new Exception("sheetName 参数不能为空。"));
            }
            // Names are compared in encoded form, both against cached sheets and against each
            // child's Name attribute.
            s = TextCodec.encode(sheetName);
            for (int i = sheets.size() - 1; i >= 0; i--)
            {
                sheet = (Sheet)sheets.get(i);
                if (s.equals(sheet.name))
                {
                    return sheet;
                }
            }
            // Only direct children of the inner root are scanned, whereas getSheets takes every
            // Sheet descendant.
            n_sheet = document.getDocumentElement().getFirstChild();
            for (; n_sheet != null; n_sheet = n_sheet.getNextSibling())
            {
                if ((n_sheet.getNodeType() == Node.ELEMENT_NODE) && s.equals(((Element)n_sheet).getAttribute("Name")))
                {
                    sheet = new Sheet(n_sheet, s);
                    sheets.add(sheet);
                    return sheet;
                }
            }
            if (n_sheet == null)
            {
                throw sneakyThrow(new Exception("工作表 \"" +
                    sheetName +
                    "\" 不存在或者打开文档时的代码未定义需要提交的单元格、Table。"));
            }
            else
                return null;
        }

        public void close()
        {
            PrintWriter out = null;
            ServletOutputStream streamWriter =  null;
            String strText = "";
            // Markers are written in a fixed order: ShowSelf only when showSelfFirst is positive,
            // then SaveOK always, then the custom result when one is set. With the -1 defaults and
            // no custom result, only the SaveOK marker is sent.
            if (showSelfFirst > 0)
            {
                strText = strText +
                    "<!--PageOffice_ServerPage_ShowSelf_8EA6_" +
                    String.valueOf(showSelfFirst) +
                    "_" +
                    String.valueOf(showSelfSecond) +
                    "-->";
            }
            strText = strText + "<!--PageOffice_ServerPage_SaveOK_6E93-->";
            if (customSaveResult.length() > 0)
            {
                strText = strText + "<!--PageOffice_CustomSaveResult_F03E" + customSaveResult + "-->";
            }
            try
            {
                // If getWriter fails, for example because the output stream was already taken, the
                // same text is written to the byte stream using the platform default charset.
                out = this.response.getWriter();
                out.print(strText);
            }catch(Exception e){
                try
                {
                    streamWriter = this.response.getOutputStream();
                    streamWriter.write(strText.getBytes());
                }
                catch (IOException ioException)
                {
                    throw sneakyThrow(ioException);
                }
            }

        }

    public String getFormField(String strItem)
    {
        String strID;
        Node nd;
        NodeList nodeList;
        boolean bFlag;

        bFlag = false;
        // The item name is upper-cased and then encoded. It is matched against either the Id or
        // the Name attribute of each element child of the first HTMLFields element.
        strID = TextCodec.encode(strItem.toUpperCase());
        if (formFields == null)
        {
           throw sneakyThrow(new Exception("名称为 \"" + strItem + "\" 的 Form 域不存在。"));
        }
        nodeList = formFields;
        if (nodeList.getLength() > 0)
        {
            nd = nodeList.item(0).getFirstChild();
            for (; nd != null; nd = nd.getNextSibling())
            {
                if (nd.getNodeType() == Node.ELEMENT_NODE)
                {
                    String str_Id = ((Element)nd).getAttribute("Id");
                    String str_Name = ((Element)nd).getAttribute("Name");
                    if (strID.equals(str_Id) || strID.equals(str_Name))
                    {
                        try
                        {
                            bFlag = true;
                            // The element's text is decoded with TextCodec and then URL-decoded as
                            // UTF-8, so '+' becomes a space. An element with no child node, or
                            // text that fails to decode, yields an empty string.
                            String strValue = ((Element)nd).getFirstChild().getNodeValue();
                            strValue = URLDecoder.decode(TextCodec.decode(strValue), "UTF-8");
                            return strValue;
                        }
                        catch (Exception e)
                        {
                            return "";
                        }
                    }
                }
            }
        }
        // A name with no matching field returns null, so callers can tell a missing field from an
        // empty one.
        if (bFlag)
            return "";
        else
            return null;
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
