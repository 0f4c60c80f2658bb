/*
 * Rebuilds jstack-style text from a ThreadDump. It writes a fixed HotSpot banner, then for each
 * entry a header line, a Thread.State line and its frames, with a blank line between entries. The
 * three helpers append to one StringBuilder in that order.
 */
package weaver.monitor.rule.common.warn.ai.util.parser.jstack;

/**
 * 序列化器 - 将ThreadDump对象转换回文本格式
 */
public class ThreadDumpSerializer {

    public static String serialize(ThreadDump dump) {
        StringBuilder sb = new StringBuilder();

        // 生成标准的文件头（这里模拟jstack输出）
        sb.append("Full thread dump Java HotSpot(TM) 64-Bit Server VM (mixed mode):\n\n");

        // 循环遍历每个线程
        for (ThreadEntry entry : dump.getThreads()) {
            sb.append(serializeThreadEntry(entry))
                    .append("\n\n");
        }

        // trim removes the trailing "\n\n" left after the last entry.
        return sb.toString().trim();
    }

    private static String serializeThreadEntry(ThreadEntry entry) {
        StringBuilder sb = new StringBuilder();

        // 构建标题行
        buildHeaderLine(entry, sb);

        // 添加线程状态行
        buildStateLine(entry, sb);

        // 添加堆栈信息
        buildStackTrace(entry, sb);

        return sb.toString().trim();
    }

    private static void buildHeaderLine(ThreadEntry entry, StringBuilder sb) {
        // Embedded quotes are backslash-escaped so the name stays inside one pair of quotes.
        String escapedName = entry.getName().replace("\"", "\\\"");
        sb.append("\"").append(escapedName).append("\"");
        sb.append(" #").append(entry.getSeqId());

        if (entry.isDaemon()) {
            sb.append(" daemon");
        }

        sb.append(" prio=").append(entry.getPrio());

        // A null os_prio, a null or empty status, and a null address are each left out rather than
        // printed.
        if (entry.getOsPrio() != null) {
            sb.append(" os_prio=").append(entry.getOsPrio());
        }

        sb.append(" tid=").append(entry.getTid())
                .append(" nid=").append(entry.getNid());

        if (entry.getStatus() != null && !entry.getStatus().isEmpty()) {
            sb.append(" ").append(entry.getStatus());
        }

        if (entry.getAddress() != null) {
            sb.append(" [").append(entry.getAddress()).append("]");
        }

        sb.append("\n");
    }

    private static void buildStateLine(ThreadEntry entry, StringBuilder sb) {
        // The state line is always written, even when the entry has no frames.
        sb.append("   java.lang.Thread.State: ").append(entry.getState());

        if (entry.getStateDetail() != null && !entry.getStateDetail().isEmpty()) {
            sb.append(" (").append(entry.getStateDetail()).append(")");
        }

        sb.append("\n");
    }

    private static void buildStackTrace(ThreadEntry entry, StringBuilder sb) {
        for (String line : entry.getStackTrace()) {
            // Each frame is indented four spaces and written as stored; no "at " prefix is added
            // here.
            sb.append("    ").append(line).append("\n");
        }
    }


}
