package weaver.monitor.robot.server.action.jstack;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * One thread of a jstack dump: its header fields, state, stack lines ("at ..." and "- ..."),
 * whether a frame is weaver code, and when the dump was taken.
 */
@Data
public class ThreadEntry {
    private String name;
    private int seqId;
    private boolean daemon;
    private int prio;
    private Integer osPrio;
    private String tid;
    private String nid;
    /** The header's status words, e.g. "runnable" or "waiting on condition". */
    private String status;
    private String address;
    private String state;
    private String stateDetail;
    private List<String> stackTrace = new ArrayList<>();
    private boolean weaverThread;
    private LocalDateTime captureTime;
}
