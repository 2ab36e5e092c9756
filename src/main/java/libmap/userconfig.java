/*
 * Stores and edits user records in map-config.xml, located under the process's working directory,
 * and renders them as HTML table fragments. Each public method re-parses the file through
 * parseconfig and works on that fresh DOM, so no state is kept between calls. Methods that change
 * something write the whole document back, either through writeXML or mapconfig.writeXML. Users
 * are "user" elements holding firstName, lastName, userName and passWord children plus an id
 * attribute. userList and getEditUser turn them into HTML with escapeHtml applied to every value,
 * addUser and updateUser modify them, and passCheck matches a user name and password.
 */
package libmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.rmi.dgc.VMID;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * Reads and updates the user entries stored in map-config.xml and renders
 * them as HTML fragments.
 */

public class userconfig {

	/** parseconfig() returns the whole XML document */
	private static Document parseconfig() throws ParserConfigurationException,
			IOException, SAXException {
		// Comments are dropped and CDATA sections are merged into the neighbouring text, so
		// getTextContent on a child yields one plain string.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setIgnoringComments(true);
		factory.setCoalescing(true);
		DocumentBuilder parser = factory.newDocumentBuilder();
		// The path is built from user.dir, so the file is found only when the process runs from
		// the directory that contains webapps; a missing file surfaces as an IOException.
		Document config = parser
				.parse(new File(System.getProperty("user.dir")
						+ "/webapps/maps/WEB-INF/map-config.xml"));
		return (config);
	}

	/** getUserConfig returns the first user element */
	private static Element getUserConfig()
			throws ParserConfigurationException, IOException, SAXException {
		Document config = parseconfig();
		NodeList userConfig = config.getElementsByTagName("user");
		// When there is no user element, item(0) returns null, and getNodeValueByName then throws
		// a NullPointerException on getChildNodes.
		Element Econfig = (Element) userConfig.item(0);
		return Econfig;
	}

	/**
	 * getNodeValueByName locates a child of the first user element by name and
	 * returns the value of that child's first node.
	 */
	public static String getNodeValueByName(String name)
			throws ParserConfigurationException, IOException, SAXException {
		Element config = getUserConfig();
		NodeList cfgChldNodes = config.getChildNodes();
		Node cfgNode = null;
		String cfgValue = "";
		int numcfgChldNodes = cfgChldNodes.getLength();
		// Scanning continues after a match, so with duplicate child names the last one wins; when
		// nothing matches, the empty string is returned.
		for (int i = 0; i < numcfgChldNodes; i++) {
			cfgNode = cfgChldNodes.item(i);
			String cfgNodeName = cfgNode.getNodeName();
			if (cfgNodeName.equals(name)) {
				cfgValue = cfgNode.getTextContent();
			}
		}
		return cfgValue;
	}

