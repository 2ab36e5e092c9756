/*
 * Builds an HTML page for one bibliographic record. getMap runs two queries through dbconnect: one
 * for rows joining title, call number, location and record segments, and one for link rows from
 * elink_index. From these it emits a details table, a map image per location and, when a location
 * has a configured address, a directions form with its map script. get300 rebuilds each location's
 * MARC record and extracts its 300 field text, which decides whether the disc image is shown.
 * getImageFile, hasMap and getAddress all read the location groups that getCfgNode takes from the
 * mapconfig document, matching call number prefixes against lccodes entries.
 */
package libmap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.marc4j.MarcReader;
import org.marc4j.MarcStreamReader;
import org.marc4j.marc.DataField;
import org.marc4j.marc.Record;
import org.marc4j.marc.Subfield;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class mapEngine {

	public String  getMap(int bibId) throws
	javax.xml.parsers.ParserConfigurationException,
	IOException, SAXException, javax.xml.transform.TransformerConfigurationException,
	javax.xml.transform.TransformerException, SQLException{

		String recSqlElink = "select elink_index.link, elink_index.link_text from elink_index"
		    + "   where elink_index.record_id = " + bibId; 

		// Rows are sorted by location and then seqnum, and get300 relies on that order to join
		// each location's record segments. A location therefore repeats once per segment.
		String recSql =   "select unique d.location_id, d.location_display_name, a.title_brief, a.author, c.display_call_no, f.record_segment, f.seqnum "
						+ "from bib_text a inner join BIB_MFHD b on "
						+ " a.bib_id = b.bib_id inner join BIB_DATA  f on a.bib_id = f.bib_id "
						+ "inner join MFHD_MASTER c on b.mfhd_id = c.mfhd_id "
						+ "inner join  LOCATION d on d.location_id = c.location_id "
						+ "where a.bib_id ="
						+ bibId
						+ " order by location_id,seqnum";


		StringBuffer sb = new StringBuffer();
		ResultSet rset = dbconnect.pconnect(recSql);
		ResultSet rsetElink = dbconnect.pconnect(recSqlElink);
		// get300 reads rset to its end, so the cursor must be rewound before the loop below. The
		// CachedRowSet from dbconnect is scrollable, which makes that possible.
		Map s300Map = get300(rset);
		
		
		int locIdPrev = 0;
		int locId = 0;
		boolean print = false;
		// Rewind cursor before reading rows
		rset.beforeFirst();
	    String link = "";
	    String linkText = "";
	    // Only the last link row is kept: with rows (a, A) and (b, B), link ends as b and linkText
	    // as B. With no rows, both keep their initial values and no link row is written.
	    rsetElink.beforeFirst();
	    int count = 0;
	    int mapCnt = 0;
	    while (rsetElink.next()) {
	    	link = rsetElink.getString(1);
	    	linkText = rsetElink.getString(2);
	    	
	    }
	    while (rset.next()) {
			// locIdPrev takes the previous row's id, so locId != locIdPrev holds on the first row
			// of each location run. For ids 5, 5, 7 the test gives true, false, true.
			if (locId != 0) {
				locIdPrev = locId;
			}

			// Column 1 must be numeric text. The same string is the key into s300Map, which get300
			// filled from column 1 of these rows.
			locId = Integer.parseInt(rset.getString(1));
			String s300Str = s300Map.get(rset.getString(1)).toString();
			String locname = rset.getString(2);
			String title = rset.getString(3);
			String author = rset.getString(4);
			String call = rset.getString(5);
			// Nulls become empty strings so the HTML rows and the call number prefix tests in
			// getImageFile and hasMap do not fail on them.
			if (locname == null) {
				locname = "";
			}
			if (title == null) {
				title = "";
			}
			if (author == null) {
				author = "";
			}
			if (call == null) {
				call = "";
			}
			String imgFile = "";

	         // The head with the directions script is written at most once. mapCnt only becomes 1
	         // further down in the same pass, inside the identical test.
	         if (getAddress(locId)  != null &&  mapCnt == 0 ){

					sb.append ("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\n");
					sb.append ("\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n");
					sb.append ("<html xmlns=\"http://www.w3.org/1999/xhtml\">\n");
					sb.append ("<head>\n");
					sb.append ("<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\"/>\n");
					sb.append ("<title>LibMap Beta</title>\n");
					sb.append ("<script src=\"http://maps.google.com/?file=api&amp;v=2.x&amp;key="
							+ sysconfig.getNodeValueByName("googleMapsKey")
							+ "\"");
					sb.append (" type=\"text/javascript\"></script>\n");
					sb.append ("<style type=\"text/css\">\n" );
					sb.append ("body {\n");
					sb.append ("font-family: Verdana, Arial, sans serif;\n");
					sb.append (   "font-size: 11px;\n" );
					sb.append ("margin: 2px;\n" );
					sb.append ("}\n");
			    	sb.append  ("table.directions th {\n");
			    	sb.append  ("background-color:#EEEEEE;\n");
					sb.append   ("}\n");
					sb.append  ("img {\n");
					sb.append  ("color: #000000;\n");
					sb.append  ("\t      \n}");
					sb.append  ("</style>\n" );
					sb.append  ("<script type=\"text/javascript\">\n");
					sb.append  ("var map;\n");
					sb.append  ("var gdir;\n");
					sb.append  ("var geocoder = null;\n");
					sb.append  ("var addressMarker;\n");


					sb.append  ("function initialize() {\n");
					sb.append  ("if (GBrowserIsCompatible()) {\n");
					sb.append  ("map = new GMap2(document.getElementById(\"map_canvas\"));\n");
					sb.append  ("gdir = new GDirections(map, document.getElementById(\"directions\"));\n");
					sb.append  ("GEvent.addListener(gdir, \"load\", onGDirectionsLoad);\n");
					sb.append  ("GEvent.addListener(gdir, \"error\", handleErrors);\n");
					// The initial route runs from the configured address to this location's
					// address; the form written later offers the same pair for editing.
					sb.append ("setDirections(\""
							+ sysconfig.getNodeValueByName("address")
							+ "\", \""
						    + getAddress(locId)
						    + "\", \"en_US\");\n");
		           sb.append  	("}\n");
		           sb.append  ("}\n");

					sb.append  ("function setDirections(fromAddress, toAddress, locale) {\n");
					sb.append  (" gdir.load(\"from: \" + fromAddress + \" to: \" + toAddress,\n");
					sb.append  ("{ \"locale\": locale });\n");
					sb.append  ("}\n");


					sb.append  ("function handleErrors(){\n");
					// Each known directions status code gets its own alert, and any other code
					// falls through to the generic message.
					sb.append  ("if (gdir.getStatus().code == G_GEO_UNKNOWN_ADDRESS)\n");
					sb.append  ("alert(\"No corresponding geographic location could be found for one of the specified addresses. This may be due to the fact that the address is relatively new, or it may be incorrect." +
									  "Error code: \" + gdir.getStatus().code);\n");
					sb.append  ("\t   else if (gdir.getStatus().code == G_GEO_SERVER_ERROR)\n");
					sb.append  ("alert(\"A geocoding or directions request could not be successfully processed, yet the exact reason " +
									  "for the failure is not known. Error code:\" + gdir.getStatus().code);\n");
					sb.append  (" else if (gdir.getStatus().code == G_GEO_MISSING_QUERY)\n");
					sb.append  ("alert(\"The HTTP q parameter was either missing or had no value. ");
					sb.append  ("For geocoder requests, this means that an empty address was specified as input. For directions requests, " +
									  "this means that no query was specified in the input. Error code: \" + gdir.getStatus().code);\n");
					sb.append  ("   else if (gdir.getStatus().code == G_GEO_BAD_KEY)\n");
					sb.append  ("alert(\"The given key is either invalid or does not match the domain for which it was given.  Error code: \" + gdir.getStatus().code);\n");
					sb.append  ("else if (gdir.getStatus().code == G_GEO_BAD_REQUEST)\n");
					sb.append  ("alert(\"A directions request could not be successfully parsed. Error code: \" + gdir.getStatus().code);\n");
			        sb.append  ("else alert(\"An unknown error occurred.\");\n");
					sb.append ("}\n");

					sb.append ("function onGDirectionsLoad(){\n " );
					sb.append  ("}\n");
					sb.append  ("</script>\n");
					sb.append  ("</head>\n");
					// initialize runs on load and looks up map_canvas and directions, the two divs
					// written with the form further below.
					sb.append  ("<body onload=\"initialize()\" onunload=\"GUnload()\">\n");

         }
    else {
	    // Without an address, the page gets a bare html and body opening, and only on the first
	    // row.
	    if (rset.isFirst()) {
	         sb.append("<html><body>");
	    }
    }

		    // Resolved from this location's config groups and this row's call number; it is used
		    // only when the item image row is written.
		    imgFile = getImageFile(locId, call);

		    // Title, author, call number and link come from the first row only. Later rows add
		    // images and, at most once, the form, but no new details.
		    if (!print) {
					sb.append("<table border =\"0\" cellpading=\"5\" cellspacing=\"1\" style='font-family: Helvetica; font-size: 10pt; border: 1 solid #800000'>");
					sb.append("<tr><td><strong>Location</strong></td><td>" + escapeHtml(locname) + "<td></tr>");
					sb.append("<tr><td><b>Title</b></td><td>" + escapeHtml(title) + "<td></tr>");
					sb.append("<tr><td><b>Author</b></td><td>" + escapeHtml(author) + "<td></tr>");
					sb.append("<tr><td><b>Call Number</b></td><td>" + escapeHtml(call) + "<td></tr>");
					// The link row needs a non-empty link and a non-null text.
					if (link != null &&  !link.equals("") && linkText != null) {
						sb.append ("<tr><td><a href=\"" + escapeHtml(link) + "\">" + escapeHtml(linkText) + "</a><td></tr>");
					}
					print = true;
		   }

			if (locId != locIdPrev) {
				// hasMap is asked only on the first row of a location. count numbers only the
				// images actually shown, so Item 1 and Item 2 follow the locations that have one.
				if (hasMap(locId, call) ) {
						count = count + 1;
					    sb.append ("<tr><td><b>Item " + count + "</b><tr><td colspan=\"4\"><img src=\"/maps/img/" + imgFile + "\"><td></tr>");
			     }
			}

		    //display form only once, and only if we have an address
			if (getAddress(locId)  != null &&  mapCnt == 0 ){
				    sb.append("<div id=\"map\" style=\"width: 500px; height: 50px\"></div>");
					sb.append("<form action=\"#\" onsubmit=\"setDirections(this.from.value, this.to.value, this.locale.value); return false\">");
					sb.append("<table>" );
					sb.append("<tr><th align=\"right\">From:&nbsp;</th>");
					sb.append("<td><input type=\"text\" size=\"40\" id=\"fromAddress\" name=\"from\"" );
					sb.append("value=\"" + sysconfig.getNodeValueByName("address") + "\"/></td>");
				    sb.append("<th align=\"right\">&nbsp;&nbsp;To:&nbsp;</th>");
					sb.append("<td align=\"right\"><input type=\"text\" size=\"40\" id=\"toAddress\" name=\"to\"" );
					sb.append("value=\"" + getAddress(locId) + "\" /></td></tr>");
					sb.append("<tr><th>Language:&nbsp;</th>" );
					sb.append("<td colspan=\"3\"><select id=\"locale\" name=\"locale\">" );
					sb.append("<option value=\"en\" selected>English</option>");
					sb.append("<option value=\"fr\">French</option>");
					sb.append("<option value=\"de\">German</option>");
					sb.append("<option value=\"ja\">Japanese</option>");
					sb.append("<option value=\"es\">Spanish</option>");
					sb.append("</select>" );
					sb.append("<input name=\"submit\" type=\"submit\" value=\"Get Directions!\" />" );
					sb.append("</td></tr>" );
					sb.append("</table>");
					sb.append("</form>");
					sb.append("<br/>");
					sb.append("<table class=\"directions\">");
					sb.append("<tr><th>Formatted Directions</th><th>Map</th></tr>");
					sb.append("<tr>");
					// These ids must match the ones initialize passes to getElementById, or the
					// directions and the map have nowhere to render.
					sb.append("<td valign=\"top\"><div id=\"directions\" style=\"width: 275px\"></div></td>");
					sb.append("<td valign=\"top\"><div id=\"map_canvas\" style=\"width: 400px; height: 400px\"></div></td>");
					sb.append("</tr>");
					// Setting mapCnt here also suppresses the head block on later rows.
					mapCnt = mapCnt + 1;
			}


			//check for CD or DVD and set map image accordingly
			if (locId != locIdPrev && (s300Str.contains("DVD") || s300Str.contains("CD"))) {
				// Disc formats use the image configured for location id 2, with an empty call
				// number, once per location.
				String imgFile300 = getImageFile(2, "");
				// Shown once per location run, after the item image. contains matches substrings,
				// so a 300 text such as 1 CD-ROM also qualifies.
				sb.append ("<tr><td colspan=\"4\"><img src=\"/maps/img/" + imgFile300 + "\"><td></tr>");
			}
				// The details table stays open until the last row, which closes it together with
				// the page.
				if (rset.isLast()) {
				sb.append("</table></body></html>");
			}
		}
		// With no record rows the loop never runs and the result is an empty string.
		String html = sb.toString();
		return html;


	}

	// Escapes characters that have a meaning in HTML markup
	private static String escapeHtml(String value) {
		// Null passes through unchanged; getMap only calls this with values already defaulted or
		// checked for null.
		if (value == null) {
			return null;
		}
		// The builder is sized for the unescaped text and grows with each replacement, e.g. A&B
		// becomes A&amp;B.
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}


    /**
     * Maps each location id string to the joined subfield text of the 300 fields in that
     * location's MARC record, leaving rset after its last row.
     */
    private Map get300(ResultSet rset) throws IOException, SQLException {
		String fieldData = "";
		String recData = "";
		// Holds one id per location run, in the order met, with room for 200 runs.
		String[] locId = new String[200];
		String dynId = "";
		int numRecs = 0;
		Map MarcMap = new HashMap();
		Map fieldDataMap = new HashMap();
		//Format and load marc records into MarcMap, one per location
		while( rset.next() ) {

			// The first row always starts a run because dynId holds no id yet. A run's column 6
			// segments are appended until the id changes.
			if (dynId.equals(rset.getString(1))) {
				recData += rset.getString(6);
			}else {
				// Stores the finished run; this is skipped on the first row, when nothing has been
				// collected.
				if(!recData.equals("")) {
				 MarcMap.put(dynId, recData );
				}
				recData = "";
				recData += rset.getString(6);
				dynId = rset.getString(1);
				locId[numRecs] =  rset.getString(1);
				numRecs++;
			}
			// The last run is never followed by an id change, so it is stored here.
			if (rset.isLast()) {
				MarcMap.put(dynId, recData);
			}

		}
		//Loop through recData entries and retrieve 300 Field
		for (int i = 0; i < numRecs; i++) {
			fieldData = "";
			// ISO8859_1 turns each char of the joined segments back into one byte for the MARC
			// stream reader.
			InputStream input = new ByteArrayInputStream(MarcMap.get(locId[i]).toString().getBytes("ISO8859_1"));
			MarcReader reader = new MarcStreamReader(input);
				while (reader.hasNext()) {
				Record record = reader.next();
			  	List fields = record.getDataFields();
			  	// Use a iterator to get each field of the record.
			  	Iterator iMRC = fields.iterator();
			  	while (iMRC.hasNext()) {
					DataField field  = (DataField) iMRC.next();
					// Only tag 300 counts, and its subfields are joined with no separator, e.g. 1
					// DVD (90 min.) : and sound give 1 DVD (90 min.) :sound.
					if(field.getTag().equals("300")) {
					  List subfields = field.getSubfields();
					// use a iterator to get specific feild(s).
					  Iterator jMRC = subfields.iterator();
					  while (jMRC.hasNext()) {
						Subfield subfield = (Subfield) jMRC.next();
								fieldData += subfield.getData();
					   }
				     }
				}
		    }
		    // A location whose record has no 300 field maps to an empty string.
		    fieldDataMap.put(locId[i],fieldData );
		}
		return fieldDataMap;

    }

	/**
	 * Returns the parent of every location element whose id attribute equals locId, in document
	 * order. These parents are the groups whose lccodes, imgfile and address children the other
	 * lookups read. The first pass only counts matches to size the array, which is empty when none
	 * match, and a non-numeric id throws NumberFormatException.
	 */
	Node[] getCfgNode(int locId) throws javax.xml.parsers.ParserConfigurationException,
	IOException, SAXException {

		Document doc = mapconfig.pParseconfig();
		NodeList location = doc.getElementsByTagName("location");
		int maxLoc = location.getLength();
		int cnt = 0;
		int fmax = 0;

		for (int tst = 0; tst < maxLoc; tst++) {
			Element loct = (Element) location.item(tst);
			int chkId = Integer.parseInt(loct.getAttribute("id"));
			if (chkId == locId) {
				fmax++;
			}
	    }

		Node[] rNodelst = new Node[fmax];

		for (int i = 0; i < maxLoc; i++) {
			Element loc = (Element) location.item(i);
			int chkId = Integer.parseInt(loc.getAttribute("id"));
			if (chkId == locId) {
				 rNodelst[cnt] = location.item(i).getParentNode();
				 cnt++;
			}
		}

		return rNodelst;

    }

	/**
	 * Walks each group's children in order, remembering the latest lccodes and testing it at every
	 * imgfile against the same-length prefix of the call number. Codes of two or more characters
	 * return their image at once on a match, e.g. lccodes QA76 with call QA76.73.
	 */
	private String getImageFile(int locId, String call)
										throws javax.xml.parsers.ParserConfigurationException,
										IOException, SAXException {

		Node[] nodeLst = getCfgNode (locId);
		int maxNodes = nodeLst.length;
		String lcCodes = "";
		String imgFile = "";
		String testCall = "";
		String tmpImgFile = "";

		for (int i = 0; i < maxNodes; i++) {
			Node gNode = nodeLst[i];
			NodeList gNodechlds = gNode.getChildNodes();
		 	int maxChlds = gNodechlds.getLength();
		 	for (int j = 0; j < maxChlds; j++) {
  		 		// Children whose text content is empty are ignored.
  		 		if (!gNodechlds.item(j).getTextContent().equals("")) {
				     if (gNodechlds.item(j).getNodeName().equals("lccodes")) {
				    	  lcCodes = gNodechlds.item(j).getTextContent();
				     }
				     if (gNodechlds.item(j).getNodeName().equals("imgfile")) {
				    	  tmpImgFile = gNodechlds.item(j).getTextContent();

				    	  int lcClen = lcCodes.length();

				    	  if (lcClen  > 2 ){
				    		  // Math.min keeps substring in range when the call number is shorter
				    		  // than the code.
				    		  testCall = call.substring(0, Math.min(lcClen, call.length()));
				    		  if (lcCodes.equals(testCall)) {
								return tmpImgFile;
							  }
				    	  }
						  if (lcClen  == 2 ){
							  testCall = call.substring(0, Math.min(lcClen, call.length()));
							  if (lcCodes.equals(testCall)) {
								return tmpImgFile;
							  }
						  }

						  // Codes shorter than two characters are kept only as a fallback, and a
						  // later match replaces them. A call number shorter than lccodes matches none.
						  testCall = call.substring(0, Math.min(lcClen, call.length()));
						  if (lcCodes.equals(testCall )) {
						      imgFile = tmpImgFile;
						  }
  				     }
  		       }
        	}
        }
		// Returns the last short-code fallback or, when nothing matched, the initial empty string.
		return imgFile;

    }

	/**
	 * Decides whether getMap writes an item image row for this location.
	 */
	private boolean  hasMap(int locId, String call)
						throws javax.xml.parsers.ParserConfigurationException,
						IOException, SAXException {

		Node[] nodeLst = getCfgNode (locId);
		int maxNodes = nodeLst.length;
		String lcCodes = "";
		boolean hasMap = false;

		for (int i = 0; i < maxNodes; i++) {
			Node gNode = nodeLst[i];
			NodeList gNodechlds = gNode.getChildNodes();
			int maxChlds = gNodechlds.getLength();
			for (int j = 0; j < maxChlds; j++) {
				if (!gNodechlds.item(j).getTextContent().equals("")) {
				     if (gNodechlds.item(j).getNodeName().equals("lccodes")) {
				    	  lcCodes = gNodechlds.item(j).getTextContent();

				     }
				     if (gNodechlds.item(j).getNodeName().equals("imgfile")) {
				    	  // Any non-empty imgfile sets the result, so the method returns true
				    	  // whenever one exists; the prefix test only ends the scan early.
				    	  // regionMatches is false when either string is shorter than the region,
				    	  // and call Q with lccodes QA matches on one character.
				    	  hasMap = true;
				          if (call.regionMatches(0, lcCodes, 0,1) || call.regionMatches(0, lcCodes, 0,2) ){
				              return true;
				    	  }
				     }
				}

			}
     	 }
		return  hasMap;
    }

	/**
	 * Returns the text of the last non-empty address child across the location's groups, or null
	 * when there is none. getMap treats null as a location without directions.
	 */
	private String getAddress(int locId)
							    throws javax.xml.parsers.ParserConfigurationException,
							    IOException, SAXException {

		Node[] nodeLst = getCfgNode (locId);
		int maxNodes = nodeLst.length;
		String address = null;

	 	for (int i = 0; i < maxNodes; i++) {
			Node gNode = nodeLst[i];
			NodeList gNodechlds = gNode.getChildNodes();
			int maxChlds = gNodechlds.getLength();
			for (int j = 0; j < maxChlds; j++) {
				if (!gNodechlds.item(j).getTextContent().equals("")) {
				     if (gNodechlds.item(j).getNodeName().equals("address")) {
				    	 address = gNodechlds.item(j).getTextContent();
				     }
				}

			}
     	 }
		return  address;
    }


}
