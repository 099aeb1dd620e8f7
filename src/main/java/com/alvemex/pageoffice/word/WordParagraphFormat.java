/*
 * Builds a ParagraphFormat element under a given section element and records paragraph settings on
 * it; each setter stores its value in a field and writes it as an attribute at once.
 */
package com.alvemex.pageoffice.word;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WordParagraphFormat {
	 private Document document;
     private Element  paragraphElement;
     
     private WdLineSpacing lineSpacingRule;
     private float lineSpacing;
     private float firstLineIndent;
     private WdParagraphAlignment alignment;
     
     public void setLineSpacingRule(WdLineSpacing lineSpacingRule)
     {
     	this.lineSpacingRule = lineSpacingRule;
     	// Enum values are written as their ordinal, so reordering the WdLineSpacing constants
     	// changes the stored number; a null argument throws NullPointerException.
     	paragraphElement.setAttribute("LineSpacingRule", String.valueOf(this.lineSpacingRule.ordinal()));
     }
     
     public void setLineSpacing(float lineSpacing) 
     {
         this.lineSpacing = lineSpacing;
         
         // String.valueOf on a float writes 12 as "12.0".
         paragraphElement.setAttribute("LineSpacing",String.valueOf(this.lineSpacing) );
     }
     
     public void setFirstLineIndent(float firstLineIndent)
     {
         this.firstLineIndent = firstLineIndent;
         paragraphElement.setAttribute("FirstLineIndent",String.valueOf(this.firstLineIndent) );
     }

     public void setAlignment(WdParagraphAlignment alignment)
     {
         this.alignment = alignment;
		 paragraphElement.setAttribute("Alignment",String.valueOf(this.alignment.ordinal()) );
     }

     protected WordParagraphFormat(Document document, Element section)
     {
         this.document = document;
         // These defaults are only held in fields; no attribute is written until the matching
         // setter runs.
         this.lineSpacingRule=WdLineSpacing.wdLineSpaceSingle;
         this.lineSpacing = 0;
  
         this.firstLineIndent = 0;
         alignment = WdParagraphAlignment.wdAlignParagraphLeft;
         
         paragraphElement = document.createElement("ParagraphFormat");
         // The element is attached here, so it is in the section even if no setter is ever called.
         section.appendChild(paragraphElement);
     }
}