	/** Builds the HTML table rows listing all users */
	public String userList(HttpServletRequest request, String id)
			throws ParserConfigurationException, IOException, SAXException,
			TransformerConfigurationException, TransformerException {
		StringBuffer sb = new StringBuffer();
		// Background colors for alternating rows
		String c1 = "#FFFFFF";
		String c2 = "#b2f4cc";
		Document doc = parseconfig();
		NodeList users = doc.getElementsByTagName("user");
		int numUsers = users.getLength();
		for (int i = 0; i < numUsers; i++) {
			// Alternates the row color
			String c = null;
			// An even index gets white and an odd index gets green, so rows 0, 1 and 2 come out
			// white, green, white.
			if (i % 2 == 0) {
				c = c1;
			} else {
				c = c2;
			}
			Element user = (Element) users.item(i);
			// Gets attributes for the user
			String name = user.getAttribute("name");
			// getAttribute returns an empty string, not null, for a missing attribute, so the cell
			// or link value is simply empty.
			String userId = user.getAttribute("id");

			NodeList userChlds = user.getChildNodes();
			String uName = "";
			String lName = "";
			String fName = "";
			int maxuserChlds = userChlds.getLength();
			Node fNameNd = null;
			Node lNameNd = null;
			Node uNameNd = null;
			// Reads the user's name fields
			for (int j = 0; j < maxuserChlds; j++) {

				// The children also include whitespace text nodes; only the three named elements
				// are matched, and a missing one leaves its field as "".
				if (userChlds.item(j).getNodeName().equals("firstName")) {
					fNameNd = userChlds.item(j);
					fName = fNameNd.getTextContent();

				}
				if (userChlds.item(j).getNodeName().equals("lastName")) {
					lNameNd = userChlds.item(j);
					lName = lNameNd.getTextContent();
				}
				if (userChlds.item(j).getNodeName().equals("userName")) {
					uNameNd = userChlds.item(j);
					uName = uNameNd.getTextContent();
				}
			}
			// Each row lists the name attribute, first name, last name and user name, then an Edit
			// link whose editUid carries the escaped id back to index.jsp.
			sb
					.append("<tr bgcolor=\"" + c + "\">\n<td>" + escapeHtml(name)
							+ "</td>\n");
			sb.append("<td>" + escapeHtml(fName) + "</td>\n");
			sb.append("<td>" + escapeHtml(lName) + "</td>");
			sb.append("<td>" + escapeHtml(uName) + "</td></td>");
			sb
					.append("<td><a href=\"index.jsp?location=usr"
							+ "&editUid=" + escapeHtml(userId) + "\"> Edit </a></td></td>");
		}
		return (sb.toString());
	}

	/** setNodeValueByName sets the text value of a child of userConfig */
	public static void setNodeValueByName(String name, String value)
			throws ParserConfigurationException, IOException, SAXException,
			TransformerConfigurationException, TransformerException {
		Document doc = parseconfig();
		// This searches the children of the first userConfig element, whereas getNodeValueByName
		// reads the children of the first user element.
		NodeList userConfig = doc.getElementsByTagName("userConfig");
		Node cfgNode = null;
		Element config = (Element) userConfig.item(0);
		NodeList cfgChldNodes = config.getChildNodes();
		int numcfgChldNodes = cfgChldNodes.getLength();
		// Every direct child with a matching name is overwritten. If none matches, the unchanged
		// document is still passed to mapconfig.writeXML.
		for (int i = 0; i < numcfgChldNodes; i++) {
			cfgNode = cfgChldNodes.item(i);
			String cfgNodeName = cfgNode.getNodeName();
			if (cfgNodeName.equals(name)) {
				cfgNode.setTextContent(value);
			}
		}
		/** Writes out the xml document */
		mapconfig.writeXML(doc);
	}

	/** adds a user to map-config.xml */
	public void addUser(String uName, String fName, String lName, String pWord)
			throws ParserConfigurationException, IOException, SAXException,
			TransformerConfigurationException, TransformerException,
			SQLException {

		Document doc = parseconfig();
		NodeList users = doc.getElementsByTagName("userConfig");
		Node userConfig = users.item(0);
		Element user = doc.createElement("user");
		Element firstName = doc.createElement("firstName");
		Element lastName = doc.createElement("lastName");
		Element userName = doc.createElement("userName");
		Element passWord = doc.createElement("passWord");
		Text userNameT = doc.createTextNode(uName);
		Text lastNameT = doc.createTextNode(lName);
		Text firstNameT = doc.createTextNode(fName);
		Text passWordT = doc.createTextNode(pWord);
		// VMID produces an identifier intended to be unique across virtual machines; its string
		// form becomes the id that updateUser, getEditUser and userList's Edit link rely on.
		VMID userid = new VMID();
		// Children are attached in the fixed order firstName, lastName, userName, passWord; the
		// text nodes are added afterwards, which still works because all nodes belong to the same
		// document.
		user.appendChild(firstName);
		user.appendChild(lastName);
		user.appendChild(userName);
		user.appendChild(passWord);
		userName.appendChild(userNameT);
		firstName.appendChild(firstNameT);
		lastName.appendChild(lastNameT);
		passWord.appendChild(passWordT);
		// Sets an id for the user
		user.setAttribute("id", userid.toString());
		// The new user becomes the last child of the first userConfig element. Without one,
		// item(0) is null and this line throws before anything is written.
		userConfig.appendChild(user);
		writeXML(doc);

	}

