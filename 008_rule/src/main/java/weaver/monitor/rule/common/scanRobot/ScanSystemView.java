/*
 * Keeps the system-view node table in step with the server machines. Nothing happens unless at
 * least one active relation row exists. Otherwise, every machine that has no active server node
 * gets one. Its area comes from the priority table, or else from the area matched to the machine's
 * server type. Active nodes whose machine no longer exists are then marked deleted. The
 * synchronized initData stops two runs on the same instance from inserting the same nodes at once.
 */
package weaver.monitor.rule.common.scanRobot;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.CollectionUtils;

import weaver.monitor.rule.common.entity.ServerChineName;
import weaver.monitor.rule.common.entity.ServerMachine;
import weaver.monitor.rule.common.entity.SystemNode;
import weaver.monitor.rule.common.entity.SystemNodePriority;
import weaver.monitor.rule.common.entity.SystemRelation;
import weaver.monitor.rule.common.entity.SystenArea;
import weaver.monitor.rule.common.enums.NodeTypeEnum;
import weaver.monitor.rule.common.mapper.ServerMachineMapper;
import weaver.monitor.rule.common.mapper.SystemAreaMapper;
import weaver.monitor.rule.common.mapper.SystemNodeMapper;
import weaver.monitor.rule.common.mapper.SystemNodePriorityMapper;
import weaver.monitor.rule.common.mapper.SystemRelationMapper;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.util.SpringContextUtil;

public class ScanSystemView extends CronScheduleRuleTemplate {

    private ServerMachineMapper serverMachineMapper = SpringContextUtil.getBean(ServerMachineMapper.class);
    private SystemNodeMapper systemNodeMapper = SpringContextUtil.getBean(SystemNodeMapper.class);
    private SystemAreaMapper systemAreaMapper = SpringContextUtil.getBean(SystemAreaMapper.class);
    private SystemNodePriorityMapper systemNodePriorityMapper = SpringContextUtil.getBean(SystemNodePriorityMapper.class);
    private static SystemRelationMapper systemRelationMapper = SpringContextUtil.getBean(SystemRelationMapper.class);
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    @Override
    public void process(){
        initData();
    }

    public synchronized void initData() {
        QueryWrapper<SystemRelation> querySystemRelation = new QueryWrapper<>();
        querySystemRelation.eq("deleted",0);
        // Without active relation rows, no nodes are created or soft-deleted.
        if (CollectionUtils.isEmpty(systemRelationMapper.selectList(querySystemRelation))){
            return;
        }

        QueryWrapper<SystenArea> querySystemArea = new QueryWrapper<>();
        querySystemArea.eq("deleted",0);
        List<SystenArea> systemArea = systemAreaMapper.selectList(querySystemArea);
        jdbcTemplate.queryForList("select server_name,chinese_name from micro_server where deleted = 0 ");
        //1查找服务器机器和服务器中文名
        List<ServerMachine> serverMachines = serverMachineMapper.selectMachineAll();
        List<ServerChineName> serverChineNames = serverMachineMapper.selectChineseNameByMicro();
        // Chinese names are grouped by server name, and the first entry for a machine's server
        // name supplies its Chinese name.
        Map<String, List<ServerChineName>> collect = serverChineNames.stream().collect(Collectors.groupingBy(ServerChineName::getServerName));
        for (ServerMachine serverMachine:serverMachines){
            List<ServerChineName> serverChineNames1 = collect.get(serverMachine.getServerName());
            if (!CollectionUtils.isEmpty(serverChineNames1)){
                serverMachine.setChineseName(serverChineNames1.get(0).getChineseName());
            }
        }
        //2.查询所有server节点
        QueryWrapper<SystemNode> querySystemNode = new QueryWrapper<>();
        querySystemNode.eq("deleted", 0);
        querySystemNode.eq("node_type", "server");
        List<SystemNode> systemNodes = systemNodeMapper.selectList(querySystemNode);
        // Only active nodes of type "server" are loaded. On duplicate node ids, the first row is
        // kept.
        Map<String, SystemNode> stringSystemNodeMap = systemNodes.stream().collect(Collectors.toMap(SystemNode::getNodeId, SystemNode -> SystemNode, (existing, duplicate) -> existing));
        //3优先级
        QueryWrapper<SystemNodePriority> systemNodePriority = new QueryWrapper<>();
        systemNodePriority.eq("deleted", 0);
        List<SystemNodePriority> systemNodePriorities = systemNodePriorityMapper.selectList(systemNodePriority);
        // Maps node id to a preferred area id, keeping the first entry when a node id repeats.
        Map<String, Integer> priorities = systemNodePriorities.stream().collect(Collectors.toMap(SystemNodePriority::getNodeId, SystemNodePriority::getAreaId, (existing, duplicate) -> existing));
        //4关系处理
        for (ServerMachine serverMachine : serverMachines) {
            //服务类型与区域对应
            Map<String, SystenArea> SystemAreaMap = systemArea.stream().filter(area -> {if (area.getNodeType()!=null) { return true;} return false;}).collect(Collectors.toMap(SystenArea::getNodeType, SystenArea -> SystenArea, (existing, duplicate) -> existing));
            // SystemAreaMap is keyed by node type. Areas without a type are left out, and the
            // first area wins on a repeated type.
            if (!stringSystemNodeMap.containsKey(serverMachine.getId())) {
                Integer areaId = null;
                // A priority is consulted only when the server type matches an area. Example: a
                // machine of a type mapped to area 5, with a priority entry of 8, gets area 8. The
                // same machine without a priority entry gets area 5. If its type is unmatched, the
                // area stays null even when a priority entry exists.
                if (SystemAreaMap.get(serverMachine.getServerType()) != null) {
                    SystenArea systenArea = SystemAreaMap.get(serverMachine.getServerType());
                    //找优先级
                    if (priorities.containsKey(serverMachine.getId())) {
                        areaId = priorities.get(serverMachine.getId());
                    } else {
                        areaId = systenArea.getId();
                    }
                }
                try {
                    systemNodeMapper.insert(SystemNode.builder().areaId(areaId).nodeId(serverMachine.getId()).deleted(0).nodeType(NodeTypeEnum.SERVER.getType()).build());
                } catch (DuplicateKeyException e) {
                    logger.info("捕获唯一索引");
                }
            }
        }

        //已经删除的server,数据库中是否删除
        Map<String, ServerMachine> serverMachineMap = serverMachines.stream().collect(Collectors.toMap(ServerMachine::getId, ServerMachine -> ServerMachine, (existing, duplicate) -> existing));
        // Only nodes loaded before the inserts are checked here. A node whose id matches no
        // machine id is soft-deleted by setting deleted to 1.
        for (SystemNode systemNode : systemNodes) {
            if (!serverMachineMap.containsKey(systemNode.getNodeId())) {
                systemNode.setDeleted(1);
                systemNodeMapper.updateById(systemNode);
            }
        }
    }
}
