/*
 * Reads the data a client posts back about an Excel workbook. The constructor parses the request
 * body as XML and checks for an ExcelReader element. It then decodes the text of the root's first
 * child with TextCodec.decodeScrambled and parses that text as a second XML document, holding the
 * Sheet elements (served as cached SheetReader objects) and the HTMLFields element searched by
 * getFormField. Sheet names and field keys are compared in their StringCodec.encodeBase64Utf8
 * form. close ends the exchange by writing marker comments to the response, including any text set
 * beforehand by setCustomSaveResult.
 */
package com.alvemex.pageoffice.excel;

import java.nio.charset.StandardCharsets;
import com.alvemex.pageoffice.wordreader.TextCodec;
import com.alvemex.pageoffice.excelwriter.StringCodec;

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

/**
 * <p>
 * Java版服务端读取文档对象。<br>
 * </p>
 */
public class WorkbookReader {

    private NodeList htmlFields;

    private Document dataDocument;

    private ArrayList sheets = new ArrayList();

    private HttpServletRequest request;
    private HttpServletResponse response;

    private String customSaveResult;

    private int sheetCount;

    /**
     * Both start at -1 and nothing in this class changes them, so close emits its ShowSelf marker
     * only once showSelfId is positive.
     */
    private int showSelfId;

    private int showSelfIndex;

