/*
 * Reports the stored port counts for the warning's IP over the ten minutes up to the warning time,
 * one tab-separated line per record with the newest first, under a dashed separator and a header.
 */
package weaver.monitor.rule.common.warn.ai.group;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.Date;
import java.util.List;

import weaver.monitor.rule.common.entity.collect.PortInfo;
import weaver.monitor.rule.common.entity.warn.WarningMessage;
import weaver.monitor.rule.common.mapper.PortInfoMapper;
import weaver.monitor.util.SpringContextUtil;

public class SystemPortNumCollector extends BaseCollector implements DataCollector{

    private PortInfoMapper portInfoMapper = SpringContextUtil.getBean(PortInfoMapper.class);

    @Override
    public String collect(WarningMessage warningMessage){
        String ip = warningMessage.getIp();
        Date time = warningMessage.getTime();
        DateField dateField = DateField.MINUTE;
        int offset = -10;
        // For a warning at 10:00, the window runs from 09:50 to 10:00, and both ends are included
        // by between.
        Date beforeThree = DateTime.of(time).offset(dateField, offset);
        StringBuilder rs = new StringBuilder();
        List<PortInfo> portInfos = portInfoMapper.selectList(new LambdaQueryWrapper<PortInfo>()
                .between(PortInfo::getInfoTime, beforeThree, time)
                .eq(PortInfo::getIp,ip)
                .orderByDesc(PortInfo::getInfoTime));
        rs.append("\n-------------------------------------------------------------------\n");
        rs.append("服务器历史端口数数据：\n");
        rs.append("端口数").append("\t时间").append("\n");
        for (PortInfo portInfo : portInfos) {
            // Each line shows the stored port count, then the record's time as the Date's default
            // string form.
            rs.append(portInfo.getPorts()).append("\t").append(portInfo.getInfoTime()).append("\n");
        }
        return rs.toString();
    }

}
