package weaver.monitor.rule.common.warn.ai.util.parser.jstack;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * A node of the merged call tree of a thread's samples: the method, the time charged to it (ms)
 * and the methods it called.
 */
@Data
public class StackTree {
    private String method;
    private long totalTime;
    private List<StackTree> children = new ArrayList<>();

    /**
     * The child node of that method, or null.
     */
    public StackTree findChild(String method) {
        for (StackTree child : children) {
            if (child.getMethod().equals(method)) {
                return child;
            }
        }
        return null;
    }

    public void addChild(StackTree child) {
        children.add(child);
    }
}
