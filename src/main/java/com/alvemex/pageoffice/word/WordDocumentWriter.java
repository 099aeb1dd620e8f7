/*
 * Builds an in-memory XML command tree rooted at a WordWriter element and renders it as a hidden
 * HTML input field. The setters write boolean attributes on the root. getWaterMark and getTemplate
 * create their writer once and reuse it, while openDataRegion, createDataRegion and openDataTag
 * keep one writer per Base64-encoded name in the dataRegions and dataTags lists, and all of these
 * write into the same Document. toString is the final step: it rewrites relative paths stored in
 * DataRegion, Cell and WaterMark values against the request path, then serializes the whole tree.
 */
package com.alvemex.pageoffice.word;

import java.nio.charset.StandardCharsets;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WordDocumentWriter
{
	/**
	 * The single DOM document that every child writer created by this class appends its elements
	 * to.
	 */
	private Document document;
	private boolean disableWindowDoubleClick;
	private boolean disableWindowRightClick;
	private boolean disableWindowSelection;
	private boolean enableAllDataRegionsEditing;
	private WordWaterMarkWriter waterMark;
	private WordTemplate template;
    /**
     * Not set in the constructor, so it starts false, and the SaveEditedDROnly attribute is absent
     * until setSaveEditedDROnly is called.
     */
    private boolean saveEditedDROnly;
	
	/** 
	 * 初始化新的WordDocumentWriter对象
	 */
	public WordDocumentWriter()
	{
		disableWindowDoubleClick = false;
		disableWindowRightClick = false;
		disableWindowSelection = false;
		enableAllDataRegionsEditing = false;
		waterMark = null;
		template = null;
		try
		{
			// The template text is pure ASCII, so the platform default charset used by getBytes
			// does not change the parsed result.
			ByteArrayInputStream bais = new ByteArrayInputStream("<?xml version=\"1.0\" encoding=\"UTF-8\"?><WordWriter></WordWriter>".getBytes());
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Makes the parser reject any DOCTYPE declaration; a factory that does not recognise
			// this Apache feature name throws, and that failure lands in the catch below.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			document = builder.parse(bais);
		}
		catch(Exception e)
		{
			// Any configuration or parse failure is replaced by a generic checked Exception,
			// thrown undeclared through sneakyThrow, without the original cause attached.
			throw sneakyThrow(new Exception("Failed to create WordDocument Object."));
		}
	}
    
    /** 
     * 设置控件是否禁用双击事件
     * @param value 值为true 为禁用双击事件，值为false 为启用双击事件
     */
	public void setDisableWindowDoubleClick(boolean value)
	{
		disableWindowDoubleClick= value;
		// The attribute holds the literal text "true" or "false", and a repeat call overwrites the
		// same attribute on the root.
		document.getDocumentElement().setAttribute("DisableWindowDoubleClick", disableWindowDoubleClick?"true":"false");
	}
    
    /** 
     * 设置控件是否禁用右击事件
     * @param value 值为true 为禁用右击事件，值为false 为启用右击事件
     */
    public void setDisableWindowRightClick(boolean value)
	{
		disableWindowRightClick= value;
		document.getDocumentElement().setAttribute("DisableWindowRightClick", disableWindowRightClick?"true":"false");
		
	}
		
    /** 
     * 设置控件是否禁止文本选择
     * @param value 若设为true， 则在控件内无法正常进行文本选择（包括通过鼠标和键盘进行的文本选择）;
     * 若设为false，则可正常进行文本选择。
     */
    public void setDisableWindowSelection(boolean value)
	{
		disableWindowSelection= value;
		document.getDocumentElement().setAttribute("DisableWindowSelection", disableWindowSelection?"true":"false");
		
	}
    
    /** 
     * 所有的数据区域是否都可以编辑。
     * @param value 值为true 为全部数据区域可编辑，值为false 为全部数据区域不可编辑。
     */
    public void setEnableAllDataRegionsEditing(boolean value)
	{
    	enableAllDataRegionsEditing= value;
		document.getDocumentElement().setAttribute("EnableAllDataRegionsEditing", enableAllDataRegionsEditing?"true":"false");
		
	}
    
    /** 
     * 提供插入水印内容的方法
     * @return  返回动态插入水印的内容对象
     */
    public WordWaterMarkWriter getWaterMark()
	{
		//若WaterMark不存在则创建
		if (waterMark==null)
		{
			// The shared document is handed over once, and every later call returns this same
			// instance.
			waterMark = new WordWaterMarkWriter(document);
			
		}
		return waterMark;
		
	}
    
    /** 
     * 提供加载模板内容的方法
     * @return 返回动态加载模板的内容对象
     */
    public WordTemplate getTemplate()
	{
    	//若Template不存在则创建
		if (template==null)
		{
			template = new WordTemplate(document);
			
		}
		return template;
		
	}
    
    /** 
     * 是否仅仅保存编辑过的数据区域。若设为true，则在保存时仅保存编辑过的数据区域；若设为false，则保存全部数据区域。
     * @param value 值为true 为仅仅保存编辑过的数据区域，值为false 为保存全部数据区域。
     */
    public void setSaveEditedDROnly(boolean value)
	{
    	saveEditedDROnly= value;
		document.getDocumentElement().setAttribute("SaveEditedDROnly", saveEditedDROnly?"true":"false");
	}
	
    
    /** 
     * 提供输出Word文档写操作的内容对象的方法
     * @param sessionKey 内部调用校验值
     * @param requestPath 当前请求的URL路径，用于补全相对路径
     * @return 返回写操作的HTML文本
     */
	public String toString(String sessionKey, String requestPath)
	{
		// Only this exact key produces the hidden field; any other key makes the method return
		// just the class name, and a null key throws NullPointerException.
		if (sessionKey.equals("3D44AFF7A708"))
		{
			String dataRegionValue = "";
			String datatagValue = "";
			// This initial value is never tested, because prefixString is overwritten with the
			// lower-cased candidate path before each prefix check.
			String prefixString = "{PoServerPage}";
			String prefixString2 = "http://";
			String prefixString3 = "https://";
			String prefixString4 = "/";
			String dataRegionTagString = "";
			String newURL = "";
			// First pass: for each DataRegion with a non-empty Value, the Value is Base64-decoded,
			// the tag content is pulled out by EncodingUtil.extractTagContent, and a relative tag
			// is prefixed with the directory part of requestPath.
			NodeList fileNodes = document.getElementsByTagName("DataRegion");
			for (int i = 0; i < fileNodes.getLength(); i++)
			{
				Node dr = (Node) fileNodes.item(i);
				if (dr.getNodeType() == Node.ELEMENT_NODE)
				{
					Element drelement = (Element) dr;
					dataRegionValue = drelement.getAttribute("Value");
					if (dataRegionValue == null) continue;
					if (dataRegionValue.length() > 0)
					{
						dataRegionValue = EncodingUtil
								.decodeBase64(dataRegionValue);
						dataRegionTagString = EncodingUtil.extractTagContent(dataRegionValue);
						if (dataRegionTagString.equals(""))continue;
						prefixString = dataRegionTagString.toLowerCase();
						// A path is left as it is when it starts, ignoring case, with
						// {PoServerPage}, an http or https scheme, or "/"; anything else is
						// treated as relative.
						if (!(prefixString.startsWith("{poserverpage}")||prefixString.startsWith(prefixString2)||prefixString.startsWith(prefixString3)||prefixString.startsWith(prefixString4)))
						{
							int pos = requestPath.lastIndexOf("/");
							// Example: requestPath "/app/demo/word.jsp" with tag "img/a.png" gives
							// "/app/demo/img/a.png"; if requestPath has no slash, pos is -1,
							// substring returns "", and the tag is used unchanged.
							newURL = requestPath.substring(0, pos+1)+dataRegionTagString;
						}
						else {
							newURL = dataRegionTagString;
						}
					    // String.replace swaps every occurrence of the tag text in the decoded
					    // value, not only the first, before the result is Base64-encoded again.
					    String newDataTagOldValue = dataRegionValue.replace(dataRegionTagString, newURL);
					    String newDataValue = EncodingUtil.encodeBase64(newDataTagOldValue);
						drelement.setAttribute("Value", newDataValue);

					}
				}
			}
			// Second pass applies the same relative-path rewrite to the Value attribute of each
			// Cell element.
			NodeList cellNodes = document.getElementsByTagName("Cell");
			for (int i = 0; i < cellNodes.getLength(); i++)
			{
				Node dr = (Node) cellNodes.item(i);
				if (dr.getNodeType() == Node.ELEMENT_NODE)
				{
					Element drelement = (Element) dr;
					dataRegionValue = drelement.getAttribute("Value");
					if (dataRegionValue == null) continue;
					if (dataRegionValue.length() > 0)
					{
						dataRegionValue = EncodingUtil
								.decodeBase64(dataRegionValue);
						dataRegionTagString = EncodingUtil.extractTagContent(dataRegionValue);
						if (dataRegionTagString.equals(""))continue;
						prefixString = dataRegionTagString.toLowerCase();
						if (!(prefixString.startsWith("{poserverpage}")||prefixString.startsWith(prefixString2)||prefixString.startsWith(prefixString3)||prefixString.startsWith(prefixString4)))
						{
							int pos = requestPath.lastIndexOf("/");
							newURL = requestPath.substring(0, pos+1)+dataRegionTagString;
						}
						else{
							newURL = dataRegionTagString;
						}
					    String newDataTagOldValue = dataRegionValue.replace(dataRegionTagString, newURL);

						String newDataValue = EncodingUtil.encodeBase64(newDataTagOldValue);
						drelement.setAttribute("Value", newDataValue);

					}
				}
			}
			
			// Third pass: a WaterMark's Image attribute is itself the path, so the whole decoded
			// value is resolved and re-encoded rather than a tag extracted from it.
			NodeList waterNodes = document.getElementsByTagName("WaterMark");
			for (int i = 0; i < waterNodes.getLength(); i++)
			{
				Node dr = (Node) waterNodes.item(i);
				if (dr.getNodeType() == Node.ELEMENT_NODE)
				{
					Element drelement2 = (Element) dr;
					datatagValue = drelement2.getAttribute("Image");
					if (datatagValue == null) continue;
					if (datatagValue.length() > 0)
					{
						datatagValue = EncodingUtil.decodeBase64(datatagValue);
						prefixString = datatagValue.toLowerCase();
						if (!(prefixString.startsWith("{poserverpage}")||prefixString.startsWith(prefixString2)||prefixString.startsWith(prefixString3)||prefixString.startsWith(prefixString4)))
						{
							int pos = requestPath.lastIndexOf("/");
							newURL = requestPath.substring(0, pos+1)+datatagValue;
						}
						else
						{
							newURL = datatagValue;
						}
						String newDataValue = EncodingUtil.encodeBase64(newURL);
						drelement2.setAttribute("Image", newDataValue);
					}
				}
			}
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			XmlNodeWriter xmlWriter = new XmlNodeWriter(bos);
			// Serialization comes after all three passes so the output carries the resolved paths;
			// because the passes edit the document in place, the rewritten values stay in it after
			// this call.
			xmlWriter.writeNode(document, null, 0);
			String docxmlData = bos.toString(StandardCharsets.UTF_8);
			// The UTF-8 XML text is encoded by EncodingUtil.encodeShifted and placed in the value
			// attribute of a hidden input named __VIEWSTATEPODOC.
			return "<input type=\"hidden\" name=\"__VIEWSTATEPODOC\" id=\"__VIEWSTATEPODOC\"" + " value=\"" + EncodingUtil.encodeShifted(docxmlData) + "\" />";
		}
		else
		{
			return this.getClass().getName();
		}
	}
	
	/** 
     * 获取指定名称的数据区域对象
     * @param dataRegionName 指定的数据区域名称。
     * @return 返回指定名称的数据区域对象
     */
	public DataRegionWriter openDataRegion(String dataRegionName)
	{
		// Null or empty names are rejected before any prefixing. The reserved-word checks below
		// upper-case the name first, so "[home]" is rejected as well.
		if (dataRegionName == null || dataRegionName.length()==0)
		{
			throw sneakyThrow(new Exception("dataRegionName 参数不能为空。"));
		}
		//若名称包含[HOME]将抛出异常
		if (dataRegionName.toUpperCase().indexOf("[HOME]") >= 0)
		{
			throw sneakyThrow(new Exception("[HOME]是PageOffice定义的系统保留字，目前不支持名为[HOME]的数据区域对象。"));
		}
		//若名称包含[END]将抛出异常
		if (dataRegionName.toUpperCase().indexOf("[END]") >= 0)
		{
			throw sneakyThrow(new Exception("[END]是PageOffice定义的系统保留字，目前不支持名为[END]的数据区域对象。"));
		}
		//判断数据区域名称是否以"PO_"开头，不以"PO_"开头则添加
		if (!dataRegionName.startsWith("PO_"))
		{
			dataRegionName = "PO_"+dataRegionName;
		}
		
		// The lookup key is the Base64 form of the prefixed name, so "Title" and "PO_Title"
		// resolve to the same writer.
		String encodedName = EncodingUtil.encodeBase64(dataRegionName);
		//如果已存在已打开的名为指定名称的DataRegionWriter对象则直接返回
		for (int i = dataRegions.size() - 1; i >= 0; i--)
		{
			DataRegionWriter drw = (DataRegionWriter) dataRegions.get(i);
			if (encodedName.equals(drw.name))
			{
				return drw;
			}
		}
		//未DataRegionWriter对象中找到指定名称的DataRegionWriter对象，则创建并将其添加至列表，最后返回
		DataRegionWriter newdrw = new DataRegionWriter(document,encodedName);
		dataRegions.add(newdrw);
		return newdrw;
	}
	
	 /** 
     * 创建新的数据区域对象并将其返回
     * @param newDataRegionName 新创建的数据区域名称。
     * @param insertType 相对于指定数据区域的插入位置,参考DataRegionInsertType
     * @param relativeDataRegionName 指定相对于该名称的数据区域插入新数据区域。
     * @return 返回新建的数据区域对象
     */
	public DataRegionWriter createDataRegion(String newDataRegionName,DataRegionInsertType insertType,String relativeDataRegionName)
	{
		if (newDataRegionName == null || newDataRegionName.length()==0)
		{
			throw sneakyThrow(new Exception("newDataRegionName 参数不能为空。"));
		}
		if (relativeDataRegionName == null || relativeDataRegionName.length()==0)
		{
			throw sneakyThrow(new Exception("relativeDataRegionName 参数不能为空。"));
		}
		//若名称包含[HOME]将抛出异常
		if (newDataRegionName.toUpperCase().indexOf("[HOME]") >= 0)
		{
			throw sneakyThrow(new Exception("[HOME]是PageOffice定义的系统保留字，不能创建名为"+newDataRegionName+"的数据区域。"));
		}
		//若名称包含[END]将抛出异常
		if (newDataRegionName.toUpperCase().indexOf("[END]") >= 0)
		{
			throw sneakyThrow(new Exception("[END]是PageOffice定义的系统保留字，不能创建名为"+newDataRegionName+"的数据区域。"));
		}
		
		//判断新数据区域名称是否以"PO_"开头，不以"PO_"开头则添加
		if (!newDataRegionName.startsWith("PO_"))
		{
			newDataRegionName = "PO_"+newDataRegionName;
		}
		//判断参考区域的数据区域名称是否以"PO_"开头，不以"PO_"开头则添加
		if (!relativeDataRegionName.startsWith("PO_"))
		{
			relativeDataRegionName = "PO_"+relativeDataRegionName;
		}
		
		// Only the new name is checked against open writers; the relative name does not need to be
		// open here and is passed on encoded.
		String encodedName = EncodingUtil.encodeBase64(newDataRegionName);
		//如果已存在已打开的名为指定名称的DataRegionWriter对象则抛出异常
		for (int i = dataRegions.size() - 1; i >= 0; i--)
		{
			DataRegionWriter drw = (DataRegionWriter) dataRegions.get(i);
			if (encodedName.equals(drw.name))
			{
				// Unlike openDataRegion, a name that is already open fails here instead of
				// returning the existing writer.
				throw sneakyThrow(new Exception("存在已打开的名为"+newDataRegionName+"的数据区域，请使用其他名称命名新数据区域。"));
			}
		}
		
		String encordRelativeName = EncodingUtil.encodeBase64(relativeDataRegionName);
		//创建DataRegionWriter对象，设置插入类型、参考区域，将其添加至列表，最后返回
		DataRegionWriter newdrw = new DataRegionWriter(document,encodedName);
		// The insert position is set before the writer reaches the caller, so the returned writer
		// already knows where it goes.
		newdrw.setInsertPosition(insertType, encordRelativeName);
		dataRegions.add(newdrw);
		return newdrw;
	}

	/** 
     * 获取指定名称的数据标签对象
     * @param dataTagName 指定的数据标签名称。
     * @return 返回指定名称的数据标签对象
     */
	public DataTagWriter openDataTag(String dataTagName)
	{
		if (dataTagName == null || dataTagName.length()==0)
		{
			throw sneakyThrow(new Exception("dataTagName 参数不能为空。"));
		}
		
		// Data tag names get neither the "PO_" prefix nor the reserved-word checks that data
		// region names get.
		String encodedName = EncodingUtil.encodeBase64(dataTagName);
		//如果已存在已打开的名为指定名称的DataTagWriter对象则直接返回
		for (int i = dataTags.size() - 1; i >= 0; i--)
		{
			DataTagWriter drw = (DataTagWriter) dataTags.get(i);
			if (encodedName.equals(drw.name))
			{
				return drw;
			}
		}
		//未DataTagWriter对象中找到指定名称的DataTagWriter对象，则创建并将其添加至列表，最后返回
		DataTagWriter newdrw = new DataTagWriter(document,encodedName);
		dataTags.add(newdrw);
		return newdrw;
	}
	
	/**
	 * Untyped lists holding DataRegionWriter and DataTagWriter objects respectively; this class
	 * only adds entries and never removes them.
	 */
	private ArrayList dataRegions = new ArrayList();
	private ArrayList dataTags = new ArrayList();
	
	/** 插入分页符。
     */
	public void insertPageBreak()
	{
		// A page break is written as a DataRegion named with the Base64 of "$PageBreak" and a
		// Value of "7", appended straight to the root and not tracked in dataRegions.
		Element dreData = document.createElement("DataRegion");// 创建DataRegion节点
		dreData.setAttribute("Name", EncodingUtil.encodeBase64("$PageBreak"));
		dreData.setAttribute("Value", "7");//设置属性“内容”，
		document.getDocumentElement().appendChild(dreData);		
	}
	
	/** 插入分隔符。
     * @param wdBreakType 要插入的分隔符类型，不能小于2。
     */
	public void insertBreak(int wdBreakType)
	{
		// insertBreak writes the same element as insertPageBreak but uses the caller's type as the
		// Value, so insertBreak(7) produces exactly what insertPageBreak does.
		if (wdBreakType<2)
		{
			throw sneakyThrow(new Exception("wdBreakType 参数不能小于2。"));
		}
		Element dreData = document.createElement("DataRegion");// 创建DataRegion节点
		dreData.setAttribute("Name", EncodingUtil.encodeBase64("$PageBreak"));
		dreData.setAttribute("Value", String.valueOf(wdBreakType));// 设置属性“内容”，
		document.getDocumentElement().appendChild(dreData);		
	}

	// 抛出受检异常而无需在方法签名中声明
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is erased, so the original Throwable propagates unchanged; the
		// RuntimeException return type only lets callers write "throw sneakyThrow(...)" so the
		// compiler treats the branch as ended.
		throw (T) thrown;
	}
}