	/** Updates a user in map-config.xml */
	public void updateUser(String id, String uName, String fName,
			String lName, String pWord) throws ParserConfigurationException,
			IOException, SAXException, TransformerConfigurationException,
			TransformerException, SQLException {

		// Only the first user whose id equals the argument is changed. The return after writing
		// stops the scan, and when no id matches, the file is not rewritten.
		Document doc = parseconfig();
		Element user = null;
		NodeList users = doc.getElementsByTagName("user");
		int numUsers = users.getLength();
		for (int i = 0; i < numUsers; i++) {
			user = (Element) users.item(i);
			String uId = user.getAttribute("id");
			if (uId.equals(id)) {
				NodeList userChlds = user.getChildNodes();
				int maxUserChlds = userChlds.getLength();
				Node uNameNd = null;
				Node lNameNd = null;
				Node fNameNd = null;
				Node pWordNd = null;

				// setTextContent replaces all existing content of each matched child. A field that
				// the element lacks is not created.
				for (int j = 0; j < maxUserChlds; j++) {
					if (userChlds.item(j).getNodeName().equals("userName")) {
						uNameNd = userChlds.item(j);
						uNameNd.setTextContent(uName);
					}
					if (userChlds.item(j).getNodeName().equals("firstName")) {
						fNameNd = userChlds.item(j);
						fNameNd.setTextContent(fName);
					}
					if (userChlds.item(j).getNodeName().equals("lastName")) {
						lNameNd = userChlds.item(j);
						lNameNd.setTextContent(lName);
					}
					if (userChlds.item(j).getNodeName().equals("passWord")) {
						pWordNd = userChlds.item(j);
						pWordNd.setTextContent(pWord);
					}
				}
				writeXML(doc);
				return;
			}// if
		}// for
	}// method

	/** Selects a user for editing */
	public String getEditUser(String id) throws ParserConfigurationException,
			IOException, SAXException, TransformerConfigurationException,
			SQLException, TransformerException {
		// This loop does not stop at a match, so every user carrying the given id appends its own
		// row; an unknown id returns "".
		Document config = parseconfig();
		NodeList users = config.getElementsByTagName("user");
		Element user = null;
		StringBuffer sb = new StringBuffer();
		int numUsers = users.getLength();
		// Iterate through the users
		for (int i = 0; i < numUsers; i++) {
			user = (Element) users.item(i);
			String sid = user.getAttribute("id");
			// Makes sure the id of the submitted user matches our current one
			if (sid.equals(id)) {
				// Gets all the child nodes of the user
				NodeList userChlds = user.getChildNodes();
				int maxUserChlds = userChlds.getLength();
				String fNameStr = "";
				String lNameStr = "";
				String uNameStr = "";
				Node uNameNd = null;
				Node fNameNd = null;
				Node lNameNd = null;
				// iterates through all child nodes of the user
				for (int j = 0; j < maxUserChlds; j++) {
					if (userChlds.item(j).getNodeName().equals("firstName")) {
						fNameNd = userChlds.item(j);
						fNameStr = fNameNd.getTextContent();
					}
					if (userChlds.item(j).getNodeName().equals("lastName")) {
						lNameNd = userChlds.item(j);
						lNameStr = lNameNd.getTextContent();
					}
					if (userChlds.item(j).getNodeName().equals("userName")) {
						uNameNd = userChlds.item(j);
						uNameStr = uNameNd.getTextContent();
					}
				}// second child for
				// Hidden inputs resubmit the id as mapId along with the current names, while the
				// visible cells show the same escaped values. Both password fields always start
				// empty.
				sb
						.append("<tr>\n<td><input type=\"hidden\" name=\"mapId\""
								+ " value=\""
								+ escapeHtml(id)
								+ "\"><input type=\"hidden\" name=\"fName\" value=\""
								+ escapeHtml(fNameStr) + "\">"
								+ escapeHtml(fNameStr)
								+ "</td>\n");
				sb.append("<td><input type=\"hidden\" name=\"lName\" value=\"" + escapeHtml(lNameStr) + "\">" + escapeHtml(lNameStr) + "</td></td>");
				sb.append("<td><input type=\"hidden\" name=\"uName\" value=\"" + escapeHtml(uNameStr) + "\">" + escapeHtml(uNameStr) + "</td></td>");
				sb
						.append("<td><input type=\"password\""
								+ "  name = \"pWord\" value=\"\"></td>");
				sb
						.append("<td><input type=\"password\""
								+ "  name = \"pWord2\" value=\"\"></td>");
			}// if matching id
		}// top for

		return sb.toString();
	}// edit user method

