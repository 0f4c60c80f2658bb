/*
 * Renders each ThreadAnalyzeRs call tree into a StringBuilder as an indented text tree. Each depth
 * adds four spaces, siblings get ├─ and the last one gets └─, and the sentinel ROOT node itself is
 * not printed. Children whose method text lacks "weaver" are collapsed into placeholder nodes that
 * count the levels skipped. Each printed line shows the node's total time in milliseconds.
 */
package weaver.monitor.rule.common.warn.ai.util.parser.jstack;

import java.util.ArrayList;
import java.util.List;

public class ThreadAnalyzePrinter {

    public static void printAnalyzeRs(List<ThreadAnalyzeRs> results, StringBuilder sb) {
        for (ThreadAnalyzeRs rs : results) {
            sb.append("\n======== 线程分析: ").append(rs.getName()).append(" ========\n");
            sb.append("└─ 调用链路:");
            printTree(rs.getStackTree(), 0, sb);
        }
    }

    private static void printTree(StackTree node, int depth, StringBuilder sb) {
        printTree(node, depth, sb, depth == 0 ? "" : "├─ ");
    }

    private static void printTree(StackTree node, int depth, StringBuilder sb, String prefix) {
        String indent = createIndent(depth);

        // ROOT is skipped but its children are still printed at depth + 1, so top-level frames get
        // one indent level.
        if (!"ROOT".equals(node.getMethod())) {
            sb.append(indent).append(prefix)
                    .append(formatMethod(node))
                    .append("\n");
        }

        List<StackTree> visibleChildren = filterChildren(node.getChildren());

        // 递归打印子节点
        for (int i = 0; i < visibleChildren.size(); i++) {
            StackTree child = visibleChildren.get(i);
            boolean isLast = i == visibleChildren.size() - 1;
            String childPrefix = isLast ? "└─ " : "├─ ";

            printTree(child, depth + 1, sb, childPrefix);
        }
    }

    /**
     * 过滤子节点：保留 weaver 模块，省略其他
     */
    private static List<StackTree> filterChildren(List<StackTree> children) {
        // Runs of non-weaver siblings become one count node, and their subtrees are dropped. For
        // example, [a, b, weaverX, c] becomes [omit 2, weaverX, omit 1].
        List<StackTree> filtered = new ArrayList<>();
        int omitted = 0;

        for (StackTree child : children) {
            if (isWeaverMethod(child)) {
                if (omitted > 0) {
                    filtered.add(createOmitNode(omitted));
                    omitted = 0;
                }
                filtered.add(child);
            } else {
                omitted++;
            }
        }

        // 处理末尾的省略
        if (omitted > 0) {
            filtered.add(createOmitNode(omitted));
        }

        return filtered;
    }

    /**
     * 创建省略节点
     */
    private static StackTree createOmitNode(int count) {
        StackTree node = new StackTree();
        node.setMethod("[ 省略 " + count + " 层调用 ]");
        return node;
    }

    private static boolean isWeaverMethod(StackTree node) {
        // The match is case-insensitive and looks anywhere in the method text, including the
        // package part.
        return node.getMethod().toLowerCase().contains("weaver");
    }

    private static String createIndent(int depth) {
        StringBuilder indent = new StringBuilder();
        while (depth-- > 0) indent.append("    ");
        return indent.toString();
    }

    private static String formatMethod(StackTree node) {
        // Produces text such as "pkg.Cls.run (120ms)".
        return String.format("%s (%dms)", node.getMethod(), node.getTotalTime());
    }

}
