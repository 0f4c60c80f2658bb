/*
 * Stand-in for outside code that no registry serves: the configuration comment parser of the platform's
 * maker. Written here from its caller only.
 */
package com.weaver.e10.allinone.api.configparser;

import com.weaver.e10.allinone.api.configparser.model.AppConfig;
import com.weaver.e10.allinone.api.configparser.model.ConfigInfo;
import com.weaver.e10.allinone.api.configparser.model.ConfigInfoComment;
import com.weaver.e10.allinone.api.configparser.model.ConfigInfoContent;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the lines of a properties file into entries. The comment lines ("#" or "!") directly above a
 * key belong to it; a blank line ends a comment block. A comment line may declare the entry's type as
 * "@type: env", "@type=env" or "type: env".
 */
public final class ConfigCommentParser {
    private static final Pattern TYPE = Pattern.compile("^[#!]\\s*@?type\\s*[:=]\\s*(\\S+)", Pattern.CASE_INSENSITIVE);

    private ConfigCommentParser() {
    }

    public static AppConfig getAppConfig(String dataId, List<String> lines) {
        AppConfig appConfig = new AppConfig();
        appConfig.setDataId(dataId);
        List<String> comment = new ArrayList<>();
        for (String raw : lines) {
            String line = raw == null ? "" : raw.trim();
            if (line.isEmpty()) {
                comment.clear();
            } else if (line.startsWith("#") || line.startsWith("!")) {
                comment.add(line);
            } else {
                int sep = firstSeparator(line);
                String key = (sep < 0 ? line : line.substring(0, sep)).trim();
                String value = sep < 0 ? "" : line.substring(sep + 1).trim();
                appConfig.getConfigInfos().add(new ConfigInfo(toComment(comment), new ConfigInfoContent(key, value)));
                comment.clear();
            }
        }
        return appConfig;
    }

    private static ConfigInfoComment toComment(List<String> lines) {
        if (lines.isEmpty()) {
            return null;
        }
        ConfigInfoComment comment = new ConfigInfoComment();
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            Matcher m = TYPE.matcher(line);
            if (m.find()) {
                comment.setType(m.group(1));
            } else {
                text.append(text.length() == 0 ? "" : "\n").append(line.substring(1).trim());
            }
        }
        comment.setText(text.toString());
        return comment;
    }

    private static int firstSeparator(String line) {
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == '=' || c == ':') {
                return i;
            }
        }
        return -1;
    }
}
