/*
 * Runs an external command in a given directory and reports the outcome as a message string.
 * Standard output is drained by a task on a shared thread pool, while standard error is read on
 * the calling thread. The exit code then picks between a success message listing the commands and
 * a failure message carrying the collected error text.
 */
package weaver.monitor.rule.common.util;

import cn.hutool.core.thread.ExecutorBuilder;
import cn.hutool.core.util.RuntimeUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;

/**
 * 使用 Hutool 简化 Shell 命令执行
 */
public class ExecuteShellUtil {
    /**
     * The pool is static and shared by every execute call, and its threads run the stdout reading
     * tasks.
     */
    static  ExecutorService  executor = ExecutorBuilder.create()
            .setCorePoolSize(5).setMaxPoolSize(10)
            .setKeepAliveTime(0L)
            .build();
    public static String execute(File dir, String... cmds) throws InterruptedException {
        // RuntimeUtil 可以快速执行系统命令并获取输出
        Process process = RuntimeUtil.exec(null,dir,cmds);
        try {
            InputStream inputStream = process.getInputStream();
            // Stdout is drained on a pool thread so that a full output pipe cannot stall the child
            // while stderr is read here.
            readStream(inputStream);
            // 读取错误输出流以获取更多信息
            StringBuilder errorStringBuilder = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                String lineError;
                while ((lineError = reader.readLine()) != null) {
                    // Error lines are appended without separators, so multi-line stderr becomes
                    // one run of text.
                    errorStringBuilder.append(lineError);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            // waitFor is reached only after stderr hits end of stream, which normally happens when
            // the child exits.
            int exitValue = process.waitFor(); // 等待命令执行完毕
            if (exitValue == 0) {
                return "Successfully executed the command: " + Arrays.toString(cmds);
            }else {
                return "Failed to execute commands: " + errorStringBuilder;
            }
        } catch (InterruptedException e) {
            // An interrupted wait is passed on to the caller.
            e.printStackTrace();
            throw e;
        }
    }


    /**
     * Reading runs as a pool task, so an IOException there is rethrown inside that task and never
     * reaches the caller of execute.
     */
    private static String readStream(InputStream stream) {
        StringBuffer outputStringBuilder = new StringBuffer();
        executor.execute(()->{
            try (BufferedReader in = new BufferedReader(new InputStreamReader(stream))) {
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    outputStringBuilder.append(inputLine);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        return outputStringBuilder.toString();
    }
}
