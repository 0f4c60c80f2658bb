package weaver.monitor.rule.common.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Reading the XML configuration of middleware and services (dom4j).
 */
public class XmlUtils {

    private static SAXReader reader() {
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (Exception e) {
            // parser without that feature: DTDs are read as given
        }
        return reader;
    }

    /**
     * The document of the file; a file that is not well-formed XML throws IllegalArgumentException.
     */
    public static Document parseXml(File file) {
        try {
            return reader().read(file);
        } catch (DocumentException e) {
            throw new IllegalArgumentException("cannot parse " + file + ": " + e.getMessage(), e);
        }
    }

    public static Document getDocument(String path) {
        return parseXml(new File(path));
    }

    public static Attribute getAttribute(Element element, String name) {
        return element == null ? null : element.attribute(name);
    }

    /**
     * The first child of parent named tag whose attribute attr equals value; null when none.
     */
    public static Element getChildElementByElement(Element parent, String tag, String attr, String value) {
        if (parent == null) {
            return null;
        }
        for (Element child : parent.elements(tag)) {
            if (value.equals(child.attributeValue(attr))) {
                return child;
            }
        }
        return null;
    }

    /**
     * The first element at any depth under root named tag whose attribute attr equals value; null
     * when none.
     */
    public static Element getElement(Element root, String tag, String attr, String value) {
        if (root == null) {
            return null;
        }
        for (Element child : root.elements()) {
            if (tag.equals(child.getName()) && value.equals(child.attributeValue(attr))) {
                return child;
            }
            Element found = getElement(child, tag, attr, value);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The elements reached from root along a route of element names separated by "/" or "_" (e.g.
     * Service/Engine/Host, Server_Service_Connector); a single name gives every element of that
     * name at any depth.
     */
    public static List<Element> getRouterNameElement(Element root, String route) {
        List<Element> current = new ArrayList<>();
        String[] names = route.replace('.', '/').replace('_', '/').split("/");
        if (names.length == 1) {
            collect(root, names[0], current);
            return current;
        }
        current.add(root);
        int start = names[0].equals(root.getName()) ? 1 : 0;
        for (int i = start; i < names.length; i++) {
            List<Element> next = new ArrayList<>();
            for (Element e : current) {
                next.addAll(e.elements(names[i]));
            }
            current = next;
        }
        return current;
    }

    private static void collect(Element element, String name, List<Element> rs) {
        for (Element child : element.elements()) {
            if (name.equals(child.getName())) {
                rs.add(child);
            }
            collect(child, name, rs);
        }
    }
}
