/*
 * Builds an XML description of a Word document's content and viewer settings and turns it into a
 * hidden HTML form field. The constructor creates a DOM with an empty WordWriter root, and the
 * setters write flags as attributes on that root. The WaterMark, Template, DataRegion and DataTag
 * objects created here all receive the same Document. Data region and data tag objects are cached
 * by their Base64-encoded names, so opening a name again returns the same object.
 * toString(password, path) rewrites relative file paths against the page path, serializes the tree
 * with DocumentSerializer and encodes it with WordStringUtils.encodeViewState, so it reflects only
 * changes made before it is called.
 */
package com.alvemex.pageoffice.wordwriter;

import java.nio.charset.StandardCharsets;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 用于在使用WordWriter数据应用的时候， 将WordWriter中相关对象组合成为一个Word文档的对象，在该对象中，可以对文档进行数据绑定或替换等文档数据填充的操作。
 * 
 */
@Deprecated
public class WordDocument {

	public WordDocument() {
		waterMark = null;
		template = null;
		try {
			// Parsing a fixed string gives a Document whose root is WordWriter. The feature set on
			// the factory makes the parser reject any DOCTYPE declaration.
			String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><WordWriter></WordWriter>";
			InputStream sb = new ByteArrayInputStream(xmlString.getBytes());
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl",true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			document = builder.parse(sb);
		} catch (Exception ex) {
			// Any parser or configuration failure is replaced by one generic checked exception,
			// thrown unchecked through sneakyThrow, so the original cause is not kept.
			throw sneakyThrow(new Exception("Failed to create WordDocument Object."));
		}
	}

	/**
	 * 取消/启用 禁用文档窗口的双击功能
	 * 
	 * @param disableWindowDoubleClick
	 */
	public void setDisableWindowDoubleClick(boolean disableWindowDoubleClick) {
		this.disableWindowDoubleClick = disableWindowDoubleClick;
		// The flag is kept in the field and also mirrored onto the root as the text true or false.
		// Calling the setter again overwrites the attribute, so the last call wins; the other flag
		// setters follow the same pattern.
		document.getDocumentElement().setAttribute("DisableWindowDoubleClick", this.disableWindowDoubleClick ? "true" : "false");
	}

	/**
	 * 取消/启用 禁用文档窗口的右键菜单
	 * 
	 * @param disableWindowRightClick
	 */
	public void setDisableWindowRightClick(boolean disableWindowRightClick) {
		this.disableWindowRightClick = disableWindowRightClick;
		document.getDocumentElement().setAttribute("DisableWindowRightClick", this.disableWindowRightClick ? "true" : "false");
	}

	/**
	 * 取消/启用 禁用文档窗口的文字选择
	 * 
	 * @param disableWindowSelection
	 */
	public void setDisableWindowSelection(boolean disableWindowSelection) {
		this.disableWindowSelection = disableWindowSelection;
		document.getDocumentElement().setAttribute("DisableWindowSelection", this.disableWindowSelection ? "true" : "false");
	}

	/**
	 * 取消/启用用一次性允许编辑所有Word文档的数据区域。
	 */
	public void setEnableAllDataRegionsEditing(boolean enableAllDataRegionsEditing) {
		this.enableAllDataRegionsEditing = enableAllDataRegionsEditing;
		document.getDocumentElement().setAttribute("EnableAllDataRegionsEditing", this.enableAllDataRegionsEditing ? "true" : "false");
	}

	/**
	 * 在使用WordWriter后， 设置文档水印内容。
	 * 
	 * @return Gets WaterMark object.
	 * 
	 */
	public WaterMark getWaterMark() {
		// Created lazily on the first call and reused afterwards, so every caller edits the same
		// WaterMark bound to this document.
		if (waterMark == null) {
			waterMark = new WaterMark(document);
		}
		return waterMark;
	}

	/**
	 * 获取当前的Word文档对应的Tempalte对象
	 * 
	 * @return Gets Template object.
	 * 
	 */
	public Template getTemplate() {
		// Created lazily and reused like the watermark, on the same shared Document.
		if (template == null) {
			template = new Template(document);
		}
		return template;
	}

	/**
	 * 设置Word文档保存的时候是否只保存用户编辑数据区域的数据。
	 * 
	 * @param saveEditedDROnly
	 */
	public void setSaveEditedDROnly(boolean saveEditedDROnly) {
		this.saveEditedDROnly = saveEditedDROnly;
		document.getDocumentElement().setAttribute("SaveEditedDROnly", this.saveEditedDROnly ? "true" : "false");
	}

