package weaver.monitor.rule.common.serviceInspection.util;

import java.io.File;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import weaver.monitor.log.Logger;

/**
 * Reads elements and attributes of a server's XML configuration (server.xml, context.xml).
 * External entities and DTDs are never loaded.
 */
public final class XmlUtil {

    private static final Logger logger = Logger.getLogger(XmlUtil.class);

    private XmlUtil() {
    }

    private static Document parse(String path) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(new File(path));
    }

    /**
     * The attribute of the first tagName element of the file; null when the file, the element or
     * the attribute is missing.
     */
    public static String getAttribute(String path, String tagName, String attributeName) {
        try {
            NodeList nodes = parse(path).getElementsByTagName(tagName);
            if (nodes.getLength() == 0) {
                return null;
            }
            Element element = (Element) nodes.item(0);
            return element.hasAttribute(attributeName) ? element.getAttribute(attributeName) : null;
        } catch (Exception e) {
            logger.warn("getAttribute " + path + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * The first tagName element whose attribute has the value; null when there is none.
     */
    public static Element getTag(String path, String tagName, String attributeName, String attributeValue) {
        try {
            NodeList nodes = parse(path).getElementsByTagName(tagName);
            for (int i = 0; i < nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                if (attributeValue.equals(element.getAttribute(attributeName))) {
                    return element;
                }
            }
        } catch (Exception e) {
            logger.warn("getTag " + path + ": " + e.getMessage());
        }
        return null;
    }
}
