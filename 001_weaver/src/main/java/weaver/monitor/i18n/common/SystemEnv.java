package weaver.monitor.i18n.common;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import weaver.monitor.i18n.cache.LabelComInfo;

/**
 * Label texts in the language of the current request (ThreadVarLanguage).
 */
public class SystemEnv {

    private static final LabelComInfo LABELS = new LabelComInfo();

    private SystemEnv() {
    }

    /** The label's text in the current language, else the given default text. */
    public static String getHtmlLabelName(int labelId, String defaultText) {
        String text = LABELS.getLabelName(String.valueOf(labelId), ThreadVarLanguage.getLang());
        return text == null || text.isEmpty() ? defaultText : text;
    }

    /** A Chinese text in the current language, else the text itself. */
    public static String getHtmlLabelName4CN(String cnText) {
        if (cnText == null || cnText.isEmpty() || ThreadVarLanguage.getLang() == LabelComInfo.CN_LANGUAGE) {
            return cnText;
        }
        String id = LABELS.getLabelIdByCN(cnText);
        String text = id == null ? null : LABELS.getLabelName(id, ThreadVarLanguage.getLang());
        return text == null || text.isEmpty() ? cnText : text;
    }

    /** JSON object mapping each given Chinese text (nulls skipped) to its current-language text. */
    public static String getHtmlLabelName4CNKey(List<String> cnKeys) {
        Map<String, String> result = new LinkedHashMap<>();
        if (cnKeys != null) {
            for (String key : cnKeys) {
                if (key != null) {
                    result.put(key, getHtmlLabelName4CN(key));
                }
            }
        }
        return JSON.toJSONString(result);
    }
}
