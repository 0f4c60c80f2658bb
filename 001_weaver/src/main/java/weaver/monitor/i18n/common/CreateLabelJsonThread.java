/*
 * Builds, for each language that has a label file, a JSON file keyed by the Chinese label text,
 * using LabelComInfo.getAllLabels as its only source. The Chinese file decides which keys exist,
 * so a label that only other languages define is left out. A label that a language lacks, or
 * leaves empty, keeps its Chinese text as the value. The Chinese language also gets a file, in
 * which each text maps to itself.
 */
package weaver.monitor.i18n.common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import com.alibaba.fastjson.JSON;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.i18n.cache.LabelComInfo;
import weaver.monitor.log.Logger;

/**
 * Writes the language files the pages load (app/build/emonitor/i18nJson/&lt;languageId&gt;_monitor.json):
 * for each language, every Chinese label text mapped to that language's text.
 */
public class CreateLabelJsonThread implements Runnable {

    private static final Logger logger = Logger.getLogger(CreateLabelJsonThread.class);

    public static File getJsonDir() {
        return new File(RuntimeUtil.getWebAppRootPath(), "build" + File.separator + "emonitor" + File.separator + "i18nJson");
    }

    @Override
    public void run() {
        createAllLabelFile();
    }

    public void createAllLabelFile() {
        Map<Integer, Properties> all = LabelComInfo.getAllLabels();
        Properties cn = all.get(LabelComInfo.CN_LANGUAGE);
        // Without the Chinese file there are no keys, so it returns before creating the folder or
        // writing anything.
        if (cn == null) {
            logger.warn("no Chinese label file in {}", LabelComInfo.getLabelDir().getAbsolutePath());
            return;
        }
        File dir = getJsonDir();
        dir.mkdirs();
        for (Map.Entry<Integer, Properties> lang : all.entrySet()) {
            Map<String, String> json = new LinkedHashMap<>();
            for (String id : cn.stringPropertyNames()) {
                String text = lang.getValue().getProperty(id);
                // Two ids with the same Chinese text share one key, and the id that comes later
                // overwrites the earlier one.
                json.put(cn.getProperty(id), text == null || text.isEmpty() ? cn.getProperty(id) : text);
            }
            File file = new File(dir, lang.getKey() + "_monitor.json");
            try {
                // A failed write is only logged, and the loop goes on with the remaining
                // languages.
                Files.write(file.toPath(), JSON.toJSONString(json).getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                logger.error("write {} failed", file.getAbsolutePath(), e);
            }
        }
    }
}
