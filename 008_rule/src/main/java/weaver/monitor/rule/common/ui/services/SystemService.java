/*
 * Builds the system topology view (areas holding the machines and servers placed in them, plus the
 * links between nodes) and lets callers create or edit areas and relations. getSystemView first
 * calls systemViewInit, which returns false when there is nothing to show. Otherwise it queues
 * default rows when no non-deleted relation exists, runs them, and calls ScanSystemView.initData.
 * getSystemView then reads non-deleted relations and areas, attaches chineseName values to server
 * rows, and groups the servers per area and per machine, labelling duplicates and assigning order
 * ids. Areas are filled in place and returned together with the relations.
 */
package weaver.monitor.rule.common.ui.services;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.CollectionUtils;

import weaver.monitor.model.BaseException;
import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.rule.common.entity.ServerChineName;
import weaver.monitor.rule.common.entity.ServerMachine;
import weaver.monitor.rule.common.entity.SystemNode;
import weaver.monitor.rule.common.entity.SystemRelation;
import weaver.monitor.rule.common.entity.SystenArea;
import weaver.monitor.rule.common.mapper.MachineInfoMapper;
import weaver.monitor.rule.common.mapper.ServerMachineMapper;
import weaver.monitor.rule.common.mapper.SystemAreaMapper;
import weaver.monitor.rule.common.mapper.SystemNodeMapper;
import weaver.monitor.rule.common.mapper.SystemRelationMapper;
import weaver.monitor.rule.common.scanRobot.ScanSystemView;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.vo.dto.SystemMachineVO;
import weaver.monitor.vo.input.SystemAreaIptVO;
import weaver.monitor.vo.input.SystemRelationIptVO;
import weaver.monitor.vo.input.SystemViewIptVO;
import weaver.monitor.vo.output.SystemViewOptVO;

public class SystemService {

