/*
 * Serialises a DOM node recursively to a stream as compact UTF-8 XML. writeNode switches on the
 * node type. A document prints a fixed declaration and then its root element. An element prints
 * its non-empty attributes in name order, recurses into its children and closes with an explicit
 * end tag. Text and attribute values pass through escapeXml. Comments, doctypes, entities and
 * notations produce nothing. The writer flushes after every node, so the destination holds
 * complete output once writeNode returns.
 */
package com.alvemex.pageoffice.excelwriter;

import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Writes a DOM tree without added whitespace and flushes after every node.
 */
public final class XmlWriter {

    /**
     * Wraps the destination once and is never closed here, so the caller keeps ownership of the
     * stream.
     */
    private PrintWriter writer;

    public XmlWriter(OutputStream dest) {
        writer = new PrintWriter(new OutputStreamWriter(dest, StandardCharsets.UTF_8));
    }

    /**
     * A null node writes nothing. The switch prints a node's opening markup, and the shared tail
     * after it closes elements, so each element passes through both parts.
     */
    public final void writeNode(Node toWrite, String encoding, int indent) {
        if (null == toWrite) {
            return;
        }

        String out_line = "";
        for (int i = 0; i < indent; i++) {
            out_line = out_line;
        }

        short type;
        switch (type = toWrite.getNodeType()) {
            // Attributes are written with their element. Comments, doctypes, entities and
            // notations produce no output.
            case Node.ATTRIBUTE_NODE: {
                break;
            }
            case Node.CDATA_SECTION_NODE: {
                String value = toWrite.getNodeValue();
                // CDATA content is written unescaped.
                writer.print(out_line + "<![CDATA[");
                writer.print(value);
                writer.print("]]>");
                break;
            }
            case Node.COMMENT_NODE: {
                break;
            }
            case Node.DOCUMENT_NODE: {
                // The declaration always names UTF-8.
                writer.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                // Only the root element is written; other children of the document, such as
                // top-level comments or processing instructions, are not visited.
                Element r = ((Document) toWrite).getDocumentElement();
                writeNode(r, null, 0);
                writer.flush();
                break;
            }

            case Node.DOCUMENT_TYPE_NODE: {
                break;
            }

            case Node.ELEMENT_NODE: {
                writer.print(out_line + "<");
                writer.print(toWrite.getNodeName());
                // Attributes are written sorted by name, and empty ones are left out, so an
                // attribute set to "" is the same as an absent one.
                Attr[] attrributes = sortedAttributes(toWrite.getAttributes());
                Attr att;
                int i;
                for (i = 0; i < attrributes.length; i++) {
                    // Example: attributes b="1", A="" and a="2" sort to A, a, b, and the output is
                    // a="2" b="1", because A is empty.
                    if (attrributes[i].getNodeValue().length() > 0) {
                        writer.print(' ');
                        att = attrributes[i];
                        writer.print(att.getNodeName());
                        writer.print("=\"");
                        writer.print(escapeXml(att.getNodeValue()));
                        writer.print('\"');
                    }
                }
                // The start tag is always closed with > and never self-closed; children are
                // written between it and the end tag added after the switch.
                writer.print('>');
                NodeList children = toWrite.getChildNodes();
                if (null != children) {
                    int numChildren = children.getLength();
                    for (i = 0; i < numChildren; i++) {
                        writeNode(children.item(i), null, indent + 2);
                    }
                }
                break;
            }

            case Node.ENTITY_NODE: {
                break;
            }

            // Entity references are written back as &name;.
            case Node.ENTITY_REFERENCE_NODE: {
                writer.print('&');
                writer.print(toWrite.getNodeName());
                writer.print(';');
                break;
            }

            case Node.NOTATION_NODE: {
                break;
            }

            case Node.PROCESSING_INSTRUCTION_NODE: {
                writer.print(out_line + "<?");
                writer.print(toWrite.getNodeName());
                String data = toWrite.getNodeValue();
                // A null or empty data value gives <?target?>, with no separating space.
                if ((null != data) && (data.length() > 0)) {
                    writer.print(' ');
                    writer.print(data);
                }
                writer.print("?>");
                break;
            }

            case Node.TEXT_NODE: {
                String value = toWrite.getNodeValue();
                // Whitespace-only text is dropped. Other text is written whole, untrimmed.
                if (value.trim().length() > 0) {
                    writer.print(out_line + escapeXml(toWrite.getNodeValue()));
                }
                break;
            }
        }
        // The end tag is written here, after the switch, so it follows the recursive writes of all
        // children.
        type = toWrite.getNodeType();
        // Every element gets an explicit end tag, even when it has no children.
        if (type == Node.ELEMENT_NODE) {
            writer.print(out_line + "</");
            writer.print(toWrite.getNodeName());
            writer.print('>');
        }
        // Flushing pushes the encoder's bytes through to the stream; for a document node this is a
        // second flush after the one inside its case.
        writer.flush();
    }

    /**
     * Selection sort by String.compareTo, so uppercase names sort before lowercase ones.
     */
    private static Attr[] sortedAttributes(NamedNodeMap attMap) {
        // A null map yields an empty array.
        int attCount = (attMap != null) ? attMap.getLength() : 0;

        Attr[] retArr = new Attr[attCount];
        for (int i = 0; i < attCount; i++) {
            retArr[i] = (Attr) attMap.item(i);
        }

        // Each pass i finds the smallest name from position i onward and swaps it into slot i, so
        // after pass i the first i+1 slots are final; among equal names the first one found stays.
        for (int i = 0; i < attCount - 1; i++) {
            String lname = retArr[i].getNodeName();
            int lowest = i;
            for (int j = i + 1; j < attCount; j++) {
                String jname = retArr[j].getNodeName();
                if (jname.compareTo(lname) < 0) {
                    lname = jname;
                    lowest = j;
                }
            }

            if (lowest != i) {
                Attr temp = retArr[i];
                retArr[i] = retArr[lowest];
                retArr[lowest] = temp;
            }
        }

        return retArr;
    }

    /**
     * Escapes the characters that matter in text and double-quoted attributes. A null source gives
     * "".
     */
    private static String escapeXml(String source) {
        // Apostrophes pass through unchanged; attribute values are always delimited by double
        // quotes, and those are escaped. Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
        StringBuffer escaped = new StringBuffer();
        final int len = (source != null) ? source.length() : 0;
        for (int i = 0; i < len; i++) {
            char ch = source.charAt(i);
            switch (ch) {
                case '<': {
                    escaped.append("&lt;");
                    break;
                }
                case '>': {
                    escaped.append("&gt;");
                    break;
                }
                case '&': {
                    escaped.append("&amp;");
                    break;
                }
                case '\"': {
                    escaped.append("&quot;");
                    break;
                }
                default: {
                    escaped.append(ch);
                    break;
                }
            }
        }
        return escaped.toString();
    }
}
