/*
 * Snapshots RabbitMQ state into three tables on each cron run. MqService.queryRabbitMq returns
 * message summaries that each carry node records. Every node is copied into one MqMonitor row and
 * every summary into one MqMonitorMessage row. Then queryRabbitMqList, asked to sort by readyCount
 * with sortReverse set and an empty search, returns pages of queue info whose entries are inserted
 * through MonitorMQMapper.
 */
package weaver.monitor.rule.common.scanRobot;

import cn.hutool.core.bean.BeanUtil;

import java.util.List;

import weaver.monitor.bean.PageInfo;
import weaver.monitor.rule.common.entity.MqMonitor;
import weaver.monitor.rule.common.entity.MqMonitorMessage;
import weaver.monitor.rule.common.entity.RabbitMQInfo;
import weaver.monitor.rule.common.mapper.MonitorMQMapper;
import weaver.monitor.rule.common.mapper.MqMonitorMapper;
import weaver.monitor.rule.common.mapper.MqMonitorMessageMapper;
import weaver.monitor.rule.common.request.RabbitMqViewReq;
import weaver.monitor.rule.common.response.RabbitMqMessageDTO;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.services.MqService;
import weaver.monitor.rule.common.ui.vo.RabbitMQNode;
import weaver.monitor.util.SpringContextUtil;

public class ScanRabbitMqView extends CronScheduleRuleTemplate {

    /**
     * Created directly with new rather than taken from the Spring context, unlike the mappers.
     */
    private static MqService mqService = new MqService();
    private static MqMonitorMapper mqMonitorMapper = SpringContextUtil.getBean(MqMonitorMapper.class);

    private static MqMonitorMessageMapper mqMonitorMessageMapper = SpringContextUtil.getBean(MqMonitorMessageMapper.class);

    private static MonitorMQMapper monitorMQMapper = SpringContextUtil.getBean(MonitorMQMapper.class);

    @Override
    public void process() {

        try {
            List<RabbitMqMessageDTO> messages = mqService.queryRabbitMq();
            // A null result returns from process entirely, so the queue listing below is skipped
            // as well; an exception, by contrast, is printed and the listing still runs.
            if (messages == null) {
                return;
            }

            // One MqMonitor object is reused for every node. copyProperties overwrites the
            // matching fields, and setId(null) clears any id from the copied node or the previous
            // insert, so each insert creates a new row.
            MqMonitor monitor = new MqMonitor();
            for (RabbitMqMessageDTO rabbitMqMessageDTO : messages) {
                for (RabbitMQNode mqNode : rabbitMqMessageDTO.getMqMonitors()) {
                    BeanUtil.copyProperties(mqNode, monitor);
                    monitor.setId(null);
                    mqMonitorMapper.insert(monitor);
                }
                MqMonitorMessage mqMonitorMessage = new MqMonitorMessage();
                BeanUtil.copyProperties(rabbitMqMessageDTO, mqMonitorMessage);

                mqMonitorMessageMapper.insert(mqMonitorMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An empty searchValue is passed, and every entry of every returned page is inserted as it
        // is.
        List<PageInfo<RabbitMQInfo>> pageInfos = mqService.queryRabbitMqList(RabbitMqViewReq.builder().searchValue("").sortName("readyCount").sortReverse(true).build());
        for (PageInfo<RabbitMQInfo> pageInfo : pageInfos) {
            for (RabbitMQInfo rabbitMQInfo : pageInfo.getContent()) {
                monitorMQMapper.insert(rabbitMQInfo);
            }
        }
    }

}
