/*
 * Holds the sample counts for one hot frame found in a profiler trace, plus up to four sample
 * stacks. compareTo puts higher self counts first, so sorting yields descending hits.
 */
package weaver.monitor.robot.e10.util;

import java.util.ArrayList;
import java.util.List;

/**
 * TRACE HIT对象
 */
public class TraceItem implements Comparable<TraceItem>{
    int hitCountSelf = 1;//自己的HIT
    int hitCount = 1;//包含递归的HIT
    String cpuLine;//第一行下的函数行
    private int stackCount = 0;
    List<String> stackSample = new ArrayList<String>();

    public TraceItem(String cpuLine) {
        this.cpuLine = cpuLine;
    }

    public void addStackLine(String stack){
        // Stacks past the fourth are dropped.
        if (stackCount < 4) {
            stackSample.add(stack);
            stackCount++;
        }
    }


    @Override
    public int compareTo(TraceItem o) {
        if (this.hitCountSelf < o.hitCountSelf) {
            return 1;
        } else if (this.hitCountSelf > o.hitCountSelf) {
            return -1;
        }
        return 0;
    }

}
