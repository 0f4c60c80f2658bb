/*
 * Stores and reads installation progress for display. It creates a step table for per-task
 * progress messages, appends step text for a task, and returns the latest step text. It also turns
 * server_machine rows into labelled status lists with failed servers first, and groups running
 * e10-front install paths by IP. All methods share one static JdbcTemplate, and the constructor
 * creates the step table, so the table exists before the step methods run.
 */
package weaver.monitor.rule.common.ui.services.reinstallServies;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.SpringContextUtil;

@Component
public class InstallStepAndStatus {
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Each new instance runs CREATE TABLE IF NOT EXISTS, so repeat construction is harmless once
     * the table exists.
     */
    public InstallStepAndStatus() {
        String  CreateMap = "CREATE TABLE IF NOT EXISTS `install_micro_service_step`  (\n" +
                "  `Id` int(0) NOT NULL AUTO_INCREMENT COMMENT '自增id',\n" +
                "  `taskid` varchar(255)   DEFAULT NULL COMMENT '每个安装进度的TaskId',\n" +
                "  `stepmsg` text   COMMENT '安装步骤',\n" +
                "  `installtime` varchar(255)   DEFAULT NULL COMMENT '安装时间戳',\n" +
                "  PRIMARY KEY (`Id`) \n" +
                ") ENGINE = InnoDB AUTO_INCREMENT = 1 CHARACTER SET = utf8mb4 COLLATE = utf8mb4_bin ROW_FORMAT = Dynamic;" ;
        // For H2, the statement drops the line breaks and the MySQL-specific ENGINE, character set
        // and collation clauses, while keeping the same columns.
        if(JdbcTemplateUtil.DataBaseName.isH2()) {
            CreateMap = "CREATE TABLE IF NOT EXISTS `install_micro_service_step`  (" +
                    "  `Id` int(0) NOT NULL AUTO_INCREMENT COMMENT '自增id'," +
                    "  `taskid` varchar(255)   DEFAULT NULL COMMENT '每个安装进度的TaskId'," +
                    "  `stepmsg` text   COMMENT '安装步骤'," +
                    "  `installtime` varchar(255)   DEFAULT NULL COMMENT '安装时间戳'," +
                    "  PRIMARY KEY (`Id`) " +
                    ") ROW_FORMAT = Dynamic;" ;
        }
        jdbcTemplate.execute(CreateMap);
    }


    /**
     * Returns null when no enabled, undeleted server rows exist. Otherwise it returns a map with
     * installList, status (true only when no row is failed) and time.
     */
    public Map<String, Object> getInstallServiceStatus(){
        // 获取所有的安装服务器
        String sql = "select update_time,task_id,server_name,ip,server_port,server_type,status from server_machine inner join machine_info on machine_info.id = server_machine.machine_id where server_machine.deleted=0 and server_machine.enable=1  ";
        List<Map<String,Object>> server_machineList = jdbcTemplate.queryForList(sql);
        if (server_machineList.isEmpty()){
            return null;
        }
        // 取第一条记录的更新时间
        Object time = String.valueOf(server_machineList.get(0).get("update_time"));
        // The map steps change each row map in place, so server_machineList itself ends up holding
        // the relabelled rows. The collect call only forces the steps to run. Type and status
        // codes not listed in the switches keep their original values.
        server_machineList.stream()
                // 删除update_time
                .map(map -> {
                    map.remove("update_time");
                    return map;
                })
                // 修改server_type的值
                .map(map -> {
                    switch ((String)map.get("server_type")){
                        case "E10":
                            map.put("server_type", "E10单体服务");
                            break;
                        case "around_server":
                            map.put("server_type", "周边服务");
                            break;
                        case "E10_MICRO":
                            map.put("server_type", "E10微服务");
                            break;
                    }
                    return map;
                })
                // 修改status的值
                .map(map -> {
                    // Numeric status codes become display labels. Code 5, "安装失败", is the label the
                    // filters below split on.
                    switch ((Integer)map.get("status")){
                        case 0:
                            map.put("status", "待安装");
                            break;
                        case 1:
                            map.put("status", "正在安装");
                            break;
                        case 2:
                            map.put("status", "绑定数据库");
                            break;
                        case 3:
                            map.put("status", "数据库初始化");
                            break;
                        case 4:
                            map.put("status", "服务已启动");
                            break;
                        case 5:
                            map.put("status", "安装失败");
                            break;
                    }
                    return map;
                }).collect(Collectors.toList());


        // 将安装失败的记录单独拎出来 返回到前端进行展示
        List<Map<String, Object>> failInstallList = server_machineList.stream().filter(stringObjectMap -> ((String)stringObjectMap.get("status")).equals("安装失败")).collect(Collectors.toList());
        List<Map<String, Object>> otherInstallList = server_machineList.stream().filter(stringObjectMap -> !((String)stringObjectMap.get("status")).equals("安装失败")).collect(Collectors.toList());
        Map<String,Object> resultMap = new HashMap<>();
        // Failed rows are placed ahead of the rest. For example, statuses 5, 4, 5 give installList
        // [5, 5, 4] with status false, and rows 4, 0 give [4, 0] with status true.
        if (!failInstallList.isEmpty()){
            failInstallList.addAll(otherInstallList);
            resultMap.put("installList", failInstallList);
            resultMap.put("status", false);
            resultMap.put("time", time);
        } else {
            resultMap.put("installList", otherInstallList);
            resultMap.put("status", true);
            resultMap.put("time", time);
        }
        return resultMap;
    }