    /**
     * These lookups run at class and instance initialisation, so the Spring context must already
     * hold these beans when SystemService is first used.
     */
    private static SystemRelationMapper systemRelationMapper = SpringContextUtil.getBean(SystemRelationMapper.class);
    private static SystemNodeMapper systemNodeMapper = SpringContextUtil.getBean(SystemNodeMapper.class);
    private static SystemAreaMapper systemAreaMapper = SpringContextUtil.getBean(SystemAreaMapper.class);
    private static ServerMachineMapper serverMachineMapper = SpringContextUtil.getBean(ServerMachineMapper.class);
    private static MachineInfoMapper machineInfoMapper = SpringContextUtil.getBean(MachineInfoMapper.class);
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    public SystemViewOptVO getSystemView(SystemViewIptVO cptTopIptVO) {
        // An empty view is returned when server_machine has no rows at all, or when seeding is due
        // for an nginx setup while system_area is still empty.
        if (!systemViewInit()) {
            return SystemViewOptVO.builder().build();
        }
        QueryWrapper<SystemRelation> querySystemRelation = new QueryWrapper<>();
        querySystemRelation.eq("deleted", 0);
        List<SystemRelation> systemRelations = systemRelationMapper.selectList(querySystemRelation);

        QueryWrapper<SystemNode> querySystemNode = new QueryWrapper<>();
        querySystemNode.eq("deleted", 0);
        systemNodeMapper.selectList(querySystemNode);

        QueryWrapper<SystenArea> querySystemArea = new QueryWrapper<>();
        querySystemArea.eq("deleted", 0);
        List<SystenArea> systenAreas = systemAreaMapper.selectList(querySystemArea);

        // Name rows are grouped by server name and only the first entry of each group is used; a
        // server with no match keeps the chineseName it already had.
        List<ServerMachine> serverMachines = serverMachineMapper.selectMachineAllForSystemView();
        List<ServerChineName> serverChineNames = serverMachineMapper.selectChineseNameByMicro();
        Map<String, List<ServerChineName>> collect = serverChineNames.stream().collect(Collectors.groupingBy(ServerChineName::getServerName));
        for (ServerMachine serverMachine : serverMachines) {
            List<ServerChineName> serverChineNames1 = collect.get(serverMachine.getServerName());
            if (!CollectionUtils.isEmpty(serverChineNames1)) {
                serverMachine.setChineseName(serverChineNames1.get(0).getChineseName());
            }
        }
        List<MachineInfo> machineInfos = machineInfoMapper.selectList(null);


        // Areas are changed in place. An area only gets systemMachineVOS when at least one server
        // row has its id as areaId; otherwise that field is left as it was.
        systenAreas.stream().forEach(x -> {
            Map<String, List<ServerMachine>> serverMachine1 = serverMachines.stream().filter(area -> {
                if (x.getId().equals(area.getAreaId())) {
                    return true;
                }
                return false;
            }).collect(Collectors.groupingBy(ServerMachine::getMachineId));
            if (!CollectionUtils.isEmpty(serverMachine1)) {
                List<SystemMachineVO> systemMachineVOS = new ArrayList<>();
                // Machines follow machine_info order, and only those hosting a server of this area
                // produce an entry. A server whose machineId matches no machine_info row is left
                // out of the view.
                for (MachineInfo machineInfo : machineInfos) {
                    // The counter restarts at 1 for each machine, so order suffixes are unique
                    // only within one machine.
                    AtomicInteger orderId = new AtomicInteger(1);
                    if (serverMachine1.containsKey(machineInfo.getId())) {
                        List<ServerMachine> machinesResult = new ArrayList<>();
                        List<ServerMachine> serverMachines1 = serverMachine1.get(machineInfo.getId());
                        // The filter keeps every row. It only replaces an empty chineseName with
                        // the server name before grouping, so unnamed servers group under their
                        // server name.
                        Map<String, List<ServerMachine>> serverMachineModule = serverMachines1.stream().filter(zz -> {
                            if (StringUtils.isEmpty(zz.getChineseName())) {
                                zz.setChineseName(zz.getServerName());
                            }
                            return true;
                        }).collect(Collectors.groupingBy(ServerMachine::getChineseName));
                        serverMachineModule.forEach((module, machine) -> {
                            int i = 1;
                            for (ServerMachine serverMachineItem : machine) {
                                // Only names shared by two or more servers on one machine get a
                                // suffix: two "Gateway" servers become "Gateway-1" and
                                // "Gateway-2", while a lone one stays "Gateway".
                                if (machine.size() > 1) {
                                    serverMachineItem.setChineseName(serverMachineItem.getChineseName() + "-" + i++);
                                }
                                // orderId joins machine id, server type and server name, with the
                                // counter appended directly: machine m1, type web, server nginx as
                                // the first on its machine gives "m1-web-nginx1". The counter runs
                                // across all name groups of the machine, and groupingBy does not
                                // fix the order in which those groups are visited.
                                serverMachineItem.setOrderId(machineInfo.getId() + "-" + serverMachineItem.getServerType() + "-" + serverMachineItem.getServerName() + orderId.getAndIncrement());
                            }
                            machinesResult.addAll(machine);
                        });
                        // A new random uuid is generated on every call, so it does not identify
                        // the machine across requests.
                        systemMachineVOS.add(SystemMachineVO.builder().machineInfo(machineInfo).serverMachineList(machinesResult).uuid(UUID.randomUUID().toString()).build());
                    }
                }
                x.setSystemMachineVOS(systemMachineVOS);
            }
        });
        return SystemViewOptVO.builder().systemRelations(systemRelations).systemArea(systenAreas).build();
    }

    /**
     * Every new area gets areaType List and deleted 0. A unique-key clash on insert becomes a
     * BaseException with code 000 and the duplicate-name message.
     */
    public SystenArea createSystemArea(SystemAreaIptVO systemAreaIptVO) {
        try {
            SystenArea systenArea = SystenArea.builder().areaName(systemAreaIptVO.getAreaName())
                    .areaType("List")
                    .deleted(0).build();
            systemAreaMapper.insert(systenArea);
            return systenArea;
        } catch (DuplicateKeyException e) {
            throw new BaseException("000", "区域名重复请修改后重试");
        }
    }

    /**
     * Always returns true. A duplicate-key clash raises BaseException unless the request marks the
     * area as deleted.
     */
    public Boolean updateSystemArea(SystemAreaIptVO systemAreaIptVO) {
        try {
            systemAreaMapper.updateById(SystenArea.builder()
                    .id(systemAreaIptVO.getId())
                    .deleted(systemAreaIptVO.getDeleted())
                    .areaName(systemAreaIptVO.getAreaName())
                    .build());
        } catch (DuplicateKeyException e) {
            if (systemAreaIptVO.getDeleted() != 1) {
                throw new BaseException("000", "区域名重复请修改后重试");
            }
            // When a soft delete clashes with a unique key, the row is removed outright by id
            // instead, so the delete request still completes.
            systemAreaMapper.deleteById(systemAreaIptVO.getId());
        }
        return true;
    }

