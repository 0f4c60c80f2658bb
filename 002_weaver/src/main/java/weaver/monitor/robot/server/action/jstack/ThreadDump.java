package weaver.monitor.robot.server.action.jstack;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 表示完整的线程快照,对应jstack命令生成的内容
 * 可用于实现线程分析的标准输入内容
 * 部分属性主要用于日志信息表示或者便于后续ai调用的处理
 */
@Data
public class ThreadDump {

    /**
     * 快照捕获时间
     */
    private LocalDateTime captureTime;

    /**
     * 文件名称
     */
    private String fileName;

    /**
     * 线程信息
     */
    private List<ThreadEntry> threads = new ArrayList<>();

    /**
     * Returns the live list, so callers that modify it change this dump.
     */
    public List<ThreadEntry> getThreads() {
        return threads;
    }

    /**
     * Threads keep insertion order, and the serializer writes them out in that order.
     */
    public void addThread(ThreadEntry thread) {
        threads.add(thread);
    }

    public LocalDateTime getCaptureTime() {
        return captureTime;
    }

    public String getFileName() {
        return fileName;
    }

}
