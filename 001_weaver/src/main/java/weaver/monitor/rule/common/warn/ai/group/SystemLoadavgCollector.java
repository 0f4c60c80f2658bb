/*
 * Builds the load-average section of a warning report for an ip. collect takes the warning's ip
 * and time, lists the load records from the ten minutes ending at that time under a column header,
 * and then lets collectLinuxTop append to the same builder. The result is returned as one string.
 */
package weaver.monitor.rule.common.warn.ai.group;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.Date;
import java.util.List;

import weaver.monitor.rule.common.entity.collect.LoadAvgInfo;
import weaver.monitor.rule.common.entity.warn.WarningMessage;
import weaver.monitor.rule.common.mapper.LoadAvgInfoMapper;
import weaver.monitor.util.SpringContextUtil;

public class SystemLoadavgCollector extends BaseCollector implements DataCollector {


    /**
     * The mapper is fetched from the Spring context when the instance is created, so construction
     * needs an initialized context.
     */
    private LoadAvgInfoMapper loadAvgInfoMapper = SpringContextUtil.getBean(LoadAvgInfoMapper.class);



    /**
     * The offset of −10 minutes is passed to collectHistoryLoadAvg; for example, a 12:00 warning
     * covers 11:50 to 12:00. collectLinuxTop receives only the DateField.
     */
    @Override
    public String collect(WarningMessage warningMessage) {
        String ip = warningMessage.getIp();
        Date time = warningMessage.getTime();
        //采集告警时间前10分钟内的负载数据
        DateField dateField = DateField.MINUTE;
        int offset = -10;
        StringBuilder rs = new StringBuilder();
        collectHistoryLoadAvg(ip, time, dateField, offset, rs);
        collectLinuxTop(ip, time, dateField, rs);
        return rs.toString();
    }

    private void collectHistoryLoadAvg(String ip, Date time, DateField dateField, int offset, StringBuilder rs) {
        Date beforeThree = DateTime.of(time).offset(dateField, offset);
        // between includes both the start and the warning time, and orderByDesc puts the newest
        // sample first.
        List<LoadAvgInfo> loadAvgInfos = loadAvgInfoMapper.selectList(
                new LambdaQueryWrapper<LoadAvgInfo>()
                        .between(LoadAvgInfo::getInfoTime, beforeThree, time)
                        .orderByDesc(LoadAvgInfo::getInfoTime)
                        .eq(LoadAvgInfo::getIp, ip));
        // The separator and header are appended even when the query returns no rows, leaving an
        // empty table.
        rs.append("\n-------------------------------------------------------------------\n");
        rs.append("服务器历史负载数据：\n");

        // 拼接记录头
        rs.append("1分钟平均负载").append("\t")
                .append("5分钟平均负载")
                .append("\t").append("15分钟平均负载")
                .append("\t").append("正在运行的进程数")
                .append("\t").append("进程总数")
                .append("\t").append("最近运行的进程pid")
                .append("\t").append("时间")
                .append("\n");

        for (LoadAvgInfo loadAvgInfo : loadAvgInfos) {
            rs.append(loadAvgInfo.getLoadavg1()).append("\t")
                    .append(loadAvgInfo.getLoadavg5())
                    .append("\t").append(loadAvgInfo.getLoadavg15())
                    .append("\t").append(loadAvgInfo.getActive())
                    .append("\t").append(loadAvgInfo.getTotal())
                    .append("\t").append(loadAvgInfo.getLastPid())
                    .append("\t").append(loadAvgInfo.getInfoTime())
                    .append("\n");
        }
    }


}
