/*
 * Builds four fixed quick-pick templates once at class load, in the order TEST, DEV, PREPROD,
 * PROD. list hands back the same unmodifiable list on every call, so callers can read entries but
 * cannot add or remove them.
 */
package weaver.monitor.rule.common.envtag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 快速模板提供者
 */
public class EnvTagTemplateProvider {

    private static final List<EnvTagTemplate> TEMPLATES;

    static {
        List<EnvTagTemplate> list = new ArrayList<>();
        list.add(new EnvTagTemplate("TEST", "测试环境", "TEST", "#add8e6"));
        list.add(new EnvTagTemplate("DEV", "开发环境", "DEV", "#64b1ff"));
        list.add(new EnvTagTemplate("PREPROD", "预发布环境", "PREPROD", "#40e0d0"));
        list.add(new EnvTagTemplate("PROD", "生产环境", "PROD", "#c8aaff"));
        TEMPLATES = Collections.unmodifiableList(list);
    }

    private EnvTagTemplateProvider() {
    }

    public static List<EnvTagTemplate> list() {
        return TEMPLATES;
    }
}
