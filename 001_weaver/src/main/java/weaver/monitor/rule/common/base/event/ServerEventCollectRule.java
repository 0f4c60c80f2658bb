/*
 * Rule whose process step works out the start of a collection window for server events: the
 * creation time of the newest stored ServerEvent, or one day before now when none is stored. The
 * three mappers are taken from the Spring context when an instance is built.
 */
package weaver.monitor.rule.common.base.event;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.date.DateUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.event.ServerEvent;
import weaver.monitor.rule.common.mapper.EventInfoMapper;
import weaver.monitor.rule.common.mapper.OperationLogMapper;
import weaver.monitor.rule.common.mapper.ServerEventMapper;
import weaver.monitor.rule.template.CronScheduledExecutableTemplate;
import weaver.monitor.util.SpringContextUtil;

/**
 * 收集服务事件
 *
 */
public class ServerEventCollectRule extends CronScheduledExecutableTemplate {

    private static Logger logger = Logger.getLogger(ServerEventCollectRule.class);

    private ServerEventMapper serverEventMapper;
    private OperationLogMapper operationLogMapper;
    private EventInfoMapper eventInfoMapper;

    /**
     * Beans are looked up at construction, so the Spring context must be up before this rule is
     * created.
     */
    public ServerEventCollectRule() {
        serverEventMapper = SpringContextUtil.getBean(ServerEventMapper.class);
        operationLogMapper = SpringContextUtil.getBean(OperationLogMapper.class);
        eventInfoMapper = SpringContextUtil.getBean(EventInfoMapper.class);
    }

    private static final List<String> opTypes = CollectionUtil.newArrayList("server_option", "system_operation");

    @Override
    public void process() {
        List<ServerEvent> serverEvents = new ArrayList<>();
        // 1) 取出上一次拉取的最后时间
        ServerEvent lastTimeServerEvent = serverEventMapper.selectOne(new LambdaQueryWrapper<ServerEvent>()
                .orderByDesc(ServerEvent::getCreateTime).last("limit 1"));
        Date monitorLocalDataCreateTime = new Date();
        // Example: with no stored events and the clock at noon, start is noon of the day before;
        // otherwise it is the latest event's create time.
        Date start = lastTimeServerEvent == null ? DateUtil.offsetDay(monitorLocalDataCreateTime, -1) : lastTimeServerEvent.getCreateTime();
    }
}
