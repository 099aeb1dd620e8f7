/*
 * Test harness for the servlets: it loads the example web.xml with an optional override
 * descriptor, lets tests mount their own servlets, and performs raw HTTP exchanges against the
 * running app. The constructor starts the server and fixes port, which url, request and getBytes
 * all rely on, so they can only be used after construction. request stores each response's headers
 * in lastHeaders for the assertions that follow. Static helpers write an override descriptor of
 * context params and undo the byte shifting in controls' view state.
 */
package com.alvemex;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

/** Runs the example webapp (example/WEB-INF/web.xml) in Jetty on a free localhost port. */
public final class ExampleApp {
	public final Server server = new Server();
	public final WebAppContext context = new WebAppContext();
	/**
	 * Taken from the connector after start; no port is configured, so the server binds a free one.
	 */
	public final int port;
	/** The headers of the last response that request() read. */
	public java.util.Map<String, java.util.List<String>> lastHeaders;

	/** A page of the test's own at path: its result is the answer, an exception gives "error: " and its message. */
	public interface Page {
		String run(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws Exception;
	}

	/**
	 * A null result writes nothing, leaving the page free to answer by itself, for example with a
	 * redirect; an exception becomes "error: " plus its message with the status the page had set,
	 * 200 by default.
	 */
	public void addPage(String path, Page page) {
		context.addServlet(new org.eclipse.jetty.servlet.ServletHolder(new javax.servlet.http.HttpServlet() {
			@Override
			protected void service(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse resp) throws IOException {
				resp.setCharacterEncoding("UTF-8");
				String result;
				try {
					result = page.run(req, resp);
				} catch (Exception e) {
					result = "error: " + e.getMessage();
				}
				if (result != null)
					resp.getWriter().print(result);
			}
		}), path);
	}

	/** overrideXml: an override-web.xml (context params for this test), or null. */
	public ExampleApp(Path overrideXml) throws Exception {
		// Bound to the loopback address only.
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		context.setContextPath("/");
		context.setResourceBase("example");
		// Classes resolve from the test's own loader first, so the servlets and the classes the
		// tests call directly are the same ones.
		context.setParentLoaderPriority(true);
		// The override is merged over web.xml, so its context params reach getInitParameter in
		// each servlet's init.
		if (overrideXml != null)
			context.addOverrideDescriptor(overrideXml.toString());
		// findClassDirs returns target/classes as the web app's class folder, so the freshly
		// compiled classes are scanned and loaded.
		context.setConfigurations(new Configuration[] { new WebInfConfiguration() {
			@Override
			protected List<Resource> findClassDirs(WebAppContext ctx) {
				return List.of(Resource.newResource(new File("target/classes")));
			}
		}, new WebXmlConfiguration(), new MetaInfConfiguration(), new FragmentConfiguration(),
				new AnnotationConfiguration(), new JettyWebXmlConfiguration() });
		server.setHandler(context);
		server.start();
		// Read after start, when the connector has bound its port.
		port = connector.getLocalPort();
	}

	/**
	 * nameValues alternates names and values, one context-param per pair; an odd count fails on
	 * the last name. Example: ("p", "/tmp/x") yields a single param p with value /tmp/x.
	 */
	public static Path overrideXml(Path dir, String... nameValues) throws IOException {
		StringBuilder b = new StringBuilder("<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\">");
		for (int i = 0; i < nameValues.length; i += 2)
			b.append("<context-param><param-name>").append(nameValues[i]).append("</param-name><param-value>")
					.append(nameValues[i + 1]).append("</param-value></context-param>");
		return Files.writeString(dir.resolve("override-web.xml"), b.append("</web-app>").toString());
	}

	/** The byte shifting that the client and the controls use (the inverse of PoUtils.encodeParam). */
	public static String unshift(String text) {
		// The MIME decoder accepts line breaks inside the Base64 text.
		byte[] b = java.util.Base64.getMimeDecoder().decode(text);
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) (i % 2 != 0 ? b[i] + 2 : (b[i] ^ 73) + 3);
		return new String(b, StandardCharsets.UTF_8);
	}

	/** The value of the hidden field `name` in a control's HTML, unshifted. */
	public static String viewState(String html, String name) {
		// Finds the value attribute after the named id, skipping the 7 characters of value=" and
		// taking text up to the next '<'; the trailing quote and tag end are stripped before
		// unshifting.
		int at = html.indexOf("value=\"", html.indexOf("id=\"" + name + "\"")) + 7;
		return unshift(html.substring(at, html.indexOf('<', at)).replace("\" />", ""));
	}

	public String url(String path) {
		// Anything starting with "http" is used as a full URL; other paths are prefixed with
		// localhost and the bound port.
		return path.startsWith("http") ? path : "http://localhost:" + port + path;
	}

	/** One HTTP exchange (path, or a whole URL): returns {status, body}. body may be null for a GET. */
	public String[] request(String method, String path, String contentType, String body, String... headers)
			throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url(path)).openConnection();
		c.setRequestMethod(method);
		// Redirects are not followed, so a 302 and its Location header can be asserted.
		c.setInstanceFollowRedirects(false);
		for (int i = 0; i < headers.length; i += 2)
			c.setRequestProperty(headers[i], headers[i + 1]);
		// The body is written before getResponseCode, which sends the request and reads the
		// answer.
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		int status = c.getResponseCode();
		lastHeaders = c.getHeaderFields();
		// For status 400 and above the body comes from the error stream, since getInputStream
		// throws then; a null error stream yields "".
		var in = status < 400 ? c.getInputStream() : c.getErrorStream();
		String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		return new String[] { Integer.toString(status), text };
	}

	/**
	 * There is no status handling here: an error status makes getInputStream throw an IOException.
	 */
	public byte[] getBytes(String path, String... headers) throws IOException {
		var c = new URL(url(path)).openConnection();
		for (int i = 0; i < headers.length; i += 2)
			c.setRequestProperty(headers[i], headers[i + 1]);
		return c.getInputStream().readAllBytes();
	}

	public void stop() throws Exception {
		server.stop();
	}
}
