/*
 * Integration tests that start an embedded Jetty server on a free port, serve the maps webapp from
 * the project folder, and drive its JSP pages over HTTP as a browser would. start() points
 * user.dir at a temporary folder before the server starts, and freshConfig() writes a new copy of
 * map-config.xml into that folder before every test, so configuration changes made by one test do
 * not carry into the next. The server, base URL and folder are static and shared by all tests.
 * Each test gets its own cookie-keeping client, and requests go through get, post or postFile and
 * then send, which fails the test on any status other than 200. fields() scrapes a page's form so
 * a test can change one value and post the rest back unchanged.
 */
package libmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

	/**
	 * Computed when the class loads, which is before start() changes user.dir, so it still
	 * resolves against the project folder.
	 */
	private static final String WEB_ROOT = new File("webapps/maps").getAbsolutePath();
	// The link that only a logged-in page shows
	private static final String STAFF = "index.jsp?location=sys";
	/**
	 * The same bytes are accepted as moby.gif and rejected as shelf.png and shelf.jsp, so those
	 * rejections depend on the file name or type, not on the content.
	 */
	private static final byte[] GIF = { 'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0, 0, 0, ',', 0, 0, 0, 0, 1, 0,
			1, 0, 0, 2, 2, 'D', 1, 0, ';' };

	private static Server server;
	/**
	 * Ends in "/maps/", so helpers append page paths with no leading slash.
	 */
	private static String base;
	private static Path dir;

	/**
	 * JUnit builds a new instance for each test, so each test starts with an empty cookie store
	 * and is logged out.
	 */
	private HttpClient client = newClient();

	@BeforeClass
	public static void start() throws Exception {
		dir = Files.createTempDirectory("maps");
		Files.createDirectories(dir.resolve("img"));
		Files.createDirectories(dir.resolve("webapps/maps/WEB-INF"));
		// The folders made above mirror the webapp's relative layout under this new working
		// directory, which is where freshConfig writes the config copy.
		System.setProperty("user.dir", dir.toString());
		// Port 0 lets the system pick a free port, which is read back from the connector below.
		server = new Server(0);
		// Adding annotation scanning before jetty-web.xml processing lets servlet container
		// initializers run, which JSP support relies on.
		Configuration.ClassList.setServerDefault(server).addBefore(JettyWebXmlConfiguration.class.getName(),
				AnnotationConfiguration.class.getName());
		WebAppContext app = new WebAppContext(WEB_ROOT, "/maps");
		// Limits container jar scanning to the apache-jsp jar, so its initializer is found without
		// scanning every jar on the classpath.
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
		// The replace only has an effect if the original contains exactly that imgDir element;
		// otherwise the copy keeps the project's image path.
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
		// Each query gives its session back to the catalogue
		try (Connection catalog = DriverManager.getConnection("jdbc:h2:mem:catalog;DB_CLOSE_DELAY=-1", "maps", "maps")) {
			ResultSet sessions = catalog.createStatement().executeQuery("select count(*) from information_schema.sessions");
			sessions.next();
			assertEquals(1, sessions.getInt(1));
		}
		Path config = dir.resolve("webapps/maps/WEB-INF/map-config.xml");
		// The next freshConfig restores the SID. fail() throws an AssertionError, which the
		// SQLException catch does not swallow.
		Files.writeString(config, Files.readString(config).replace("<dbSID>catalog</dbSID>", "<dbSID>none</dbSID>"));
		try {
			dbconnect.pconnect("select location_name from location");
			fail("no catalogue, no error");
		} catch (SQLException e) {
		}
	}

	@Test
	public void discsItemsWithoutCallNumberAndOneLetterCodes() throws Exception {
		String disc = get("map.jsp?bibId=3");
		// The location's image, then the disc image once, though the record has two segments
		assertEquals(2, disc.split("<img src=\"/maps/img/media.gif\">").length - 1);
		assertTrue(disc.contains("Casablanca"));
		assertFalse(disc.contains("setDirections"));
		assertTrue(get("map.jsp?bibId=5").contains("Annual report"));
		// Held at two locations: "PS" at the first, the one-letter fallback "P" at the annex
		String twoPlaces = get("map.jsp?bibId=4");
		assertTrue(twoPlaces.contains("/maps/img/ps.gif") && twoPlaces.contains("Item 2"));
		assertTrue(twoPlaces.contains("/maps/img/annex.gif"));
	}

	@Test
	public void staffPagesNeedALogin() throws Exception {
		String wrong = logIn(client, "staff", "wrong");
		assertTrue(wrong.contains("Wrong user name or password.") && wrong.contains("name=\"passWord\""));
		// The request is sent without a login; the check after logging in shows the QA stacks map
		// was not removed.
		assertFalse(get("index.jsp?location=map&rmId=map-qa").contains("QA stacks"));
		assertTrue(logIn(client, "staff", "maps").contains("QA stacks"));
	}

	@Test
	public void addEditAndRemoveMaps() throws Exception {
		logIn(client, "staff", "maps");
		// Locale 3 is the annex, so the new PS2384 map should then appear on item 4's page, which
		// holds a copy there.
		String added = postFile("index.jsp?location=map", "moby.gif", "image/gif", GIF, "action", "add", "mapName",
				"Moby shelf", "locId", "3", "lcCodes", "PS2384", "address", "");
		assertTrue(added.contains("<td>Moby shelf</td>\n<td>Annex</td>\n<td>moby.gif</td>"));
		assertTrue(Files.exists(dir.resolve("img/moby.gif")));
		assertTrue(get("map.jsp?bibId=4").contains("/maps/img/moby.gif"));

		String png = postFile("index.jsp?location=map", "shelf.png", "image/png", GIF, "action", "add", "mapName",
				"Png", "locId", "1", "lcCodes", "Z", "address", "");
		assertTrue(png.contains("only .gif image files are accepted"));
		assertFalse(Files.exists(dir.resolve("img/shelf.png")) || png.contains("<td>Png</td>"));
		assertTrue(postFile("index.jsp?location=map", "shelf.jsp", "image/gif", GIF, "action", "add", "mapName",
				"Jsp", "locId", "1", "lcCodes", "Z", "address", "").contains("only .gif image files are accepted"));
		assertFalse(Files.exists(dir.resolve("img/shelf.jsp")));

		List<String> edit = fields(get("index.jsp?location=map&editId=map-annex"));
		edit.set(edit.indexOf("address") + 1, "9 Annex Road");
		// An empty file part with no name is how an edit keeps the existing image, as the
		// unchanged annex.gif in the expected row shows.
		String edited = postFile("index.jsp?location=map", "", "application/octet-stream", new byte[0],
				edit.toArray(new String[0]));
		assertTrue(edited.contains("<td>annex.gif</td><td>P</td></td><td>9 Annex Road</td>"));

		assertFalse(get("index.jsp?location=map&rmId=map-annex").contains("editId=map-annex"));
	}

	@Test
	public void getLocNameGivesTheConfiguredName() throws Exception {
		assertEquals("Media Center", new mapconfig().getLocName(2));
	}

	@Test
	public void addUsersAndChangePasswords() throws Exception {
		logIn(client, "staff", "maps");
		assertTrue(post("index.jsp?location=usr", "uName", "x", "fName", "X", "lName", "X", "pWord", "a", "pWord2",
				"b").contains("The passwords do not match."));
		String users = post("index.jsp?location=usr", "uName", "jdoe", "fName", "Jane", "lName", "Doe", "pWord",
				"pw1", "pWord2", "pw1");
		assertFalse(users.contains("<td>x</td>"));
		// A separate client has its own cookies, so this login does not disturb the staff session
		// used by post().
		assertTrue(logIn(newClient(), "jdoe", "pw1").contains(STAFF));

		Matcher id = Pattern.compile("<td>jdoe</td></td><td><a href=\"index.jsp\\?location=usr&editUid=([^\"]+)")
				.matcher(users);
		assertTrue(id.find());
		List<String> edit = fields(get("index.jsp?location=usr&editUid=" + id.group(1)));
		// The edit form leaves the password fields blank. Reposting them blank must keep pw1, as
		// the next login checks.
		assertFalse(edit.contains("pw1"));
		post("index.jsp?location=usr", edit.toArray(new String[0]));
		assertTrue(logIn(newClient(), "jdoe", "pw1").contains(STAFF));
		edit.set(edit.indexOf("pWord") + 1, "pw2");
		edit.set(edit.indexOf("pWord2") + 1, "other");
		assertTrue(post("index.jsp?location=usr", edit.toArray(new String[0])).contains("do not match"));
		assertTrue(logIn(newClient(), "jdoe", "pw1").contains(STAFF));

		edit.set(edit.indexOf("pWord2") + 1, "pw2");
		String changed = post("index.jsp?location=usr", edit.toArray(new String[0]));
		assertTrue(changed.contains("<td>Jane</td>\n<td>Doe</td><td>jdoe</td>"));
		assertTrue(logIn(newClient(), "jdoe", "pw2").contains(STAFF));
		assertFalse(logIn(newClient(), "jdoe", "pw1").contains(STAFF));
	}

	@Test
	public void settingsAndInitialSetup() throws Exception {
		logIn(client, "staff", "maps");
		List<String> settings = fields(get("index.jsp?location=sys"));
		settings.set(settings.indexOf("address") + 1, "2 Library Lane");
		settings.addAll(Arrays.asList("action", "save"));
		post("index.jsp?location=sys", settings.toArray(new String[0]));
		assertTrue(get("map.jsp?bibId=1").contains("name=\"from\"value=\"2 Library Lane\""));
		settings.set(settings.indexOf("googleMapsKey") + 1, "KEY1");
		assertTrue(post("index.jsp?location=sys", settings.toArray(new String[0])).contains("value=\"KEY1\""));
		settings.set(settings.indexOf("googleMapsKey") + 1, "");
		// Clears the key before setting KEY2, checking that a key can be set again after it has
		// been emptied.
		post("index.jsp?location=sys", settings.toArray(new String[0]));
		settings.set(settings.indexOf("googleMapsKey") + 1, "KEY2");
		assertTrue(post("index.jsp?location=sys", settings.toArray(new String[0])).contains("value=\"KEY2\""));

		settings.set(settings.indexOf("action") + 1, "setup");
		post("index.jsp?location=sys", settings.toArray(new String[0]));
		String maps = get("index.jsp?location=map");
		assertEquals(3, maps.split("editId=").length - 1);
		assertTrue(logIn(newClient(), "staff", "maps").contains(STAFF));

		// DOTALL lets .*? run across lines to the first editId link after the Main Stacks row.
		Matcher id = Pattern.compile("<td>Main Stacks</td>\n<td>Main Stacks</td>.*?editId=([^\"]+)", Pattern.DOTALL)
				.matcher(maps);
		assertTrue(id.find());
		List<String> edit = fields(get("index.jsp?location=map&editId=" + id.group(1)));
		edit.set(edit.indexOf("address") + 1, "1 Stacks Road");
		assertTrue(postFile("index.jsp?location=map", "", "application/octet-stream", new byte[0],
				edit.toArray(new String[0])).contains("<td>1 Stacks Road</td>"));
		String item = get("map.jsp?bibId=1");
		assertTrue(item.contains("key=KEY2") && item.contains("name=\"to\"value=\"1 Stacks Road\""));
	}

	private static HttpClient newClient() {
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	/**
	 * The session cookie the server returns is stored in the given client, so later requests made
	 * with it are logged in.
	 */
	private String logIn(HttpClient as, String userName, String passWord) throws Exception {
		return send(as, HttpRequest.newBuilder(URI.create(base + "index.jsp"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form("userName", userName, "passWord", passWord))));
	}

	private String get(String path) throws Exception {
		return send(client, HttpRequest.newBuilder(URI.create(base + path)));
	}

	/**
	 * Pairs alternate name and value. An odd count makes form() index past the array's end.
	 */
	private String post(String path, String... pairs) throws Exception {
		return send(client, HttpRequest.newBuilder(URI.create(base + path))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form(pairs))));
	}

	/** Posts the pairs as text parts, then the file as imgFile, the way the map forms send them. */
	private String postFile(String path, String fileName, String type, byte[] data, String... pairs)
			throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < pairs.length; i += 2) {
			body.write(("--B\r\nContent-Disposition: form-data; name=\"" + pairs[i] + "\"\r\n\r\n" + pairs[i + 1]
					+ "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		// The file part always comes last, after the text fields. The data bytes must not contain
		// the boundary line "--B".
		body.write(("--B\r\nContent-Disposition: form-data; name=\"imgFile\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(data);
		body.write("\r\n--B--\r\n".getBytes(StandardCharsets.UTF_8));
		return send(client, HttpRequest.newBuilder(URI.create(base + path))
				.header("Content-Type", "multipart/form-data; boundary=B")
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
	}

	private static String send(HttpClient as, HttpRequest.Builder request) throws Exception {
		HttpResponse<String> response = as.send(request.build(), HttpResponse.BodyHandlers.ofString());
		// The body is the failure message, so a failed check shows the page. HttpClient does not
		// follow redirects by default, so a redirect also fails here.
		assertEquals(response.body(), 200, response.statusCode());
		return response.body();
	}

	private static String form(String... pairs) {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			// Only values are URL-encoded. For example, ("a", "1 Main", "b", "x&y") gives
			// "a=1+Main&b=x%26y".
			form.append(i == 0 ? "" : "&").append(pairs[i]).append('=')
					.append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
		}
		return form.toString();
	}

	/** The name and value pairs that a browser sends for the filled-in fields of a page's first form. */
	private static List<String> fields(String page) {
		// A page with no form makes indexOf return -1, and substring then throws.
		page = page.substring(0, page.indexOf("</form>"));
		List<String> fields = new ArrayList<String>();
		// Matches only inputs whose type comes before the name, with the quoted value directly
		// after it. Unchecked boxes and buttons are skipped.
		Matcher input = Pattern.compile("type=\"(?:hidden|text|password)\"\\s*name\\s*=\\s*\"(\\w+)\"\\s*value=\"([^\"]*)\"")
				.matcher(page);
		while (input.find()) {
			fields.addAll(Arrays.asList(input.group(1), input.group(2)));
		}
		// Selects are appended after all inputs. Callers look up fields by name with indexOf(name)
		// + 1, so page order does not matter.
		Matcher select = Pattern.compile("<select name=\"(\\w+)\">.*?<option selected value =\"([^\"]*)\"").matcher(page);
		while (select.find()) {
			fields.addAll(Arrays.asList(select.group(1), select.group(2)));
		}
		return fields;
	}
}
