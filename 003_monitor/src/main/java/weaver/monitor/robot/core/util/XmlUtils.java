package weaver.monitor.robot.core.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * XML files through dom4j. An element path names the elements from the root down, joined by
 * "_", e.g. "Server_Service_Connector".
 */
public class XmlUtils {

    public static Document parseXml(File file) {
        try {
            SAXReader reader = new SAXReader();
            return reader.read(file);
        } catch (DocumentException e) {
            throw new IllegalArgumentException("parse xml error : " + file, e);
        }
    }

    public static Document getDocument(String filePath) {
        return parseXml(new File(filePath));
    }

    /**
     * The first child of the parent with the given name whose attribute has the given value, or
     * null.
     */
    public static Element getChildElementByElement(Element parent, String childName, String attributeName,
                                                   String attributeValue) {
        for (Element child : parent.elements(childName)) {
            if (attributeValue.equals(child.attributeValue(attributeName))) {
                return child;
            }
        }
        return null;
    }

    /**
     * The elements at the path; the first name is the root's own.
     */
    public static List<Element> getRouterNameElement(Element root, String routerName) {
        String[] names = routerName.split("_");
        List<Element> current = new ArrayList<>();
        if (!root.getName().equals(names[0])) {
            return current;
        }
        current.add(root);
        for (int i = 1; i < names.length; i++) {
            List<Element> next = new ArrayList<>();
            for (Element element : current) {
                next.addAll(element.elements(names[i]));
            }
            current = next;
        }
        return current;
    }

    /**
     * The first element of the file named tagName, at any depth, whose attribute has the value
     * (any such element when attributeValue is null); null when there is none.
     */
    public static Element getTag(String filePath, String tagName, String attributeName, String attributeValue) {
        List<Element> queue = new ArrayList<>();
        queue.add(getDocument(filePath).getRootElement());
        for (int i = 0; i < queue.size(); i++) {
            Element element = queue.get(i);
            if (element.getName().equals(tagName)
                    && (attributeValue == null || attributeValue.equals(element.attributeValue(attributeName)))) {
                return element;
            }
            queue.addAll(element.elements());
        }
        return null;
    }

    public static Attribute getAttribute(Element element, String name) {
        return element.attribute(name);
    }

    public static void writeXml(String filePath, Document document) throws IOException {
        OutputFormat format = OutputFormat.createPrettyPrint();
        format.setEncoding(document.getXMLEncoding() == null ? "UTF-8" : document.getXMLEncoding());
        try (OutputStream out = new FileOutputStream(filePath)) {
            XMLWriter writer = new XMLWriter(out, format);
            writer.write(document);
            writer.flush();
        }
    }
}