    /**
     * <p>
     * 构造函数，通过此函数传入 request 以及 response 对文档对象进行初始化。
     * </p>
     * 
     * @param request
     *            http 请求
     * @param response
     *            http 应答
     * @throws Exception
     *             抛出异常
     */
    public WorkbookReader(HttpServletRequest request,
            HttpServletResponse response) {
        // 初始化属性
        this.request = request;
        this.response = response;
        showSelfId = -1;
        showSelfIndex = -1;

        try {
            this.request.setCharacterEncoding("utf-8");
            customSaveResult = "";
            ServletInputStream SIS = this.request.getInputStream();
            DocumentBuilderFactory factory = DocumentBuilderFactory
                    .newInstance();
            // 防止XXE 漏洞攻击
            factory.setFeature(
                    "http://apache.org/xml/features/disallow-doctype-decl",
                    true);
            // Because DOCTYPE declarations are disallowed, a body carrying one fails in parse and
            // the constructor throws.
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document dataDoc = builder.parse(SIS);
            SIS.close();
            // A body without an ExcelReader element is refused, with separate messages for Word
            // reader data (WordReader) and file saves (File1).
            if (dataDoc.getElementsByTagName("ExcelReader").getLength() == 0) {
                if (dataDoc.getElementsByTagName("WordReader").getLength() > 0) {
                    throw new Exception(
                            "当前是Word文档，您应该使用 com.alvemex.pageoffice.word.WordDocumentReader 对象来获取数据。");
                } else if (dataDoc.getElementsByTagName("File1").getLength() > 0) {
                    throw new Exception(
                            "当前是保存文件操作，您应该使用 com.alvemex.pageoffice.FileSaver 对象获取提交的文件。");
                } else {
                    throw new Exception("An unexpected error occurred.");
                }
            }

            // 根元素的首个子节点中存放编码后的数据
            Node dataNode = dataDoc.getDocumentElement().getFirstChild();
            // The text of the root's first child passes through TextCodec.decodeScrambled and is
            // parsed as UTF-8 XML. A root with no child ends in a NullPointerException, which the
            // outer catch rethrows.
            String data = TextCodec.decodeScrambled(dataNode.getNodeValue());
            try {
                ByteArrayInputStream inputStream = new ByteArrayInputStream(
                        data.getBytes(StandardCharsets.UTF_8));
                DocumentBuilderFactory factory1 = DocumentBuilderFactory
                        .newInstance();
                // 防止XXE 漏洞攻击
                factory1.setFeature(
                        "http://apache.org/xml/features/disallow-doctype-decl",
                        true);
                DocumentBuilder builder1 = factory1.newDocumentBuilder();
                this.dataDocument = builder1.parse(inputStream);
                this.htmlFields = this.dataDocument.getDocumentElement()
                        .getElementsByTagName("HTMLFields");
                this.sheetCount = this.dataDocument.getDocumentElement()
                        .getElementsByTagName("Sheet").getLength();
            } catch (Exception e) {
                // Any failure in the inner parse is replaced by this message, losing its cause.
                // The outer catch passes it on through sneakyThrow, so the constructor needs no
                // throws clause.
                throw new Exception(
                        "Failed to decode data from Workbook object.");
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * <p>
     * 设置文档保存时传递的自定义数据。注意：该方法必须设置在 close() 方法之前。
     * </p>
     * 
     * @param customSaveResult
     *            自定义传递的数据
     */
    public void setCustomSaveResult(String customSaveResult) {
        // Stored encoded; close sends it only when the encoded form is non-empty, so it must be
        // set before close.
        this.customSaveResult = StringCodec.encodeBase64Utf8(customSaveResult);
    }

    /**
     * <p>
     * 获取当前Excel文档中的所有工作表对象。
     * </p>
     * 
     * @return ArrayList &lt;SheetReader&gt;
     */
    public ArrayList getSheets() {
        // Rebuilt only while the cache holds fewer readers than sheetCount. If openSheet cached
        // one sheet of three, 1 < 3, so the list is cleared and refilled with all three rather
        // than gaining a duplicate; once full, the same list is returned.
        if (this.sheets.size() < this.sheetCount) {
            this.sheets.clear();
            NodeList sheetList = this.dataDocument.getDocumentElement()
                    .getElementsByTagName("Sheet");

            for (int i = 0; i < sheetList.getLength(); i++) {
                Node sheetNode = sheetList.item(i);
                String sheetName = ((Element) sheetNode).getAttribute("Name");
                SheetReader sheet = new SheetReader(sheetNode, sheetName);
                this.sheets.add(sheet);
            }
        }
        return this.sheets;
    }

    /**
     * <p>
     * 获取工作表对象，提供即时数据访问。
     * </p>
     * 
     * @param sheetName
     *            需打开的工作表名称
     * @return 工作表对象
     */
    public SheetReader openSheet(String sheetName) {
        if (sheetName == null || sheetName.length() <= 0) {
            throw sneakyThrow(new Exception("sheetName 参数不能为空。"));
        }
        String encodedName = StringCodec.encodeBase64Utf8(sheetName);
        SheetReader sheet = null;
        for (int i = this.sheets.size() - 1; i >= 0; i--) {
            if (encodedName.equals(((SheetReader) this.sheets.get(i)).name)) {
                sheet = (SheetReader) this.sheets.get(i);
                return sheet;
            }
        }
        // Only the root's direct children are walked, and any element with a matching Name
        // qualifies, while getSheets collects Sheet elements at any depth.
        Node sheetNode = this.dataDocument.getDocumentElement()
                .getFirstChild();
        while (sheetNode != null) {
            if (sheetNode.getNodeType() == Node.ELEMENT_NODE) {
                if (encodedName.equals(((Element) sheetNode).getAttribute("Name"))) {
                    sheet = new SheetReader(sheetNode, encodedName);
                    this.sheets.add(sheet);
                    break;
                }
            }
            sheetNode = sheetNode.getNextSibling();
        }

        if (sheetNode == null) {
            throw sneakyThrow(new Exception("工作表 \"" + sheetName
                    + "\" 不存在或者打开文档时的代码未定义需要提交的单元格、Table。"));
        }
        return sheet;
    }

    /**
     * <p>
     * 提交并关闭打开的文档对象
     * </p>
     * 
     * @throws IOException
     *             文件输出异常
     */
    public void close() {
        String saveResult = "";
        // Order: the ShowSelf marker for a positive id, then the fixed save-OK marker, then the
        // custom result marker when one was set.
        if (this.showSelfId > 0) {
            saveResult += "<!--PageOffice_ServerPage_ShowSelf_8EA6_"
                    + String.valueOf(this.showSelfId) + "_"
                    + String.valueOf(this.showSelfIndex) + "-->";
        }

        saveResult += "<!--PageOffice_ServerPage_SaveOK_6E93-->";
        if (this.customSaveResult.length() > 0) {
            saveResult += "<!--PageOffice_CustomSaveResult_F03E"
                    + this.customSaveResult + "-->";
        }
        try {
            // If getWriter fails, for instance because the output stream was already taken, the
            // text is written as bytes in the platform default charset. A failure there is
            // rethrown.
            PrintWriter out = response.getWriter();
            out.print(saveResult);
        } catch (Exception e) {
            try {
                ServletOutputStream out = response.getOutputStream();
                out.write(saveResult.getBytes());
            } catch (IOException e1) {
                throw sneakyThrow(e1);
            }
        }
    }

    /**
     * <p>
     * 获取Form域的值。
     * </p>
     * 
     * @param formFieldName
     *            Form域名称
     * @return 相应Form域的值。如果返回null，则该Form域不存在。
     */
    public String getFormField(String formFieldName) {
        // Upper-casing before encoding means an input of price is matched as the encoded PRICE
        // against Id or Name.
        String fieldKey = formFieldName.toUpperCase();
        boolean isFind = false;
        fieldKey = StringCodec.encodeBase64Utf8(fieldKey);
        if (this.htmlFields == null) {
            throw sneakyThrow(new Exception("名称为 \"" + formFieldName + "\" 的 Form 域不存在。"));
        }
        NodeList nodeList = this.htmlFields;
        // Only the first HTMLFields element is searched, and the first matching child element
        // wins.
        if (nodeList.getLength() > 0) {
            Node node = nodeList.item(0);
            Node formField = node.getFirstChild();
            while (formField != null) {
                if (formField.getNodeType() == Node.ELEMENT_NODE) {
                    String idAtt = ((Element) formField).getAttribute("Id");
                    String nameAtt = ((Element) formField).getAttribute("Name");
                    if (fieldKey.equals(idAtt)
                            || fieldKey.equals(nameAtt)) {
                        // A match with no text child, or any exception while decoding, breaks out
                        // with isFind set, giving an empty string; null means nothing matched.
                        // Values pass through StringCodec.decodeBase64Utf8 and then URLDecoder,
                        // which turns a plus sign into a space.
                        try {
                            isFind = true;
                            String value = ((Element) formField)
                                    .getFirstChild().getNodeValue();
                            value = StringCodec.decodeBase64Utf8(value);
                            value = URLDecoder.decode(value, "UTF-8");
                            return value;
                        } catch (Exception e) {
                            break;
                        }
                    }
                }
                formField = formField.getNextSibling();
            }
        }

        if (!isFind) {
            return null;
        } else {
            return "";
        }
    }

    // 不声明地抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at each caller, so checked exceptions escape
        // undeclared. The RuntimeException return type only lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
