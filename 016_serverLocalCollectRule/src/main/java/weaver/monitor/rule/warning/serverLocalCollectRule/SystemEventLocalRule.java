/*
 * On Linux only, keeps a system event listener watching and, on each scheduled run, pushes the
 * enabled event options stored in the database to the robot service on each enabled machine. The
 * constructor calls watch once; process first sends the options and then calls watch again. On any
 * other system, both the constructor and process do nothing.
 */
package weaver.monitor.rule.warning.serverLocalCollectRule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.system.event.SystemLogEventOption;
import weaver.monitor.rule.common.mapper.SystemLogEventOptionMapper;
import weaver.monitor.rule.template.CronScheduledExecutableTemplate;
import weaver.monitor.rule.warning.serverLocalCollectRule.listener.SystemEventListener;
import weaver.monitor.util.SpringContextUtil;

/**
 * @Description 系统事件监听
 */
public class SystemEventLocalRule extends CronScheduledExecutableTemplate {
    private SystemLogEventOptionMapper systemLogEventOptionMapper = SpringContextUtil.getBean(SystemLogEventOptionMapper.class);


    public SystemEventLocalRule() {
        if (SystemUtils.IS_OS_LINUX) {
            SystemEventListener.getInstance().watch();
        }
    }

    @Override
    public void process() {
        if (SystemUtils.IS_OS_LINUX) {
            sendOptionsToRobot();

            SystemEventListener.getInstance().watch();
        }
    }

    private void sendOptionsToRobot() {
        // The machine with this fixed id is left out of the push.
        List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getEnableMachineInfo()
                .stream().filter(machine -> !machine.getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5"))
                .collect(Collectors.toList());
        for (MachineInfo machineInfo : machineInfos) {
            try {
                // The same query, for rows whose enable flag is 1, runs again for every machine.
                List<SystemLogEventOption> systemLogEventOptions = systemLogEventOptionMapper.selectList(
                        new LambdaQueryWrapper<SystemLogEventOption>()
                                .eq(SystemLogEventOption::getEnable, 1)
                );
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("config", "system-event-options.properties");
                paramMap.put("key", "systemLogEventOptions");
                // The enabled options are sent as one JSON array under the key
                // systemLogEventOptions for the named properties config.
                paramMap.put("value", JSON.toJSONString(systemLogEventOptions));
                String response = HttpClient.doPostSecurity("setMonitorProp", "e-monitor-robot-server", machineInfo.getIp(), paramMap, 1800000, 1800000);
                if (StringUtils.isNotEmpty(response)) {
                    JSONObject result = JSON.parseObject(response);
                    // Only a status of exactly 1 counts as success, and a missing status logs an
                    // error. A status that is not an Integer throws ClassCastException, which the
                    // catch below handles.
                    Integer status = (Integer) result.get("status");
                    if (status == null || status != 1) {
                        logger.error("发送robot操作系统事件监听配置失败：{}");
                    }
                } else {
                    logger.error("发送robot操作系统事件监听配置错误：{}");
                }
            } catch (Exception e) {
                // A failure for one machine is printed, and the loop goes on to the next machine.
                e.printStackTrace();
            }
        }
    }
}
