package weaver.monitor.i18n.cache;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.util.PropUtil;

/**
 * The multilingual labels: one file per language, app/conf/i18n/label_&lt;languageId&gt;.properties,
 * holding labelId=text. Language 7 (Simplified Chinese) is the source text the code is written
 * in, so a Chinese text finds its label id there. Files are read again when they change.
 */
public class LabelComInfo {

    public static final int CN_LANGUAGE = 7;

    private static final Map<Integer, Properties> LABELS = new HashMap<>();
    private static final Map<Integer, Long> MODIFIED = new HashMap<>();
    private static Map<String, String> cnToId = new HashMap<>();

    public static File getLabelDir() {
        return new File(RuntimeUtil.getMonitorAppConf(), "i18n");
    }

    /** Ids of the languages that have a label file. */
    public static synchronized Map<Integer, Properties> getAllLabels() {
        File[] files = getLabelDir().listFiles((dir, name) -> name.matches("label_\\d+\\.properties"));
        Map<Integer, Properties> all = new TreeMap<>();
        if (files != null) {
            for (File file : files) {
                int lang = Integer.parseInt(file.getName().replaceAll("\\D", ""));
                all.put(lang, labels(lang));
            }
        }
        return all;
    }

    private static synchronized Properties labels(int lang) {
        File file = new File(getLabelDir(), "label_" + lang + ".properties");
        long modified = file.exists() ? file.lastModified() : 0L;
        if (!LABELS.containsKey(lang) || MODIFIED.get(lang) != modified) {
            Properties props = PropUtil.getProperties(file);
            LABELS.put(lang, props);
            MODIFIED.put(lang, modified);
            if (lang == CN_LANGUAGE) {
                Map<String, String> reverse = new HashMap<>();
                for (String id : props.stringPropertyNames()) {
                    reverse.putIfAbsent(props.getProperty(id), id);
                }
                cnToId = reverse;
            }
        }
        return LABELS.get(lang);
    }

    /** The text of a label in a language, or null when it has none. */
    public String getLabelName(String labelId, int lang) {
        return labelId == null ? null : labels(lang).getProperty(labelId);
    }

    /** The id of the label whose Chinese text this is, or null. */
    public String getLabelIdByCN(String cnText) {
        labels(CN_LANGUAGE);
        synchronized (LabelComInfo.class) {
            return cnToId.get(cnText);
        }
    }

    /** Every label text, keyed labelId_languageId. */
    public Map<String, String> getlabelInfo() {
        Map<String, String> info = new LinkedHashMap<>();
        for (Map.Entry<Integer, Properties> lang : getAllLabels().entrySet()) {
            for (String id : lang.getValue().stringPropertyNames()) {
                info.put(id + "_" + lang.getKey(), lang.getValue().getProperty(id));
            }
        }
        return info;
    }
}
