/*
 * Holds one analyzed thread name, its time-sorted dump entries and the merged call tree built from
 * them.
 */
package weaver.monitor.rule.common.warn.ai.util.parser.jstack;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class ThreadAnalyzeRs {
    private String name;
    private List<ThreadEntry> threads = new ArrayList<>();
    private StackTree stackTree;
}
