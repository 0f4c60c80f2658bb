/*
 * Reads mq_monitor_message rows between optional, inclusive time bounds taken from a
 * RabbitMqViewIptVO, with no ip filter. The comparisons are written as &gt;= and &lt;= because the
 * script is XML, and a request with neither bound returns all rows.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import java.util.List;
import org.apache.ibatis.annotations.Select;
import weaver.monitor.rule.common.entity.MqMonitorMessage;
import weaver.monitor.vo.input.RabbitMqViewIptVO;

public interface MqMonitorMessageMapper extends BaseMapper<MqMonitorMessage> {

    /** the samples between startTime and endTime (when given), oldest first */
    @Select("<script>select * from mq_monitor_message<where>"
            + "<if test='startTime != null'> and create_time &gt;= #{startTime}</if>"
            + "<if test='endTime != null'> and create_time &lt;= #{endTime}</if>"
            + "</where> order by create_time</script>")
    List<MqMonitorMessage> selectMqMonitor(RabbitMqViewIptVO req);
}
