package weaver.monitor.rule.common.serverOperation;

import java.util.List;

import lombok.Data;

/**
 * A thread of a deadlock found in a server: its id, name, whether it was killed, and its stack.
 */
@Data
public class DeadlockInfo {
    private long threadId;
    private String threadName;
    private boolean kill;
    private List<String> stacks;
}
