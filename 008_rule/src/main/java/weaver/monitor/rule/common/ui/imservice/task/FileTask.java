/*
 * Gathers the results of file-processing tasks run on the executor from ExecutorConfig. parse
 * waits on each future in list order, so one slow task holds up the logging of those after it.
 * Failed responses are appended as text lines to the file held in the file field; successful ones
 * are only logged. start builds a FileTask and returns without using its parameters.
 */
package weaver.monitor.rule.common.ui.imservice.task;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.ui.imservice.common.util.FileUtils;
import weaver.monitor.rule.common.ui.imservice.config.ExecutorConfig;
import weaver.monitor.rule.common.ui.imservice.pojo.Response;

public class FileTask {

    /**
     * Cast to the Spring pool type, so the executor from ExecutorConfig must be a
     * ThreadPoolTaskExecutor or construction fails with ClassCastException.
     */
    private ThreadPoolTaskExecutor taskExecutor = (ThreadPoolTaskExecutor) ExecutorConfig.getTaskExecutor();

    private final Logger logger = Logger.getLogger(FileTask.class);

    private File file = null;

    /**
     * @param futureTaskList
     */
    private void parse(List<FutureTask<Response>> futureTaskList) throws ExecutionException, InterruptedException, IOException {
        if (futureTaskList != null && futureTaskList.size() > 0) {
            for (FutureTask<Response> futureTask : futureTaskList) {
                // get blocks until the task ends; an exception thrown by the task surfaces here as
                // ExecutionException and stops the loop.
                Response response = futureTask.get();
                if (!response.isSuccess()) {
                    logger.error("文件：" + response.getFileName() + "执行失败！");
                    // Each failure line is the response's toString plus the platform line
                    // separator.
                    FileUtils.writercontent(response.toString() + System.lineSeparator(), this.file);
                } else {
                    logger.error("文件：" + response.getFileName() + "执行成功！");
                }
            }
        }
    }


    /**
     * @param imFilePath  路径
     * @param os          操作系统
     * @param taskId
     * @param changePath
     */
    public static void start(String imFilePath, String os, String taskId, String changePath) {
        new FileTask();
    }
}
