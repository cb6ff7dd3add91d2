/*
 * Answers GET requests by joining the servlet path and path info, reading that web application
 * resource as UTF-8, parsing it as XML into a DOM Document, and handing it to a Renderer together
 * with a new JavaScript engine whose bindings hold the request and response. A missing resource
 * gives 404, and any exception while loading or rendering is rethrown as a ServletException. The
 * content type depends on the runtime class: HTML5Servlet and its subclasses get text/html, and
 * all others get application/xhtml+xml. getReader, getDocument and parse are protected so that
 * each stage can be replaced.
 */
package cat.inspiracio.html;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Serves the well-formed page at the path asked for, rendered by Renderer.
 */
public class HTMLServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  protected void doGet(
    HttpServletRequest request,
    HttpServletResponse response
  ) throws ServletException, IOException {
    String path = request.getServletPath();
    // With an extension mapping such as *.xhtml the servlet path is the whole path and path info
    // is null; with a prefix mapping the two are joined, so /sub plus /scripts.xhtml gives
    // /sub/scripts.xhtml.
    if ( null != request.getPathInfo() ) path += request.getPathInfo();
    try {
      Document document = getDocument(path);
      if ( null == document ) {
        response.sendError(HttpServletResponse.SC_NOT_FOUND, path);
        return;
      }
      response.setContentType(contentType());
      // Each request gets its own engine and bindings, so script globals set by one page are not
      // seen by another.
      ScriptEngine engine = new ScriptEngineManager().getEngineByName("javascript");
      Bindings bindings = engine.createBindings();
      // Scripts in the page reach the current request and response under these two names.
      bindings.put("request", request);
      bindings.put("response", response);
      Renderer renderer = new Renderer(this, engine, response.getWriter());
      renderer.setBindings(bindings);
      renderer.write(document);
    } catch ( Exception e ) {
      // The cause is kept, and its message becomes the message that the container's 500 error page
      // shows.
      throw new ServletException(e.getMessage(), e);
    }
  }

  private String contentType() {
    // An instanceof test rather than a class comparison, so subclasses of HTML5Servlet are served
    // as text/html too.
    if ( this instanceof HTML5Servlet ) return "text/html; charset=UTF-8";
    return "application/xhtml+xml; charset=UTF-8";
  }

  /** The web application's resource at path, or null where there is none. */
  protected Reader getReader(String path) throws IOException {
    InputStream in = getServletContext().getResourceAsStream(path);
    // getResourceAsStream returns null for an absent resource; the null goes up through
    // getDocument and becomes a 404 in doGet.
    if ( null == in ) return null;
    return new InputStreamReader(in, StandardCharsets.UTF_8);
  }

  /** The parsed page at path, or null where there is none. */
  protected Document getDocument(String path) throws IOException, SAXException {
    Reader reader = getReader(path);
    if ( null == reader ) return null;
    Document document = parse(reader);
    // The request path is stored on the Document so that later stages can read the page's own
    // location from it.
    document.setDocumentURI(path);
    return document;
  }

  /** Parses a well-formed page, keeping comments and CDATA sections and loading no external DTD. */
  protected Document parse(Reader reader) throws IOException, SAXException {
    // Try-with-resources closes the reader once parsing ends, whether it succeeds or throws.
    try ( Reader r = reader ) {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // This Xerces feature stops the parser from fetching the DTD named in the doctype; a factory
      // that does not support it throws ParserConfigurationException, which is caught below.
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      return builder.parse(new InputSource(r));
    } catch ( ParserConfigurationException e ) {
      // Rewrapped so callers only handle IOException and SAXException.
      throw new SAXException(e);
    }
  }
}
