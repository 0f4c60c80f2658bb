/*
 * Shrinks raw jstack text so it is easier to read. One pass splits the lines into a header list
 * and a stack list for each thread. For HTTP worker threads, everything from the first filter
 * frame onward is then replaced by a single count line. Threads whose resulting stacks are
 * identical are merged, so their headers print together above one shared stack. The nested entry
 * class is a scratch holder used only here and is separate from the ThreadEntry that ThreadDump
 * stores.
 */
package weaver.monitor.rule.common.warn.ai.util.parser.jstack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThreadDumpCompressor  {

    /**
     * 内部类用于存储线程信息
     */
    static class ThreadEntry {
        /**
         * Holds the quoted thread line plus any other non-blank line that is not a frame or state
         * line, such as lock notes, so those print before the stack.
         */
        List<String> header = new ArrayList<>();
        List<String> stack = new ArrayList<>();
        /**
         * Filled after parsing with either the trimmed HTTP stack or a copy of stack; its joined
         * text is the grouping key.
         */
        List<String> compressedStack = new ArrayList<>();
        boolean isHttpThread = false;
    }

    /**
     * 压缩线程快照，相同堆栈的线程只保留一份堆栈，HTTP请求线程的filter及容器调用被省略
     */
    public static String compressThreadDump(String dump) {
        if (dump == null || dump.isEmpty()) {
            return dump;
        }
        
        String[] lines = dump.split("\n");
        List<String> outputLines = new ArrayList<>();
        List<ThreadEntry> threadEntries = new ArrayList<>();
        // Stays null until the first line that starts with a quote and contains " prio=", so
        // banner lines before it are discarded.
        ThreadEntry currentEntry = null;
        
        // 第一遍：解析线程信息
        for (String line : lines) {
            // 检查是否是新线程的开始
            if (line.startsWith("\"") && line.contains(" prio=")) {
                // 保存上一个线程
                if (currentEntry != null) {
                    threadEntries.add(currentEntry);
                }
                
                // 创建新线程
                currentEntry = new ThreadEntry();
                currentEntry.header.add(line);
                // The HTTP decision is made once, from the header line's thread name.
                currentEntry.isHttpThread = isHttpThread(line);
            } else if (line.trim().startsWith("at ") || line.contains("java.lang.Thread.State")) {
                // 收集堆栈信息
                if (currentEntry != null) {
                    currentEntry.stack.add(line);
                }
            } else if (!line.trim().isEmpty() && currentEntry != null) {
                // 其他信息（如锁状态等）
                currentEntry.header.add(line);
            }
        }
        
        // 添加最后一个线程
        if (currentEntry != null) {
            threadEntries.add(currentEntry);
        }
        
        // 处理每个线程的堆栈信息
        for (ThreadEntry entry : threadEntries) {
            // An HTTP thread with no frames takes the copy branch and keeps its empty stack.
            if (entry.isHttpThread && !entry.stack.isEmpty()) {
                // HTTP线程使用压缩栈
                entry.compressedStack = compressHttpStack(entry.stack);
            } else {
                // 其他线程保留原始栈
                entry.compressedStack = new ArrayList<>(entry.stack);
            }
        }
        
        // 第二遍：输出线程信息，相同的线程栈只保留一个
        Map<String, List<ThreadEntry>> stackMap = new HashMap<>();
        
        // 将线程按照压缩后的栈信息分组
        for (ThreadEntry entry : threadEntries) {
            // 使用压缩栈作为键
            String stackKey = String.join("|", entry.compressedStack);
            // Threads with no stack lines all share the empty key and land in one group; groups
            // come out in HashMap iteration order, not dump order.
            stackMap.computeIfAbsent(stackKey, k -> new ArrayList<>()).add(entry);
        }
        
        // 按组输出线程信息
        for (List<ThreadEntry> group : stackMap.values()) {
            // 输出每个线程的头信息
            for (ThreadEntry entry : group) {
                for (String headerLine : entry.header) {
                    outputLines.add(headerLine);
                }
            }
            
            // 只输出一组堆栈信息
            if (!group.get(0).compressedStack.isEmpty()) {
                // All members of a group have identical compressed stacks, so the first member's
                // stack stands for every one of them.
                for (String stackLine : group.get(0).compressedStack) {
                    outputLines.add(stackLine);
                }
            }
            
            // 添加空行分隔
            outputLines.add("");
        }
        
        return String.join("\n", outputLines);
    }
    
    /**
     * 检查线程是否是HTTP请求线程
     */
    private static boolean isHttpThread(String headerLine) {
        // The thread name is the text between the opening quote and the next quote; indexOf
        // returns -1 when there is no closing quote, and the endIndex check rejects that.
        if (headerLine.startsWith("\"")) {
            int endIndex = headerLine.indexOf('"', 1);
            if (endIndex > 0) {
                String threadName = headerLine.substring(1, endIndex);
                // 匹配常见的HTTP线程名称模式
                return threadName.startsWith("http-nio-") || threadName.startsWith("WeaverHttp");
            }
        }
        return false;
    }
    
    /**
     * 压缩HTTP请求线程的堆栈信息
     */
    private static List<String> compressHttpStack(List<String> stack) {
        List<String> compressed = new ArrayList<>();
        boolean foundFirstDoFilter = false;
        int totalStackLines = 0;
        int compressedLineCount = 0;
        
        // 保留第一行Thread.State（如果有）
        if (!stack.isEmpty() && stack.get(0).contains("java.lang.Thread.State")) {
            compressed.add(stack.get(0));
            // totalStackLines counts only frames, leaving out a leading state line.
            totalStackLines = stack.size() - 1; // 减去Thread.State行
        } else {
            totalStackLines = stack.size();
        }
        
        // 从第一个doFilter开始压缩
        for (String line : stack) {
            if (line.contains("java.lang.Thread.State")) {
                // 已经处理过，跳过
                continue;
            }
            
            // Example: [State, a, b, Foo.doFilter, c, d] keeps State, a and b; the doFilter line
            // sets the count to 1, and c and d raise it to 3, so one note reporting 3 omitted
            // lines is appended.
            if (!foundFirstDoFilter && (line.contains(".doFilter") || line.contains("ApplicationFilterChain.internalDoFilter"))) {
                // 找到第一个doFilter，该行计为第一条压缩的行
                foundFirstDoFilter = true;
                compressedLineCount = 1;
                continue;
            }
            
            if (!foundFirstDoFilter) {
                // 第一个doFilter之前的行保留
                compressed.add(line);
            } else {
                // 第一个doFilter之后的调用都计为压缩行数
                compressedLineCount++;
            }
        }
        
        // 如果找到doFilter并有压缩的行，添加省略说明
        if (foundFirstDoFilter && compressedLineCount > 0) {
            // The note is written as an "at" line so it lines up with the real frames.
            compressed.add("    at ...(此处省略" + compressedLineCount + "个filter以及容器调用)");
        } else if (compressedLineCount > 0) {
            // 如果没有找到doFilter但有压缩的行，也添加说明
            compressed.add("    at ...(此处省略" + totalStackLines + "行堆栈)");
        }
        
        // 如果压缩后为空（不应该发生），至少保留原始栈
        if (compressed.isEmpty()) {
            // If nothing was kept, a copy of the input stack is returned instead.
            return new ArrayList<>(stack);
        }
        
        return compressed;
    }
    
}
