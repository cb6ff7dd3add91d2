package cat.inspiracio.html;

/**
 * Serves pages as HTML5: text/html, with client script text left unescaped.
 */
public class HTML5Servlet extends HTMLServlet {
  private static final long serialVersionUID = 1L;
}
