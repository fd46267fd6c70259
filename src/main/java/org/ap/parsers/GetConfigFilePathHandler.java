/*
 * SAX handler that returns the trimmed text of a configFilePath element as a File. If several such
 * elements appear the last one wins, and with none getConfigFilePath returns null.
 */
package org.ap.parsers;

import java.io.File;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class GetConfigFilePathHandler extends DefaultHandler {
	
	private StringBuilder text = null;
	private File configFilePath = null;
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (localName.equals("configFilePath")) { text = new StringBuilder(); }
	}
	
	/**
	 * Text is collected only between the start and end of configFilePath, however many characters
	 * calls the parser splits it into.
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
		if (text != null) { text.append(ch, start, length); }
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) {
		if (text != null && localName.equals("configFilePath")) {
			configFilePath = new File(text.toString().trim());
			text = null;
		}
	}
	
	public File getConfigFilePath() { return configFilePath; }
}
