package weaver.monitor.rule.common.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import weaver.monitor.rule.common.commondetect.constant.ConfigPath;

/**
 * The recognition rules of each server kind: ecAgreedArgs/ecBanArgs, em6AgreedArgs/m6BanArgs,
 * em7AgreedArgs/em7BanArgs, ebAgreedArgs/ebBanArgs, esAgreedArgs/esBanArgs (comma separated,
 * lowercase), read from config/parseRule/&lt;kind&gt;.properties.
 */
public abstract class ParseServer {

    protected static final String RULE_DIR = ConfigPath.CONFIG_PATH + "parseRule" + File.separator;

    protected Properties getParseResinRule() {
        return loadRule("resin");
    }

    protected Properties getParseTomcatRule() {
        return loadRule("tomcat");
    }

    protected Properties getParseWebLogicRule() {
        return loadRule("weblogic");
    }

    protected Properties getParseTongWebRule() {
        return loadRule("tongweb");
    }

    protected Properties getParseApusicRule() {
        return loadRule("apusic");
    }

    /**
     * The rules of one kind; empty when its file is missing or unreadable.
     */
    protected Properties loadRule(String kind) {
        Properties properties = new Properties();
        File file = new File(RULE_DIR + kind + ".properties");
        if (file.isFile()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (Exception e) {
                properties.clear();
            }
        }
        return properties;
    }
}
