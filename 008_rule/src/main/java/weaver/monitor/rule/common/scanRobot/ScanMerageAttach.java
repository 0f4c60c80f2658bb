/*
 * Merges the chunks of an uploaded file: each scheduled run takes chunk file paths off the shared
 * static queue one at a time and appends each chunk's bytes, in queue order, to the single file
 * named by StaticStringQueue.fileName. The run is coordinated only through static flags. start and
 * uploadEnd decide whether more chunks may still arrive. mergeend is cleared while a chunk is
 * pending and set again once the chunk is written or the run stops. While the queue stays empty
 * and the upload has not ended, the run polls every two seconds until the counter sum runs out.
 */
package weaver.monitor.rule.common.scanRobot;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.springframework.util.StringUtils;

import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.cluster.StaticStringQueue;
import weaver.monitor.rule.common.mapper.ServerInfoMapper;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.services.ASMService;
import weaver.monitor.util.SpringContextUtil;

/**
 * 需要定时合并的附件信息
 */
public class ScanMerageAttach extends CronScheduleRuleTemplate {

    private ServerInfoMapper serverInfoMapper = SpringContextUtil.getBean(ServerInfoMapper.class);

    private ASMService asmService = new ASMService();

    private HashMap<String, Integer> attachCount = new HashMap<String, Integer>();

    /**
     * Counts consecutive empty polls of the queue; it is reset to 1 at the start of each run and
     * whenever a chunk path arrives.
     */
    public static Integer sum = 1;

    public  static  HashMap<String, String> pidMap = new HashMap<String, String>();
    @Override
    public void process() {

        logger.info("开始分片");
        sum = 1;
        // 安全地获取staticStringQueue对象
        StaticStringQueue queue = getStaticStringQueueSafely();
        // A null or empty queue ends the run before the output stream is opened, so an earlier
        // merged file is not truncated.
        if (queue == null) {
            logger.warn("无法获取staticStringQueue，跳过本次处理");
            return;
        }
        if (queue.isEmpty()) {
            return;
        }
        BufferedOutputStream outputStream = null;
        // Set once the merged file cannot be made whole: the upload's remaining chunks are then
        // only taken off the queue, and no merged file is left for the waiting merge.
        boolean failed = false;
        // Opening the stream creates the merged file or truncates an existing one; if it cannot be
        // opened, failed is set so chunks are still drained but nothing is written.
        try {
            // 创建文件输出流的缓冲区
            outputStream = new BufferedOutputStream(new FileOutputStream(StaticStringQueue.fileName));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            failed = true;
        }
        try {
            while (true) {
                // The loop ends normally only when the queue is empty and start is not true; while
                // start is true, an empty queue falls through to dequeue and then to the polling
                // branch below.
                if (MonitorAgentService.staticStringQueue.isEmpty() && StaticStringQueue.start != true) {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    break;
                }
                StaticStringQueue.mergeend = false;
                String dequeue = MonitorAgentService.staticStringQueue.dequeue();
                System.out.println("合并分片" + dequeue + StaticStringQueue.mergeend);
                //dequeue为空且上传未结束时等待，等待超过次数后结束循环并把mergeend改成true
                if (StringUtils.isEmpty(dequeue) && StaticStringQueue.uploadEnd != true) {
                    // With sum starting at 1, polls 2 through 299 each sleep two seconds, so about
                    // 298 waits (roughly ten minutes) pass before the 300th empty poll gives up
                    // and marks the merge ended.
                    sum++;
                    if (sum < 300) {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    sum = 1;
                    StaticStringQueue.mergeend = true;
                    break;
                }
                //dequeue为空且上传已结束时结束循环
                if (StringUtils.isEmpty(dequeue) && StaticStringQueue.uploadEnd == true) {
                    sum = 1;
                    StaticStringQueue.mergeend = true;
                    break;
                }
                sum = 1;
                // After a failure the remaining chunk paths are still dequeued, so the queue is
                // emptied, but none of them are written.
                if (failed) {
                    continue;
                }
                File file = new File(dequeue);

                // A chunk path that does not exist is only reported and skipped; the merge goes on
                // with the next chunk.
                if (file.exists()) {
                    try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
                        byte[] buffer = new byte[1024];
                        int bytesRead;
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            // outputStream is non-null here, because failed would be true if
                            // opening it had thrown.
                            outputStream.write(buffer, 0, bytesRead);
                        }
                        outputStream.flush(); // 刷新缓冲区
                    } catch (IOException e) {
                        e.printStackTrace(); // 处理 IOException
                        failed = true;
                        try {
                            outputStream.close();
                        } catch (IOException closeError) {
                            closeError.printStackTrace();
                        }
                        // Removes the partly written merged file so no truncated result remains.
                        new File(StaticStringQueue.fileName).delete();
                        continue;
                    }
                    StaticStringQueue.mergeend = true;
                    System.out.println("合并分片dequeue" + StaticStringQueue.mergeend);
                } else {
                    System.out.println("File not found: " + file.getAbsolutePath());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // However the loop ends, including through an exception, mergeend ends up true and the
            // stream is closed.
            StaticStringQueue.mergeend = true;
            if (outputStream != null) {
                try {
                    // 关闭文件输出流
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds a new MonitorAgentService and returns its queue as is; a null result makes process
     * skip the run.
     */
    private StaticStringQueue getStaticStringQueueSafely() {
        // 获取 MonitorAgentService 实例
        MonitorAgentService monitorAgentService = new MonitorAgentService();
        // 使用这个实例来获取 staticStringQueue
        StaticStringQueue staticStringQueue = monitorAgentService.getStaticStringQueue();
        return staticStringQueue;
    }
}
