/*
 * Rebuilds jstack-style text from a parsed ThreadDump. serialize writes a fixed HotSpot banner,
 * then one block per ThreadEntry with a blank line between blocks. Each block is filled into one
 * StringBuilder in a set order by the helpers: the header line, then the indented state line, then
 * the stack frames. Trimming at both the block and dump level removes the trailing newlines, so
 * serialize alone controls spacing.
 */
package weaver.monitor.robot.server.action.jstack;

/**
 * 将结构化对象序列化为标准 jstack 格式字符串。
 */
public class ThreadDumpSerializer {

    public static String serialize(ThreadDump dump) {
        StringBuilder sb = new StringBuilder();
        sb.append("Full thread dump Java HotSpot(TM) 64-Bit Server VM (mixed mode):\n\n");
        for (ThreadEntry entry : dump.getThreads()) {
            sb.append(serializeThreadEntry(entry)).append("\n\n");
        }
        // trim drops the "\n\n" left after the last block; an empty thread list yields just the
        // banner line.
        return sb.toString().trim();
    }

    private static String serializeThreadEntry(ThreadEntry entry) {
        StringBuilder sb = new StringBuilder();

        // 线程标题行
        // "name" #seqId [daemon] prio=X [os_prio=Y] tid=0x... nid=0x... status [address]
        buildHeaderLine(entry, sb);

        // java.lang.Thread.State: XXXXX (detail)
        buildStateLine(entry, sb);

        // 栈帧，直接逐行拼接
        buildStackTrace(entry, sb);

        // Removes the newline left by the last frame, or by the state line when there are no
        // frames, so block separation comes only from serialize.
        return sb.toString().trim();
    }

    // ──────────────────────────────────────────────────────────────
    // 构建标题行
    // ──────────────────────────────────────────────────────────────
    private static void buildHeaderLine(ThreadEntry entry, StringBuilder sb) {
        // 线程名（转义内部的引号）
        String escapedName = entry.getName().replace("\"", "\\\"");
        // Embedded quotes are escaped so the name stays delimited, e.g. a"b becomes "a\"b".
        sb.append("\"").append(escapedName).append("\"");

        // #seqId
        sb.append(" #").append(entry.getSeqId());

        // [daemon]
        if (entry.isDaemon()) {
            sb.append(" daemon");
        }

        // prio=X
        sb.append(" prio=").append(entry.getPrio());

        // [os_prio=Y]
        if (entry.getOsPrio() != null) {
            // os_prio is written only when present, otherwise the header runs straight from prio
            // to tid.
            sb.append(" os_prio=").append(entry.getOsPrio());
        }

        // tid=0x... nid=0x...
        sb.append(" tid=").append(entry.getTid())
                .append(" nid=").append(entry.getNid());

        // status（runnable / waiting on condition / object wait 等）
        if (entry.getStatus() != null && !entry.getStatus().isEmpty()) {
            // Null or empty status is skipped to avoid a stray double space before tid/nid's
            // trailing fields.
            sb.append(" ").append(entry.getStatus());
        }

        // [address]
        if (entry.getAddress() != null) {
            sb.append(" [").append(entry.getAddress()).append("]");
        }

        sb.append("\n");
    }

    // ──────────────────────────────────────────────────────────────
    // 构建状态行
    // ──────────────────────────────────────────────────────────────
    private static void buildStateLine(ThreadEntry entry, StringBuilder sb) {
        // 缩进 3 个空格
        sb.append("   java.lang.Thread.State: ").append(entry.getState());
        // Detail goes in parentheses after the state, e.g. "WAITING (parking)"; null or empty
        // detail adds nothing.
        if (entry.getStateDetail() != null && !entry.getStateDetail().isEmpty()) {
            sb.append(" (").append(entry.getStateDetail()).append(")");
        }
        sb.append("\n");
    }

    // ──────────────────────────────────────────────────────────────
    // 构建栈帧
    // ──────────────────────────────────────────────────────────────
    private static void buildStackTrace(ThreadEntry entry, StringBuilder sb) {
        for (String line : entry.getStackTrace()) {
            // Each frame line is copied verbatim behind four spaces, one space deeper than the
            // state line.
            sb.append("    ").append(line).append("\n");
        }
    }
}
