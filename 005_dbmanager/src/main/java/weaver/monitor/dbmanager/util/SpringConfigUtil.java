/*
 * Pulls JDBC settings out of a Spring XML bean file. readDatabaseConfig parses the file with dom4j
 * and picks the root's bean children that look like data sources. parseAllProperties then copies
 * their property name/value pairs into one map. If parsing fails, the error is printed and
 * whatever was collected so far is returned, possibly an empty map.
 */
package weaver.monitor.dbmanager.util;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public final class SpringConfigUtil {

    /**
     * 读取数据库配置，处理 id="dataSource" 或类名包含 datasource 的bean
     */
    public static Map<String, String> readDatabaseConfig(String filePath) {
        Map<String, String> config = new HashMap<>();

        try {
            SAXReader reader = new SAXReader();
            // These three features stop the parser from fetching external DTDs and external
            // entities while it reads the file.
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document document = reader.read(new File(filePath));
            Element root = document.getRootElement();

            // 查找所有bean元素
            List<Element> allBeans = root.elements("bean");

            // Only direct bean children of the root are visited, in document order. All matches
            // share one map, so if two data-source beans set the same property, the later one
            // wins.
            for (Element bean : allBeans) {
                String beanId = bean.attributeValue("id");
                String beanClass = bean.attributeValue("class");

                // 处理 id="dataSource" 的bean
                if ("dataSource".equals(beanId)) {
                    parseAllProperties(bean, config);
                    continue;
                }

                // 也处理明显是数据源的配置（兼容性）
                if (beanClass != null && beanClass.toLowerCase().contains("datasource")) {
                    parseAllProperties(bean, config);
                }
            }

        } catch (Exception e) {
            // 忽略错误
            e.printStackTrace();
        }

        return config;
    }

    /**
     * 解析bean中的所有property配置
     */
    private static void parseAllProperties(Element bean, Map<String, String> config) {
        Iterator<Element> it = bean.elementIterator();
        while (it.hasNext()) {
            Element element = it.next();
            String elementName = element.getName();
            String name = element.attributeValue("name");
            String value = element.attributeValue("value");
            String ref = element.attributeValue("ref");

            // Only property elements that carry both a name and a value attribute are copied; a
            // property set by ref or through a nested value element adds nothing.
            if ("property".equals(elementName) && name != null) {
                if (value != null) {
                    config.put(name, value);
                }
            }
        }
    }

    // 私有构造函数，防止实例化
    private SpringConfigUtil() {
        // Throws so that even reflective instantiation fails.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
