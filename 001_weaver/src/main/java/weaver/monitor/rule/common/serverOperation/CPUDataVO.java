package weaver.monitor.rule.common.serverOperation;

/**
 * CPU use of one thread (or method) of an application, as the agent reports it: how often it was
 * seen, the time spent, and its summed CPU ratio.
 */
public class CPUDataVO {
    public String key;
    public long count;
    public long timeSum;
    public long excuteTime;
    public float sumRatio;

    public CPUDataVO(String key, long count, long timeSum, long excuteTime, float sumRatio) {
        this.key = key;
        this.count = count;
        this.timeSum = timeSum;
        this.excuteTime = excuteTime;
        this.sumRatio = sumRatio;
    }
}
