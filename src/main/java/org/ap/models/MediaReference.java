/*
 * Wraps the URL of one enclosure link found in a feed file.
 */
package org.ap.models;

import java.net.URL;

public class MediaReference {
	
	private URL url;
	
	public URL getUrl() { return url; }
	
	public void setUrl(URL url) { this.url = url; }
}
