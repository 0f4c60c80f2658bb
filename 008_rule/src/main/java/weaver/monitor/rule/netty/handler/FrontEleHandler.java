/*
 * Takes a packet whose body holds a node IP, task ID and state, logs it, and writes that state to
 * the matching module_ele_task row.
 */
package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.rule.common.cluster.RcBaseService;
import weaver.monitor.rule.common.ui.services.frontEle.FrontEleLogger;
import weaver.monitor.util.SpringContextUtil;

/**
 * @ClassName FrontEleHandler
 **/
public class FrontEleHandler extends RcBaseService implements BasePacketHandler {

    private static FrontEleLogger logger = FrontEleLogger.getInstance();
    /**
     * Fetched once when the class is initialized, so all calls share one template.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    @Override
    public Object run(DataPacket message) {

        // A missing key gives null, and a null in the where clause matches no row.
        Map<String, String> data = (Map<String, String>) message.getBody();

        logger.info(">>>>>>FrontEleHandler " + JSONObject.toJSONString(data));

        String ip = data.get("nodeip");
        String taskId = data.get("taskid");
        String state = data.get("state");
        String updateSql = "update module_ele_task set state = ? where node_ip = ? and taskid = ?";
        // If no row matches, nothing changes.
        jdbcTemplate.update(updateSql, state, ip, taskId);
        return null;
    }

}
