package libmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Serves webapps/maps as jetty:run does and uses its pages, with user.dir pointed at a copy of
 * map-config.xml whose imgDir is a temporary folder; the catalogue is the stand-in in stubs/.
 */
public class MapsTest {

	private static final String WEB_ROOT = new File("webapps/maps").getAbsolutePath();

	private static Server server;
	private static String base;
	private static Path dir;

	private HttpClient client = newClient();

	@BeforeClass
	public static void start() throws Exception {
		dir = Files.createTempDirectory("maps");
		Files.createDirectories(dir.resolve("img"));
		Files.createDirectories(dir.resolve("webapps/maps/WEB-INF"));
		System.setProperty("user.dir", dir.toString());
		server = new Server(0);
		Configuration.ClassList.setServerDefault(server).addBefore(JettyWebXmlConfiguration.class.getName(),
				AnnotationConfiguration.class.getName());
		WebAppContext app = new WebAppContext(WEB_ROOT, "/maps");
		app.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/apache-jsp-[^/]*\\.jar$");
		server.setHandler(app);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/maps/";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Before
	public void freshConfig() throws Exception {
		String config = Files.readString(Path.of(WEB_ROOT, "WEB-INF/map-config.xml"));
		Files.writeString(dir.resolve("webapps/maps/WEB-INF/map-config.xml"),
				config.replace("<imgDir>webapps/maps/img</imgDir>", "<imgDir>" + dir.resolve("img") + "</imgDir>"));
	}

	@Test
	public void itemPageShowsDetailsMapAndDirections() throws Exception {
		String page = get("map.jsp?bibId=1");
		for (String part : new String[] { "Main Library - Stacks", "Introduction to algorithms", "Cormen, Thomas H.",
				"QA76.6 .C662 2009", "<a href=\"https://example.org/algorithms\">Online edition",
				"<img src=\"/maps/img/qa.gif\">", "name=\"from\"value=\"1 Main Street, Springfield\"",
				"name=\"to\"value=\"100 College Avenue, Springfield\"" }) {
			assertTrue(part, page.contains(part));
		}
	}

	@Test
	public void discsItemsWithoutCallNumberAndOneLetterCodes() throws Exception {
		String disc = get("map.jsp?bibId=3");
		assertTrue(disc.contains("Casablanca") && disc.contains("<img src=\"/maps/img/media.gif\">"));
		assertFalse(disc.contains("setDirections"));
		assertTrue(get("map.jsp?bibId=5").contains("Annual report"));
		// Held at two locations: "PS" at the first, the one-letter fallback "P" at the annex
		String twoPlaces = get("map.jsp?bibId=4");
		assertTrue(twoPlaces.contains("/maps/img/ps.gif") && twoPlaces.contains("Item 2"));
		assertTrue(twoPlaces.contains("/maps/img/annex.gif"));
	}

	private static HttpClient newClient() {
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	private String get(String path) throws Exception {
		return send(client, HttpRequest.newBuilder(URI.create(base + path)));
	}

	private static String send(HttpClient as, HttpRequest.Builder request) throws Exception {
		HttpResponse<String> response = as.send(request.build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(response.body(), 200, response.statusCode());
		return response.body();
	}
}
