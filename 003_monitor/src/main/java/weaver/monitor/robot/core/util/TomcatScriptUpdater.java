/*
 * Patches a Tomcat catalina.sh in place, and copies a connector port from one server XML file into
 * another. updateCatalinaScript first backs the script up and reads it as UTF-8 lines. In one pass
 * it then swaps out the version branch, adds any missing --add-opens entries before the
 * JDK_JAVA_OPTIONS export, and adds a canonCaches JAVA_OPTS line, before overwriting the file.
 * updateServerScript is independent: it parses the old XML, takes the first Connector port and
 * puts it into the new file's text. main runs only the catalina update, on a default path or on
 * the first argument.
 */
package weaver.monitor.robot.core.util;

import cn.hutool.core.util.StrUtil;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TomcatScriptUpdater {
    /**
     * 主函数
     */
    public static void main(String[] args) {
        String filePath = "/Users/someuser/Desktop/catalina.sh";

        // 如果提供了命令行参数，使用它作为文件路径
        if (args.length > 0) {
            filePath = args[0];
        }

        try {
            // Any exception, such as a missing file during the backup copy, is reported here, and
            // main then returns normally.
            updateCatalinaScript(filePath);
            System.out.println("Catalina.sh 文件已成功更新！");
        } catch (Exception e) {
            System.err.println("更新文件时发生错误: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 更新catalina.sh文件内容
     * @param filePath 文件路径
     */
    public static void updateCatalinaScript(String filePath) {
        // 创建原始文件的备份
        Path path = Paths.get(filePath);
        // The millisecond suffix gives each run its own backup, such as catalina.sh.bak.<millis>.
        // The copy happens before anything is read, so the backup exists even if later steps fail.
        Path backupPath = Paths.get(filePath + ".bak." + System.currentTimeMillis());
        cn.hutool.core.io.FileUtil.copy(path, backupPath);
        System.out.println("已创建备份: " + backupPath);

        // 读取文件内容
        List<String> lines = cn.hutool.core.io.FileUtil.readUtf8Lines(filePath);

        // 创建新的内容列表
        List<String> newLines = new ArrayList<>();

        // 标记变量，用于检查是否找到了需要修改的部分
        boolean foundJdkOptionsStart = false;
        // These flags are set only from lines outside the old version branch, because those lines
        // are skipped before any check runs.
        boolean updatedJdkOptions = false;
        boolean updatedVersion = false;
        boolean hasLangInvoke = false;
        boolean hasLangReflect = false;
        boolean hasCanonCaches = false;

        // 定义需要添加的JDK_JAVA_OPTIONS选项
        Pattern jdkOptionsPattern = Pattern.compile("JDK_JAVA_OPTIONS=.*--add-opens=java\\.base/java\\.lang.*");
        Pattern langInvokePattern = Pattern.compile(".*--add-opens=java\\.base/java\\.lang\\.invoke=ALL-UNNAMED.*");
        Pattern langReflectPattern = Pattern.compile(".*--add-opens=java\\.base/java\\.lang\\.reflect=ALL-UNNAMED.*");
        // Every pattern here is used with matches(), so it must cover the whole line. An indented
        // export line, or one with trailing text, is not recognized.
        Pattern exportJdkPattern = Pattern.compile("export JDK_JAVA_OPTIONS");

        // 添加对JAVA_OPTS中-Dsun.io.useCanonCaches=false的检查模式
        Pattern javaOptsProtocolPattern = Pattern.compile("JAVA_OPTS=\"\\$JAVA_OPTS -Djava\\.protocol\\.handler\\.pkgs=org\\.apache\\.catalina\\.webresources\"");
        Pattern javaOptsCanonCachesPattern = Pattern.compile(".*-Dsun\\.io\\.useCanonCaches=false.*");

        // 定义需要替换的version命令部分
        Pattern versionStartPattern = Pattern.compile("elif \\[ \"\\$1\" = \"version\" \\] ; then");
        // Only a line that is exactly else ends the version branch; an indented else inside the
        // branch does not.
        Pattern versionEndPattern = Pattern.compile("else");

        // 标记变量，用于跟踪是否在version命令部分
        boolean inVersionSection = false;

        // 新的version命令部分
        List<String> newVersionSection = new ArrayList<>();
        newVersionSection.add("elif [ \"$1\" = \"version\" ] ; then");
        newVersionSection.add("");
        newVersionSection.add("   eval \"\\\"$_RUNJAVA\\\"\" \"$JAVA_OPTS\" \\");
        newVersionSection.add("         -classpath \"\\\"$CATALINA_HOME/lib/catalina.jar\\\"\" \\");
        newVersionSection.add("         org.apache.catalina.util.ServerInfo");
        newVersionSection.add("");

        // 处理每一行
        for (String line : lines) {
            // 检查是否找到version命令部分的开始
            if (versionStartPattern.matcher(line).matches()) {
                // The start line is dropped here and comes back as the first line of
                // newVersionSection.
                inVersionSection = true;
                // 不将这一行添加到newLines，因为我们会添加新的version部分
                continue;
            }

            // 如果在version部分，检查是否到达结束部分
            if (inVersionSection && versionEndPattern.matcher(line).matches()) {
                // 添加新的version部分
                newLines.addAll(newVersionSection);
                // 添加结束行
                newLines.add(line);
                inVersionSection = false;
                // Set once an else closes the branch. If the start line appears but no bare else
                // follows, this stays false and the warning below is printed.
                updatedVersion = true;
                continue;
            }

            // 如果在version部分内部，不添加这一行（跳过旧的version部分）
            if (inVersionSection) {
                continue;
            }

            // 检查是否找到JDK_JAVA_OPTIONS部分
            if (jdkOptionsPattern.matcher(line).matches()) {
                // Once a JDK_JAVA_OPTIONS line opening java.lang packages is seen, the next exact
                // export line becomes the insertion point.
                foundJdkOptionsStart = true;
            }

            // 检查是否已经包含所需的选项
            if (langInvokePattern.matcher(line).matches()) {
                hasLangInvoke = true;
            }

            if (langReflectPattern.matcher(line).matches()) {
                hasLangReflect = true;
            }

            // 检查是否已经包含-Dsun.io.useCanonCaches=false
            if (javaOptsCanonCachesPattern.matcher(line).matches()) {
                hasCanonCaches = true;
            }

            // 如果找到JDK_JAVA_OPTIONS部分的结束标记，在此添加新选项
            if (foundJdkOptionsStart && exportJdkPattern.matcher(line).matches() && !updatedJdkOptions) {
                // 在export JDK_JAVA_OPTIONS之前添加缺失的选项
                if (!hasLangInvoke) {
                    // Example: a file with a java.lang add-opens line but neither invoke nor
                    // reflect gets both lines inserted, in this order, directly before the export
                    // line. An option that appears only after the export is not counted.
                    newLines.add("JDK_JAVA_OPTIONS=\"$JDK_JAVA_OPTIONS --add-opens=java.base/java.lang.invoke=ALL-UNNAMED\"");
                }
                if (!hasLangReflect) {
                    newLines.add("JDK_JAVA_OPTIONS=\"$JDK_JAVA_OPTIONS --add-opens=java.base/java.lang.reflect=ALL-UNNAMED\"");
                }
                // Insertion happens at most once, even if the export line repeats.
                updatedJdkOptions = true;
            }

            // 添加原始行
            newLines.add(line);

            // 检查JAVA_OPTS行并在其后添加-Dsun.io.useCanonCaches=false
            if (javaOptsProtocolPattern.matcher(line).matches() && !hasCanonCaches) {
                // The canonCaches line goes after each exact protocol-handler JAVA_OPTS line,
                // unless it was already seen on an earlier line.
                newLines.add("JAVA_OPTS=\"$JAVA_OPTS -Dsun.io.useCanonCaches=false\"");
            }
        }

        // 如果没有找到JDK_JAVA_OPTIONS部分或者没有更新JDK_JAVA_OPTIONS
        if (!foundJdkOptionsStart || !updatedJdkOptions) {
            // Warnings do not stop the write; the file is rewritten regardless.
            System.out.println("警告: 未找到合适的JDK_JAVA_OPTIONS区块进行更新，请检查文件格式是否发生变化。");
        }

        // 如果没有更新version命令部分
        if (!updatedVersion) {
            System.out.println("警告: 未找到version命令部分进行更新，请检查文件格式是否发生变化。");
        }

        // 写回文件
        cn.hutool.core.io.FileUtil.writeUtf8Lines(newLines, filePath);
    }

    /**
     * Reads the first Connector in oldFilePath that has a port, and writes that value into
     * newFilePath wherever the exact text port="6666" occurs. If no Connector has a port,
     * newFilePath is left untouched. The parser refuses any DOCTYPE, so such XML fails to parse
     * and ends in the RuntimeException below.
     */
    public static void updateServerScript(String oldFilePath, String newFilePath) {
        try {
            // 读取旧文件内容
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

            // 禁用外部实体处理（解决XXE漏洞）
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(new File(oldFilePath));
            
            // 查找所有的Connector元素
            NodeList connectors = document.getElementsByTagName("Connector");
            String port = "";
            for (int i = 0; i < connectors.getLength(); i++) {
                Element connector = (Element) connectors.item(i);
                // 取第一个带port属性的Connector的端口
                if (connector.hasAttribute("port")) {
                    port = connector.getAttribute("port");
                    System.out.println("找到Connector端口: "+ port);
                    break;
                }
            }

            if (StrUtil.isNotEmpty(port)) {
                // 读取新文件内容
                String content = cn.hutool.core.io.FileUtil.readUtf8String(newFilePath);
                // 替换端口号
                String replaced = content.replace("port=\"6666\"", "port=\""+ port + "\"");
                // 写入新文件
                cn.hutool.core.io.FileUtil.writeUtf8String(replaced, newFilePath);
            }
        } catch (Exception e) {
            // Parse and IO errors are printed and rethrown unchecked, so the caller can tell
            // success from failure.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

}
