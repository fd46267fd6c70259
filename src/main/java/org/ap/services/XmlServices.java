/*
 * Reads XML in two ways. HTTP error bodies are parsed into a DOM and queried with XPath through
 * getNode, while saved feed files are streamed with SAX. Both feed helpers go through parse and
 * pass an anonymous handler. Because an anonymous class can only capture effectively final locals,
 * results collect in a final list or in a one-element boolean array.
 */
package org.ap.services;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.ap.models.MediaReference;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class XmlServices {
	
	final static Logger logger = Logger.getLogger(XmlServices.class);
	
	public static Document getDocument(HttpURLConnection httpConnection) {
		InputStream inputStream = null;
		try {
			// Only the error stream is read, so a successful response or an empty error body
			// yields null.
			inputStream = httpConnection.getErrorStream();
			if (inputStream == null) { return null; }
			// A gzip Content-Encoding is unwrapped before parsing, which the gzipped 404 test
			// relies on.
			if ("gzip".equalsIgnoreCase(httpConnection.getContentEncoding())) {
				inputStream = new GZIPInputStream(inputStream);
			}
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
		} catch (Exception e) {
			logger.debug("no XML in the error body: " + e.getMessage());
			return null;
		} finally {
			// Closing the outer stream also closes the wrapped one; a failure to close is only
			// logged.
			try {
				if (inputStream != null) { inputStream.close(); }
			} catch (IOException ioException) {
				logger.debug(ioException.getMessage());
			}
		}
	}
	
	/**
	 * Returns the first node matching the expression in document order, or null when nothing
	 * matches.
	 */
	public static Node getNode(Document document, String xpath) throws XPathExpressionException {
		return (Node) XPathFactory.newInstance().newXPath().evaluate(xpath, document, XPathConstants.NODE);
	}
	
	/**
	 * True if any element with local name entry appears; the whole file is still parsed after the
	 * first match.
	 */
	public static boolean feedHasEntries(File feedFile) throws SAXException, IOException {
		final boolean[] hasEntries = { false };
		parse(feedFile, new DefaultHandler() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				if (localName.equals("entry")) { hasEntries[0] = true; }
			}
		});
		return hasEntries[0];
	}
	
	public static List<MediaReference> getMediaReferences(File feedFile) throws SAXException, IOException {
		final List<MediaReference> mediaReferences = new ArrayList<MediaReference>();
		parse(feedFile, new DefaultHandler() {
			// Collects every link element whose rel is enclosure, in document order. Its href must
			// be an absolute URL; otherwise the MalformedURLException, an IOException, is wrapped
			// in a SAXException and ends the whole parse.
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
				if (localName.equals("link") && "enclosure".equals(attributes.getValue("rel"))) {
					try {
						MediaReference mediaReference = new MediaReference();
						mediaReference.setUrl(new URL(attributes.getValue("href")));
						mediaReferences.add(mediaReference);
					} catch (IOException ioException) {
						throw new SAXException(ioException);
					}
				}
			}
		});
		return mediaReferences;
	}
	
	static void parse(File file, DefaultHandler handler) throws SAXException, IOException {
		// SAX2 readers report namespaces by default, so localName is filled in and the handlers
		// can match on it.
		XMLReader xmlReader = XMLReaderFactory.createXMLReader();
		xmlReader.setContentHandler(handler);
		// The handler also gets parse errors; DefaultHandler ignores warnings and recoverable
		// errors and throws on fatal ones.
		xmlReader.setErrorHandler(handler);
		xmlReader.parse(file.toURI().toString());
	}
}
