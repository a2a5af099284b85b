/*
 * Builds an RSS 2.0 XML document from a title and the items collected through addItem, and returns
 * it as indented text from toString. The title fills both the channel title and the channel
 * description, the channel link is a fixed value, and each stored item becomes an item element in
 * insertion order. Every toString call rebuilds the DOM tree and serializes it, so the output
 * includes all items added before that call.
 */
package pusu.data;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RssOutputFeed implements OutputFeed {
	
	private static final Logger logger = Logger.getLogger(RssOutputFeed.class);
	
	/**
	 * Items in the order they were added; toString iterates over them without removing any.
	 */
	private List<Item> items;
	private String title;
	
	/**
	 * The title is required because toString writes it as both the channel title and the channel
	 * description.
	 */
	public RssOutputFeed(String title) throws NullPointerException {
		if ( title == null ) {
            throw new NullPointerException();
        }
        this.items = new LinkedList<Item>();
        this.title = title;
	}
	
	/**
	 * Rejects null so rendering never dereferences a null item; each accepted item is logged at
	 * info level.
	 */
	public void addItem(Item item) throws NullPointerException {
		if ( item == null ) {
			throw new NullPointerException();
		}
		
		logger.info("Adding item to RSS output feed.");
		
		this.items.add(item);
	}

	/**
	 * Parser or transformer setup failures and transform errors are logged and rethrown as
	 * NullPointerException.
	 */
	public String toString() {

        String xmlString = "";

        try {
        	
            DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
            Document doc = docBuilder.newDocument();
            
            // RSS root element
            Element rss = doc.createElement("rss");
            rss.setAttribute("version", "2.0");
            doc.appendChild(rss);

            // Channel element
            Element channel = doc.createElement("channel");
            rss.appendChild(channel);
            
            // Channel title
            Element title = doc.createElement("title");
            title.appendChild(doc.createTextNode(this.title));
            channel.appendChild(title);

            // Channel link (fake)
            Element link = doc.createElement("link");
            link.appendChild(doc.createTextNode("http://127.0.0.1/"));
            channel.appendChild(link);
            
            // Channel description
            Element description = doc.createElement("description");
            description.appendChild(doc.createTextNode(this.title));
            channel.appendChild(description);
            
            // RFC 822 style dates with English day and month names whatever the default locale. No
            // time zone is set, so the JVM default zone supplies the offset, for example +0000 on
            // a UTC host.
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
            
            for (Item i : this.items) {
            	
            	Element item = doc.createElement("item");
            	Element guid = doc.createElement("guid");
            	// The guid is the item's integer rather than a URL, so it is marked as not a
            	// permalink; guid 42 renders as the text 42.
            	guid.setAttribute("isPermaLink", "false");
                // Reuses the channel-level variables title and link, and later description, for
                // new per-item elements; the channel elements are already attached, so reassigning
                // the variables leaves the channel intact.
                title = doc.createElement("title");
                Element pubDate = doc.createElement("pubDate");
                link = doc.createElement("link");
                
                guid.appendChild(doc.createTextNode(i.getGuid() + ""));
                title.appendChild(doc.createTextNode(i.getTitle()));
                link.appendChild(doc.createTextNode(i.getLink().toString()));
                
                String dateString = sdf.format(i.getPubDate());
                
                pubDate.appendChild(doc.createTextNode(dateString));
                
                item.appendChild(guid);
                item.appendChild(title);
                item.appendChild(pubDate);
                item.appendChild(link);
                
                // Attached before the optional children are added; DOM elements are live, so later
                // appends still show up in the output.
                channel.appendChild(item);
                
                // A null comments URL or a null description omits that element, so an item may
                // hold only guid, title, pubDate and link.
                if (i.getComments() != null) {
                	
                	Element comments = doc.createElement("comments");
                	comments.appendChild(doc.createTextNode(i.getComments().toString()));
                	item.appendChild(comments);
                	
                }
                
                if (i.getDescription() != null) {
                	description = doc.createElement("description");
                	description.appendChild(doc.createTextNode(i.getDescription()));
                	item.appendChild(description);
            	}
            	
            }
            
            TransformerFactory transfac = TransformerFactory.newInstance();
            Transformer trans = transfac.newTransformer();
            // Only indentation is requested; other output properties stay at the transformer
            // defaults.
            trans.setOutputProperty(OutputKeys.INDENT, "yes");

            StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult(sw);
            DOMSource source = new DOMSource(doc);
            trans.transform(source, result);
            xmlString = sw.toString();

        } catch (ParserConfigurationException e) {
        	logger.error("Unable to create DocumentBuilder.");
            throw new NullPointerException();
        } catch (TransformerConfigurationException e) {
        	logger.error("Unable to create Transformer.");
            throw new NullPointerException();
        } catch (TransformerException e) {
        	logger.error("Unable to transform document.");
            throw new NullPointerException();
        }

        return xmlString;
    }

}
