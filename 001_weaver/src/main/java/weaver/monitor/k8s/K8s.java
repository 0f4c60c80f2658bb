package weaver.monitor.k8s;

import java.util.List;

/**
 * The kubectl tools of the Kubernetes deploy.
 */
public class K8s {
    /** commands in pods, pods and workloads */
    public static final BaseTools K8S_COMMON_TOOLS = new BaseTools();
    /** files in pods */
    public static final FileTools K8S_FILE_TOOLS = new FileTools();

    private K8s() {
    }

    /** 容器内文件操作 */
    public static class FileTools extends BaseTools {
        private FileTools() {
        }

        /**
         * The value of key in the properties file at filePath inside the pod; null when the file
         * or the key is missing.
         */
        public String getPropValueInPod(String filePath, String key, String podName) {
            List<String> lines = doCommandGetLinesInPod("cat '" + filePath.replace("'", "'\\''") + "'", podName, 10000L);
            for (String line : lines) {
                String trimmed = line.trim();
                if (trimmed.startsWith("#") || trimmed.startsWith("!")) {
                    continue;
                }
                int sep = trimmed.indexOf('=');
                if (sep > 0 && trimmed.substring(0, sep).trim().equals(key)) {
                    return trimmed.substring(sep + 1);
                }
            }
            return null;
        }
    }
}