    /**
     * Updates nodeId, nextNode and nextMemo of the relation with the given id and returns true
     * whatever the update affected.
     */
    public Boolean updateSystemRelation(SystemRelationIptVO systemRelationIptVO) {
        systemRelationMapper.updateById(SystemRelation.builder()
                .id(systemRelationIptVO.getId())
                .nextMemo(systemRelationIptVO.getNextMemo())
                .nodeId(systemRelationIptVO.getNodeId())
                .nextNode(systemRelationIptVO.getNextNode())
                .build());
        return true;
    }

    /**
     * Returns false only when server_machine has no rows, or when seeding is due, nginx rows exist
     * and system_area is empty; in that case no statement runs and ScanSystemView is not called.
     * Every other path runs the queued statements and then ScanSystemView.initData, so initData
     * runs on each successful call, including when relations already exist.
     */
    private Boolean systemViewInit() {
        List<Map<String, Object>> serverMachine = jdbcTemplate.queryForList("select * from server_machine ");
        if (CollectionUtils.isEmpty(serverMachine)) {
            return false;
        }
        List<String> initSqls = new ArrayList<>();
        QueryWrapper<SystemRelation> querySystemRelation = new QueryWrapper<>();
        querySystemRelation.eq("deleted", 0);
        List<SystemRelation> systemRelations = systemRelationMapper.selectList(querySystemRelation);


        // Seeding happens only while no non-deleted relation exists; once any such relation is
        // present, this whole block is skipped and initSqls stays empty.
        if (CollectionUtils.isEmpty(systemRelations)) {
            // Fetches enabled, non-deleted nginx rows, each with a chineseName from a matching
            // non-deleted micro_server row when one exists.
            List<Map<String, Object>> maps = jdbcTemplate.queryForList("select distinct s1.*,s2.chinese_name as chineseName from server_machine s1 left JOIN micro_server s2 on s1.server_name =s2.server_name   and s2.deleted=0 where  s1.deleted=0 and s1.enable=1 and s1.server_name = 'nginx' ");
            if (!CollectionUtils.isEmpty(maps)) {
                List<SystenArea> systemArea = systemAreaMapper.selectList(null);
                if (CollectionUtils.isEmpty(systemArea)) {
                    return false;
                }
                // Area rows 3 and 7 are only queued when nginx rows exist, while the relation rows
                // below are queued either way.
                initSqls.add("INSERT INTO `system_area`(id, `area_name`, `node_type`,  `deleted`, `area_type`) VALUES ( 3,'集群负载', NULL, 0, 'List');");
                initSqls.add("INSERT INTO `system_area`(id, `area_name`, `node_type`,  `deleted`, `area_type`) VALUES ( 7,'静态资源文件', NULL, 0, 'List');");
            }

            if (!CollectionUtils.isEmpty(maps)) {
                for (Map<String, Object> map : maps) {
                    // Each nginx server row gets a priority row in area 3, keyed by the server
                    // row's id.
                    initSqls.add("INSERT INTO `system_node_priority`( `node_id`, `area_id`, `create_time`, `update_time`, `deleted`) VALUES ( '" + map.get("id") + "', '3', '2022-10-10 17:28:16', '2022-10-11 11:10:53', 0);");
                }
            }
            // Gateway rows are fetched the same way, do not depend on nginx being present, and get
            // priority rows in area 6.
            List<Map<String, Object>> getway = jdbcTemplate.queryForList("select distinct s1.*,s2.chinese_name as chineseName from server_machine s1 left JOIN micro_server s2 on s1.server_name =s2.server_name   and s2.deleted=0 where  s1.deleted=0 and s1.enable=1 and s1.server_name = 'weaver-gateway' ");
            if (!CollectionUtils.isEmpty(getway)) {
                for (Map<String, Object> map : getway) {
                    initSqls.add("INSERT INTO `system_node_priority`( `node_id`, `area_id`, `create_time`, `update_time`, `deleted`) VALUES ( '" + map.get("id") + "', '6', '2022-10-10 17:28:16', '2022-10-11 11:10:53', 0)");
                }
            }

            //开始初始化
            initSqls.add("INSERT INTO `system_relation`(`id`, `node_id`, `next_node`, `next_memo`, `create_time`, `update_time`, `deleted`) VALUES (1, 1, 3, NULL, '2022-09-16 10:32:48', '2022-09-16 10:32:48', 0);");
            // Each relation row links node_id to next_node with a fixed id, so the inserted set is
            // the same on every install.
            initSqls.add("INSERT INTO `system_relation`(`id`, `node_id`, `next_node`, `next_memo`, `create_time`, `update_time`, `deleted`) VALUES (2, 2, 3, NULL, '2022-09-16 10:33:11', '2022-09-16 10:33:11', 0);");
            initSqls.add("INSERT INTO `system_relation`(`id`, `node_id`, `next_node`, `next_memo`, `create_time`, `update_time`, `deleted`) VALUES (3, 3, 6, NULL, '2022-09-16 10:34:35', '2022-09-16 10:34:35', 0);");
            initSqls.add("INSERT INTO `system_relation`(`id`, `node_id`, `next_node`, `next_memo`, `create_time`, `update_time`, `deleted`) VALUES (5, 6, 5, NULL, '2022-09-16 10:35:35', '2022-09-16 10:35:35', 0);");
            initSqls.add("INSERT INTO `system_relation`(`id`, `node_id`, `next_node`, `next_memo`, `create_time`, `update_time`, `deleted`) VALUES (6, 6, 4, NULL, '2022-09-16 10:35:39', '2022-09-16 10:35:39', 0);");
            initSqls.add("INSERT INTO `system_relation`(`id`, `node_id`, `next_node`, `next_memo`, `create_time`, `update_time`, `deleted`) VALUES (7, 4, 5, NULL, '2022-09-16 10:37:30', '2022-09-16 10:37:30', 0);");
            initSqls.add("INSERT INTO `system_relation`(`id`, `node_id`, `next_node`, `next_memo`, `create_time`, `update_time`, `deleted`) VALUES (8, 3, 7, NULL, '2022-09-16 10:34:00', '2022-09-16 10:34:00', 0);");
            initSqls.add("INSERT INTO `system_relation`(`id`, `node_id`, `next_node`, `next_memo`, `create_time`, `update_time`, `deleted`) VALUES (10, 6, 19, NULL, '2022-09-16 10:34:00', '2022-09-16 10:34:00', 0);");
            initSqls.add("INSERT INTO `system_relation`(`id`, `node_id`, `next_node`, `next_memo`, `create_time`, `update_time`, `deleted`) VALUES (11, 4, 19, NULL, '2022-09-16 10:34:00', '2022-09-16 10:34:00', 0);");
            initSqls.add("INSERT INTO `system_relation`(`id`, `node_id`, `next_node`, `next_memo`, `create_time`, `update_time`, `deleted`) VALUES (12, 4, 17, NULL, '2022-09-16 10:34:00', '2022-09-16 10:34:00', 0);");
            initSqls.add("INSERT INTO `system_relation`(`id`, `node_id`, `next_node`, `next_memo`, `create_time`, `update_time`, `deleted`) VALUES (13, 20, 18, NULL, '2022-09-16 14:05:50', '2022-09-16 14:05:50', 0);");
            initSqls.add("INSERT INTO `system_relation`(`id`, `node_id`, `next_node`, `next_memo`, `create_time`, `update_time`, `deleted`) VALUES (14, 20, 19, NULL, '2022-09-16 14:06:20', '2022-09-16 14:06:20', 0);");
            initSqls.add("INSERT INTO `system_relation`(`id`, `node_id`, `next_node`, `next_memo`, `create_time`, `update_time`, `deleted`) VALUES (15, 20, 5, NULL, '2022-09-16 14:06:21', '2022-09-16 14:06:21', 0);");
            initSqls.add("INSERT INTO `system_relation`(`id`, `node_id`, `next_node`, `next_memo`, `create_time`, `update_time`, `deleted`) VALUES (16, 6, 20, NULL, '2022-09-16 10:34:00', '2022-09-16 10:34:00', 0);");
            initSqls.add("INSERT INTO `system_relation`(`id`, `node_id`, `next_node`, `next_memo`, `create_time`, `update_time`, `deleted`) VALUES (17, 6, 21, NULL, '2022-10-11 11:07:55', '2022-10-11 11:07:55', 0);");
            initSqls.add("INSERT INTO `system_relation`(`id`, `node_id`, `next_node`, `next_memo`, `create_time`, `update_time`, `deleted`) VALUES (18, 4, 21, NULL, '2022-09-16 10:34:00', '2022-09-16 10:34:00', 0);");
        }

        // Each statement runs on its own, and a failure is only logged. A statement that fails,
        // for example on an id already present, does not stop the remaining ones.
        for (String sql : initSqls) {
            try {
                jdbcTemplate.execute(sql);
            } catch (Exception t) {
                BasePacketHandler.logger.error("脚本执行失败" + t);
            }
        }

        // This step is reached whenever the checks above did not return false, whether or not
        // anything was seeded.
        ScanSystemView scanSystemView = new ScanSystemView();
        scanSystemView.initData();
        return true;
    }

}
