package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import java.util.Date;
import java.util.List;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import weaver.monitor.rule.common.entity.warn.WarningMessage;

public interface WarningMessageMapper extends BaseMapper<WarningMessage> {

    /** per message type, the first message of that day (yyyy-MM-dd) of the server */
    @Select("select w.* from warning_message w where w.server_id = #{serverId} and cast(w.time as date) = cast(#{date} as date)"
            + " and w.time = (select min(w2.time) from warning_message w2 where w2.server_id = w.server_id and w2.msg_type = w.msg_type and cast(w2.time as date) = cast(#{date} as date))")
    List<WarningMessage> queryFirstByServerIdAndDateGroupByMsgType(@Param("serverId") String serverId, @Param("date") String date);

    /** per message type, the first message of that day (yyyy-MM-dd) of the ip */
    @Select("select w.* from warning_message w where w.ip = #{ip} and cast(w.time as date) = cast(#{date} as date)"
            + " and w.time = (select min(w2.time) from warning_message w2 where w2.ip = w.ip and w2.msg_type = w.msg_type and cast(w2.time as date) = cast(#{date} as date))")
    List<WarningMessage> queryFirstByIpAndDateGroupByMsgType(@Param("ip") String ip, @Param("date") String date);

    /** the earliest warning of those types for the server within the last minutes */
    @Select("<script>select min(time) from warning_message where server_id = #{serverId} and time &gt;= timestampadd(MINUTE, -#{minutes}, current_timestamp)"
            + "<if test='msgTypes != null and msgTypes.size() > 0'> and msg_type in <foreach collection='msgTypes' item='t' open='(' separator=',' close=')'>#{t}</foreach></if></script>")
    Date queryStartWarnTime(@Param("serverId") String serverId, @Param("msgTypes") List<String> msgTypes, @Param("minutes") int minutes);
}
