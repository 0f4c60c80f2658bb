package weaver.monitor.robot.server.action.jstack;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * A whole thread snapshot as jstack prints it: its threads in the order they were added, which is
 * the order ThreadDumpSerializer writes them out.
 */
@Data
public class ThreadDump {

    private List<ThreadEntry> threads = new ArrayList<>();

    public void addThread(ThreadEntry thread) {
        threads.add(thread);
    }
}
