/*
 * Pull-parses an RSS stream with namespace processing on, so plain RSS tags report an empty
 * namespace and dc:creator reports the DC URI. Each channel start tag appends a new RssChannel and
 * makes it current. Each item start tag inside a channel appends an RssItem to it, and the item's
 * title, link, pubDate, description or dc:creator text fills its fields until the item's end tag
 * closes it. Parser errors surface as IOException, and the stream is closed on every path.
 */
package naeco.util;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an RSS 2.0 document into its channels and their items.
 */
public class RssParser {

	private static final String DC = "http://purl.org/dc/elements/1.1/";

	public static class RssChannel {
		public List<RssItem> items;
	}

	public static class RssItem {
		public String title, link, pubDate, creator, description;
	}

	/**
	 * @throws IOException when the stream cannot be read or is not well-formed XML
	 */
	public List<RssChannel> parse(InputStream in) throws IOException {
		List<RssChannel> channels = new ArrayList<>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(in, null);
			RssChannel channel = null;
			RssItem item = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					// Tags met while no item is open, such as the channel's own title and link,
					// match no branch and are skipped.
					String name = parser.getName();
					String ns = parser.getNamespace();
					if (name.equals("channel")) {
						channel = new RssChannel();
						channel.items = new ArrayList<>();
						channels.add(channel);
					} else if (name.equals("item") && channel != null) {
						item = new RssItem();
						channel.items.add(item);
					} else if (item != null && ns.isEmpty()) {
						if (name.equals("title")) {
							// nextText returns the element's text with entities decoded, so 1
							// &amp; 2 becomes 1 & 2.
							item.title = parser.nextText();
						} else if (name.equals("link")) {
							item.link = parser.nextText();
						} else if (name.equals("pubDate")) {
							item.pubDate = parser.nextText();
						} else if (name.equals("description")) {
							item.description = parser.nextText();
						}
					} else if (item != null && ns.equals(DC) && name.equals("creator")) {
						item.creator = parser.nextText();
					}
				} else if (event == XmlPullParser.END_TAG && parser.getName().equals("item")) {
					item = null;
				}
			}
		} catch (XmlPullParserException e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
		return channels;
	}
}