	/** Method for passing the confirmed users id for authorization */
	public static String passCheck(String userName, String pWord)
			throws ParserConfigurationException, IOException, SAXException {
		Document config = parseconfig();
		NodeList users = config.getElementsByTagName("user");
		Element user = null;
		String uNameStr = "";
		String pWordStr = "";
		String authId = "";
		int maxUsers = users.getLength();
		// iterate through the users
		for (int i = 0; i < maxUsers; i++) {
			user = (Element) users.item(i);
			// The strings are reset for each user, so a user lacking userName or passWord cannot
			// inherit the previous user's values.
			uNameStr = "";
			pWordStr = "";
			// The child list is fetched again through getChildNodes for each lookup; the count
			// taken here bounds the inner loop.
			int maxUserChlds = user.getChildNodes().getLength();
			Node uNameNd = null;
			Node pWordNd = null;

			// Goes through a users childs
			for (int j = 0; j < maxUserChlds; j++) {
				if (user.getChildNodes().item(j).getNodeName().equals(
						"userName")) {
					uNameNd = user.getChildNodes().item(j);
					uNameStr = uNameNd.getTextContent();
				}
				if (user.getChildNodes().item(j).getNodeName().equals(
						"passWord")) {
					pWordNd = user.getChildNodes().item(j);
					pWordStr = pWordNd.getTextContent();
				}
			}// second child for
			// Every user is tested and a later match overwrites authId, so when credentials
			// repeat, the last matching user wins; with no match the result is "".
			if (uNameStr.equals(userName) && pWordStr.equals(pWord)) {
				// The value comes from the first entry of the element's attribute map, taken by
				// position rather than looked up by name.
				authId = users.item(i).getAttributes().item(0).getTextContent();
			}
		}// top for
		return (authId);
	}// call method

	/** Writes the config back out to a config file. */
	public static void writeXML(Document doc)
			throws ParserConfigurationException, IOException, SAXException,
			TransformerConfigurationException, TransformerException {
		TransformerFactory transformerFactory = TransformerFactory
				.newInstance();
		// A transformer created without a stylesheet copies the DOM unchanged to the output
		// stream.
		Transformer transformer = transformerFactory.newTransformer();
		// Pipes the current dir to the xml url
		String confFile = System.getProperty("user.dir")
				+ "/webapps/maps/WEB-INF/map-config.xml";
		DOMSource source = new DOMSource(doc);
		// Opening the FileOutputStream truncates the configuration file before the transform runs,
		// and the output is encoded as UTF-8.
		PrintWriter outputStream = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(confFile), "UTF-8"));
		// The finally block closes the writer, which flushes buffered output whether or not the
		// transform throws.
		try {
			StreamResult result = new StreamResult(outputStream);
			transformer.transform(source, result);
		} finally {
			outputStream.close();
		}
	}

	/** Escapes text for use in HTML content and attribute values */
	private static String escapeHtml(String s) {
		// A null input passes through as null, which string concatenation in the callers renders
		// as the text "null".
		if (s == null) {
			return null;
		}
		// The ampersand is replaced first so entities produced by the later replacements are not
		// escaped again: "a<b" becomes "a&lt;b", not "a&amp;lt;b".
		return s.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

}
