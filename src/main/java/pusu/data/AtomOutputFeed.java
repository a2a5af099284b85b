/*
 * Builds an Atom XML document from a title and the items collected through addItem, and returns it
 * as indented text from toString. Items are kept in insertion order and become entry elements in
 * that order, while the feed-level title, author name and id all come from the one title string.
 * Each toString call builds a fresh DOM tree, stamps the feed's updated element with the current
 * time, and serializes it, so the feed can be rendered again after more items are added.
 */
package pusu.data;

import java.io.StringWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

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

public class AtomOutputFeed implements OutputFeed {
	
	private static final Logger logger = Logger.getLogger(AtomOutputFeed.class);
	
	private String title;
	
	/**
	 * Insertion-ordered items; toString reads them without removing any, so rendering can repeat.
	 */
	private List<Item> items;
	
	/**
	 * The title is required because toString writes it as a text node in two places and hashes it
	 * for the feed id.
	 */
	public AtomOutputFeed(String title) throws NullPointerException {
		if ( title == null ) {
            throw new NullPointerException();
        }
        this.title = title;
        this.items = new LinkedList<Item>();
        
	}

	@Override
	public void addItem(Item item) throws NullPointerException {
		if ( item == null ) {
			throw new NullPointerException();
		}
		
		logger.debug("Adding item to Atom output feed.");
		
		this.items.add(item);
		
	}

	@Override
	public String toString() {
		
		String xmlString = "";

        try {
        	
            DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
            Document doc = docBuilder.newDocument();
            
            Element feed = doc.createElement("feed");
            feed.setAttribute("xmlns", "http://www.w3.org/2005/Atom");
            doc.appendChild(feed);
            
            Element title = doc.createElement("title");
            title.appendChild(doc.createTextNode(this.title));
            feed.appendChild(title);
            
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            // The literal 'Z' marks the timestamps as UTC
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The feed-level updated value is the moment of rendering, not any item's date, so two
            // calls a second apart can differ.
            String dateString = sdf.format(new Date());
            
            Element updated = doc.createElement("updated");
            updated.appendChild(doc.createTextNode(dateString));
            feed.appendChild(updated);
            
            Element author = doc.createElement("author");
            Element name = doc.createElement("name");
            // The author name repeats the feed title.
            name.appendChild(doc.createTextNode(this.title));
            author.appendChild(name);
            feed.appendChild(author);
            
            MessageDigest m = null;
			try {
				m = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				logger.error("No MD5 algorithm available");
				return "";
			}
            m.update(this.title.getBytes());
            // The digest is read as a positive number and printed in hex, so leading zero digits
            // are dropped and the id can be shorter than 32 hex characters. The same title always
            // yields the same feed id.
            String hash = new BigInteger(1, m.digest()).toString(16);
            
            Element id = doc.createElement("id");
            id.appendChild(doc.createTextNode("urn:uuid:" + hash));
            feed.appendChild(id);

            // Each entry gets id, title, updated and an alternate link in that order, then the
            // optional related link and content.
            for (Item i : this.items) {
            	
            	Element entry = doc.createElement("entry");
            	
                id = doc.createElement("id");
                title = doc.createElement("title");
                updated = doc.createElement("updated");
                Element link = doc.createElement("link");
                link.setAttribute("rel", "alternate");
                link.setAttribute("href", i.getLink().toString());
                
                // The integer guid follows the urn:uuid: prefix directly; for example, guid 42
                // gives urn:uuid:42.
                id.appendChild(doc.createTextNode("urn:uuid:" + i.getGuid()));
                title.appendChild(doc.createTextNode(i.getTitle()));
                
                // Item dates go through the same UTC formatter as the feed's updated value.
                dateString = sdf.format(i.getPubDate());
                
                updated.appendChild(doc.createTextNode(dateString));

                entry.appendChild(id);
                entry.appendChild(title);
                entry.appendChild(updated);
                entry.appendChild(link);
                
                // The entry is attached before its optional children are added; DOM elements are
                // live, so later appends still appear in the output.
                feed.appendChild(entry);

                // A null comments URL or a null description leaves that element out of the entry.
                if (i.getComments() != null) {
                	
                    Element comments = doc.createElement("link");
                    comments.setAttribute("rel", "related");
                    comments.setAttribute("href", i.getComments().toString());
                    entry.appendChild(comments);
            		
            	}
                
                if (i.getDescription() != null) {
                	
                    Element description = doc.createElement("content");
                    description.appendChild(doc.createTextNode(i.getDescription()));
                    entry.appendChild(description);
            		
            	}

            }
            
            TransformerFactory transfac = TransformerFactory.newInstance();
            Transformer trans = transfac.newTransformer();
            // Only indentation is requested; the transformer's default output method and encoding
            // apply.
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
