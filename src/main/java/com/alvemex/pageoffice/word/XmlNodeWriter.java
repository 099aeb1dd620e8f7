/*
 * Serializes a DOM node tree as UTF-8 XML text to an output stream. For a document node it writes
 * a declaration and then recurses through elements and their children. Attributes are sorted by
 * name and empty ones are dropped, text and attribute values are escaped, and whitespace-only text
 * is skipped. Node types without a case, such as comments, produce no output. The writer flushes
 * but never closes the stream, which stays owned by the caller.
 */
package com.alvemex.pageoffice.word;

import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class XmlNodeWriter
{
    private PrintWriter out;

    public XmlNodeWriter(OutputStream aOut)
    {
        // The UTF-8 writer matches the encoding named in the declaration printed for document
        // nodes.
        out = new PrintWriter(new OutputStreamWriter(aOut, StandardCharsets.UTF_8));
    }

    public final void writeNode(Node node, String strHeader, int iDepth)
    {
        if (node == null)
        {
            return;
        }

        String indent = "";
        for (int i = 0; i < iDepth; i++)
        {
            indent += "";
        }
        int type = node.getNodeType();
        switch (type)
        {
        case Node.DOCUMENT_NODE:
        {
            out.print(
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            // Only the root element is written, so nodes that sit beside it in the document are
            // not output.
            writeNode(((Document) node).getDocumentElement(), null, 0);
            out.flush();
            break;
        }
        case Node.ELEMENT_NODE:
        {
            out.print(indent + '<');
            out.print(node.getNodeName());
            // Sorting makes the attribute order stable, so Row, Col, Index are written as Col,
            // Index, Row.
            Attr attrs[] = sortAttributes(node.getAttributes());
            for (int i = 0; i < attrs.length; i++)
            {
                Attr attr = attrs[i];
                // An attribute with an empty value is left out entirely, so an empty string and an
                // absent attribute serialize the same way.
                if (attr.getNodeValue().length() > 0)
                {
                    out.print(' ');
                    out.print(attr.getNodeName());
                    out.print("=\"");
                    out.print(escapeXml(attr.getNodeValue()));
                    out.print('"');
                }
            }
            out.print('>');
            // Children are written between the opening tag printed above and the closing tag
            // printed after the switch.
            NodeList children = node.getChildNodes();
            if (children != null)
            {
                int len = children.getLength();
                for (int i = 0; i < len; i++)
                {
                    writeNode(children.item(i), null, iDepth + 2);
                }
            }
            break;
        }
        case Node.ENTITY_REFERENCE_NODE:
        {
            out.print('&');
            out.print(node.getNodeName());
            out.print(';');
            break;
        }
        case Node.CDATA_SECTION_NODE:
        {
            // CDATA content is printed unescaped, as the section syntax requires.
            out.print(indent + "<![CDATA[");
            out.print(node.getNodeValue());
            out.print("]]>");
            break;
        }
        case Node.TEXT_NODE:
        {
            // Whitespace-only text is dropped, while other text keeps its surrounding whitespace.
            if (node.getNodeValue().trim().length() > 0)
            {
                out.print(indent + escapeXml(node.getNodeValue()));
            }
            break;
        }
        case Node.PROCESSING_INSTRUCTION_NODE:
        {
            out.print(indent + "<?");
            out.print(node.getNodeName());
            String text = node.getNodeValue();
            if (text != null && text.length() > 0)
            {
                out.print(' ');
                out.print(text);
            }
            out.print("?>");
            break;
        }
        }

        // The closing tag goes out only after every child has been written by the recursive calls
        // above.
        if (type == Node.ELEMENT_NODE)
        {
            out.print(indent + "</");
            out.print(node.getNodeName());
            out.print('>');
        }
        // Flushing after every node pushes output through immediately and leaves the stream open.
        out.flush();
    }

    private static Attr[] sortAttributes(NamedNodeMap attrs)
    {
        // A null map gives an empty array, so a node without attributes prints none.
        int len = (attrs != null) ? attrs.getLength() : 0;
        Attr array[] = new Attr[len];
        for (int i = 0; i < len; i++)
        {
            array[i] = (Attr) attrs.item(i);
        }
        // This selection sort uses String.compareTo, which orders by UTF-16 code units, so
        // uppercase names come before lowercase ones.
        for (int i = 0; i < len - 1; i++)
        {
            String name = array[i].getNodeName();
            int index = i;
            for (int j = i + 1; j < len; j++)
            {
                String curName = array[j].getNodeName();
                if (curName.compareTo(name) < 0)
                {
                    name = curName;
                    index = j;
                }
            }
            if (index != i)
            {
                Attr temp = array[i];
                array[i] = array[index];
                array[index] = temp;
            }
        }

        return array;
    }

    private static String escapeXml(String aStr)
    {
        StringBuffer str = new StringBuffer();
        // A null string escapes to an empty string.
        int len = (aStr != null) ? aStr.length() : 0;
        for (int i = 0; i < len; i++)
        {
            char ch = aStr.charAt(i);
            // Only <, >, & and the double quote are replaced, so a<b & "c" becomes a&lt;b &amp;
            // &quot;c&quot;. Attribute values are delimited by double quotes, so the apostrophe is
            // left as is.
            switch (ch)
            {
            case '<':
            {
                str.append("&lt;");
                break;
            }
            case '>':
            {
                str.append("&gt;");
                break;
            }
            case '&':
            {
                str.append("&amp;");
                break;
            }
            case '"':
            {
                str.append("&quot;");
                break;
            }
            default:
            {
                str.append(ch);
            }
            }
        }

        return (str.toString());
    }
}
