/*
 * Starts an embedded Jetty server with the test webapp and the main web.xml, then fetches pages
 * over HTTP and checks the serialized markup and escaping, expressions, server and client scripts,
 * the for, if, var and substitute features, and the error pages. The get helper asserts the status
 * and stores the response content type in a field, which clientScripts reads after each call.
 * readersClosed does not use the server: it renders pages directly through a servlet whose
 * getReader tracks open readers.
 */
package cat.inspiracio.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Fetches the pages in src/test/webapp from the servlets as web.xml maps them, in Jetty. */
public class HTMLServletTest {

  private static Server server;
  private String contentType;

  @BeforeClass public static void start() throws Exception {
    // Port 0 lets the operating system choose a free port; get reads the actual one back from the
    // first connector.
    server = new Server(new InetSocketAddress("localhost", 0));
    WebAppContext webapp = new WebAppContext("src/test/webapp", "/");
    // The descriptor comes from the main sources, so the URL mappings under test are the ones that
    // ship.
    webapp.setDescriptor("src/main/webapp/WEB-INF/web.xml");
    server.setHandler(webapp);
    server.start();
  }

  @AfterClass public static void stop() throws Exception { server.stop(); }

  private String get(String path, int status) throws IOException {
    int port = ((ServerConnector)server.getConnectors()[0]).getLocalPort();
    URL url = new URL("http://localhost:" + port + path);
    HttpURLConnection c = (HttpURLConnection)url.openConnection();
    assertEquals(path, status, c.getResponseCode());
    contentType = c.getContentType();
    // For error statuses HttpURLConnection throws from getInputStream, so the body has to be read
    // from the error stream.
    try ( InputStream in = 400 <= status ? c.getErrorStream() : c.getInputStream() ) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Test public void markup() throws IOException {
    String page = get("/markup.xhtml", 200);
    assertTrue(page, page.startsWith("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" "
      + "\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">"));
    // Covers the escaping of attributes and text, br closed in its start tag, empty div and script
    // still getting end tags, and CDATA passed through raw.
    assertTrue(page, page.contains("<body title=\"&quot;a&quot; &lt;&amp;&gt;\">"
      + "1 &lt; 2 &amp;&amp; 3 &gt; 2<br/><div></div><script src=\"a.js\"></script>"
      + "<![CDATA[<raw>]]></body>"));
    page = get("/markup.html", 200);
    // An exact comparison, so no whitespace may appear anywhere in the serialized page apart from
    // the newline after the doctype.
    assertEquals("<!DOCTYPE html>\n<html><body><img src=\"a.png\"/><p></p></body></html>", page);
  }

  @Test public void expressions() throws IOException {
    // The query decodes to name=<you>, which must come out escaped in both the attribute and the
    // text, while the second ${name} is expected to stay literal.
    String page = get("/expressions.xhtml?name=%3Cyou%3E", 200);
    assertTrue(page, page.contains(
      "<p title=\"&lt;you&gt;\">Hello &lt;you&gt;, ${name}</p>\n<input checked=\"checked\"/>"));
    assertFalse(page, page.contains("dropped"));
  }

  @Test public void serverScripts() throws IOException {
    String page = get("/sub/scripts.xhtml", 200);
    assertTrue(page, page.contains("<p>inline inline and src</p>"));
    // No script element, and not even the word script, may reach the output of a page whose
    // scripts run on the server.
    assertFalse(page, page.contains("script"));
  }

  @Test public void dataFor() throws IOException {
    String page = get("/for.xhtml?e1=1&e2=2", 200);
    assertTrue(page, page.contains("<i>1</i><i>2</i>"));
    assertTrue(page, page.contains("<b>l1</b><b>l2</b>"));
    // Checked as two separate contains, so the e1 and e2 items may appear in either order.
    assertTrue(page, page.contains("<u>e1</u>") && page.contains("<u>e2</u>"));
    assertTrue(page, page.contains("<s>l1</s><s>l2</s>"));
    assertTrue(page, page.contains("<p>before</p>"));
  }

  @Test public void dataIf() throws IOException {
    String page = get("/if.xhtml", 200);
    assertTrue(page, page.contains("<body><p>kept<b>child</b></p></body>"));
  }

  @Test public void dataVar() throws IOException {
    String page = get("/var.xhtml", 200);
    assertTrue(page, page.contains("<div><p>inner</p></div><p>undefined</p>"));
  }

  @Test public void dataSubstitute() throws IOException {
    String page = get("/sub/substitute.xhtml", 200);
    assertTrue(page, page.contains("<body><b>2</b> text\n</body>"));
  }

  /** Renders the pages with a servlet whose readers count how many are still open. */
  @Test public void readersClosed() throws Exception {
    // Holds the readers opened and not yet closed; each reader removes itself from the set in
    // close.
    Set<Reader> open = new HashSet<>();
    HTMLServlet servlet = new HTMLServlet() {
      protected Reader getReader(String path) throws IOException {
        Reader reader = new FileReader("src/test/webapp" + path, StandardCharsets.UTF_8) {
          public void close() throws IOException { open.remove(this); super.close(); }
        };
        open.add(reader);
        return reader;
      }
    };
    for ( String path : new String[] { "/sub/scripts.xhtml", "/sub/substitute.xhtml" } ) {
      ScriptEngine engine = new ScriptEngineManager().getEngineByName("javascript");
      Renderer renderer = new Renderer(servlet, engine, new StringWriter());
      renderer.setBindings(engine.createBindings());
      renderer.write(servlet.getDocument(path));
      // Checked after each page, so a reader left open is reported with the path that opened it.
      assertTrue(path, open.isEmpty());
    }
  }

  @Test public void clientScripts() throws IOException {
    String page = get("/client.xhtml", 200);
    assertTrue(page, page.contains("<script>if ( 1 &lt; 2 ) go();</script>"));
    // Header case is normalized before comparing, and for XHTML the spacing as well; the same
    // script text must be escaped in XHTML but left raw in HTML.
    assertEquals("application/xhtml+xml;charset=utf-8", contentType.replace(" ", "").toLowerCase());
    page = get("/client.html", 200);
    assertTrue(page, page.contains("<script>if ( 1 < 2 ) go();</script>"));
    assertEquals("text/html;charset=utf-8", contentType.toLowerCase());
  }

  @Test public void errors() throws IOException {
    String[][] cases = {
      { "/not-boolean.xhtml", "Not a boolean" },
      { "/not-iterable.xhtml", "Not an iterable" },
      { "/unterminated.xhtml", "Unterminated expression" },
      { "/script-error.xhtml", "ReferenceError" },
    };
    for ( String[] c : cases ) {
      String page = get(c[0], 500);
      // The error page must show the failing element's location with its quotes escaped, for
      // example uri:(&quot;/not-boolean.xhtml&quot;)/html/body/p.
      String location = "uri:(&quot;" + c[0] + "&quot;)/html/body/p";
      assertTrue(page, page.contains(c[1]) && page.contains(location));
    }
    get("/missing.xhtml", 404);
  }
}