    public List getInstallMicroServiceStep() {
        // Returns a list holding at most one map, keyed stepmsg, for the most recently touched
        // task. The zero-padded "yyyy-MM-dd HH:mm:ss" format makes text order match time order.
        String sql = "select stepmsg from install_micro_service_step order by installtime desc limit 1";
        List<Map<String,Object>> installStepList = jdbcTemplate.queryForList(sql);
        return installStepList;
    }

    /**
     * The first call for a task inserts a row. Later calls append "@" plus the new message and
     * refresh installtime. For example, "A" then "B" gives "A@B", and that task becomes the one
     * getInstallMicroServiceStep returns.
     */
    public void setInstallMicroServiceStep(String taskId, String stepMsg) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String installTime = simpleDateFormat.format(new Date());
        // 为防止在数据库中存在相同的taskid，先查询一下数据库中是否存在
        List<Map<String,Object>> ResultMap = jdbcTemplate.queryForList("SELECT * FROM install_micro_service_step WHERE taskid = ?", taskId);
        // 如果不存在，就插入一条
        if (ResultMap.isEmpty()){
            String sql = "insert into install_micro_service_step(taskid,stepmsg,installtime) values (?,?,?)";
            jdbcTemplate.update(sql, taskId, stepMsg, installTime);
        }else {
            String newStepMsg = "@" + stepMsg;
            jdbcTemplate.update("update install_micro_service_step set stepmsg = concat(stepmsg,?),installtime = ? where taskid = ?", newStepMsg, installTime, taskId);
        }
    }

    /**
     * Collects running (status 4), enabled, undeleted e10-front servers. It maps each IP to the
     * set of its install paths with "/nginx/build" appended.
     */
    public Map<String,Set<String>> getE10FrontIPList(){
        Map<String,Set<String>> IPInstallPathMap = new HashMap<>();
        String sql = "select ip,install_path from machine_info inner join server_machine on machine_info.id = server_machine.machine_id where server_machine.deleted=0 and server_machine.status=4 and server_machine.enable=1 and server_machine.server_name=\"e10-front\"\n" ;
        jdbcTemplate.queryForList(sql).stream().forEach(map -> {
            // Rows sharing an IP add to one set, and duplicates collapse. For example, /opt/a and
            // /opt/b on one IP give {/opt/a/nginx/build, /opt/b/nginx/build}.
            if (IPInstallPathMap.keySet().contains(map.get("ip"))){
                IPInstallPathMap.get(map.get("ip")).add((String)map.get("install_path") + "/nginx/build");
            } else {
                Set<String> PathSet = new HashSet<>();
                PathSet.add((String)map.get("install_path") + "/nginx/build");
                IPInstallPathMap.put((String)map.get("ip"), PathSet);
            }
        });
        return IPInstallPathMap;
    }
}
