/*
 * Patches a Tomcat catalina.sh script and carries a Connector port from one XML config into
 * another. updateCatalinaScript copies the script to a timestamped backup, reads it as UTF-8 lines
 * and rebuilds it in a single pass. In that pass the body of the "version" branch is replaced by a
 * fixed block, missing --add-opens lines for java.lang.invoke and java.lang.reflect are added
 * before "export JDK_JAVA_OPTIONS", and a useCanonCaches line follows the protocol-handler
 * JAVA_OPTS line. Warnings for anchors it cannot find go to stdout, and the result is written over
 * the original in any case. updateServerScript copies the first Connector port it finds into a
 * placeholder in the second file.
 */
package weaver.monitor.rule.common.util;

import cn.hutool.core.util.StrUtil;

import java.io.File;
import java.nio.file.CopyOption;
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
     * An optional first argument replaces the default script path.
     */
    public static void main(String[] args) {
        String filePath = "/Users/demo/Desktop/catalina.sh"; // 默认路径

        // 如果有命令行参数，使用参数作为文件路径
        if (args.length > 0) {
            filePath = args[0];
        }

        try {
            updateCatalinaScript(filePath);
            System.out.println("Catalina.sh 文件已成功更新！");
        } catch (Exception e) {
            System.err.println("更新文件时发生错误: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public static void updateCatalinaScript(String filePath) {
        // 首先创建备份
        Path path = Paths.get(filePath);
        // The name gets ".bak." plus the epoch milliseconds, for example catalina.sh.bak.<millis>,
        // so repeated runs keep separate backups.
        Path backupPath = Paths.get(filePath + ".bak." + System.currentTimeMillis());
        // The backup is taken before the script is read or rewritten.
        cn.hutool.core.io.FileUtil.copy(path, backupPath, new CopyOption[0]);
        System.out.println("已创建备份: " + backupPath);

        // 使用 Hutool 读取文件行
        List<String> lines = cn.hutool.core.io.FileUtil.readUtf8Lines(filePath);
        List<String> newLines = new ArrayList<>();

        // 标记变量
        boolean foundJdkOptionsStart = false;
        boolean updatedJdkOptions = false;
        boolean updatedVersion = false;
        // The has* flags only reflect lines seen so far. An add-opens option that appears after
        // the export line does not stop the insertion.
        boolean hasLangInvoke = false;
        boolean hasLangReflect = false;
        boolean hasCanonCaches = false;

        // 正则表达式模式
        Pattern jdkOptionsPattern = Pattern.compile("JDK_JAVA_OPTIONS=.*--add-opens=java\\.base/java\\.lang.*");
        Pattern langInvokePattern = Pattern.compile(".*--add-opens=java\\.base/java\\.lang\\.invoke=ALL-UNNAMED.*");
        Pattern langReflectPattern = Pattern.compile(".*--add-opens=java\\.base/java\\.lang\\.reflect=ALL-UNNAMED.*");
        // matches() needs the whole line, so an indented export line or one with trailing text is
        // not an anchor.
        Pattern exportJdkPattern = Pattern.compile("export JDK_JAVA_OPTIONS");
        Pattern javaOptsProtocolPattern = Pattern.compile("JAVA_OPTS=\"\\$JAVA_OPTS -Djava\\.protocol\\.handler\\.pkgs=org\\.apache\\.catalina\\.webresources\"");
        Pattern javaOptsCanonCachesPattern = Pattern.compile(".*-Dsun\\.io\\.useCanonCaches=false.*");
        Pattern versionStartPattern = Pattern.compile("elif \\[ \"\\$1\" = \"version\" \\] ; then");
        // Only an unindented line that is exactly "else" ends the version branch, so an indented
        // else nested inside the branch does not end it.
        Pattern versionEndPattern = Pattern.compile("else");

        // 处理version部分
        boolean inVersionSection = false;
        // The block starts with the elif header because the original header line is skipped when
        // the section opens.
        List<String> newVersionSection = new ArrayList<>();
        newVersionSection.add("elif [ \"$1\" = \"version\" ] ; then");
        newVersionSection.add("");
        newVersionSection.add("   eval \"\\\"$_RUNJAVA\\\"\" \"$JAVA_OPTS\" \\");
        newVersionSection.add("         -classpath \"\\\"$CATALINA_HOME/lib/catalina.jar\\\"\" \\");
        newVersionSection.add("         org.apache.catalina.util.ServerInfo");
        newVersionSection.add("");

        for (String line : lines) {
            // 检查是否是version部分的开始
            if (versionStartPattern.matcher(line).matches()) {
                inVersionSection = true;
                // The header is dropped here and comes back as the first line of
                // newVersionSection.
                continue;
            }

            // 检查是否是version部分的结束
            if (inVersionSection && versionEndPattern.matcher(line).matches()) {
                // 添加新的version部分
                newLines.addAll(newVersionSection);
                // 添加"else"行
                newLines.add(line);
                // The replacement block goes in just before the closing else, which is kept, so
                // the branch after it stays intact.
                inVersionSection = false;
                updatedVersion = true;
                continue;
            }

            // 如果在version部分内，跳过这行
            if (inVersionSection) {
                // Lines of the old version branch are dropped.
                continue;
            }

            // 检查是否找到JDK_JAVA_OPTIONS区块
            if (jdkOptionsPattern.matcher(line).matches()) {
                // Once set, this flag stays true, so export lines that come before any matching
                // JDK_JAVA_OPTIONS line are left alone.
                foundJdkOptionsStart = true;
            }

            // 检查是否已经有必要的参数
            if (langInvokePattern.matcher(line).matches()) {
                hasLangInvoke = true;
            }
            if (langReflectPattern.matcher(line).matches()) {
                hasLangReflect = true;
            }
            if (javaOptsCanonCachesPattern.matcher(line).matches()) {
                hasCanonCaches = true;
            }

            // 在export JDK_JAVA_OPTIONS之前添加新参数
            if (foundJdkOptionsStart && exportJdkPattern.matcher(line).matches() && !updatedJdkOptions) {
                // 如果没有这两个参数，才添加它们
                if (!hasLangInvoke) {
                    // Each inserted line appends to the existing variable, so options set earlier
                    // in the script are kept.
                    newLines.add("JDK_JAVA_OPTIONS=\"$JDK_JAVA_OPTIONS --add-opens=java.base/java.lang.invoke=ALL-UNNAMED\"");
                }
                if (!hasLangReflect) {
                    newLines.add("JDK_JAVA_OPTIONS=\"$JDK_JAVA_OPTIONS --add-opens=java.base/java.lang.reflect=ALL-UNNAMED\"");
                }
                // The insertion happens only at the first export line that qualifies.
                updatedJdkOptions = true;
            }

            // 添加当前行
            newLines.add(line);

            // 在特定的JAVA_OPTS行之后添加新的系统属性（如果不存在）
            if (javaOptsProtocolPattern.matcher(line).matches() && !hasCanonCaches) {
                // The new property goes right after the matching line, ahead of whatever followed
                // it.
                newLines.add("JAVA_OPTS=\"$JAVA_OPTS -Dsun.io.useCanonCaches=false\"");
            }
        }

        // Warnings do not stop the write below, so a partly updated script is still saved.
        if (!foundJdkOptionsStart || !updatedJdkOptions) {
            System.out.println("警告: 未找到合适的JDK_JAVA_OPTIONS区块进行更新，请检查文件格式是否发生变化。");
        }

        if (!updatedVersion) {
            System.out.println("警告: 未找到version命令部分进行更新，请检查文件格式是否发生变化。");
        }


        // 使用 Hutool 写入文件
        cn.hutool.core.io.FileUtil.writeUtf8Lines(newLines, filePath);
    }

    /**
     * 将原文件中的Connector端口写入新文件
     *
     * @param oldFilePath 原始文件
     * @param newFilePath 新文件
     */
    public static void updateServerScript(String oldFilePath, String newFilePath) {

        try {
            // 创建DocumentBuilderFactory实例
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // 设置XML外部实体特性，防止XXE攻击
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // Disallowing DOCTYPE makes any file that declares one fail to parse. The exception is
            // printed and rethrown, and the new file is left unchanged.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(new File(oldFilePath));

            // 获取所有的Connector元素
            NodeList connectors = document.getElementsByTagName("Connector");

            // An empty port means none was found, and the new file is then left untouched.
            String port = "";

            // 遍历Connector节点
            for (int i = 0; i < connectors.getLength(); i++) {
                // getElementsByTagName returns Element nodes in document order, nested ones
                // included.
                Element connector = (Element) connectors.item(i);
                if (connector.hasAttribute("port")) {
                    port = connector.getAttribute("port");
                    System.out.println("找到Connector端口: " + port);
                    // Only the first Connector that has a port attribute counts. If that attribute
                    // is port="", the loop still stops there, and isNotEmpty below skips the
                    // replacement.
                    break;
                }
            }

            if (StrUtil.isNotEmpty(port)) {
                String content = cn.hutool.core.io.FileUtil.readUtf8String(newFilePath);
                // 将 port="6666" 替换为原文件中的端口
                String updatedContent = content.replace("port=\"6666\"", "port=\"" + port + "\"");
                // Every literal occurrence of port="6666" is replaced, for example with
                // port="8080". Single quotes or spaces around "=" are not matched.
                cn.hutool.core.io.FileUtil.writeUtf8String(updatedContent, newFilePath);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Wrapping in RuntimeException lets the method declare no checked exceptions.
            throw new RuntimeException(e);
        }
    }
}
