/*
 * Serializes a DOM Document to the Writer given at construction: write emits the doctype, then
 * walks down from the document element through element, open, nodes and close, and flushes at the
 * end. All output passes through the protected write(String), and text and attribute values pass
 * through escapeElement, so a subclass can change either in one place. Void HTML elements such as
 * br or img are closed inside their start tag, and every other element gets an end tag, even when
 * it is empty.
 */
package cat.inspiracio.html;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Writes a DOM document as markup. Subclasses override the protected methods to change how
 * elements, attributes and text come out.
 */
public class DocumentWriter {

  /** HTML elements that have no end tag. */
  private static final Set<String> VOID = new HashSet<String>(Arrays.asList(
    "area", "base", "br", "col", "embed", "hr", "img", "input", "link", "meta", "param",
    "source", "track", "wbr"
  ));

  /**
   * The output; write(Document) flushes it but nothing here closes it, so the caller keeps
   * ownership.
   */
  private final Writer writer;

  public DocumentWriter(Writer writer) { this.writer = writer; }

  public void write(Document d) throws Exception {
    doctype(d.getDoctype());
    element(d.getDocumentElement());
    writer.flush();
  }

  /**
   * A document without a doctype still gets the HTML5 one, so the output always starts with a
   * doctype line.
   */
  private void doctype(DocumentType type) throws IOException {
    if ( null == type ) {
      write("<!DOCTYPE html>\n");
      return;
    }
    String s = "<!DOCTYPE " + type.getName();
    String publicId = type.getPublicId();
    String systemId = type.getSystemId();
    // With a public id "-//W3C//DTD XHTML 1.0 Strict//EN" and a system id this gives html PUBLIC
    // "-//W3C//DTD XHTML 1.0 Strict//EN" "…dtd", while a system id alone gives html SYSTEM
    // "x.dtd".
    if ( null != publicId ) s += " PUBLIC \"" + publicId + "\"";
    else if ( null != systemId ) s += " SYSTEM";
    if ( null != systemId ) s += " \"" + systemId + "\"";
    write(s + ">\n");
  }

  protected void element(Element e) throws Exception {
    open(e);
    nodes(e.getChildNodes());
    close(e);
  }

  protected void nodes(NodeList nodes) throws Exception {
    for ( int i = 0; i < nodes.getLength(); i++ ) {
      Node n = nodes.item(i);
      // CDATASection is a subtype of Text, so it must be tested first or CDATA would be escaped as
      // text; other node kinds, such as processing instructions, are skipped.
      if ( n instanceof Element ) element((Element)n);
      else if ( n instanceof CDATASection ) cdata((CDATASection)n);
      else if ( n instanceof Text ) text((Text)n);
      else if ( n instanceof Comment ) comment((Comment)n);
    }
  }

  /** A void element is closed in its start tag, like {@code <br/>}. */
  protected void open(Element e) throws Exception {
    write("<" + e.getTagName());
    NamedNodeMap attributes = e.getAttributes();
    for ( int i = 0; i < attributes.getLength(); i++ )
      attribute((Attr)attributes.item(i));
    // Example: br becomes <br/>, while div stays open and close later writes </div>.
    write(isVoid(e) ? "/>" : ">");
  }

  protected void close(Element e) throws IOException {
    if ( !isVoid(e) ) write("</" + e.getTagName() + ">");
  }

  private boolean isVoid(Element e) {
    // Lowercased so that BR or Img also count as void.
    return VOID.contains(e.getTagName().toLowerCase());
  }

  protected void attribute(Attr attr) throws Exception {
    attribute(attr.getName(), attr.getValue());
  }

  protected void attribute(String name, String value) throws IOException {
    // Quotes are escaped only after &, < and > so that the new &quot; is not escaped again; for
    // example "a" <&> becomes &quot;a&quot; &lt;&amp;&gt;.
    write(" " + name + "=\"" + escapeElement(value).replace("\"", "&quot;") + "\"");
  }

  protected void text(Text text) throws Exception { text(text.getNodeValue()); }

  protected void text(String s) throws IOException { write(escapeElement(s)); }

  protected void cdata(CDATASection cd) throws Exception { cdata(cd.getNodeValue()); }

  /**
   * The content is written unescaped, so CDATA survives as it was parsed.
   */
  protected void cdata(String s) throws IOException { write("<![CDATA[" + s + "]]>"); }

  protected void comment(Comment comment) throws IOException {
    write("<!--" + comment.getNodeValue() + "-->");
  }

  /**
   * The single point through which every character of output reaches the writer.
   */
  protected void write(String s) throws IOException { writer.write(s); }

  protected String escapeElement(String s) {
    // & is replaced first; otherwise the & of the &lt; and &gt; produced here would turn into
    // &amp;lt; and &amp;gt;.
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
