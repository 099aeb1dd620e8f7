/*
 * Prints a DOM node tree as compact XML to a UTF-8 stream, with an XML prolog for documents,
 * attributes sorted by name and escaped text. write hands the node to the private recursive
 * writeNode, which walks the children depth-first and flushes after each node. The class holds
 * only its PrintWriter, so output follows the order of the write calls.
 */
package com.alvemex.pageoffice;

import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class XmlWriter {

  /** Print writer */
  private PrintWriter writer;

  /** Constructor */
  public XmlWriter(OutputStream ostream) {
      // No autoflush is set. writeNode flushes at the end of each node instead.
      writer = new PrintWriter(new OutputStreamWriter(ostream, StandardCharsets.UTF_8));
  }

  /** Write node */
  public final void write(Node node) {
      writeNode(node, null, 0);
  }

  // write node to stream
  private void writeNode(Node node, String preString, int level)
  {
      // A null node writes nothing, which also ends recursion for null children.
      if (node == null)
          return;

      // Indentation prefix; stays empty whatever the level
      String spaces = "";
      int i;
      for (i = 0; i < level; i++)
          spaces += "";

      // Print node according to type
      short type = node.getNodeType();
      int j;
      switch (type)
      {
          // Print DOCUMENT node
          case Node.DOCUMENT_NODE:
          {
              writer.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
              // Only the document element is written. Other top-level children of the document are
              // skipped.
              writeNode(((Document)node).getDocumentElement(), null, 0);
              writer.flush();
              break;
          }
          // Print ELEMENT node
          case Node.ELEMENT_NODE:
          {
              writer.print(spaces + "<");
              writer.print(node.getNodeName());
              // Sorting gives a stable attribute order whatever order the parser keeps.
              Attr attrs[] = sortedAttributes(node.getAttributes());
              for (j = 0; j < attrs.length; j++) {
                  Attr attr = attrs[j];
                  // Attributes with empty values are left out of the output.
                  if (attr.getNodeValue().length() > 0) {
                      writer.print(' ');
                      writer.print(attr.getNodeName());
                      writer.print("=\"");
                      writer.print(escapeXml(attr.getNodeValue()));
                      writer.print('"');
                  }
              }
              writer.print('>');
              NodeList children = node.getChildNodes();
              if (children != null) {
                  int z = children.getLength();
                  for (j = 0; j < z; j++) {
                      // Each nesting level adds 2 to level.
                      writeNode(children.item(j), null, level + 2);
                  }
              }
              break;
          }
          // Print ENTITY REFERENCE node
          case Node.ENTITY_REFERENCE_NODE:
              {
              // Entity references are written by name and are not expanded.
              writer.print('&');
                  writer.print(node.getNodeName());
                  writer.print(';');
                  break;
              }
          // Print CDSECT node
          case Node.CDATA_SECTION_NODE:
            {
              writer.print(spaces + "<![CDATA[");
                  // CDATA content is written raw, because escaping it would change its value.
                  writer.print(node.getNodeValue());
                  writer.print("]]>");
                  break;
              }
          // Print TEXT node
          case Node.TEXT_NODE:
          {
              // Print text that has a non-whitespace character
              if (node.getNodeValue().trim().length() > 0) {
                  writer.print(spaces + escapeXml(node.getNodeValue()));
              }
              break;
          }
          // Print PROCESSING INSTRUCTION node
          case Node.PROCESSING_INSTRUCTION_NODE:
              {
              // The target is written first, then the data after a space. With no data, the output
              // is just "<?target?>".
              writer.print(spaces + "<?");
                  writer.print(node.getNodeName());
                  String data = node.getNodeValue();
                  if (data != null && data.length() > 0) {
                      writer.print(' ');
                      writer.print(data);
                  }
                  writer.print("?>");
                  break;
              }
      }

      // The closing tag follows the recursive calls for the children, so nesting is kept in the
      // output.
      if (type == Node.ELEMENT_NODE) {
          writer.print(spaces + "</");
          writer.print(node.getNodeName());
          writer.print('>');
      }

      // Flushes after every node, so a child's output reaches the stream before its parent's
      // closing tag.
      writer.flush();
  }

  // Returns a sorted list of attributes.
  private static Attr[] sortedAttributes(NamedNodeMap attrs) {
      // A null map gives an empty array.
      int len = (attrs != null) ? attrs.getLength() : 0;
      Attr array[] = new Attr[len];
      int i, j;
      for (i = 0; i < len; i++) {
          array[i] = (Attr)attrs.item(i);
      }
      for (i = 0; i < len - 1; i++) {
          String name = array[i].getNodeName();
          int index = i;
          for (j = i + 1; j < len; j++) {
              String curName = array[j].getNodeName();
              // Selection sort using compareTo, which is case-sensitive. For example, names "b",
              // "A", "a" sort to "A", "a", "b".
              if (curName.compareTo(name) < 0) {
                  name = curName;
                  index = j;
              }
          }
          if (index != i) {
              Attr temp = array[i];
              array[i] = array[index];
              array[index] = temp;
          }
      }
      return (array);

  }

  // escape XML chars
  private static String escapeXml(String s) {
      StringBuffer str = new StringBuffer();
      // A null string gives "". The characters &, <, > and " are escaped, and apostrophes pass
      // through. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
      int len = (s != null) ? s.length() : 0;
      for (int i = 0; i < len; i++) {
          char ch = s.charAt(i);
          switch (ch) {
              case '<': {
                  str.append("&lt;");
                  break;
              }
              case '>': {
                  str.append("&gt;");
                  break;
              }
              case '&': {
                  str.append("&amp;");
                  break;
              }
              case '"': {
                  str.append("&quot;");
                  break;
              }
              default: {
                  str.append(ch);
              }
          }
      }
      return (str.toString());
  }
}
