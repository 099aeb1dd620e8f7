/*
 * Parses posted workbook data supplied as a string through load, serves its sheets and form
 * fields, and returns the closing markers from close instead of writing them to a response. load
 * must run first. Before it, openSheet has no document to walk, getFormField throws its
 * field-missing exception, and getSheets returns an empty list because sheetCount is still zero.
 * close reads customSaveResult, which stays null until load or setCustomSaveResult sets it. Sheet
 * names and field keys are compared in their StringCodec.encodeBase64Utf8 form, and readers are
 * cached in one list shared by getSheets and openSheet.
 */
package com.alvemex.pageoffice.excel;

import java.nio.charset.StandardCharsets;
import com.alvemex.pageoffice.wordreader.TextCodec;
import com.alvemex.pageoffice.excelwriter.StringCodec;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Java版服务端读取文档对象。
 */
public class WorkbookReaderPHP {

    private NodeList htmlFields;

    private Document dataDocument;

    private ArrayList sheets = new ArrayList();

    private String customSaveResult;

    private int sheetCount;

    /**
     * Starts at -1 and nothing in this class changes it, so close adds the ShowSelf marker only
     * for a positive id.
     */
    private int showSelfId = -1;

    private int showSelfIndex = -1;

    /**
     * 调用此方法加载和解析即收到的文档。
     * @param dataXml 即收到的文档对象的XML字符串。
     */
    public void load(String dataXml) {

        try {

            // Resetting here discards a custom result set before load, so setCustomSaveResult
            // belongs after load.
            customSaveResult = "";
            ByteArrayInputStream xmlStream = new ByteArrayInputStream(
                    dataXml.getBytes(StandardCharsets.UTF_8));
            DocumentBuilderFactory factory = DocumentBuilderFactory
                    .newInstance();
            // 防止XXE 漏洞攻击
            factory.setFeature(
                    "http://apache.org/xml/features/disallow-doctype-decl",
                    true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // A DOCTYPE in dataXml makes this parse throw because of the feature set above.
            Document dataDoc = builder.parse(xmlStream);
            // 关闭流
            xmlStream.close();
            // Payloads without ExcelReader are refused, with separate messages for Word reader
            // data and file saves.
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

            Node dataNode = dataDoc.getDocumentElement().getFirstChild();
            // The root's first child holds the encoded text, which TextCodec.decodeScrambled turns
            // into the XML parsed next. A root with no child ends in a NullPointerException,
            // rethrown by the outer catch.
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
                //获取sheet数量
                sheetCount = this.dataDocument.getDocumentElement().getElementsByTagName("Sheet").getLength();
            } catch (Exception e) {
                // Failures in the inner parse lose their cause and surface with this message.
                throw new Exception(
                        "Failed to decode data from Workbook object.");
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * 设置文档保存时传递的自定义数据。注意：该方法必须设置在 close() 方法之前。
     * @param customSaveResult 自定义传递的数据
     */
    public void setCustomSaveResult(String customSaveResult) {
        this.customSaveResult = StringCodec.encodeBase64Utf8(customSaveResult);
    }

    /**
     * 获取当前Excel文档中的所有工作表对象。
     * @return 所有工作表对象。
     */
    public ArrayList getSheets() {
        // Rebuilt only while the cache is smaller than sheetCount. For example, 1 reader cached by
        // openSheet out of 3 sheets leads to clearing and a full refill of 3.
        if (this.sheets.size() < this.sheetCount) {
            this.sheets.clear();
            NodeList sheetList = this.dataDocument.getDocumentElement().getElementsByTagName("Sheet");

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
     * 获取工作表对象，提供即时数据访问。
     * @param sheetName 需打开的工作表名称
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
        // Walks only the root's direct children and accepts any element whose Name attribute
        // equals the encoded name, while getSheets collects Sheet elements at any depth.
        Node sheetNode = this.dataDocument.getDocumentElement().getFirstChild();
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

        // A break leaves sheetNode non-null, so null here means no child matched.
        if (sheetNode == null) {
            throw sneakyThrow(new Exception("工作表 \"" + sheetName + "\" 不存在或者打开文档时的代码未定义需要提交的单元格、Table。"));
        }
        return sheet;
    }

    /**
     * 调用此方法，返回文档关闭结果。该方法的返回值，必须输出到客户端。
     * @return  将返回结果输出
     */
    public String close() {
        // Marker order: ShowSelf for a positive id only, then save-OK, then the encoded custom
        // result when it is non-empty.
        String saveResult = "";
        if (this.showSelfId > 0) {
            saveResult += "<!--PageOffice_ServerPage_ShowSelf_8EA6_" + String.valueOf(this.showSelfId) + "_" + String.valueOf(this.showSelfIndex) + "-->"; 
        } 
        saveResult += "<!--PageOffice_ServerPage_SaveOK_6E93-->";
        if (this.customSaveResult.length() > 0)
        {
            saveResult += "<!--PageOffice_CustomSaveResult_F03E" + this.customSaveResult + "-->";
        }
        return saveResult;
    }

    /**
     * 获取Form域的值。
     * @param formFieldName Form域名称
     * @return 相应Form域的值。如果返回null，则该Form域不存在。
     */
    public String getFormField(String formFieldName) {
        // Upper-casing before encoding means an input of amount is looked up as the encoded AMOUNT
        // in Id or Name.
        String fieldKey = formFieldName.toUpperCase();
        boolean isFind = false;
        fieldKey = StringCodec.encodeBase64Utf8(fieldKey);
        // htmlFields stays null until load succeeds, so this exception is also what callers get
        // before load.
        if (this.htmlFields == null) {
            throw sneakyThrow(new Exception("名称为 \"" + formFieldName + "\" 的 Form 域不存在。"));
        }
        NodeList nodeList = this.htmlFields;
        // Only the first HTMLFields element is searched. The first matching child element wins,
        // and null is returned when none matches.
        if (nodeList.getLength() > 0) {
            Node node = nodeList.item(0);
            Node formField = node.getFirstChild();
            while (formField != null) {
                if (formField.getNodeType() == Node.ELEMENT_NODE) {
                    String idAtt = ((Element) formField).getAttribute("Id");
                    String nameAtt = ((Element) formField).getAttribute("Name");
                    if (fieldKey.equals(idAtt) || fieldKey.equals(nameAtt)) {
                        try {
                            isFind = true;
                            // A matched field without child text throws here, and the loop breaks,
                            // so "" is returned rather than null. Values pass through
                            // StringCodec.decodeBase64Utf8 and then URL decoding.
                            String value = ((Element) formField).getFirstChild().getNodeValue();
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
