/*
 * Builds one Cell element inside a sheet element and fills its attributes as setters are called,
 * each setter writing to the element at once. Text is stored through StringCodec.encodeBase64Utf8,
 * colors are packed into one integer, and alignments become numeric codes. setValue also turns an
 * [image], [word] or [excel] tag naming an existing server disk file into a temporary-file link.
 * setSubmitName checks its name against the cells list shared with other cells, and the Font and
 * Border children are created only on first request.
 */
package com.alvemex.pageoffice.excelwriter;

import com.alvemex.pageoffice.word.EncodingUtil;

import java.awt.Color;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Cell 
{
	private Document document;
	private Element cellElement;
	private String value;
	private String formula;
	private Color backColor;
	private Color foreColor;
	private boolean readOnly;
	private String submitName;
	private String definedName;
	/**
	 * Shared list read only by setSubmitName to find clashing submit names; neither constructor
	 * adds this cell to it.
	 */
	private ArrayList cells;
	private String name;
	private Font font;
	private XlHAlign horizontalAlignment;
	private XlVAlign verticalAlignment;
	private String numberFormatLocal;
	private Border border;
	
	/**
	 * Creating a cell immediately appends its element to the sheet. The alignment defaults below
	 * are only kept in fields, and no attribute is written until a setter runs.
	 */
	Cell(Document doc, Element sheetElement, String name, ArrayList cells) 
	{
		this.cells = cells;
		this.document = doc;
		this.value = "";
		this.formula = "";
		this.name = name;
		this.submitName = "";
		this.definedName = "";
		this.readOnly = false;
		this.font = null;
		this.horizontalAlignment = XlHAlign.xlHAlignLeft;
		this.verticalAlignment = XlVAlign.xlVAlignTop;
		this.numberFormatLocal = "";
		this.border = null;

		this.cellElement = document.createElement("Cell");
		this.cellElement.setAttribute("Name", name);
		sheetElement.appendChild(this.cellElement);
	}
	/**
	 * Addresses the cell by defined name instead of cell name, so name stays "" and the
	 * DefinedName attribute is stored encoded.
	 */
	Cell(Document doc, Element sheetElement, ArrayList cells, String definedName) throws UnsupportedEncodingException 
	{
		this.cells = cells;
		this.document = doc;
		this.value = "";
		this.formula = "";
		this.name = "";
		this.definedName = definedName;
		this.submitName = "";
		this.readOnly = false;
		this.font = null;
		this.horizontalAlignment = XlHAlign.xlHAlignLeft;
		this.verticalAlignment = XlVAlign.xlVAlignTop;
		this.numberFormatLocal = "";
		this.border = null;

		this.cellElement = document.createElement("Cell");
		this.cellElement.setAttribute("DefinedName", StringCodec.encodeBase64Utf8(this.definedName));
		sheetElement.appendChild(this.cellElement);
	}
	private static int colorToInt(Color co) 
	{
		// Packs RGB into one integer, red lowest: Color(255,0,0) gives 255 and Color(0,0,255)
		// gives 16711680.
		return co.getRed() + 256 * co.getGreen() + 65536 * co.getBlue();
	}
	public void setValue(String value)
	{
		try {
			String val = value;
			if (value.length() > 0) 
			{
				// A value that starts with '=' gets a leading space, unlike setFormula.
				if (val.charAt(0) == '=') {
					val = " " + val;
				}

				String mainName = "";
				String tmpValue = value;
				String tmpLowerValue = tmpValue.toLowerCase();
				//获取示例[image defaultname=]：z:\avatar.jpg[/image]
				if ((tmpLowerValue.indexOf("[image]") == 0 || tmpLowerValue
						.indexOf("[image ") == 0)
						&& tmpLowerValue.indexOf("[/image]") > 7) 
				{
					// For "[image]c:\a.jpg[/image]", indexOf(']', 6) is 6, so mainName is
					// "c:\a.jpg". A tag such as "[image w=1]" ends at its own first ']'.
					mainName = tmpValue.substring(
							tmpLowerValue.indexOf(']', 6) + 1,
							tmpLowerValue.indexOf("[/image]"));
				}
				else if (tmpLowerValue.indexOf("[word]") == 0
						&& tmpLowerValue.indexOf("[/word]") > 6) 
				{
					// "[word]" is six characters long, and "[excel]" below is seven, so the file
					// name starts right after the tag.
					mainName = tmpValue.substring(6,
							tmpLowerValue.indexOf("[/word]"));
				} 
				else if (tmpLowerValue.indexOf("[excel]") == 0
						&& tmpLowerValue.indexOf("[/excel]") > 7) 
				{
					mainName = tmpValue.substring(7,
							tmpLowerValue.indexOf("[/excel]"));
				}
				if (!mainName.equals("")) 
				{
					// 判断是否是服务器磁盘文件,并真实存在该文件
					int index = mainName.indexOf(":\\");
					if (index < 0)
						index = mainName.indexOf("file://");
					if (index >= 0) 
					{					    
						String fstring = mainName;
						if ((index = fstring.indexOf("file://")) >= 0)
							fstring = fstring.substring(7);
						// sName is the text after whichever of '/' or '\' comes last.
						int ichLast = fstring.lastIndexOf("/");
						int ichLast1 = fstring.lastIndexOf("\\");
						if (ichLast < ichLast1)
							ichLast = ichLast1;
						String sName = fstring.substring(ichLast + 1);
						String sPath = fstring;

						File file = new File(sPath);
						String filecontent="";
						// A missing file throws, and the catch below rethrows it unchecked, so no
						// Value attribute is written.
						if (file.exists()) 
						{
							filecontent = "file=" + EncodingUtil.copyToTempFile(sPath);
							filecontent += "&contenttype=application/octet-stream&filename=" + sName;
						} 
						else 
						{
							throw new Exception("服务器磁盘文件 \"" + sPath + "");
						}
						String base64str = StringCodec.scramble(filecontent);							
						base64str = base64str.replace("+", "");
						base64str = base64str.replace("/", "");
						base64str = base64str.replace("=", "");			
						// Every occurrence of the path in the original value is replaced by the
						// server page link, and the surrounding tags are kept.
						val=value.replace(mainName, "{POServerPage}?pgop=opendiskdoc&id=" + base64str);
					}
				}
			}
			else
			{
				// An empty value still writes an encoded empty Value attribute.
				val="";
			}						
			this.value = StringCodec.encodeBase64Utf8(val);
			this.cellElement.setAttribute("Value", this.value);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}

	}
	public void setFormula(String formula) throws UnsupportedEncodingException
	{
			String formulaValue = formula;
			if (formulaValue.length() > 0) 
			{
				// "SUM(A1:A3)" becomes "=SUM(A1:A3)". If it holds a CR, LF or tab, it also gets a
				// leading space.
				if (formulaValue.charAt(0) != '=') {
					formulaValue = "=" + formulaValue;
				}
				if (formulaValue.indexOf("\r") >= 0
						|| formulaValue.indexOf("\n") >= 0
						|| formulaValue.indexOf("\t") >= 0) {
					formulaValue = " " + formulaValue;
				}
			}
			this.formula = StringCodec.encodeBase64Utf8(formulaValue);
			// Writes the same Value attribute as setValue, so whichever is called last wins.
			cellElement.setAttribute("Value", this.formula);

	}
	public Border getBorder()
	{
		// Built once and reused, so repeated calls share one Border on this cell element.
		if (this.border == null) {
			this.border = new Border(this.document, this.cellElement);
		}
		return border;
	}
	public void setBackColor( Color backColor)
	{
					this.backColor = backColor;
					this.cellElement.setAttribute("BackColor",
							String.valueOf(colorToInt(this.backColor)));

	}
	public void setForeColor( Color foreColor)
	{
					this.foreColor = foreColor;
					this.cellElement.setAttribute("ForeColor",
							String.valueOf(colorToInt(this.foreColor)));

	}
	public void setReadOnly(boolean readOnly)
	{
					this.readOnly = readOnly;
					this.cellElement.setAttribute("ReadOnly",
							(this.readOnly == true) ? "true" : "false");


	}
	public void setSubmitName( String submitName)
	{
		try {
			String submit = submitName;
			if (!submitName.equals("")) 
			{
				Cell tmpCell;
		        // Names like "AB12" that read as a column and row are rejected.
		        if (CellRange.hasColumnAndRow(submit)) 
		        {
					throw new java.lang.Exception(
							"SubmitName不能定义为单元格引用字符串，请重新命名。");
				}
		        if (this.cells.size() > 0) 
		        {
					for (int i = this.cells.size() - 1; i >= 0; i--) 
					{
						tmpCell = (Cell) this.cells.get(i);
						// Another cell is one whose name or defined name differs. Reusing its
						// submit name throws.
						if (!tmpCell.name.equals(this.name) || !tmpCell.definedName.equals(this.definedName)) {
							if (tmpCell.submitName.equals(submit))
								throw new Exception(
										""
												+ tmpCell.submitName
												+ "\" 的单元格。您需要为当前单元格定义一个新的SubmitName。");
						} else
						{
							// Setting the same name again leaves everything unchanged, while a
							// different name on an already named cell throws.
							if (tmpCell.submitName.equals(submit)) 
							{
								submit = "";
								break;
							}
							if (!tmpCell.submitName.equals(""))
								throw new Exception("当前单元格已被定义SubmitName=  \""
										+ tmpCell.submitName
										+ "\"。您不能为当前单元格重复定义SubmitName。");
						}
					}
				}
			}
			// An empty name writes nothing and keeps any earlier submit name.
			if (!submit.equals("")) 
			{
				this.submitName = submit;
				this.cellElement.setAttribute("SubmitName", StringCodec.encodeBase64Utf8(submit));
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}

	}
	public Font getFont()
	{
		if (this.font == null) {
			this.font = new Font(this.document, this.cellElement);
		}
		return font;
	}
	public void setHorizontalAlignment(XlHAlign horizontalAlignment)
	{

					this.horizontalAlignment = horizontalAlignment;
					String val = "-4131";
					// Each enum constant maps to its own code, and any other constant keeps the
					// left-alignment default.
					switch (horizontalAlignment) 
					{
						case xlHAlignLeft:
							val = "-4131";
							break;
						case xlHAlignCenter:
							val = "-4108";
							break;
						case xlHAlignRight:
							val = "-4152";
							break;
					}
					cellElement.setAttribute("HAlign", val);

	}
	public void setVerticalAlignment(XlVAlign verticalAlignment)
	{
					this.verticalAlignment = verticalAlignment;
					String val = "-4160";
					// Same scheme as horizontal alignment, defaulting to the top code.
					switch (verticalAlignment) 
					{
						case xlVAlignTop:
							val = "-4160";
							break;
						case xlVAlignCenter:
							val = "-4108";
							break;
						case xlVAlignBottom:
							val = "-4107";
							break;
					}
					this.cellElement.setAttribute("VAlign", val);
	}
	public void setNumberFormatLocal(String numberFormatLocal) throws UnsupportedEncodingException
	{
					this.numberFormatLocal = numberFormatLocal;
					this.cellElement.setAttribute("NumberFormatLocal",
							StringCodec.encodeBase64Utf8(this.numberFormatLocal));

	}

	/**
	 * Rethrows any throwable unchecked. Returning RuntimeException lets callers write "throw
	 * sneakyThrow(e)" so the compiler sees the method end there.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T{
		throw (T)t;
	}
}
