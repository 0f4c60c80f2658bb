package weaver.monitor.rule.common.util;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Finds a value in an XML text by an XPath (element text or attribute, e.g.
 * /Server/Service/Connector/@port). Namespaces are ignored, so plain element names match; external
 * entities and DTDs are never loaded.
 */
public final class XPathLocator {

    private XPathLocator() {
    }

    /**
     * The string value of the first node the XPath selects; "" when it selects nothing.
     */
    public static String findValue(String xml, String xpath) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.setExpandEntityReferences(false);
        Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        return XPathFactory.newInstance().newXPath().evaluate(xpath, document).trim();
    }
}
