/*
 * Reads and writes single settings held as direct children of the sysConfig element in the same
 * map-config.xml, parsing the file again on every call. getNodeValueByName returns a setting's
 * text, and setNodeValueByName changes it and saves the whole document through mapconfig.writeXML.
 */
package libmap;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class sysconfig {
	
	private static Document parseconfig() 
		throws ParserConfigurationException, IOException, SAXException{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setIgnoringComments(true);
			factory.setCoalescing(true); 
			DocumentBuilder parser = factory.newDocumentBuilder();
			Document config = parser.parse(new File (System.getProperty("user.dir") + "/webapps/maps/WEB-INF/map-config.xml"));
			return config;
	}
	
	/**
	 * Returns the first sysConfig element, or null when the file has none.
	 */
	private static Element getSysConfig() throws ParserConfigurationException, IOException, SAXException{
		Document config = parseconfig();
		NodeList sysConfig  = config.getElementsByTagName("sysConfig");
		Element Econfig = (Element) sysConfig.item(0);
		return Econfig;
	}
	
	/**
	 * Matches direct children by element name; if several share the name the last one wins, and a
	 * missing name yields an empty string.
	 */
	public static String getNodeValueByName(String name) throws ParserConfigurationException, IOException, SAXException{
		Element config  = getSysConfig();
		NodeList cfgChldNodes = config.getChildNodes();
		int numcfgChldNodes = cfgChldNodes.getLength();	
		String cfgValue = "";
		for (int i = 0; i < numcfgChldNodes; i++){
			Node cfgNode = cfgChldNodes.item(i);
			if(cfgNode.getNodeName().equals(name)){
				cfgValue = cfgNode.getTextContent();
			}
		}
		return cfgValue;
	}
		
	/**
	 * Sets the text of every direct sysConfig child with this name. The file is rewritten even
	 * when no child matches.
	 */
	public static void setNodeValueByName(String name,String value) throws ParserConfigurationException, IOException, SAXException, TransformerConfigurationException, TransformerException{
		Document doc = parseconfig();
		NodeList sysConfig  = doc.getElementsByTagName("sysConfig");
		Element config = (Element) sysConfig.item(0);
		NodeList cfgChldNodes = config.getChildNodes();
		int numcfgChldNodes = cfgChldNodes.getLength();	
		for (int i = 0; i < numcfgChldNodes; i++){
			Node cfgNode = cfgChldNodes.item(i);
			if(cfgNode.getNodeName().equals(name)){
				cfgNode.setTextContent(value);
			}
		}
		mapconfig.writeXML(doc);
	}
	
}
