/*
 * Rewrites a pom.xml in place from two lists of jar lines. Dependencies matching a deleted jar are
 * removed first. Then each added jar either sets the version of an existing dependency with the
 * same artifactId, or is appended with the groupId the parent pom gives it. Elements are matched
 * by local name, so poms with and without a namespace both work. Any failure is rethrown as an
 * IllegalStateException naming the pom.
 */
package weaver.monitor.rule.common.ui.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Keeps the dependencies of a second-dev service's pom.xml in step with an upgrade package: the
 * jars the package deletes are removed, the jars it adds are added (or their version changed),
 * with the groupId the product's parent pom gives the artifact.
 */
public class JarToPomUpdater {

    /** "name-1.2.3.jar" -> name, 1.2.3; the version starts at the first "-" before a digit. */
    private static final Pattern JAR = Pattern.compile("^(.+?)-(\\d[^/\\\\]*)\\.jar$");

    public static void parsePomFile(String pomPath, String parentPomPath, List<String> delJarLines, List<String> addFileLines) {
        try {
            SAXReader reader = new SAXReader();
            Document pom = reader.read(new File(pomPath));
            Element root = pom.getRootElement();
            Map<String, String> groupIds = new HashMap<>();
            File parentPom = new File(parentPomPath);
            if (parentPom.exists()) {
                // Builds a map from artifactId to groupId using the parent's managed entries, then
                // its direct ones, so a later entry with the same artifactId overwrites an earlier
                // one. A missing parent pom leaves the map empty, so no new dependency can be
                // added.
                for (Element dep : dependencies(reader.read(parentPom).getRootElement())) {
                    groupIds.put(dep.elementTextTrim("artifactId"), dep.elementTextTrim("groupId"));
                }
            }
            Element dependencies = child(root, "dependencies");
            if (dependencies == null) {
                // Created in the root's namespace so it sits in the same namespace as the pom's
                // other elements.
                dependencies = root.addElement("dependencies", root.getNamespaceURI());
            }
            for (String line : delJarLines) {
                String[] jar = jar(line);
                if (jar == null) {
                    continue;
                }
                for (Element dep : new ArrayList<>(elements(dependencies, "dependency"))) {
                    String version = dep.elementTextTrim("version");
                    // A dependency without a version element matches any version. For example,
                    // "lib/foo-bar-1.2.3.jar" removes foo-bar at 1.2.3 or unversioned but keeps
                    // foo-bar 1.2.4.
                    if (jar[0].equals(dep.elementTextTrim("artifactId")) && (version == null || version.equals(jar[1]))) {
                        dependencies.remove(dep);
                    }
                }
            }
            for (String line : addFileLines) {
                String[] jar = jar(line);
                if (jar == null) {
                    continue;
                }
                Element existing = null;
                // There is no break, so when several entries share the artifactId, the last one is
                // updated.
                for (Element dep : elements(dependencies, "dependency")) {
                    if (jar[0].equals(dep.elementTextTrim("artifactId"))) {
                        existing = dep;
                    }
                }
                String ns = root.getNamespaceURI();
                if (existing != null) {
                    Element version = child(existing, "version");
                    (version == null ? existing.addElement("version", ns) : version).setText(jar[1]);
                } else if (groupIds.get(jar[0]) != null) {
                    Element dep = dependencies.addElement("dependency", ns);
                    dep.addElement("groupId", ns).setText(groupIds.get(jar[0]));
                    dep.addElement("artifactId", ns).setText(jar[0]);
                    dep.addElement("version", ns).setText(jar[1]);
                }
            }
            // The pom is written back pretty-printed over the same path only after every edit. A
            // read or parse failure leaves the file untouched.
            try (OutputStream out = new FileOutputStream(pomPath)) {
                XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
                writer.write(pom);
                writer.flush();
            }
        } catch (Exception e) {
            throw new IllegalStateException("更新pom文件失败：" + pomPath + "，" + e.getMessage(), e);
        }
    }

    /** artifactId and version of the jar a line names, or null when it names no versioned jar. */
    private static String[] jar(String line) {
        // Backslashes become slashes, so only the name after the last separator is matched. A null
        // line becomes empty and yields null. For "lib/a-b-2.0-SNAPSHOT.jar" the lazy first group
        // stops at the first hyphen before a digit, giving a-b and 2.0-SNAPSHOT; "tools.jar"
        // yields null.
        String name = line == null ? "" : line.trim().replace('\\', '/');
        name = name.substring(name.lastIndexOf('/') + 1);
        Matcher m = JAR.matcher(name);
        return m.matches() ? new String[]{m.group(1), m.group(2)} : null;
    }

    /** The dependency elements of a pom, under dependencyManagement or directly. */
    private static List<Element> dependencies(Element root) {
        List<Element> all = new ArrayList<>();
        Element management = child(root, "dependencyManagement");
        for (Element holder : new Element[]{management == null ? null : child(management, "dependencies"), child(root, "dependencies")}) {
            if (holder != null) {
                all.addAll(elements(holder, "dependency"));
            }
        }
        return all;
    }

    private static Element child(Element parent, String name) {
        List<Element> found = elements(parent, name);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Compares local names only, so the pom's namespace does not matter, and returns a new list.
     */
    private static List<Element> elements(Element parent, String name) {
        List<Element> found = new ArrayList<>();
        for (Element e : parent.elements()) {
            if (name.equals(e.getName())) {
                found.add(e);
            }
        }
        return found;
    }
}
