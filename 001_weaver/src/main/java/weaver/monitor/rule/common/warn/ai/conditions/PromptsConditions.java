/*
 * Builds the special-conditions text of an AI prompt for a warning. Each constant holds a format
 * template with two %s slots, filled in order with the warning's solution and contacts. The static
 * chooser picks the disk template for the two disk-space types, the JVM template for six
 * application types, and the general template for everything else.
 */
package weaver.monitor.rule.common.warn.ai.conditions;

import weaver.monitor.rule.common.entity.warn.WarningMessage;
import weaver.monitor.rule.common.warn.content.WarnOptionId;

public enum PromptsConditions {

    SYSTEM_ALL_CONDITION("通用", "1.在生成的\"建议解决方案\"后需提示，建议：%s如需协助请联系%s\n"),
    SYSTEM_DISKSPACE_CONDITION("磁盘告警特殊条件", "1.在生成的\"建议解决方案\"后需提示，建议：%s如需协助请联系%s\n" +
            "2.关联数据尽可能完整输出，占用空间分布Top必须完整输出，其他关联数据如果太多可以精简一下"),

    SERVER_JVM_OOM_CONDITION("服务内存溢出特殊条件", "1.在生成的\"建议解决方案\"后需提示，建议：%s如需协助请联系%s\n" +
            "2.如果排查出的解决方案需要dump内存，请提示在 运维平台->日常维护->日志管理->内存Dump中 选择当前服务，一键dump内存并下载。");
    /**
     * desc is a readable label; value is the format string that getCondition fills.
     */
    private String desc;
    private String value;

    PromptsConditions(String desc, String value) {
        this.desc = desc;
        this.value = value;
    }

    /**
     * String.format renders a null argument as the text null, which replace then deletes. For
     * example, getCondition(null, "ops") leaves the solution slot empty and puts ops after 联系.
     * Every occurrence of null in the result is removed, not only those that came from arguments.
     */
    public String getCondition(Object... formats) {
        return String.format(this.value, formats).replace("null","");
    }


    /**
     * Calls equals on getMsgType(), so a warning with a null type throws NullPointerException; the
     * first matching branch wins.
     */
    public static String getCondition(WarningMessage warningMessage) {
        /**
         * 磁盘告警时
         */
        if (warningMessage.getMsgType().equals(WarnOptionId.SYSTEM_DISKSPACE.getWarnOptionId()) || warningMessage.getMsgType().equals(WarnOptionId.SYSTEM_GEN_DISKSPACE.getWarnOptionId())) {
            return PromptsConditions.SYSTEM_DISKSPACE_CONDITION.getCondition(warningMessage.getSolution(), warningMessage.getContacts()).replace("null","");
            /**
             * 服务内存溢出特殊条件时
             */
        }else if (warningMessage.getMsgType().equals(WarnOptionId.APP_JVM_OOM.getWarnOptionId()) || warningMessage.getMsgType().equals(WarnOptionId.APP_JVM_FGC.getWarnOptionId()) ||
                warningMessage.getMsgType().equals(WarnOptionId.APP_ACCESS_STATUS.getWarnOptionId()) ||     // http 访问告警
                warningMessage.getMsgType().equals(WarnOptionId.APP_POOL.getWarnOptionId()) ||   // 连接池告警
                warningMessage.getMsgType().equals(WarnOptionId.APP_THREAD_COUNT.getWarnOptionId()) ||   // 线程数过高告警
                warningMessage.getMsgType().equals(WarnOptionId.APP_HTTP_P90.getWarnOptionId())) {   // 接口运行慢告警
            return PromptsConditions.SERVER_JVM_OOM_CONDITION.getCondition(warningMessage.getSolution(), warningMessage.getContacts()).replace("null","");
        }else{
            return PromptsConditions.SYSTEM_ALL_CONDITION.getCondition(warningMessage.getSolution(), warningMessage.getContacts()).replace("null","");
        }
    }
}
