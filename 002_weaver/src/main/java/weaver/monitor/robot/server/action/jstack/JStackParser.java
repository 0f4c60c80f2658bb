package weaver.monitor.robot.server.action.jstack;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Splits a jstack text dump into ThreadEntry records, one per quoted header line.
 */
public class JStackParser {

     public static ThreadDump parse(String content, LocalDateTime captureTime, String fileName) {
        ThreadDump dump = new ThreadDump();
        dump.setCaptureTime(captureTime);
        dump.setFileName(fileName);

        List<ThreadEntry> threads = new ArrayList<>();
        List<String> lines = Arrays.asList(content.split("\n"));

        ThreadEntry currentThread = null;
        List<String> stackTrace = new ArrayList<>();

        for (String line : lines) {
            // trim drops the leading tab of frame lines and the trailing \r of CRLF files.
            line = line.trim();

            // A blank line closes the current thread, so lock summaries after it are not mixed
            // into its stack.
            if (line.isEmpty()) {
                if (currentThread != null) {
                    currentThread.setStackTrace(new ArrayList<>(stackTrace));
                    // Case-sensitive match on the kept "at "/"- " lines only.
                    currentThread.setWeaverThread(stackTrace.stream().anyMatch(s -> s.contains("weaver")));
                    threads.add(currentThread);
                    currentThread = null;
                    stackTrace.clear();
                }
                continue;
            }

            if (line.startsWith("\"")) { // 线程头行
                if (currentThread != null) { // 保存前一个线程
                    currentThread.setStackTrace(new ArrayList<>(stackTrace));
                    currentThread.setWeaverThread(stackTrace.stream().anyMatch(s -> s.contains("weaver")));
                    threads.add(currentThread);
                    stackTrace.clear();
                }
                // Lines before the first header are ignored, because no thread is open yet.
                currentThread = parseThreadHeader(line, captureTime);
            } else if (currentThread != null) {
                if (line.startsWith("java.lang.Thread.State:")) {
                    parseStateLine(line, currentThread);
                } else if (line.startsWith("at ") || line.startsWith("- ")) {
                    stackTrace.add(line);
                }
            }
        }

        // 处理最后一个线程
        if (currentThread != null) {
            currentThread.setStackTrace(new ArrayList<>(stackTrace));
            currentThread.setWeaverThread(stackTrace.stream().anyMatch(s -> s.contains("weaver")));
            threads.add(currentThread);
        }

        dump.setThreads(threads);
        return dump;
    }

    /**
     * E.g. "main" #1 prio=5 os_prio=0 tid=0x1 nid=0x2 runnable [0x3] gives name main, seqId 1,
     * prio 5, osPrio 0, tid 0x1, nid 0x2 and address 0x3. Tokens without '=' are ignored.
     */
    private static ThreadEntry parseThreadHeader(String line, LocalDateTime captureTime) {
        ThreadEntry entry = new ThreadEntry();
        entry.setCaptureTime(captureTime);

        // 解析线程名称
        int firstQuote = line.indexOf('\"');
        if (firstQuote == -1) {
            entry.setName("unnamed");
            return entry;
        }

        int secondQuote = line.indexOf('\"', firstQuote + 1);
        if (secondQuote == -1) {
            // Without a closing quote the rest of the line is the name and no other fields are
            // read.
            entry.setName(line.substring(firstQuote + 1));
            return entry;
        }
        entry.setName(line.substring(firstQuote + 1, secondQuote));

        // 解析剩余属性
        String remaining = line.substring(secondQuote + 1).trim();
        String[] parts = remaining.split("\\s+");

        int index = 0;
        if (index < parts.length && parts[index].startsWith("#")) {
            try {
                entry.setSeqId(Integer.parseInt(parts[index].substring(1)));
                index++;
            } catch (NumberFormatException e) {
                // ignore
            }
        }

        for (; index < parts.length; index++) {
            String part = parts[index];
            // The bracketed address ends the header, so later tokens are not read.
            if (part.startsWith("[")) {
                entry.setAddress(part.substring(1, part.length() - 1));
                break;
            }

            if (part.contains("=")) {
                String[] kv = part.split("=");
                String key = kv[0];
                String value = kv.length > 1 ? kv[1] : "";

                try {
                    // A non-numeric prio or os_prio is skipped; the remaining tokens are still
                    // read.
                    switch (key) {
                        case "prio":
                            entry.setPrio(Integer.parseInt(value));
                            break;
                        case "os_prio":
                            entry.setOsPrio(Integer.parseInt(value));
                            break;
                        case "tid":
                            entry.setTid(value);
                            break;
                        case "nid":
                            entry.setNid(value);
                            break;
                        default:
                            break;
                    }
                } catch (NumberFormatException e) {
                    // ignore
                }
            }
        }
        return entry;
    }

    /**
     * "java.lang.Thread.State: WAITING (on object monitor)" gives state WAITING and detail "(on
     * object monitor)". The analyzer's exact "RUNNABLE" match depends on this split.
     */
    private static void parseStateLine(String line, ThreadEntry entry) {
        String[] parts = line.split(": ");
        String stateFull = parts[1].trim();

        // 提取基础状态（去除后面的括号内容）
        int parenIndex = stateFull.indexOf('(');
        if (parenIndex != -1) {
            entry.setState(stateFull.substring(0, parenIndex).trim());
            entry.setStateDetail(stateFull.substring(parenIndex).trim());
        } else {
            entry.setState(stateFull);
            entry.setStateDetail("");
        }
    }

}
