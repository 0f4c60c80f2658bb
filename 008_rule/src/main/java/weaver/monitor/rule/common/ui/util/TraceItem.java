/*
 * Holds one CPU trace entry with its hit counts and up to four sample stack lines, ordered by self
 * hit count.
 */
package weaver.monitor.rule.common.ui.util;

import java.util.ArrayList;
import java.util.List;

public class TraceItem implements Comparable<TraceItem> {

    int hitCountSelf = 1;
    int hitCount = 1;
    String cpuLine;
    private int stackCount = 0;
    List<String> stackSample = new ArrayList<>();

    public TraceItem(String cpuLine) {
        this.cpuLine = cpuLine;
    }

    public void addStackLine(String stack) {
        // Stack lines after the fourth are dropped.
        if (stackCount < 4) {
            stackSample.add(stack);
            stackCount++;
        }
    }

    @Override
    public int compareTo(TraceItem o) {
        // Orders descending, so a higher hitCountSelf sorts first (5 before 3); hitCount plays no
        // part.
        if (hitCountSelf < o.hitCountSelf) {
            return 1;
        } else if (hitCountSelf > o.hitCountSelf) {
            return -1;
        } else {
            return 0;
        }
    }

}
