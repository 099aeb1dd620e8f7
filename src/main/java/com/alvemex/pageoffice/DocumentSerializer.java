package com.alvemex.pageoffice;

import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import org.apache.commons.codec.binary.Base64;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class DocumentSerializer {
  /**
   * UTF-8 is always available in the JVM, so the catch cannot fire in practice; rethrow keeps the
   * method free of a throws clause.
   */
  static String encodeBase64(String content) {
    try {
      return Base64.encodeBase64String(content.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException ex) {
      throw rethrow(ex);
    }
  }

  static String decodeBase64(String bodyText) {
    try {
      byte[] bb = Base64.decodeBase64(bodyText);
      // Decodes the bytes as UTF-8, the inverse of encodeBase64.
      return new String(bb, 0, bb.length, "UTF-8");
    } catch (UnsupportedEncodingException ex) {
      throw rethrow(ex);
    }
  }

  // Shifts odd bytes by 2, shifts and XORs even bytes, then encodes as Base64
  static String encodeCustom(String content) {
    // Uses the platform default charset, so the same text can give different output on JVMs with
    // different default encodings.
    byte[] bytes = content.getBytes();
    byte[] encoded = new byte[bytes.length];
    for (int i = 0; i < bytes.length; i++) {
      if (i % 2 != 0) {
        // Odd index: 0x41 becomes 0x3F. The byte cast wraps, so 0x01 becomes 0xFF.
        encoded[i] = (byte) (bytes[i] - 2);
      } else {
        // Even index: 0x41 - 3 = 0x3E, then 0x3E ^ 0x49 = 0x77.
        encoded[i] = (byte) ((bytes[i] - 3) ^ 0x49);
      }
    }
    return Base64.encodeBase64String(encoded);
  }

  static String getFileExtension(String fileName) {
    // Returns the suffix from the last dot, dot included: "a.tar.gz" gives ".gz". A name with no
    // dot gives "".
    int dotPos = fileName.lastIndexOf(".");
    if (dotPos >= 0) {
      return fileName.substring(dotPos);
    } else {
      return "";
    }
  }
  
  static boolean isOfficeFileExtension(String fileExtName)
  {    
      // Every entry is wrapped in semicolons, so only whole extensions match: ".doc" does not
      // match inside ".docx". The match is case-sensitive, so ".DOC" returns false.
      String extList = ";.doc;.docx;.docm;.xls;.xlsx;.xlsm;.ppt;.pptx;.pptm;.rtf;.wps;.et;.vsd;.mpp;.pdf;.htm;.html;.mht;.xml;.png;.thmx;.jpg;.bmp;.wmf;.emf;.gif;.mso;.wmz;.css;.js;";
      if ((extList.indexOf(";" + fileExtName + ";") >= 0))
      {
          return true;
      }
      return false;
  }

  PrintWriter out;

  public DocumentSerializer(OutputStream stream) {
    // No autoflush, so the writer methods flush explicitly after each node.
    out = new PrintWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8));
  } // <init>(OutputStream)

  public void writeNode(Node node) {
    writeNodeWithPrefix(node, null, 0);
  }

  public void writeNodeWithDepth(Node node, int depth) {
    writeNodeWithPrefix(node, null, depth);
  }

  /** Prints the specified node, including its attributes, children */
  public void writeNodeWithPrefix(Node node, String prefix, int depth) {
    // is there anything to do?
    if (node == null) {
      return;
    }

    String spaces = "";
    for (int i = 0; i < depth; i++) {
      spaces += "";
    }
    // print prolog
    short type = node.getNodeType();
    switch (type) {
    // print document
    case Node.DOCUMENT_NODE: {
      out.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      // Only the document element is written; other top-level children of the document are
      // skipped.
      writeNodeWithDepth(((Document) node).getDocumentElement(), 0);
      out.flush();
      break;
    }
    // print element with attributes
    case Node.ELEMENT_NODE: {
      out.print(spaces + "<");
      out.print(node.getNodeName());
      // Sorting makes attribute order the same on every run, whatever order the parser keeps.
      Attr attrs[] = sortAttributes(node.getAttributes());
      for (int i = 0; i < attrs.length; i++) {
        Attr attr = attrs[i];
        // Attributes with an empty value are left out of the output.
        if (attr.getNodeValue().length() > 0) {
          out.print(' ');
          out.print(attr.getNodeName());
          out.print("=\"");
          out.print(escapeXml(attr.getNodeValue()));
          out.print('"');
        }
      }
      out.print('>');

      NodeList children = node.getChildNodes();
      if (children != null) {
        int len = children.getLength();
        for (int i = 0; i < len; i++) {
          // Each nesting level adds 2 to depth.
          writeNodeWithDepth(children.item(i), depth + 2);
        }
      }
      break;
    }
    // handle entity reference nodes
    case Node.ENTITY_REFERENCE_NODE: {
      // Entity references are written by name and not expanded.
      out.print('&');
      out.print(node.getNodeName());
      out.print(';');
      break;
    }
    // print cdata sections
    case Node.CDATA_SECTION_NODE: {
      out.print(spaces + "<![CDATA[");
      // CDATA content is written raw, because escaping it would change its value.
      out.print(node.getNodeValue());
      out.print("]]>");
      break;
    }

    // print text
    case Node.TEXT_NODE: {
      // Whitespace-only text nodes are dropped. Other text keeps its whitespace.
      if (node.getNodeValue().trim().length() > 0) {
        out.print(spaces + escapeXml(node.getNodeValue()));
      }
      break;
    }

    // print processing instruction
    case Node.PROCESSING_INSTRUCTION_NODE: {
      out.print(spaces + "<?");
      out.print(node.getNodeName());
      String text = node.getNodeValue();
      if (text != null && text.length() > 0) {
        out.print(' ');
        out.print(text);
      }
      out.print("?>");
      break;
    }
    }

    // print epilog
    if (type == Node.ELEMENT_NODE) {
      out.print(spaces + "</");
      out.print(node.getNodeName());
      out.print('>');
    }
    // Flushes after every node, so a nested call's output reaches the stream before its parent's
    // closing tag.
    out.flush();

  } // writeNodeWithPrefix(Node,String,int)

  // returns the specified element node's attributes sorted by name

  /**
   * Sorts and returns the attributes for the given node. This method returns a
   * list of attributes for an element in alphabetical order.
   * 
   * @param attrs
   *          The attributes map.
   * @return Returns a sorted <code>Attr</code> array.
   */
  protected static Attr[] sortAttributes(NamedNodeMap attrs) {
    // count number of attributes
    int len = attrs != null ? attrs.getLength() : 0;
    // create array for attributes
    Attr array[] = new Attr[len];
    // copy attributes to array
    for (int i = 0; i < len; i++) {
      array[i] = (Attr) attrs.item(i);
    }
    // sort attribute list
    for (int i = 0; i < len - 1; i++) {
      // Selection sort with String.compareTo, which orders by UTF-16 code unit and so is
      // case-sensitive: "B" sorts before "a".
      String name = array[i].getNodeName();
      int index = i;
      for (int j = i + 1; j < len; j++) {
        String curName = array[j].getNodeName();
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
    // return sorted attributes
    return (array);
  } // sortAttributes(NamedNodeMap):Attr[]

  /**
   * Escape the text characters as XML.
   * 
   * @param text
   *          The text.
   */
  protected static String escapeXml(String text) {
    StringBuffer str = new StringBuffer();
    // A null text gives "". Apostrophes pass through unchanged.
    int len = (text != null) ? text.length() : 0;
    for (int i = 0; i < len; i++) {
      char ch = text.charAt(i);
      switch (ch) {
      case '&': {
        str.append("&amp;");
        break;
      }
      case '<': {
        str.append("&lt;");
        break;
      }
      case '>': {
        str.append("&gt;");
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
  } // escapeXml(String):String

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // Type erasure hides the cast, so a checked exception escapes undeclared. Callers write "throw
    // rethrow(e)" so the compiler sees the path end.
    throw (T) thrown;
  }

} // class DocumentSerializer
