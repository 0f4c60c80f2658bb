/*
 * A Runnable that only writes a fixed info log line; DynamicScheduler runs it on each cron firing.
 */
package weaver.monitor.rule.common.cron;

import weaver.monitor.rule.common.util.LoggerUtil;

public class MyTask implements Runnable {

    @Override
    public void run() {
        LoggerUtil.writeInfoLog("定时测试");
    }
}
