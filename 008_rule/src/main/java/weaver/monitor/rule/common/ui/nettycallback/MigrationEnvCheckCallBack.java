/*
 * Handles a client's reply that arrives through the Netty callback base. It unpacks the nested
 * callBackParam map and passes its timeout, mark, target page and target machine id to
 * MigrationService's remote environment check, then returns true.
 */
package weaver.monitor.rule.common.ui.nettycallback;

import java.util.Map;

import weaver.monitor.netty.NettyCallBackBase;
import weaver.monitor.rule.common.ui.services.MigrationService;

public class MigrationEnvCheckCallBack extends NettyCallBackBase {

    @Override
    public boolean run(Object object) {
        logger.info("服务端接收到客户端返回值参数:{}", object);
        Map<String, Object> paramMap = (Map<String, Object>) object;

        Map<String, Object> callBackParam = (Map<String, Object>) paramMap.get("callBackParam");
        // The cast unboxes a Long, so overTime must be present and stored as a Long; a missing
        // value throws NullPointerException before the check runs.
        long overTime = (Long) callBackParam.get("overTime");
        String mark = (String) callBackParam.get("mark");
        String targetPage = (String) callBackParam.get("targetPage");
        String targetMachineId = (String) callBackParam.get("targetMachineId");

        new MigrationService().serverEnvcheckRemote(overTime, mark, targetPage, targetMachineId);
        return true;
    }
}
