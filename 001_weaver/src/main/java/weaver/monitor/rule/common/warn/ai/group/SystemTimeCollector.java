/*
 * Compares server clocks. getOtherSystemTime asks the agent at an IP for its current time, stores
 * that time with the IP, and returns it. collect reports the stored pairs from the ten minutes
 * before a warning, with the row's creation time shown as the monitor time next to the reported
 * remote time.
 */
package weaver.monitor.rule.common.warn.ai.group;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.collect.SystemTime;
import weaver.monitor.rule.common.entity.warn.WarningMessage;
import weaver.monitor.rule.common.mapper.SystemTimeMapper;
import weaver.monitor.util.SpringContextUtil;

public class SystemTimeCollector extends BaseCollector implements DataCollector{

    private SystemTimeMapper systemTimeMapper = SpringContextUtil.getBean(SystemTimeMapper.class);

    @Override
    public String collect(WarningMessage warningMessage){
        String ip = warningMessage.getIp();
        Date time = warningMessage.getTime();
        DateField dateField = DateField.MINUTE;
        int offset = -10;
        // For a warning at 10:00, rows whose update time falls between 09:50 and 10:00 are
        // selected. They are then ordered by creation time, newest first.
        Date beforeThree = DateTime.of(time).offset(dateField, offset);
        List<SystemTime> systemTimes = systemTimeMapper.selectList(new LambdaQueryWrapper<SystemTime>()
                .between(SystemTime::getUpdateTime, beforeThree, time)
                .eq(SystemTime::getIp,ip)
                .orderByDesc(SystemTime::getCreateTime));
        StringBuilder rs = new StringBuilder();
        rs.append("\n-------------------------------------------------------------------\n");
        rs.append("服务器历史时间对比数据：\n");
        rs.append("运维平台服务器时间").append("\t告警服务器时间").append("\n");
        for (SystemTime systemTime : systemTimes) {
            // The row's creation time stands for the monitor server's clock, and the stored time
            // for the remote server's reported clock.
            rs.append(systemTime.getCreateTime()).append("\t").append(systemTime.getTime()).append("\n");
        }
        return rs.toString();
    }
    public Long getOtherSystemTime(String ip) {
        // Posts a TIME request to the agent at the given IP. A null response returns null without
        // storing anything.
        String resp = HttpClient.doPostSecurityByIp("TIME", "e-monitor-robot-server", ip, new HashMap(), 60000, 5000);
        if (resp != null) {

            resp = resp.trim();
            JSONObject jsonObject = new JSONObject(resp);

            // The status is compared as a string, so either a numeric or a textual 1 counts as
            // success. On success, the remote time in the data field is stored with the IP and
            // also returned. Any other status returns null.
            if ("1".equals(String.valueOf(jsonObject.get("status")))) {
                systemTimeMapper.insert(SystemTime.builder()
                        .ip(ip)
                        .time(jsonObject.getLong("data")).build());
                return jsonObject.getLong("data");
            }
        }
        return null;
    }

    /**
     * Returns the local clock in epoch milliseconds, for comparison with the value from
     * getOtherSystemTime.
     */
    public Long getLocalSystemTime() {
        return System.currentTimeMillis();
    }
}