	/**
	 * 根据一个WordDocument对象，返回一段Html代码用来在网页上装载和显示文档。 这段代码需要添加到生成的Web页面中的Form元素内。
	 * 
	 * @param password
	 *            用于防止将WordDocument内容泄露的密码（字符串类型）。密码不正确时返回类名。
	 * @param pathOfTagFile
	 *            装载页面的路径， 为了将WordDocument的相对路径变换成绝对路径时需要，且只接受用"/"字符分隔的路径。
	 * @return Returns the result html script of for save to web page.
	 * 
	 */
	public String toString(String password, String pathOfTagFile) {
		// Any string other than the fixed constant returns only the class name and leaves the
		// document untouched. A null password throws NullPointerException.
		if (!password.equals(pwdOfSecurity)) {
			return this.getClass().getName();
		}
		// modify Data Region path
		NodeList dataRegionNodeList = document.getElementsByTagName("DataRegion");
		String dataRegionValue = "";
		String dataRegionValueDecoded = "";
		String filePathOfValue = "";
		for (int i = 0; i < dataRegionNodeList.getLength(); i++) {
			Node node = dataRegionNodeList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;

				dataRegionValue = element.getAttribute("Value");
				// Elements without a Value attribute, such as page breaks from insertPageBreak,
				// read as an empty string and are skipped.
				if (dataRegionValue == null || dataRegionValue.length() <= 0) {
					continue;
				}
				dataRegionValueDecoded = WordStringUtils.decodeBase64(dataRegionValue);
				filePathOfValue = WordStringUtils.extractTagContent(dataRegionValueDecoded);
				// An empty result means the decoded value is not an [image], [word] or [excel]
				// tag, so there is no path to adjust.
				if (filePathOfValue.equals("")) {
					continue;
				}
				String filePathOfValueLower = filePathOfValue.toLowerCase();
				String newFilePathOfValue = filePathOfValue;
				// Values with one of these four prefixes, compared in lowercase, are kept by the
				// empty branch. Anything else is prefixed with the directory part of
				// pathOfTagFile: for example, /app/edit.jsp and doc/a.doc give /app/doc/a.doc. A
				// pathOfTagFile with no slash gives an empty prefix.
				if (filePathOfValueLower.startsWith("{poserverpage}") || filePathOfValueLower.startsWith("http://") || filePathOfValueLower.startsWith("https://")
						|| filePathOfValueLower.startsWith("/")) {
				} else {
					// 若为相对路径，加上前缀，转换为绝对路径
					newFilePathOfValue = pathOfTagFile.substring(0, pathOfTagFile.lastIndexOf('/') + 1) + filePathOfValue;
				}
				// String.replace swaps every occurrence of the path in the decoded text. The new
				// value is written back into the DOM, so a second call to toString starts from the
				// paths already rewritten.
				element.setAttribute("Value", WordStringUtils.encodeBase64(dataRegionValueDecoded.replace(filePathOfValue, newFilePathOfValue)));
			}
		}
		// modify Cell path
		NodeList cellNodeList = document.getElementsByTagName("Cell");
		String cellValue = "";
		String cellValueDecoded = "";
		String filePathOfValueCell = "";
		for (int i = 0; i < cellNodeList.getLength(); i++) {
			Node node = cellNodeList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;

				cellValue = element.getAttribute("Value");
				if (cellValue == null || cellValue.length() <= 0) {
					continue;
				}
				cellValueDecoded = WordStringUtils.decodeBase64(cellValue);
				filePathOfValueCell = WordStringUtils.extractTagContent(cellValueDecoded);
				if (filePathOfValueCell.equals("")) {
					continue;
				}
				String filePathOfValueLowerCell = filePathOfValueCell.toLowerCase();
				String newFilePathOfValueCell = filePathOfValueCell;
				if (filePathOfValueLowerCell.startsWith("{poserverpage}") || filePathOfValueLowerCell.startsWith("http://") || filePathOfValueLowerCell.startsWith("https://")
						|| filePathOfValueLowerCell.startsWith("/")) {
				} else {
					// 若为相对路径，加上前缀，转换为绝对路径
					newFilePathOfValueCell = pathOfTagFile.substring(0, pathOfTagFile.lastIndexOf('/') + 1) + filePathOfValueCell;
				}
				element.setAttribute("Value", WordStringUtils.encodeBase64(cellValueDecoded.replace(filePathOfValueCell, newFilePathOfValueCell)));
			}
		}
		// modify WaterMark Path
		NodeList waterMarkNodeList = document.getElementsByTagName("WaterMark");
		String waterMarkImage = "";
		String waterMarkImageDecoded = "";
		for (int i = 0; i < waterMarkNodeList.getLength(); i++) {
			Node node = waterMarkNodeList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;

				waterMarkImage = element.getAttribute("Image");
				if (waterMarkImage == null || waterMarkImage.length() <= 0) {
					continue;
				}
				waterMarkImageDecoded = WordStringUtils.decodeBase64(waterMarkImage);
				String waterMarkImageDecodedLower = waterMarkImageDecoded.toLowerCase();
				if (waterMarkImageDecodedLower.startsWith("{poserverpage}") || waterMarkImageDecodedLower.startsWith("http://") || waterMarkImageDecodedLower.startsWith("https://")
						|| waterMarkImageDecodedLower.startsWith("/")) {
				} else {
					// 若为相对路径，加上前缀，转换为绝对路径
					waterMarkImageDecoded = pathOfTagFile.substring(0, pathOfTagFile.lastIndexOf('/') + 1) + waterMarkImageDecoded;
				}
				element.setAttribute("Image", WordStringUtils.encodeBase64(waterMarkImageDecoded));
			}
		}

		// ##### 输出WordWriter的XML内容
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// Serializing from the document node writes the declaration and the whole tree into the
		// byte buffer as UTF-8, which is decoded with the same charset below.
		DocumentSerializer ds = new DocumentSerializer(os);
		ds.serializeNode(document, null, 0);

		// encodeViewState returns Base64 text, which contains no double quote, so it can be placed
		// directly in the value attribute of the hidden field.
		return "<input type=\"hidden\" name=\"__VIEWSTATEPODOC\" id=\"__VIEWSTATEPODOC\" value=\"" + WordStringUtils.encodeViewState(os.toString(StandardCharsets.UTF_8)) + "\" />";
	}

	/**
	 * 打开WordDocument中名为"dataRegionName"的数据区域对象。
	 * 
	 * @param dataRegionName
	 *            Word文档中某个数据区域的名称，注意此处的数据区域的名称如果不是以"PO_"作为前缀，则会自动地在函数内添加"PO_"前缀。 比如："WORD"数据区域将等效于"PO_WORD"数据区域。
	 * @return Returns the dataRegion object which named “dataRegionName”.
	 */
	public DataRegion openDataRegion(String dataRegionName) {
		// Null or empty names are rejected before any prefixing. The reserved-word checks use
		// toUpperCase, so [home] and [End] are refused too.
		if (dataRegionName == null || dataRegionName.length() <= 0) {
			throw sneakyThrow(new Exception("dataRegionName 参数不能为空。"));
		}
		if (dataRegionName.toUpperCase().indexOf("[HOME]") >= 0) {
			throw sneakyThrow(new Exception("[HOME]是PageOffice定义的系统保留字，目前不支持名为[HOME]的数据区域对象。"));
		}
		if (dataRegionName.toUpperCase().indexOf("[END]") >= 0) {
			throw sneakyThrow(new Exception("[END]是PageOffice定义的系统保留字，目前不支持名为[END]的数据区域对象。"));
		}
		// The prefix makes WORD and PO_WORD name the same region. Only the exact uppercase PO_ is
		// recognised, so po_WORD becomes PO_po_WORD.
		if (dataRegionName.startsWith("PO_") == false) {
			dataRegionName = "PO_" + dataRegionName;
		}

		// The cache key is the Base64 of the prefixed name, compared with each cached region's
		// name field. A match returns the existing object; otherwise a new region on the shared
		// document is created and cached.
		String dataRegionName_base64 = WordStringUtils.encodeBase64(dataRegionName);
		DataRegion dataRegion = null;
		for (int i = dataRegions.size() - 1; i >= 0; i--) {
			dataRegion = (DataRegion) dataRegions.get(i);
			if (dataRegionName_base64.equals(dataRegion.name)) {
				return dataRegion;
			}
		}

		dataRegion = new DataRegion(document, dataRegionName_base64);
		dataRegions.add(dataRegion);
		return dataRegion;
	}

	/**
	 * 创建一个新的数据区域。
	 * 
	 * @param newDataRegionName
	 *            要创建的新数据区域的名称，注意此处的数据区域的名称如果不是以"PO_"作为前缀，则会自动地在函数内添加"PO_"前缀。 比如："WORD"数据区域将等效于"PO_WORD"数据区域。
	 * @param addOption
	 *            DataRegionInsertType类型的枚举变量，表示在哪里创建新的数据区域。 取值BeforeDataRegion表示在指定的数据区域之前创建新的数据区域。 取值AfterDataRegion表示在指定的数据区域之后创建新的数据区域。
	 * @param relativeDataRegionName
	 *            指定的数据区域的名称，注意此处的数据区域的名称如果不是以"PO_"作为前缀，则会自动地在函数内添加"PO_"前缀。 比如："WORD"数据区域将等效于"PO_WORD"数据区域。 如果newDataRegionName参数指定已存在的数据区域，则抛出异常。
	 * @return Returns the dataRegion object which named “dataRegionName”.
	 */
	public DataRegion createDataRegion(String newDataRegionName, DataRegionInsertType addOption, String relativeDataRegionName) {
		// Both names must be non-empty, but only the new name is checked for the reserved words.
		if (newDataRegionName == null || newDataRegionName.length() <= 0) {
			throw sneakyThrow(new Exception("newDataRegionName 参数不能为空。"));
		}
		if (relativeDataRegionName == null || relativeDataRegionName.length() <= 0) {
			throw sneakyThrow(new Exception("relativeDataRegionName 参数不能为空。"));
		}
		if (newDataRegionName.toUpperCase().indexOf("[HOME]") >= 0) {
			throw sneakyThrow(new Exception("[HOME]是PageOffice定义的系统保留字，不能创建名为" + newDataRegionName + "的数据区域。"));
		}
		if (newDataRegionName.toUpperCase().indexOf("[END]") >= 0) {
			throw sneakyThrow(new Exception("[END]是PageOffice定义的系统保留字，不能创建名为" + newDataRegionName + "的数据区域。"));
		}
		if (newDataRegionName.startsWith("PO_") == false) {
			newDataRegionName = "PO_" + newDataRegionName;
		}
		if (relativeDataRegionName.startsWith("PO_") == false) {
			relativeDataRegionName = "PO_" + relativeDataRegionName;
		}

		String dataRegionName_base64 = WordStringUtils.encodeBase64(newDataRegionName);
		DataRegion dataRegion = null;
		// Only regions held in dataRegions are checked for a name clash; a region never opened or
		// created through this object is not seen here.
		for (int i = dataRegions.size() - 1; i >= 0; i--) {
			dataRegion = (DataRegion) dataRegions.get(i);
			if (dataRegionName_base64.equals(dataRegion.name)) {
				throw sneakyThrow(new Exception("存在已打开的名为" + newDataRegionName + "的数据区域，请使用其他名称命名新数据区域。"));
			}
		}

		// The relative name is Base64-encoded like the new name before it is handed to
		// setInsertPosition, so both names are in the same form.
		relativeDataRegionName = WordStringUtils.encodeBase64(relativeDataRegionName);
		dataRegion = new DataRegion(document, dataRegionName_base64);
		dataRegion.setInsertPosition(addOption, relativeDataRegionName);
		dataRegions.add(dataRegion);

		return dataRegion;
	}

	/**
	 * 打开指定名称的DataTag对象。
	 * 
	 * @param dataTagName
	 *            Tag标签的名称。
	 * @return Returns the DataTag object which named “dataTagName”.
	 */
	public DataTag openDataTag(String dataTagName) {
		// Unlike data regions, tag names get no PO_ prefix and no reserved-word check. They are
		// cached by Base64 name in the same way.
		if (dataTagName == null || dataTagName.length() <= 0) {
			throw sneakyThrow(new Exception("dataTagName 参数不能为空。"));
		}

		String dataTagName_base64 = WordStringUtils.encodeBase64(dataTagName);
		DataTag dataTag = null;
		for (int i = dataTags.size() - 1; i >= 0; i--) {
			dataTag = (DataTag) dataTags.get(i);
			if (dataTagName_base64.equals(dataTag.name)) {
				return dataTag;
			}
		}

		dataTag = new DataTag(document, dataTagName_base64);
		dataTags.add(dataTag);
		return dataTag;
	}

	/**
	 * 在文档当前光标所在的位置插入一个人工分页符。
	 */
	public void insertPageBreak() {
		// The page break is a DataRegion element with only a Name attribute. It is appended
		// straight to the root and not added to dataRegions, so each call adds another one and
		// openDataRegion never returns it.
		Element element = document.createElement("DataRegion");
		element.setAttribute("Name", WordStringUtils.encodeBase64("$PageBreak"));
		document.getDocumentElement().appendChild(element);
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Compared with the first argument of toString(String, String).
	 */
	private static final String pwdOfSecurity = "3D44AFF7A708";

	/**
	 * The single DOM that every setter, helper object and toString works on.
	 */
	private Document document;
	/**
	 * Raw list of DataRegion objects, searched by both openDataRegion and createDataRegion.
	 */
	private ArrayList dataRegions = new ArrayList();
	private ArrayList dataTags = new ArrayList();
	private boolean disableWindowDoubleClick = false;
	private boolean disableWindowRightClick = false;
	private boolean disableWindowSelection = false;
	private boolean enableAllDataRegionsEditing = false;
	private WaterMark waterMark = null;
	private Template template = null;
	private boolean saveEditedDROnly = false;

}
