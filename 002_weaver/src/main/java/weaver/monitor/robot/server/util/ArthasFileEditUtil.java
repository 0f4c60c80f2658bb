package weaver.monitor.robot.server.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The Arthas class editing of a service on this robot's machine (arthasCreateJavaFileEdit,
 * getAllClassName), as the platform edits the files of its own machine (ArthasFileEditService):
 * the java files and compiled classes under /tmp/arthasfile/&lt;serverName&gt;.
 */
public final class ArthasFileEditUtil {

    private static final String FILE_PATH = "/tmp/arthasfile/";

    private ArthasFileEditUtil() {
    }

    /**
     * get: the file's lines, each as "行号:n|line"; delete: removes it; add: replaces its content;
     * addByLineNum: inserts the line before line lineNum (0 first). "1" when done.
     */
    public static String edit(String filePath, String type, String logContent, String lineNum) throws IOException {
        File file = new File(filePath);
        if (!file.exists()) {
            return "文件不存在";
        }
        switch (type) {
            case "get": {
                StringBuilder content = new StringBuilder();
                int number = 1;
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    content.append("行号:").append(number++).append("|").append(line).append("\n");
                }
                return content.toString();
            }
            case "delete":
                return file.delete() ? "1" : "删除失败";
            case "add":
                Files.write(file.toPath(), logContent.getBytes(StandardCharsets.UTF_8));
                return "1";
            case "addByLineNum": {
                List<String> lines = new ArrayList<>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
                lines.add(Integer.parseInt(lineNum), logContent);
                Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
                return "1";
            }
            default:
                return "unknown type: " + type;
        }
    }

    /** The .class files of the service whose names contain the class name (.java dropped), comma-joined. */
    public static String allClassNames(String serverName, String className) {
        List<String> paths = new ArrayList<>();
        search(new File(FILE_PATH + serverName), className.replace(".java", ""), paths);
        return String.join(",", paths);
    }

    private static void search(File folder, String searchTerm, List<String> paths) {
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isFile() && file.getName().endsWith(".class") && file.getName().contains(searchTerm)) {
                paths.add(file.getAbsolutePath());
            } else if (file.isDirectory()) {
                search(file, searchTerm, paths);
            }
        }
    }
}
