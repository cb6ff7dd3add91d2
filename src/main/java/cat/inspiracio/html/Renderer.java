/*
 * Turns a DOM document into output text while acting on template markup. ${...} expressions in
 * text, attribute values, CDATA and client script bodies are evaluated by a javax.script engine
 * and replaced with their string results. Elements carrying data-for-NAME, data-if, data-var-NAME
 * or data-substitute are repeated, kept or dropped, rendered with a scoped variable, or replaced
 * by a loaded fragment. Script elements of type server/javascript are run instead of written. All
 * evaluation shares one Bindings object, which setBindings must supply before rendering, and
 * readers and parsing come from the servlet.
 */
package cat.inspiracio.html;

import cat.inspiracio.util.ArrayIterator;
import cat.inspiracio.util.EnumerationIterator;
import cat.inspiracio.util.IteratorIterable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.Iterator;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class Renderer extends DocumentWriter {

  /**
   * Names recognised by element; the -for- and -var- entries are prefixes whose remainder names
   * the variable to bind, e.g. data-for-item binds item.
   */
  private static final String DATA_FOR = "data-for-";
  private static final String DATA_IF  = "data-if"  ;
  private static final String DATA_SUBSTITUTE = "data-substitute";
  private static final String DATA_VAR = "data-var-";

  /**
   * Supplies readers, parsing and logging, and its type decides html5.
   */
  private HTMLServlet  servlet;
  /**
   * Shared variable scope for every evaluation; only setBindings assigns it, so contains, put,
   * get, remove and evaluate need it set first.
   */
  private Bindings     bindings;
  private ScriptEngine engine;

  protected Renderer(Writer w) { super(w); }
  public Renderer(
    HTMLServlet servlet,
    ScriptEngine engine,
    Writer writer
  ) {
    super(writer);
    this.servlet = servlet;
    this.engine = engine;
  }

  protected void setBindings(Bindings bindings) { this.bindings = bindings; }
  protected void setScriptEngine(ScriptEngine engine) { this.engine = engine; }
  protected void setServlet(HTMLServlet servlet) { this.servlet = servlet; }

  /**
   * Null messages are skipped rather than logged.
   */
  protected void log(Object msg) { if ( null != msg ) servlet.log(msg.toString()); }
  /**
   * With no document location known, a shortened form of the expression serves as the script file
   * name in error messages.
   */
  protected Object evaluate(
    String expression
  ) throws ScriptException {
    String filename = shorten(expression);
    return evaluate(filename, expression);
  }

  protected Object evaluate(
    String location, 
    String expression
  ) throws ScriptException {
    // Installing the bindings on every call keeps the engine scope the same object that put and
    // remove change between evaluations.
    engine.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
    // FILENAME is the name the engine reports in script errors, here the document location.
    engine.put(ScriptEngine.FILENAME, location);
    return engine.eval(expression);
  }

  /**
   * Trims, then keeps at most 20 characters: a 25-character expression becomes "expression: " plus
   * its first 20 characters and "...".
   */
  private String shorten(String expression) {
    if ( null == expression ) return "null expression";
    expression = expression.trim();
    int length = expression.length();
    int MAX = 20;
    if ( MAX < length ) {
      return "expression: " + expression.substring(0, MAX) + "...";
    } else {
      return "expression: " + expression;
    }
  }

  private Iterable<?> evaluateIterable(
    String location,
    String expression
  ) throws ScriptException {
    Object result = evaluate(location, expression);
    return toIterable(location, result);
  }

  private boolean evaluateBoolean(
    String location, String expression
  ) throws ScriptException {
    Object result = evaluate(location, expression);
    return toBoolean(location, result);
  }

  private String evaluateString(
    String expression
  ) throws ScriptException {
    Object result = evaluate(expression);
    return toString(result);
  }

  private String evaluateString(
    String location,
    String expression
  ) throws ScriptException {
    Object result = evaluate(location, expression);
    return toString(result);
  }

  /**
   * null passes through as null and an Iterable is returned as is; Enumeration, array and Iterator
   * results are wrapped; anything else, such as a String or number, raises a ScriptException
   * naming the location.
   */
  private Iterable<?> toIterable(
    String location,
    Object result
  ) throws ScriptException {
    if ( null == result ) return null;
    if ( result instanceof Iterable) return (Iterable<?>)result;
    if ( result instanceof Enumeration ) {
      Enumeration<?> e = (Enumeration<?>)result;
      result = new EnumerationIterator<Object>(e);
    }
    // An Enumeration reaching here is already wrapped, so the array test only applies to real
    // arrays, whose component type is handed to the wrapper.
    Class<?> c = result.getClass();
    if ( c.isArray() ) {
      Class<?> type = c.getComponentType();
      result = new ArrayIterator<Object>(result, type);
    }
    if ( result instanceof Iterator ) {
      Iterator<?> iterator = (Iterator<?>)result;
      return new IteratorIterable<Object>(iterator);
    }
    String message = "Not an iterable: " + result + ": " + c;
    throw new ScriptException(message, location, -1);
  }

  /**
   * Only a Boolean result is accepted; null, the string "true" and numbers all fail with a
   * ScriptException.
   */
  private boolean toBoolean(
    String location,
    Object result
  ) throws ScriptException {
    if ( result instanceof Boolean )
      return ((Boolean)result).booleanValue();
    String message = "Not a boolean: " + result;
    throw new ScriptException(message, location, -1);
  }

  /**
   * null, and a toString that returns null, both render as the empty string.
   */
  private String toString(Object result) {
    if ( null == result ) return "";
    String s = result.toString();
    if ( null == s ) return "";
    return s;
  }

  /**
   * Server scripts are handled before any data- attribute is checked, so such a script runs even
   * if it carries data-if or data-for-.
   */
  protected void element(Element e) throws Exception {
    if ( isServerScript(e) ) {
      scriptServer(e);
      return;
    }

    Attr dataFor = null;
    Attr dataIf = null;
    Attr dataVar = null;
    Attr dataSubstitute = null;

    NamedNodeMap attributes = e.getAttributes();
    // If several attributes share a prefix, such as two data-for- attributes, the one latest in
    // the attribute map wins.
    for ( int i = 0; i < attributes.getLength(); i++ ) {
       Attr attr = (Attr)attributes.item(i);
       String name = attr.getName();
       if ( name.equals(DATA_IF)   ) dataIf  = attr;
       if ( name.startsWith(DATA_FOR) ) dataFor = attr;
       if ( name.startsWith(DATA_VAR) ) dataVar = attr;
       if ( name.equals(DATA_SUBSTITUTE)) dataSubstitute = attr;
    }

    // One directive is acted on per call, in the order for, if, var, substitute. The for, if and
    // var handlers remove their attribute and call element again, so remaining directives apply on
    // the inner pass: with data-for-x and data-if, the test runs once per x.
    if ( null != dataFor ) {
      renderFor(e, dataFor);
      return;
    }

    if ( null != dataIf ) {
      renderIf(e, dataIf);
      return;
    }

    if ( null != dataVar ) {
      renderVar(e, dataVar);
      return;
    }

    if ( null != dataSubstitute ) {
      renderSubstitute(e, dataSubstitute);
      return;
    }

    if ( isScript(e) ) {
      scriptClient(e);
      return;
    }

    super.element(e);
  }

  /**
   * Writes the start tag, each child, then the end tag; only CDATA, comment and text children are
   * allowed, and any other child, such as a nested element, throws a RuntimeException.
   */
  private void scriptClient(Element e) throws Exception {
    open(e);
    NodeList children = e.getChildNodes();
    for ( int i = 0; i < children.getLength(); i++ ) {
      Node child = children.item(i);
      if ( child instanceof CDATASection ) {
        cdata((CDATASection)child);
      } else
      if ( child instanceof Comment ) {
        comment((Comment)child);
      } else
      if ( child instanceof Text ) {
        Text text = (Text)child;
        String t = text.getNodeValue();
        String s = render(t);
        // For an HTML5Servlet the rendered script text is written raw; otherwise it passes through
        // escapeElement first.
        if ( html5() ) {
          write(s);
        } else {
          String escaped = escapeElement(s);
          write(escaped);
        }
      } else {
        throw new RuntimeException(
          "Not expecting " + child + " in script element " + e
        );
      }
    }
    close(e);
  }

  protected boolean html5() {
    return servlet instanceof HTML5Servlet;
  }

  /**
   * Runs the script only for its effects, such as setting bindings; its result is discarded and
   * nothing of the element is written.
   */
  private void scriptServer(
    Element script
  ) throws ScriptException, IOException {
    String program  = getScript(script);
    String filename = getFilename(script);
    evaluate(filename, program);
  }

  /**
   * A non-empty src names the script in error messages; otherwise its document location does.
   */
  private String getFilename(Element e) {
    String src = e.getAttribute("src");
    if ( null != src && 0 < src.length() ) {
      return src;
    }
    return getLocation(e);
  }

  private String xpath(Element e) {
    String tag = e.getTagName();
    String mine = tag;
    if ( e.hasAttribute("id") ) {
      mine += "[@id=\"" + e.getAttribute("id") + "\"]";
    } else {
      Node n = e.getParentNode();
      if ( n instanceof Element ) {
        Element p = (Element)n;
        NodeList es = p.getElementsByTagName(tag);
        // getElementsByTagName returns all descendants, so the loop skips those whose parent is
        // not p; a lone child with a same-named grandchild still gets [1].
        if ( 1 < es.getLength() ) {
          int position = 0;
          for ( int i = 0; i < es.getLength(); i++ ) {
            if ( p != es.item(i).getParentNode() ) continue;
            position++;
            if ( e == es.item(i) ) {
              mine += "[" + position + "]";
              break;
            } 
          }
        }
      }
    }
    String parent = "";
    Node n = e.getParentNode();
    if ( n instanceof Element ) {
      Element p = (Element)n;
      parent = xpath(p);
    }
    return parent + "/" + mine;
  }

  private boolean empty(String s) { return null == s || 0 == s.length(); }

  private String getScript(Element script) throws IOException {
    String src = script.getAttribute("src");
    if ( null != src && 0 < src.length() ) {
      Document d = script.getOwnerDocument();
      String uri = d.getDocumentURI();
      src = resolve(uri, src);
      Reader reader = getReader(src);
      return collect(reader);
    } else
      return script.getTextContent();
  }

  protected Reader getReader(String path) throws IOException {
    return servlet.getReader(path);
  }

  /**
   * A null reader yields "". The text is read one char at a time until end of stream, and then
   * the reader is closed.
   */
  private String collect(Reader reader) throws IOException {
    if ( null == reader ) return "";
    // Wrapping makes the one-char reads below go through a buffer.
    if ( !(reader instanceof BufferedReader) )
      reader = new BufferedReader(reader);
    StringBuilder builder = new StringBuilder();
    try ( Reader r = reader ) {
      for ( int i = r.read(); 0 <= i; i = r.read() ) {
        char c = (char)i;
        builder.append(c);
      }
    }
    return builder.toString();
  }
   
  private boolean isScript(Element e) {
    String tag = e.getTagName();    
    return "script".equalsIgnoreCase(tag);
  }

  /**
   * True only for a script tag, in any case, whose type is exactly server/javascript; an absent or
   * empty type means a client script.
   */
  private boolean isServerScript(Element e) {
    String type = e.getAttribute("type");
    if ( empty(type ) ) return false;
    String tag = e.getTagName();    
    return "server/javascript".equals(type) 
      && "script".equalsIgnoreCase(tag);
  }

  /**
   * After rendering, exactly "true" becomes the attribute's own name and "false" drops the
   * attribute: checked="${done}" writes checked="checked" when done is true and nothing when
   * false.
   */
  protected void attribute(Attr attr) throws Exception {
    String key = attr.getName();
    String value = attr.getValue();
    String location = getLocation(attr);
    value = render(location, value);
    if ( "true".equals(value) ) {
      value = key;
    } else
    if ( "false".equals(value) ) {
      return;
    }
    attribute(key, value);
  }

  /**
   * Rendering with the enclosing element's location lets script errors name where they came from.
   */
  protected void text(Text text) throws Exception {
    String t = text.getNodeValue();
    String location = getLocation(text);
    String s = render(location, t);
    text(s);
  }

  protected void comment(Comment comment) { /*nop*/ }

  /**
   * CDATA is rendered without a location, so errors carry the shortened expression as file name.
   */
  protected void cdata(CDATASection cd) throws Exception {
    String t = cd.getNodeValue();
    String s = render(t);
    cdata(s);
  }

  /**
   * Replaces each ${expr} left to right with the string of its evaluation. The expression ends at
   * the first }, so it cannot contain one itself.
   */
  protected String render(
    String location,
    String s
  ) throws IOException, ScriptException {
    int start = s.indexOf("${");
    while ( 0 <= start ) {
      boolean escaped = 1 <= start && s.charAt(start - 1) == '\\';
      if ( escaped )  {
        // With the backslash gone, ${ now sits at start-1, so searching from start skips it:
        // "\${x}" stays as the literal "${x}".
        s = s.substring(0, start - 1) + s.substring(start);
        start = s.indexOf("${", start);
        continue;
      }
      int end = s.indexOf('}', start);
      if ( -1 == end )
        throw new IOException("Unterminated expression: " + s + " at " + location);
      String expression = s.substring(start + 2, end);
      String t = evaluateString(location, expression);
      s = s.substring(0, start) + t + s.substring(end + 1);
      // Searching after the inserted text means results are never rescanned: "a${b}c" with b
      // giving "${z}" becomes "a${z}c", and the next search starts at 1+4=5 and finds nothing.
      start = s.indexOf("${", start + t.length());
    }
    return s;
  }

  /**
   * Same scan as the located render, but each expression is named by its shortened text.
   */
  private String render(String s) throws IOException, ScriptException {
    int start = s.indexOf("${");
    while ( 0 <= start ) {
      boolean escaped = 1 <= start && s.charAt(start - 1) == '\\';
      if ( escaped )  {
        s = s.substring(0, start - 1) + s.substring(start);
        start = s.indexOf("${", start);
        continue;
      }
      int end = s.indexOf('}', start);
      if ( -1 == end )
        throw new IOException("Unterminated expression: " + s);
      String expression = s.substring(start + 2, end);
      String t = evaluateString(expression);
      s = s.substring(0, start) + t + s.substring(end + 1);
      start = s.indexOf("${", start + t.length());
    }
    return s;
  }

  /**
   * Evaluates the loop source once, then renders the element once per item with the item bound to
   * the variable; an empty iterable writes nothing.
   */
  private void renderFor(Element e, Attr dataFor) throws Exception {
    String name = dataFor.getName();
    String var = name.substring(DATA_FOR.length(), name.length());
    String value = dataFor.getValue();
    String location = getLocation(e) + "[data-for-" + var + "=\"" + value + "\"]";
    Iterable<?> iterable = evaluateIterable(location, value);
    if ( null == iterable )
      throw new NullPointerException("data-for delivers null at " + location);
    // Saving the previous binding, or its absence, keeps the loop variable from leaking past the
    // element and brings back an outer variable of the same name.
    boolean b = contains(var);
    Object oldX = get(var);
    // Left in place, the attribute would make the recursive element call loop again without end;
    // it is put back afterwards so the DOM is unchanged for later renders.
    e.removeAttribute(name);
    for ( Object x : iterable ) {
      this.put(var, x);
      this.element(e);
    }
    if ( b ) {
      put(var, oldX);
    } else {
      remove(var);
    }
    e.setAttribute(name, value);
  }

  protected String getLocation(Attr attr) {
    Element e = attr.getOwnerElement();
    String location = getLocation(e);
    return location + "[@" + attr.getName() + "]";
  }

  /**
   * Walks up past non-element parents; text with no element ancestor gets an empty location.
   */
  private String getLocation(Text t) {
    Node p = t.getParentNode();
    while ( null != p && p.getNodeType() != Node.ELEMENT_NODE )
      p = p.getParentNode();
    if ( null == p ) return "";
    Element e = (Element)p;
    return getLocation(e);
  }

  /**
   * Prefixes the path with uri:("...") when the document has a non-empty URI.
   */
  private String getLocation(Element e) {
    String location = xpath(e);
    Document d = e.getOwnerDocument();
    String uri = d.getDocumentURI();
    if ( null != uri && 0 < uri.length() )
      location = "uri:(\"" + uri + "\")" + location;
    return location;
  }

  /**
   * Binds the variable to a single evaluation for the element and its subtree, then restores or
   * removes it as renderFor does.
   */
  private void renderVar(Element e, Attr dataVar) throws Exception {
    String name = dataVar.getName();
    String var = name.substring(DATA_VAR.length(), name.length());
    String value = dataVar.getValue();
    String location = getLocation(e) + "[@data-var-" + var + "=\"" + value + "\"]";
    Object x = evaluate(location, value);
    boolean contains = contains(var);
    Object oldX = get(var);
    e.removeAttribute(name);
    put(var, x);
    element(e);
    e.setAttribute(name, value);
    if ( contains ) {
      put(var, oldX);
    } else {
      remove(var);
    }
  }

  /**
   * False writes nothing for the element or its subtree; true renders it again without data-if so
   * other directives still apply.
   */
  private void renderIf(Element e, Attr dataIf) throws Exception {
    String v = dataIf.getValue();
    String location = getLocation(e) + "[@data-if=\"" + v + "\"]";
    boolean b = evaluateBoolean(location, v);
    if ( b ) {
      e.removeAttributeNode(dataIf);
      this.element(e);
      e.setAttributeNode(dataIf);
    }
  }

  private void renderInsert(Element e, Attr dataInsert) throws Exception {
    Document host = e.getOwnerDocument();
    String uri = host.getDocumentURI();
    String path = dataInsert.getValue();
    path = resolve(uri, path);
    DocumentFragment fragment = getFragment(host, path);
    NodeList nodes = fragment.getChildNodes();
    nodes(nodes);
  }

  /**
   * The element itself, attributes and children included, is not written; the loaded fragment's
   * nodes are written in its place.
   */
  private void renderSubstitute(Element e, Attr dataSubstitute) throws Exception {
    Document host = e.getOwnerDocument();
    String uri = host.getDocumentURI();
    String path = dataSubstitute.getValue();
    path = resolve(uri, path);
    DocumentFragment fragment = getFragment(host, path);
    NodeList nodes = fragment.getChildNodes();
    nodes(nodes);
  }

  /**
   * A null base leaves the path as is; a malformed URI becomes an unchecked RuntimeException.
   */
  private String resolve(String base, String path) {
    if ( null == base ) return path;
    try {
      URI b = new URI(base);
      URI u = b.resolve(path);
      return u.toString();
    } catch ( URISyntaxException e ) {
      throw new RuntimeException(e);
    }
  }

  protected Document getDocument(String path) throws IOException, SAXException {
    return servlet.getDocument(path);
  }

  protected Document parse(Reader reader) throws IOException, SAXException {
    return servlet.parse(reader);
  }

  /**
   * Wrapping the text in a <fragment> root lets content with several top-level nodes, or bare
   * text, parse as one document; the root's children are then imported deeply so they belong to
   * host.
   */
  protected DocumentFragment getFragment(
      Document host, String path
    ) throws IOException, SAXException {
    Reader reader = getReader(path);
    String collected = collect(reader);
    String bracketed = "<fragment>" + collected + "</fragment>";
    reader = new StringReader(bracketed);
    Document fake = parse(reader);
    DocumentFragment fragment = host.createDocumentFragment();
    // The wrapper precedes all loaded content, so it is the first fragment element in document
    // order.
    Node root = fake.getElementsByTagName("fragment").item(0);
    NodeList children = root.getChildNodes();
    for ( int i = 0; i < children.getLength(); i++ ) {
      Node n = children.item(i);
      n = host.importNode(n, true);
      fragment.appendChild(n);
    }
    return fragment;
  }

  /**
   * Variable access goes straight to the shared bindings, so values put here are seen by every
   * later evaluation.
   */
  protected boolean contains(String var) { return bindings.containsKey(var); }
  protected void put(String var, Object value) { bindings.put(var, value); }
  protected Object get(String var) { return bindings.get(var); }
  protected Object unwrap(Object v) { return v; }
  protected void remove(String var) { bindings.remove(var); }
}
