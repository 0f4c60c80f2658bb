/*
 * Static entry points to two in-memory queues: msgQueue carries incoming warnings to
 * WarningDataPushConsumer, and opQueue receives those that had a due send way; both poll methods
 * return null when empty.
 */
package weaver.monitor.rule.common.warn;

import weaver.monitor.cache.WarningMemChannel;

public class WarningSharedResource {

    /**
     * 推送警告消息
     * @param warnInfoDTO
     */
    public static void pushMsg(WarnInfoDTO warnInfoDTO) {
        WarningMemChannel.msgQueue.offer(warnInfoDTO);
    }

    public static WarnInfoDTO getMsg() {
        return WarningMemChannel.msgQueue.poll();
    }

    public static void pushOp(WarnInfoDTO warnInfoDTO) {
        WarningMemChannel.opQueue.offer(warnInfoDTO);
    }

    public static WarnInfoDTO getOp() {
        return WarningMemChannel.opQueue.poll();
    }
}
