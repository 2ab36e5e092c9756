/*
 * Stores and edits map entries in the XML file map-config.xml under webapps/maps/WEB-INF, resolved
 * against the working directory, and builds HTML fragments for listing and editing them. No state
 * is kept between calls: every reader parses the file again through parseconfig, and every change
 * rewrites the whole document through writeXML. doPost takes a multipart form, saves an uploaded
 * GIF into the directory named by the imgDir setting, then calls addMap or updateMap according to
 * the action field. Location names and ids come from the database location table through
 * dbconnect.pconnect, and every rendering method passes stored values through escapeHtml.
 */
package libmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.rmi.dgc.VMID;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class mapconfig{
	/**
	 * Returns an empty string when the request is accepted, or an error message when an uploaded
	 * file is not a GIF. Form fields are gathered into reqM in request order, and the file branch
	 * reads action, mapName, lcCodes, address and locId from whatever has been gathered so far.
	 * Those fields must therefore come before the file part; a field that is missing at that point
	 * makes toString throw NullPointerException.
	 */
	public String doPost(HttpServletRequest req, HttpServletResponse res) throws FileUploadException, Exception, ParserConfigurationException, IOException, SAXException, TransformerConfigurationException, TransformerException, SQLException{
		DiskFileItemFactory factory = new DiskFileItemFactory();
		// Parts larger than 4096 bytes are buffered on disk in /tmp instead of memory, and the
		// whole request is limited to 1000000 bytes.
		factory.setSizeThreshold(4096);
		factory.setRepository(new File("/tmp"));
		ServletFileUpload upload = new ServletFileUpload(factory);
		upload.setSizeMax(1000000);
		List fileItems = upload.parseRequest(req);
		String retValue = "";
		Iterator i = fileItems.iterator();
		String fValue = "";
		String fName = "";
		Map reqM = new HashMap();
		while (i.hasNext()){
			FileItem item = (FileItem) i.next();
			if (item.isFormField()){
				fName = item.getFieldName();
				fValue = item.getString();
				reqM.put(fName, fValue);
			}
			else{
				String fileName = item.getName();
				if (fileName != null){
					// Keeps only the last path segment, so a browser-supplied name such as
					// C:\pics\a.gif becomes a.gif and is written inside imgDir.
					fileName = FilenameUtils.getName(fileName);
				}
				// Both the declared content type and the extension must match. For example, a file
				// a.GIF sent as image/gif passes, but a.png sent as image/gif is rejected.
				if (item.getContentType().equals("image/gif") && fileName.toLowerCase().endsWith(".gif")){
					// imgDir is read from the sysConfig section of the same XML file on each
					// upload.
					String imgDir = sysconfig.getNodeValueByName("imgDir");
					item.write(new File(imgDir, fileName));
				}
				else if (!((reqM.get("action").toString()).equals("edit") && fileName.equals(""))){
					retValue = "File is not of supported Image type, only .gif image files are accepted";
				}
				String mapName = reqM.get("mapName").toString();
				String lcCodes = reqM.get("lcCodes").toString();
				String addrStr = reqM.get("address").toString();
				if ((reqM.get("action").toString()).equals("edit") && (fileName.equals(""))){
					fileName = reqM.get("fileName").toString();
				}
				// locId must be a decimal integer, otherwise NumberFormatException ends the
				// request before any change is written.
				int rqLocId = Integer.parseInt(reqM.get("locId").toString());
				// retValue is not reset inside the loop, so after one rejected file, later file
				// parts add or update nothing either.
				if ((reqM.get("action").toString()).equals("add") && retValue.equals("")){
					addMap(mapName, lcCodes, fileName, addrStr, rqLocId);
				}
				if ((reqM.get("action").toString()).equals("edit") && retValue.equals("")){
					// mapId comes from the hidden field that getEditMap writes into the edit form.
					String mapID = reqM.get("mapId").toString();
					updateMap(mapID, mapName, lcCodes, fileName, addrStr, rqLocId);
				}
			}
		}
		return retValue;
	}
	
	/**
	 * Comments are dropped and CDATA sections are merged into the surrounding text, so
	 * getTextContent returns one plain string for each element.
	 */
	private static Document parseconfig() throws ParserConfigurationException, IOException, SAXException{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setIgnoringComments(true);
		factory.setCoalescing(true); 
		DocumentBuilder parser = factory.newDocumentBuilder();
		Document config = parser.parse(new File (System.getProperty("user.dir") + "/webapps/maps/WEB-INF/map-config.xml"));
		return config;
	}
	
	/**
	 * Public entry point that exposes the parsed configuration document to other classes.
	 */
	public static Document pParseconfig() throws ParserConfigurationException, IOException, SAXException {
		Document doc = parseconfig();
		return doc;
	}
		
	/**
	 * Scans every map element in document order and returns the first whose id attribute equals
	 * GUID, or null when none matches.
	 */
	private Element getMapByGUID(String GUID) throws ParserConfigurationException, IOException, SAXException{
		Document config = parseconfig();
		NodeList maps  = config.getElementsByTagName("map");
		Element rlocation = null;
		int numLocations = maps.getLength();	
		for (int i = 0; i < numLocations; i++){
			Element map = (Element) maps.item(i);
			String sid = map.getAttribute("id");
			if (sid.equals(GUID)){
				rlocation = map;
				break;
			}
			else
				rlocation = null;
		}
		return rlocation;
	}
	
	/**
	 * Every location element must carry an integer id attribute, or parseInt throws. Returns the
	 * name of the first match, or null when none matches.
	 */
	public String getLocName(int id) throws ParserConfigurationException, IOException, SAXException{
		Document config= parseconfig() ;
		NodeList locations = config.getElementsByTagName("location");
		String rname = null;
		int numLocations = locations.getLength();
		for(int i=0; i<numLocations; i++){
			Element location = (Element)locations.item(i);
			int sid = Integer.parseInt(location.getAttribute("id"));
			if (sid == id){
				rname = location.getAttribute("name");
				break;
			}
		}
		return rname;
	}
		
	/**
	 * Gets the location name from the database. With no row it stays empty, and with several rows
	 * the last row wins. Only the first map whose id matches is changed, and the file is written
	 * only in that case, so an unknown id leaves the file untouched.
	 */
	public void updateMap(String id, String mapName, String lcCodesStr, String imageFileStr, String addrStr, int locId) throws ParserConfigurationException, IOException, SAXException, TransformerConfigurationException, TransformerException, SQLException{
		Document doc = parseconfig();
		String sql = "select location_name from location where location_id=" + locId;
		ResultSet rset = dbconnect.pconnect(sql);
		String locName = "";
		while (rset.next()) {
			locName = rset.getString(1);
		}
		NodeList maps = doc.getElementsByTagName("map");
		int numMaps = maps.getLength();
		for(int i=0; i<numMaps; i++){
			Element map =(Element)maps.item(i);
			String mId = map.getAttribute("id");
			if (mId.equals(id)){
				map.setAttribute("name", mapName);
				NodeList mapChlds = map.getChildNodes();
				int maxMapChlds = mapChlds.getLength();
				Node lcCodesNd = null;
				Node imgFileNd = null;
				Node addrNd = null;
				Element location = null;
				for (int j = 0; j < maxMapChlds; j++) {
					// Children that share the name location are all updated, so a map holding two
					// location elements gets both rewritten.
					if (mapChlds.item(j).getNodeName().equals("location") && (mapChlds.item(j).getNodeType() != Node.TEXT_NODE)){
						location = (Element) mapChlds.item(j);
						location.setAttribute("name", locName);
						String locIdStr = Integer.toString(locId);
						location.setAttribute("id", locIdStr);
					}	
					if (mapChlds.item(j).getNodeName().equals("lccodes")){
						lcCodesNd = mapChlds.item(j);
						// setTextContent replaces every existing child of the node with a single
						// text node holding the new value.
						lcCodesNd.setTextContent(lcCodesStr);
					} 
					if (mapChlds.item(j).getNodeName().equals("imgfile")){
						imgFileNd = mapChlds.item(j);
						imgFileNd.setTextContent(imageFileStr);
					}
					if (mapChlds.item(j).getNodeName().equals("address")){
						addrNd = mapChlds.item(j);
						addrNd.setTextContent(addrStr);
					}
				}
			// Written inside the matching branch, so the file is saved once and the loop then
			// stops.
			writeXML(doc);
			break;
			}
		}
	return;	
	}
		
	/**
	 * The new map is appended under the first mapConfig element, and parseconfig throws if the
	 * file lacks one; a missing mapConfig gives a null node and a NullPointerException at
	 * appendChild.
	 */
	public void addMap( String mapName, String lcCodes, String imgFile, String addrStr,int locId) throws ParserConfigurationException, IOException, SAXException, TransformerConfigurationException, TransformerException, SQLException{
		Document doc = parseconfig();
		NodeList maps = doc.getElementsByTagName("mapConfig");
		Node mapConfig = maps.item(0);
		Element map = doc.createElement("map");
		Element location = doc.createElement("location");		
		Element lccodes = doc.createElement("lccodes");
		Element imgfile = doc.createElement("imgfile");
		Element addrE = doc.createElement("address");
		Text lccodesT = doc.createTextNode(lcCodes);
		Text imgfileT = doc.createTextNode(imgFile);
		Text addrT = doc.createTextNode(addrStr);
		// The VMID string becomes the map id that the edit and remove links later match, so each
		// added map receives a new identifier.
		VMID mapid = new VMID();
		String sql = "select location_name from location where location_id=" + locId;
		ResultSet rset = dbconnect.pconnect(sql);
		String locName = "";
		while (rset.next()) {
			locName = rset.getString(1);
		}
		// Child order is location, lccodes, imgfile, address; readers locate children by name, so
		// the order matters only for the file's layout.
		map.appendChild(location);	
		map.appendChild(lccodes);
		map.appendChild(imgfile);
		map.appendChild(addrE);
		imgfile.appendChild(imgfileT);
		lccodes.appendChild(lccodesT);
		addrE.appendChild(addrT);
		map.setAttribute("id", mapid.toString());
		map.setAttribute("name", mapName);
		location.setAttribute("name", locName);
		location.setAttribute("id", Integer.toString(locId));
		mapConfig.appendChild(map);
		writeXML(doc);
	}
	
	/**
	 * Replaces the whole configuration file with a fresh root holding mapConfig, sysConfig and
	 * userConfig. It builds one map for each row of the location table and copies some values over
	 * from the current file.
	 */
	public void createInitConfig(String dbServerStr, String dbUserStr, String dbUserPassStr, String imgDirStr
			,String dbPortStr ,String dbSIDStr) throws ParserConfigurationException, IOException, SAXException, TransformerConfigurationException, TransformerException, SQLException{
		String sql = "select location_id, location_name from location";
		ResultSet rset = dbconnect.pconnect(sql);
		// The current file must be parsed before writeXML at the end overwrites it, because
		// userConfig is copied from this document.
		Document oldConfig = parseconfig();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setIgnoringComments(true);
		factory.setCoalescing(true); 
		DocumentBuilder docBuilder = factory.newDocumentBuilder();
		Document config = docBuilder.newDocument();
		Element root = config.createElement("root");
		Element mapConfig = config.createElement("mapConfig");
		Element sysConfig = config.createElement("sysConfig");
		Element dbSIDEl = config.createElement("dbSID");
		Element dbPortEl = config.createElement("dbPort");
		Element dbServerEl = config.createElement("dbServer");
		Element dbUserEl = config.createElement("dbUser");
		Element dbUserPassEl = config.createElement("dbUserPass");
		Element imgDirEl = config.createElement("imgDir");
		Text dbServerT = config.createTextNode(dbServerStr);
		Text dbSIDT = config.createTextNode(dbSIDStr);
		Text dbPortT = config.createTextNode(dbPortStr);
		Text dbUserT = config.createTextNode(dbUserStr);
		Text dbUserPassT = config.createTextNode(dbUserPassStr);
		Text imgDirT = config.createTextNode(imgDirStr);
		config.appendChild(root);
		root.appendChild(mapConfig);
		root.appendChild(sysConfig);
		sysConfig.appendChild(dbServerEl);
		sysConfig.appendChild(dbSIDEl);
		sysConfig.appendChild(dbPortEl);
		sysConfig.appendChild(dbUserEl);
		sysConfig.appendChild(dbUserPassEl);
		sysConfig.appendChild(imgDirEl);
		dbServerEl.appendChild(dbServerT);
		dbSIDEl.appendChild(dbSIDT);
		dbPortEl.appendChild(dbPortT);
		dbUserEl.appendChild(dbUserT);
		dbUserPassEl.appendChild(dbUserPassT);
		imgDirEl.appendChild(imgDirT);
		// These two settings are re-read from the current file, and each getNodeValueByName call
		// parses it again; a missing setting is copied as an empty element.
		for (String keep : new String[] {"googleMapsKey", "address"}) {
			Element keepEl = config.createElement(keep);
			keepEl.appendChild(config.createTextNode(sysconfig.getNodeValueByName(keep)));
			sysConfig.appendChild(keepEl);
		}
		// importNode makes a deep copy, because nodes cannot be appended across documents. The
		// current file must contain a userConfig element.
		root.appendChild(config.importNode(oldConfig.getElementsByTagName("userConfig").item(0), true));
		String empty = "";
		Text emptyT = config.createTextNode(empty);
		// Each location row yields a map named after its location, with a new VMID id and the
		// row's location_id and name on its location child.
		while (rset.next()) {
			Element map = config.createElement("map");
			Element location = config.createElement("location");		
			Element lccodes = config.createElement("lccodes");
			Element imgfile = config.createElement("imgfile");
			VMID mapid = new VMID();
			mapConfig.appendChild(map);
			map.appendChild(lccodes);
			lccodes.appendChild(emptyT);
			map.appendChild(imgfile);
			imgfile.appendChild(emptyT);
			map.appendChild(location);
			location.appendChild(emptyT);
			map.appendChild(config.createElement("address"));
			map.setAttribute("name", rset.getString(2));
			map.setAttribute("id", mapid.toString());
			location.setAttribute("name", rset.getString(2));
			location.setAttribute("id", rset.getString(1));
		}
		writeXML(config);
	}
	
	/**
	 * location_id is parsed as an int for every row, and the option whose id equals the argument
	 * is marked selected. The returned markup is inserted unescaped by getEditMap.
	 */
	public String locSelect(int id) throws ParserConfigurationException, IOException, SAXException, TransformerConfigurationException, TransformerException, SQLException{
		StringBuffer sb = new StringBuffer();
		String sql = "select location_id, location_name from location";
		ResultSet rset = dbconnect.pconnect(sql);
		sb.append("<select name=\"locId\">");
		while(rset.next()) {
			if (id == Integer.parseInt(rset.getString(1)))
				sb.append("<option selected value =\"" + escapeHtml(rset.getString(1)) + "\">" + escapeHtml(rset.getString(2)) + "</opton>");
			else
				sb.append("<option value =\"" + escapeHtml(rset.getString(1)) + "\">" + escapeHtml(rset.getString(2)) + "</opton>");
		}
		sb.append("</select>");
		return sb.toString();
	}
		
	/**
	 * Builds one table row per map in document order, and any child element that is missing shows
	 * as empty.
	 */
	public String locList(HttpServletRequest request) throws ParserConfigurationException, IOException, SAXException, TransformerConfigurationException, TransformerException{
		StringBuffer sb = new StringBuffer();
		Document doc = parseconfig();
		NodeList maps = doc.getElementsByTagName("map");
		int numMaps = maps.getLength();
		for (int i = 0; i < numMaps; i++){
			String c1 = "#FFFFFF";
			String c2 = "#b2f4cc";
			String c;
			// Even indexes get white and odd indexes get #b2f4cc; for example, maps 0, 1 and 2 get
			// white, green and white.
			if (i%2==0)
				c = c1;
			else
				c = c2;
			Element map = (Element) maps.item(i);
			String mapName = map.getAttribute("name");
			String mapId = map.getAttribute("id");
			NodeList mapChlds = map.getChildNodes();
			String lcCodesStr = "";
			String imgFileStr = "";
			String addrStr = "";
			String locName = "";
			String locId = "";
			int maxMapChlds = mapChlds.getLength();	
			Node lcCodesNd = null;
			Node imgFileNd = null;
			Node addrNd = null;
			Element location = null;
			for (int j = 0; j < maxMapChlds; j++) {
				if (mapChlds.item(j).getNodeName().equals("location") && (mapChlds.item(j).getNodeType() != Node.TEXT_NODE)){
					location = (Element) mapChlds.item(j);
					locName = location.getAttribute("name");
					locId = location.getAttribute("id");
				}
				if (mapChlds.item(j).getNodeName().equals("lccodes")){
					lcCodesNd = mapChlds.item(j);
					lcCodesStr = lcCodesNd.getTextContent();
				}
				if (mapChlds.item(j).getNodeName().equals("imgfile")){
					imgFileNd = mapChlds.item(j);
					imgFileStr = imgFileNd.getTextContent();
				}
				if (mapChlds.item(j).getNodeName().equals("address")){
					addrNd = mapChlds.item(j);
					addrStr = addrNd.getTextContent();
				}
			}
			sb.append("<tr bgcolor=\"" + c + "\">\n" +"<td>" + escapeHtml(mapName) + "</td>\n");
			sb.append("<td>" + escapeHtml(locName) + "</td>\n");
			sb.append("<td>" + escapeHtml(imgFileStr) + "</td>");
			sb.append("<td>" + escapeHtml(lcCodesStr) + "</td></td>");
			sb.append("<td>" + escapeHtml(addrStr) + "</td></td>");
			// The Edit and Remove links pass the map id back to index.jsp as editId or rmId.
			sb.append("<td><a href=\"index.jsp?location=map&editId=" + escapeHtml(mapId) + "\"> Edit </a></td></td>");
			sb.append("<td><a href=\"index.jsp?location=map&rmId=" + escapeHtml(mapId) + "\"> Remove </a></td></td>");
		}
		return sb.toString();
	}
	
	
	/**
	 * Only the first map with a matching id is removed, and the file is rewritten only when a
	 * match is found. removeChild throws if that map is not a direct child of the first mapConfig
	 * element.
	 */
	public void removeMap(String id) throws ParserConfigurationException, IOException, SAXException, TransformerConfigurationException, TransformerException{
		Document doc = parseconfig();
		NodeList maps = doc.getElementsByTagName("map");
		NodeList mapcfg = doc.getElementsByTagName("mapConfig");
		Node mapcfgN = mapcfg.item(0);
		int numMaps = maps.getLength();
		for(int i=0; i<numMaps; i++){
			Element map =(Element)maps.item(i);
			String mId = map.getAttribute("id");
			if (mId.equals(id)){
				mapcfgN.removeChild(map);
				writeXML(doc);
				break;
			}
		}
	}
	
	/**
	 * Returns the input cells of the edit form for the matching map, or an empty string when no
	 * map has that id.
	 */
	public String getEditMap(String id) throws ParserConfigurationException, IOException, SAXException, TransformerConfigurationException, SQLException, TransformerException{
		Document config = parseconfig();
		NodeList maps  = config.getElementsByTagName("map");
		StringBuffer sb = new StringBuffer();
		int numMaps = maps.getLength();	
		for (int i = 0; i < numMaps; i++){
			Element map = (Element) maps.item(i);
			String sid = map.getAttribute("id");
			String mapName = map.getAttribute("name");
			if (sid.equals(id)){
				NodeList mapChlds = map.getChildNodes();
				int maxMapChlds = mapChlds.getLength();	
				String  imgFileStr = "";
				String lcCodesStr = "";
				String addressStr = "";
				String locId = "";
				Node lcCodesNd = null;
				Node imgFileNd = null;
				Node addrNd = null;
				Element location = null;
				String locSelect = "";
				for (int j = 0; j < maxMapChlds; j++) {
					if (mapChlds.item(j).getNodeName().equals("location") && (mapChlds.item(j).getNodeType() != Node.TEXT_NODE)){
						location = (Element) mapChlds.item(j);
						locId = location.getAttribute("id");
						// locId must be an integer, or parseInt throws; a database query runs each
						// time a location child is met.
						locSelect = locSelect(Integer.parseInt(locId));
					}
					if (mapChlds.item(j).getNodeName().equals("lccodes")){
						lcCodesNd = mapChlds.item(j);
						lcCodesStr = lcCodesNd.getTextContent();
					}
					if (mapChlds.item(j).getNodeName().equals("imgfile")){
						imgFileNd = mapChlds.item(j);
						imgFileStr = imgFileNd.getTextContent();
					}
					if (mapChlds.item(j).getNodeName().equals("address")){
						addrNd = mapChlds.item(j);
						addressStr = addrNd.getTextContent();
					}
				}
				// The hidden fileName keeps the current image, so doPost can keep it when no new
				// file is chosen, and the hidden mapId tells updateMap which entry to change.
				sb.append("<tr>\n" +"<td>" 
				+ "<input type=\"hidden\" name=\"fileName\" value=\"" + escapeHtml(imgFileStr) + "\">"
				+ "<input type=\"hidden\" name=\"mapId\" value=\"" + escapeHtml(id) + "\">"
				+ "<input type=\"text\" name=\"mapName\" value=\"" + escapeHtml(mapName) + "\">" + "</td>\n");
				sb.append("<td>" + locSelect + "</td>\n");
				sb.append("<td>" + "<input type=\"text\" name=\"lcCodes\"" + "value=\"" + escapeHtml(lcCodesStr) + "\">" + "</td></td>");
				sb.append("<td>" + "<input type=\"text\"  name = \"address\" value=\"" + escapeHtml(addressStr) + "\"></td>");
				sb.append("<td>" + "<input type=\"file\"  name = \"imgFile\" value=\"" + escapeHtml(imgFileStr) + "\"></td>");
			}
		}
		return sb.toString();
	}
	
	/**
	 * Returns null for null input and otherwise replaces five characters; for example, a<b&"c"
	 * becomes a&lt;b&amp;&quot;c&quot;.
	 */
	public static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuffer out = new StringBuffer(s.length());
		for (int k = 0; k < s.length(); k++) {
			char ch = s.charAt(k);
			switch (ch) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(ch);
			}
		}
		return out.toString();
	}
	
	 /**
	  * Serialises the document with an identity Transformer in UTF-8, overwriting map-config.xml
	  * completely.
	  */
	 public static void writeXML(Document doc) throws ParserConfigurationException, IOException, SAXException, TransformerConfigurationException, TransformerException  {
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		String confFile = System.getProperty("user.dir")  + "/webapps/maps/WEB-INF/map-config.xml";
		DOMSource source = new DOMSource(doc);
		// Opening FileOutputStream truncates the file at once, so a failing transform leaves it
		// partly written. The finally block still closes the stream.
		PrintWriter outputStream = new PrintWriter(new OutputStreamWriter(new FileOutputStream(confFile), "UTF-8"));
		try {
			StreamResult result = new StreamResult(outputStream);
			transformer.transform(source, result);
		} finally {
			outputStream.close();
		}
	}

}
