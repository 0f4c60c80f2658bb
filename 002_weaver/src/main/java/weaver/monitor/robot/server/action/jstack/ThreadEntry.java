package weaver.monitor.robot.server.action.jstack;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * One thread of a jstack dump: the fields of its header line
 * ("name" #seqId [daemon] prio=X [os_prio=Y] tid=0x.. nid=0x.. status [address]),
 * its java.lang.Thread.State with the detail in parentheses, and its stack lines without indent.
 */
@Data
public class ThreadEntry {
    private String name;
    private int seqId;
    private boolean daemon;
    private int prio;
    /** Null when the header has no os_prio field. */
    private Integer osPrio;
    private String tid;
    private String nid;
    private String status;
    private String address;
    private String state;
    private String stateDetail;
    private List<String> stackTrace = new ArrayList<>();
}
