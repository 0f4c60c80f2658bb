/*
 * Routes a warning to a collector chosen by its message type and returns that collector's text. A
 * fresh collector is built on every call, and unrecognised types yield an empty string.
 */
package weaver.monitor.rule.common.warn.ai.group;

import weaver.monitor.rule.common.entity.warn.WarningMessage;
import weaver.monitor.rule.common.warn.content.WarnOptionId;

public class DataCollectorManager {

    public static String collect(WarningMessage warningMessage){
        // getMsgType() must not be null, since equals is called on it; the first matching branch
        // wins.
        if(warningMessage.getMsgType().equals(WarnOptionId.SYSTEM_MEM.getWarnOptionId())){
            return new SystemMemDataCollector().collect(warningMessage);
        }else if(warningMessage.getMsgType().equals(WarnOptionId.SYSTEM_CPU.getWarnOptionId())){
            return new SystemCpuDataCollector().collect(warningMessage);
        }else if(warningMessage.getMsgType().equals(WarnOptionId.SYSTEM_DISKSPACE.getWarnOptionId()) || warningMessage.getMsgType().equals(WarnOptionId.SYSTEM_GEN_DISKSPACE.getWarnOptionId())){
            // Both disk-space types share one collector, matching the disk template
            // PromptsConditions picks for them.
            return new SystemDiskspaceDataCollector().collect(warningMessage);
        }else if(warningMessage.getMsgType().equals(WarnOptionId.SYSTEM_TIME.getWarnOptionId())){
            return new SystemTimeCollector().collect(warningMessage);
        }else if(warningMessage.getMsgType().equals(WarnOptionId.SYSTEM_LOADAVG.getWarnOptionId())){
            return new SystemLoadavgCollector().collect(warningMessage);
        }else if(warningMessage.getMsgType().equals(WarnOptionId.SYSTEM_PORT.getWarnOptionId())){
            return new SystemPortNumCollector().collect(warningMessage);
        }else if(warningMessage.getMsgType().equals(WarnOptionId.APP_JVM_OOM.getWarnOptionId()) || warningMessage.getMsgType().equals(WarnOptionId.APP_JVM_FGC.getWarnOptionId()) ||
            warningMessage.getMsgType().equals(WarnOptionId.APP_ACCESS_STATUS.getWarnOptionId()) ||     // http 访问告警
            warningMessage.getMsgType().equals(WarnOptionId.APP_POOL.getWarnOptionId()) ||   // 连接池告警
            warningMessage.getMsgType().equals(WarnOptionId.APP_THREAD_COUNT.getWarnOptionId()) ||   // 线程数过高告警
            warningMessage.getMsgType().equals(WarnOptionId.APP_HTTP_P90.getWarnOptionId())){   // 接口运行慢告警

            // These six application types are the same set PromptsConditions maps to its JVM
            // template, so a change to this list belongs there too.
            return new ServerJvmCollector().collect(warningMessage);
        }else{
            // An empty string means no related data, which leaves that prompt section blank when
            // it is passed to ChatInputFormat.format.
            return "";
        }
    }
}
