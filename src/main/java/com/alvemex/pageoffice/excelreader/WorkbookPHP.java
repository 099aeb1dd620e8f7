/*
 * Performs the same parsing and lookups as the servlet-based workbook reader, but takes the
 * submitted body as a string and returns the acknowledgment text instead of writing it. load must
 * be called first. It parses the outer XML, checks for an ExcelReader element, decodes the root's
 * first child text into an inner document, and records that document's HTMLFields list and Sheet
 * count. getSheets, openSheet and getFormField all read the inner document and share one Sheet
 * cache, while close builds the marker string from state set by load and setCustomSaveResult.
 */
package com.alvemex.pageoffice.excelreader;

import java.nio.charset.StandardCharsets;
import com.alvemex.pageoffice.wordreader.TextCodec;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Deprecated
public class WorkbookPHP
{

        private NodeList formFields;
        private Document document;
        private ArrayList sheets = new ArrayList();
        /**
         * Null until load or setCustomSaveResult runs. close reads its length, so one of those
         * calls must come first.
         */
        private String customSaveResult;
        private int sheetCount;
        private int showSelfFirst = -1;
        private int showSelfSecond = -1;

        public WorkbookPHP()
        {
        }


        public void load(String data)
        {
            try
            {
                String docData;

                customSaveResult = "";
                // The string is turned into UTF-8 bytes so the parser reads it as a byte stream.
                InputStream streamReader = new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8));
                DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
                // The parser rejects any document containing a DOCTYPE declaration; the inner
                // parse sets the same feature.
                documentFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder loader = documentFactory.newDocumentBuilder();
                Document requestDocument = loader.parse(streamReader);
                streamReader.close();
                // A body without an ExcelReader element gets a message pointing to the Word reader
                // or the file saver, or else a generic error.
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
                Node n = requestDocument.getDocumentElement().getFirstChild();
                // The encoded inner document is read from the node value of the root's first child
                // node.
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
                    // Any decode or inner-parse failure is reported with one generic message, and
                    // the cause is dropped.
                    throw new Exception("Failed to decode data from Workbook object.");
                }
                formFields = document.getDocumentElement().getElementsByTagName(
                    "HTMLFields");
                sheetCount = document.getDocumentElement().getElementsByTagName(
                    "Sheet").getLength();
            }
            catch (Throwable thrown)
            {
                // Every throwable is rethrown unchanged, so load declares no checked exceptions.
                throw sneakyThrow(thrown);
            }
        }
    
        public void setCustomSaveResult(String value)
        {
            customSaveResult = TextCodec.encode(value);
        }
    
        public ArrayList getSheets()
        {
            Sheet sheet;
            // Lazy rebuild from every Sheet descendant, using the same cache that openSheet fills.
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
            Node n;
            if (sheetName == null || sheetName.length() <= 0)
            {
                throw sneakyThrow(new Exception("sheetName 参数不能为空。"));
            }
            // The encoded name is compared with cached sheet names and with each direct child's
            // Name attribute.
            s = TextCodec.encode(sheetName);
            for (int i = sheets.size() - 1; i >= 0; i--)
            {
                sheet = (Sheet)sheets.get(i);
                if (s.equals(sheet.name))
                {
                    return sheet;
                }
            }
            // Only direct children of the inner root are scanned, and a miss throws.
            n = document.getDocumentElement().getFirstChild();
            for (; n != null; n = n.getNextSibling())
            {
                if ((n.getNodeType() == Node.ELEMENT_NODE) && s.equals(((Element)n).getAttribute("Name")))
                {
                    sheet = new Sheet(n, s);
                    sheets.add(sheet);
                    return sheet;
                }
            }
            if (n == null)
            {
                throw sneakyThrow(new Exception("工作表 \"" +
                    sheetName +
                    "\" 不存在或者打开文档时的代码未定义需要提交的单元格、Table。"));
            }
            else
                return null;
        }
    
        public String close()
        {
            String strText = "";
            // Markers are built in a fixed order: ShowSelf only when showSelfFirst is positive,
            // then SaveOK always, then the custom result if set. The result is returned for the
            // caller to send.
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
            return strText;
        }
    
        public String getFormField(String strItem)
        {
            String strID;
            Node nd;
            NodeList nodeList;
            boolean bFlag;
    
            bFlag = false;
            strID = TextCodec.encode(strItem.toUpperCase());
            // Null only when load has not completed, because load assigns it before returning
            // normally.
            if (formFields == null)
            {
               throw sneakyThrow(new Exception("名称为 \"" + strItem + "\" 的 Form 域不存在。"));
            }
            nodeList = formFields;
            // The name is upper-cased and encoded, then matched against the Id or the Name of each
            // element child of the first HTMLFields element.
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
                                // The text is decoded by TextCodec and then URL-decoded as UTF-8.
                                // A missing child node or a decode failure yields an empty string.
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
            // No match returns null, which is distinct from the empty string returned for an empty
            // or undecodable field.
            if (bFlag)
                return "";
            else
                return null;
        }

        // Rethrows any throwable, checked or not, without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
        {
            // The erased cast rethrows the original throwable, and the return type lets callers
            // write throw sneakyThrow(...).
            throw (T) thrown;
        }
}
