/*
 * Collects template definitions under a "Template" element that the constructor appends to the
 * document root. Names and captions are stored Base64-encoded over UTF-8, and each call appends
 * one element, so defining the same name twice gives two elements.
 */
package com.alvemex.pageoffice.word;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WordTemplate
{
    private Document document;
    private Element templateElement;

    protected WordTemplate(Document document)
    {
        this.document = document;
        templateElement = this.document.createElement("Template");
        this.document.getDocumentElement().appendChild(templateElement);
    }

    /** define data region */
    public void defineDataRegion(String name, String caption)
    {
        // A null name or caption becomes an empty attribute value, because encodeBase64 turns its
        // failure into an empty string.
        String name_ = EncodingUtil.encodeBase64(name);
        String caption_ = EncodingUtil.encodeBase64(caption);
        Element element = this.document.createElement("DefineDataRegion");
        element.setAttribute("Caption", caption_);
        element.setAttribute("Name", name_);
        this.templateElement.appendChild(element);
    }

    /**
     * define data tag
     * @param name
     * rules: must not be null and must not contain a semicolon
     */
    public void defineDataTag(String name)
    {
        try
        {
            // The checked Exception is rethrown through sneakyThrow, so callers receive it even
            // though the method declares no throws clause.
            if (name == null || name.indexOf(';') >= 0)
            {
                throw new Exception("参数name无效。");
            }
            String name_ = EncodingUtil.encodeBase64(name);
            Element element = this.document.createElement("DefineDataTag");
            element.setAttribute("Name", name_);
            this.templateElement.appendChild(element);
        }
        catch (Throwable e)
        {
            throw sneakyThrow(e);
        }
    }

    /** Rethrows the given throwable unchanged without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast is erased at runtime and T is inferred as RuntimeException at the call site, so
        // the compiler accepts throwing the checked throwable unchanged.
        throw (T) thrown;
    }
}
