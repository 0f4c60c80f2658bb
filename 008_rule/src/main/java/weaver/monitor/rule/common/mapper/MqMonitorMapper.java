/*
 * Reads mq_monitor rows filtered by the ip, startTime and endTime of a RabbitMqViewIptVO. The
 * where tag drops the leading "and" of the first filter present and vanishes when none is given,
 * so an empty request returns every row; the comparisons are escaped because the script is parsed
 * as XML.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import java.util.List;
import org.apache.ibatis.annotations.Select;
import weaver.monitor.rule.common.entity.MqMonitor;
import weaver.monitor.vo.input.RabbitMqViewIptVO;

public interface MqMonitorMapper extends BaseMapper<MqMonitor> {

    /** the samples of the ip (when given) between startTime and endTime (when given), oldest first */
    @Select("<script>select * from mq_monitor<where>"
            + "<if test='ip != null and ip != \"\"'> and ip = #{ip}</if>"
            + "<if test='startTime != null'> and create_time &gt;= #{startTime}</if>"
            + "<if test='endTime != null'> and create_time &lt;= #{endTime}</if>"
            + "</where> order by create_time</script>")
    List<MqMonitor> selectMqMonitor(RabbitMqViewIptVO req);
}
