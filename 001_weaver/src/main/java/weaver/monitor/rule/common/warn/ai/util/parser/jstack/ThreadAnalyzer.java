/*
 * Finds the weaver threads that stayed RUNNABLE longest across a series of dumps and builds a
 * per-thread call tree that weights each frame by time. analyze filters entries and groups them by
 * thread name, sorts each group by capture time and computes its duration from the gaps between
 * captures. It keeps the top N groups and merges their stacks into a StackTree through
 * buildStackTree, findWeaverStack and addToTree. printAnalyzeRs prints those trees with one space
 * per depth, heaviest child first.
 */
package weaver.monitor.rule.common.warn.ai.util.parser.jstack;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ThreadAnalyzer {

    public  static void printAnalyzeRs(List<ThreadAnalyzeRs> threadAnalyzeRss, StringBuilder rs){
        threadAnalyzeRss.forEach(threadAnalyzeRs -> {
            rs.append(String.format("线程：%s\n", threadAnalyzeRs.getName()));
            printTree(threadAnalyzeRs.getStackTree(), 0,rs);
        });
    }

    private static void printTree(StackTree node, int indent, StringBuilder rs) {
        // new char[indent] is filled with NUL characters, so replacing them yields indent spaces.
        String indentStr = new String(new char[indent]).replace("\0", " ");
        rs.append(String.format("%s%s [%dms]%n", indentStr, node.getMethod(), node.getTotalTime()));
        node.getChildren().stream()
                .sorted((a, b) -> Long.compare(b.getTotalTime(), a.getTotalTime()))
                .forEach(child -> printTree(child, indent + 1,rs));
    }

    /**
     * Threads are matched across dumps by name only. A name seen in just one dump has duration 0
     * and is dropped, as is a group whose captures all share one timestamp. A topN larger than the
     * number of groups returns them all, while a negative topN makes subList throw.
     */
    public static List<ThreadAnalyzeRs> analyze(List<ThreadDump> dumps, int topN) {
        // 将所有满足条件的线程入口收集到一个列表中
        List<ThreadEntry> allEntries = dumps.stream()
                .flatMap(dump -> dump.getThreads().stream())
                .filter(entry ->  entry.isWeaverThread() && "RUNNABLE".equals(entry.getState())) // 过滤出weaverThread且状态为"RUNNABLE"的线程入口
                .collect(Collectors.toList());

        // 根据线程名分组
        Map<String, List<ThreadEntry>> entriesByName = allEntries.stream()
                .collect(Collectors.groupingBy(ThreadEntry::getName));

        // 转换为ThreadInstance
        List<ThreadInstance> threadInstances = entriesByName.values().stream()
                .map(entries -> {
                    // Sorts the grouped list in place, and the same list becomes the result's
                    // threads.
                    entries.sort(Comparator.comparing(ThreadEntry::getCaptureTime));
                    // 计算总持续时长
                    long duration = calculateTotalDuration(entries);
                    return new ThreadInstance(entries, duration);
                })
                .filter(instance -> instance.totalDuration > 0)
                .collect(Collectors.toList());

        // 按照持续时长排序并取前topN个
        threadInstances.sort((a, b) -> Long.compare(b.totalDuration, a.totalDuration));
        int limit = Math.min(topN, threadInstances.size());
        List<ThreadInstance> topInstances = threadInstances.subList(0, limit);

        // 转换为ThreadAnalyzeRs
        return topInstances.stream()
                .map(instance -> {
                    ThreadAnalyzeRs rs = new ThreadAnalyzeRs();
                    rs.setName(instance.entries.get(0).getName());
                    rs.setThreads(instance.entries);
                    rs.setStackTree(buildStackTree(instance));

                    return rs;
                })
                .collect(Collectors.toList());
    }


    // 计算总持续时长的方法
    private static long calculateTotalDuration(List<ThreadEntry> entries) {
        // For captures at 10:00:00, 10:00:05 and 10:00:15, the gaps are 5000 and 10000 ms, for a
        // total of 15000. Once the list is sorted, this equals the last capture time minus the
        // first.
        long total = 0;
        for (int i = 1; i < entries.size(); i++) {
            LocalDateTime prev = entries.get(i - 1).getCaptureTime();
            LocalDateTime curr = entries.get(i).getCaptureTime();
            total += java.time.Duration.between(prev, curr).toMillis();
        }
        return total;
    }

    // 构建堆栈树
    private static StackTree buildStackTree(ThreadInstance instance) {
        StackTree root = new StackTree();
        root.setMethod("...(已省略上层调用链)");

        // Each gap is charged to the stack seen at its start. With the captures above, the first
        // stack gets 5000 ms, the second gets 10000 ms, and the last capture's stack adds nothing.
        for (int i = 1; i < instance.entries.size(); i++) {
            ThreadEntry prev = instance.entries.get(i - 1);
            ThreadEntry curr = instance.entries.get(i);
            long delta = java.time.Duration.between(prev.getCaptureTime(), curr.getCaptureTime()).toMillis();

            // Only at lines are kept, with the at prefix removed, so lock lines never reach the
            // tree.
            List<String> stack = prev.getStackTrace().stream()
                    .filter(line -> line.startsWith("at "))
                    .map(line -> line.substring(3).trim())
                    .collect(Collectors.toList());

            List<String> stackReverse = new ArrayList<>(stack);
            // After this, stack runs outermost-first while stackReverse keeps the dump's
            // innermost-first order, and findWeaverStack relies on these opposite orders.
            Collections.reverse(stack);
            List<String> weaverStack = findWeaverStack(stack,stackReverse);

            if (!weaverStack.isEmpty()) {
                addToTree(root, weaverStack, delta);
            }
        }

        return root;
    }

    // 查找与"weaver"相关的堆栈
    private static List<String> findWeaverStack(List<String> stack,List<String> stackReverse) {
        // 先查找同时包含"weaver"和"doFilter"的帧
        for (int i = 0; i < stackReverse.size(); i++) {
            // Scanning innermost-first finds the innermost frame that names both weaver and
            // doFilter. The frames from it inward are reversed into outermost-first order, so the
            // path starts at that filter.
            if (stackReverse.get(i).contains("weaver") && stackReverse.get(i).contains("doFilter")) {
                List<String> rs = stackReverse.subList(0, i + 1);
                Collections.reverse(rs);
                return rs;
            }
        }
        // 否则从最外层第一个包含"weaver"的帧开始截取
        for(int i =0; i < stack.size(); i++){
            // As a fallback, the path runs from the outermost weaver frame down to the innermost
            // frame, already in outermost-first order.
            if(stack.get(i).contains("weaver")){
                return stack.subList(i,stack.size());
            }
        }
        return Collections.emptyList();
    }

    // 将堆栈添加到树中
    private static void addToTree(StackTree parent, List<String> stackTrace, long time) {
        StackTree current = parent;
        for (String frame : stackTrace) {
            // Only the text before the first ( is kept, so weaver.A.run(A.java:10) and
            // weaver.A.run(A.java:12) merge into one node.
            String method = frame.split("\\(")[0].trim();
            StackTree child = current.findChild(method);
            if (child == null) {
                child = new StackTree();
                child.setMethod(method);
                current.addChild(child);
            }
            // Every node on the path gets the full delta rather than a share of it, and the root
            // itself is never charged.
            child.setTotalTime(child.getTotalTime() + time);
            current = child;
        }
    }

    /**
     * Pairs a thread's sorted entries with their summed duration so groups can be ranked.
     */
    private static class ThreadInstance {
        List<ThreadEntry> entries;
        long totalDuration;

        ThreadInstance(List<ThreadEntry> entries, long totalDuration) {
            this.entries = entries;
            this.totalDuration = totalDuration;
        }
    }
}
