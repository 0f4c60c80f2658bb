/*
 * Status strings for file sends, plus a shared map from task id to latest status that
 * FileSendClientHandler's completion listener writes and that isSuccess and isFinish read.
 */
package weaver.monitor.netty.constant;

import java.util.concurrent.ConcurrentHashMap;

public class FileTaskStatusConstant {
    private FileTaskStatusConstant(){    }
    public static String SUCCESS = "success";
    public static String DONE = "done";
    public static String CANCLLED = "canclled";
    public static String DOING = "doing";

    public static ConcurrentHashMap<String, String> FILE_SEND_STATUS_MAP = new ConcurrentHashMap<>();

    public static boolean isSuccess(String taskId) {
        // Throws NullPointerException for a task id with no recorded status, so a status must
        // exist before calling, e.g. as checked by isFinish.
        return FILE_SEND_STATUS_MAP.get(taskId).equals(FileTaskStatusConstant.SUCCESS);
    }

    public static boolean isFinish(String taskId) {
        String status = FILE_SEND_STATUS_MAP.get(taskId);
        // Unknown ids count as unfinished; any recorded status other than doing counts as
        // finished.
        return status != null && !status.equals(FileTaskStatusConstant.DOING);
    }
}
