/*
 * Serves the resource-center screen. Each public method takes a request map and either queries
 * machine and server tables (through the Spring JdbcTemplate or JdbcTemplateUtil paging) or reads
 * cached connection and server data from manager singletons. Results either come back as the
 * return value (paged lists, status counts) or are pushed to the page named by targetPage via
 * SendWsProcessor. Pushes are submitted as tasks on the shared resourceCenterSocketThreadPool, so
 * the call returns before the message is sent. Server queries only see rows whose task_id is that
 * of the newest enabled, undeleted server_machine row, joined to enabled machines. Four of the
 * methods catch exceptions, log them and return null, false or an empty map.
 */
package weaver.monitor.rule.common.ui.services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.PageInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.netty.util.StringUtil;
import weaver.monitor.rule.common.base.scan.manager.ConnectionDbManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.RcBaseService;
import weaver.monitor.rule.common.cluster.ResourceCenterServiceBase;
import weaver.monitor.rule.common.entity.ConnectionDb;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.AnsibleUtil;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.websocket.SendWsProcessor;

public class ResourceCenterService extends RcBaseService {

    private static final Logger logger = Logger.getLogger(ResourceCenterService.class);

    /**
     * Looked up from the Spring context when each instance is built, so the context must be ready
     * before this class is instantiated.
     */
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);


    /**
     * Returns one page of servers from the latest task, optionally narrowed to machines whose IPs
     * appear in searchInput. pageSize defaults to 10 and currentPage to 1.
     */
    public Object moreServer(Map<String, Object> requestBody) {
        Integer size = (Integer) requestBody.get("pageSize");
        Integer currentPage = (Integer) requestBody.get("currentPage");
        Integer serverStatus = (Integer) requestBody.get("serverStatus");
        String searchInput = (String) requestBody.get("searchInput");

        List<String> keywords = new ArrayList<>();
        if (size == null) {
            size = 10;
        }
        if (currentPage == null) {
            currentPage = 1;
        }
        if (StringUtils.isNotEmpty(searchInput)) {
            try {
                // Splits on each single whitespace character, so two adjacent spaces yield an
                // empty token that is also looked up as an IP.
                keywords = new ArrayList<>(Arrays.asList(searchInput.split("\\s")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        List machineIds = new ArrayList<>();
        for(String ip : keywords){
            machineIds.add(MachineInfoManager.getInstance().getMachineIdByIp(ip));
        }

        PageInfo<Object> pageInfo = null;
        try {
            String sql = "";
            if(machineIds != null && !machineIds.isEmpty()){
                StringBuffer machineIdStr = new StringBuffer();
                int len = machineIds.size();
                for (int i = 0; i < len; i++) {
                    String machineId = (String) machineIds.get(i);
                    machineIdStr.append("'").append(machineId).append("'");
                    if (i < len - 1) {
                        machineIdStr.append(",");
                    }
                }
                // The subquery picks the task_id of the newest enabled, undeleted server_machine
                // row, so only servers from that latest task are listed. Rows sort newest first,
                // then by status descending.
                sql = "select s.*,m.ip from server_machine s left join machine_info m on  s.machine_id=m.id  where machine_id in ( " + machineIdStr.toString() + " ) and task_id=(select task_id from server_machine where deleted=0 and enable=1 order by create_time desc limit 1) and deleted=0 and m.enable=1  order by create_time desc,status desc";
            }else{
                // Without search tokens, all servers of that latest task on enabled machines are
                // paged.
                sql = "select s.*,m.ip from server_machine s left join machine_info m on  s.machine_id=m.id  where task_id=(select task_id from server_machine where deleted=0 and enable=1 order by create_time desc limit 1) and deleted=0 and m.enable=1  order by create_time desc,status desc";
            }
            // An exception here or in building the query leaves pageInfo null, and null is what
            // the caller receives.
            pageInfo = JdbcTemplateUtil.queryListForPage(sql, currentPage, size);
        } catch (Exception e) {
            logger.error("Unexpected error occur at moreServer of ResourceCenterService, cause: ", e);
        }
        return pageInfo;
    }

    /**
     * Returns a fixed 20-row page of enabled machines in sort_order and, as a side effect, pushes
     * the full connection list to targetPage. currentPage must be present as an Integer: unboxing
     * a missing value throws, and the catch turns that into a null result.
     */
    public Object getMahcineList(Map<String, Object> requestBody) {
        PageInfo<Object> pageInfo = null;
        try{
            String targetPage = (String) requestBody.get("targetPage");
            int currentPage = (int) requestBody.get("currentPage");

            pageInfo = JdbcTemplateUtil.queryListForPage("select * from MACHINE_INFO where enable=1 order by sort_order",currentPage,20);
            List<ConnectionDb> dbs = ConnectionDbManager.getInstance().getAllConnectionInfo();
            // The push runs on the shared pool, so the page may get connectionInfo before or after
            // this method's return value reaches it.
            ResourceCenterServiceBase.resourceCenterSocketThreadPool.execute(
                    () -> SendWsProcessor.getInstance().sendWebsocket(targetPage, "connectionInfo", dbs)
            );
        }catch (Exception e){
            logger.error("Unexpected error occur at init of ResourceCenterService, cause: ", e);
        }
        return pageInfo;
    }

    /**
     * Pushes the whole resource view to targetPage as machineInfo (every enabled machine), one
     * serverInfos message per machine with server data, and connectionInfo. Returns true once all
     * pushes are submitted, or false if any step threw; messages already submitted still go out.
     */
    public Object init_bak(Map<String, Object> requestBody) {
        boolean success = false;
        try {
            String targetPage = (String) requestBody.get("targetPage");

            List<Map<String, Object>> result = jdbcTemplate.queryForList("select * from MACHINE_INFO where enable=1 order by sort_order ");
            ResourceCenterServiceBase.resourceCenterSocketThreadPool.execute(
                    () -> SendWsProcessor.getInstance().sendWebsocket(targetPage, "machineInfo", result)
            );

            int len = result.size();
            for (int i = 0; i < len; i++) {
                Map<String, Object> machineInfo = result.get(i);

                // Appending "" turns a missing ip into the text "null" for the lookup.
                List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByIp(machineInfo.get("ip") + "");

                if (serverInfos != null) {
                    // Sorted in place before being queued, because the pool thread later sends
                    // this same list object.
                    MonitorIp.serverInfoSort(serverInfos);

                    Map<String, Object> rs = new HashMap<String, Object>();
                    rs.put("serverinfos", serverInfos);
                    rs.put("ip", machineInfo.get("ip"));

                    // Each push is a separate pool task, so if the pool has several threads,
                    // messages may reach the page in a different order than they were submitted.
                    ResourceCenterServiceBase.resourceCenterSocketThreadPool.execute(
                            () -> SendWsProcessor.getInstance().sendWebsocket(targetPage, "serverInfos", rs)
                    );
                }

            }


            List<ConnectionDb> dbs = ConnectionDbManager.getInstance().getAllConnectionInfo();
            ResourceCenterServiceBase.resourceCenterSocketThreadPool.execute(
                    () -> SendWsProcessor.getInstance().sendWebsocket(targetPage, "connectionInfo", dbs)
            );
            success = true;
        } catch (Exception e) {
            logger.error("Unexpected error occur at init of ResourceCenterService, cause: ", e);
        }
        return success;
    }

    /**
     * Filters the cached connection list by the space-separated words in input and pushes the
     * matches to targetPage. Returns false only when input is null.
     */
    public Object searchDb(Map<String, Object> requestBody) {
        String input = (String) requestBody.get("input");
        String targetPage = (String) requestBody.get("targetPage");

        if (input == null) {
            return false;
        }
        Set<String> rsId = new HashSet<String>();
        List<ConnectionDb> rs = new ArrayList<ConnectionDb>();
        List<String> ins = new ArrayList<String>();
        // Splits on single spaces after trimming. An inner double space gives an empty word, and
        // since every string contains the empty string, all connections then match.
        ins = Arrays.asList(input.trim().split(" "));
        List<ConnectionDb> dbs = ConnectionDbManager.getInstance().getAllConnectionInfo();
        for (ConnectionDb connectionDb : dbs) {
            for (String in : ins) {
                // A connection matches if any one word appears in its name, IP, port text or type.
                // With "db 3306", a connection is kept if "db" appears in its name, IP or type, or
                // "3306" in its port.
                if (connectionDb.getDbName().contains(in) || connectionDb.getIp().contains(in) || (connectionDb.getPort() + "").contains(in) || connectionDb.getDbType().contains(in)) {
                    // rsId keeps each id once even if the cached list repeats a connection; in
                    // both branches the word loop stops at the first matching word.
                    if (rsId.contains(connectionDb.getId())) {
                        break;
                    }
                    rsId.add(connectionDb.getId());
                    rs.add(connectionDb);
                    break;
                }
            }
        }

        // Sent even when rs is empty.
        ResourceCenterServiceBase.resourceCenterSocketThreadPool.execute(
                () -> SendWsProcessor.getInstance().sendWebsocket(targetPage, "connectionInfo", rs)
        );
        return true;
    }

    /**
     * Delegates the search to MonitorIp.searchServerNoPage with the whole request and pushes the
     * result to targetPage with an added ip key.
     */
    public Object searchServer(Map<String, Object> requestBody) {
        String input = (String) requestBody.get("input");
        String targetPage = (String) requestBody.get("targetPage");
        if (requestBody.get("input") != null) {
            Map<String, Object> rs = new MonitorIp().searchServerNoPage(requestBody);
            String[] inps = input.split(" ");
            rs.put("ip", inps[inps.length - 1]);

            ResourceCenterServiceBase.resourceCenterSocketThreadPool.execute(
                    () -> SendWsProcessor.getInstance().sendWebsocket(targetPage, "serverInfos", rs)
            );
            return true;
        }

        return false;
    }


    /**
     * Returns a map from each status code 0 to 5 to the number of servers with that status in the
     * latest task, limited to machineIds when that list is non-empty.
     */
    public Object serverCount(Map<String, Object> requestBody) {
        // Stays empty if any count query throws, because the puts in each branch run only after
        // all six queries finish.
        Map<Integer, Integer> rs = new HashMap<Integer, Integer>();
        try {
            List machineIds = (List) requestBody.get("machineIds");
            String sql = "";
            if(machineIds != null && !machineIds.isEmpty()){
                StringBuffer machineIdStr = new StringBuffer();
                List<Object> args = new ArrayList<>();
                int len = machineIds.size();
                for (int i = 0; i < len; i++) {
                    String machineId = (String) machineIds.get(i);
                    // Ids are bound as ? placeholders; for three ids the clause is ?,?,? and args
                    // holds the ids in the same order.
                    machineIdStr.append("?");
                    args.add(machineId);
                    if (i < len - 1) {
                        machineIdStr.append(",");
                    }
                }
                // Six separate count queries, one per status, each repeating the same latest-task
                // subquery.
                int c0 = jdbcTemplate.queryForObject("select count(s.id) from server_machine s left join machine_info m on s.machine_id=m.id  where machine_id in ( " + machineIdStr.toString() + " ) and task_id=(select task_id from server_machine where deleted=0 and enable=1 order by create_time desc limit 1) and status=0 and deleted=0 and m.enable=1", Integer.class, args.toArray());
                int c1 = jdbcTemplate.queryForObject("select count(s.id) from server_machine s left join machine_info m on s.machine_id=m.id  where machine_id in ( " + machineIdStr.toString() + " ) and task_id=(select task_id from server_machine where deleted=0 and enable=1 order by create_time desc limit 1) and status=1 and deleted=0 and m.enable=1", Integer.class, args.toArray());
                int c2 = jdbcTemplate.queryForObject("select count(s.id) from server_machine s left join machine_info m on s.machine_id=m.id  where machine_id in ( " + machineIdStr.toString() + " ) and task_id=(select task_id from server_machine where deleted=0 and enable=1 order by create_time desc limit 1) and status=2 and deleted=0 and m.enable=1", Integer.class, args.toArray());
                int c3 = jdbcTemplate.queryForObject("select count(s.id) from server_machine s left join machine_info m on s.machine_id=m.id  where machine_id in ( " + machineIdStr.toString() + " ) and task_id=(select task_id from server_machine where deleted=0 and enable=1 order by create_time desc limit 1) and status=3 and deleted=0 and m.enable=1", Integer.class, args.toArray());
                int c4 = jdbcTemplate.queryForObject("select count(s.id) from server_machine s left join machine_info m on s.machine_id=m.id  where machine_id in ( " + machineIdStr.toString() + " ) and task_id=(select task_id from server_machine where deleted=0 and enable=1 order by create_time desc limit 1) and status=4 and deleted=0 and m.enable=1", Integer.class, args.toArray());
                int c5 = jdbcTemplate.queryForObject("select count(s.id) from server_machine s left join machine_info m on s.machine_id=m.id  where machine_id in ( " + machineIdStr.toString() + " ) and task_id=(select task_id from server_machine where deleted=0 and enable=1 order by create_time desc limit 1) and status=5 and deleted=0 and m.enable=1", Integer.class, args.toArray());

                rs.put(0, c0);
                rs.put(1, c1);
                rs.put(2, c2);
                rs.put(3, c3);
                rs.put(4, c4);
                rs.put(5, c5);
            }else{
                int c0 = jdbcTemplate.queryForObject("select count(s.id) from server_machine s left join machine_info m on s.machine_id=m.id  where task_id=(select task_id from server_machine where deleted=0 and enable=1 order by create_time desc limit 1) and status=0 and deleted=0 and m.enable=1", Integer.class);
                int c1 = jdbcTemplate.queryForObject("select count(s.id) from server_machine s left join machine_info m on s.machine_id=m.id  where task_id=(select task_id from server_machine where deleted=0 and enable=1 order by create_time desc limit 1) and status=1 and deleted=0 and m.enable=1", Integer.class);
                int c2 = jdbcTemplate.queryForObject("select count(s.id) from server_machine s left join machine_info m on s.machine_id=m.id  where task_id=(select task_id from server_machine where deleted=0 and enable=1 order by create_time desc limit 1) and status=2 and deleted=0 and m.enable=1", Integer.class);
                int c3 = jdbcTemplate.queryForObject("select count(s.id) from server_machine s left join machine_info m on s.machine_id=m.id  where task_id=(select task_id from server_machine where deleted=0 and enable=1 order by create_time desc limit 1) and status=3 and deleted=0 and m.enable=1", Integer.class);
                int c4 = jdbcTemplate.queryForObject("select count(s.id) from server_machine s left join machine_info m on s.machine_id=m.id  where task_id=(select task_id from server_machine where deleted=0 and enable=1 order by create_time desc limit 1) and status=4 and deleted=0 and m.enable=1", Integer.class);
                int c5 = jdbcTemplate.queryForObject("select count(s.id) from server_machine s left join machine_info m on s.machine_id=m.id  where task_id=(select task_id from server_machine where deleted=0 and enable=1 order by create_time desc limit 1) and status=5 and deleted=0 and m.enable=1", Integer.class);

                rs.put(0, c0);
                rs.put(1, c1);
                rs.put(2, c2);
                rs.put(3, c3);
                rs.put(4, c4);
                rs.put(5, c5);
            }
        } catch (Exception e) {
            logger.error("Unexpected error occur at serverCount of ResourceCenterService, cause: ", e);
        }
        return rs;
    }

    /**
     * Searches enabled machines by IP or name and pushes up to 15 rows to targetPage. Returns
     * false if input is null or contains only whitespace.
     */
    public Object searchMachine(Map<String, Object> requestBody) {
        String input = (String) requestBody.get("input");
        String targetPage = (String) requestBody.get("targetPage");

        if (input != null) {
            // Whitespace-only input splits to an empty array and is rejected next. An empty string
            // gives one empty word, whose pattern %% matches every machine.
            String[] inputs = input.split("\\s");
            String sql = "";
            List<Object> args = new ArrayList<>();
            if (inputs.length == 0) {
                return false;
            }
            if (inputs.length > 1) {
                String sql1 = "select * from MACHINE_INFO where enable=1 ";
                String sql3 = "order by sort_order limit 15";
                StringBuffer sql2 = new StringBuffer();
                // Each word adds its own AND clause, so a machine must match every word: "10.1 db"
                // yields two clauses with args %10.1%, %10.1%, %db%, %db%.
                for (String ins : inputs) {
                    sql2.append(" and (ip like ?");
                    sql2.append(" or machine_name like ?)");
                    args.add("%" + ins + "%");
                    args.add("%" + ins + "%");
                }
                sql = sql1 + sql2.toString() + sql3;
            } else {
                sql = "select * from MACHINE_INFO where enable=1 and ( ip like ? or machine_name like ?) order by sort_order limit 15";
                args.add("%" + inputs[0] + "%");
                args.add("%" + inputs[0] + "%");
            }


            List<Map<String, Object>> resultTmp = jdbcTemplate.queryForList(sql, args.toArray());

            // The main node goes first, and only when ansible info is known for it
            List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
            for (int i = 0, len = resultTmp.size(); i < len; i++) {
                String machineName = (String) resultTmp.get(i).get("machine_name");
                // Only the first row whose machine_name equals this literal is handled; any later
                // rows with that name stay where the query put them.
                if (!"运维平台主节点".equals(machineName)) {
                    continue;
                }
                String ansibleInfo = AnsibleUtil.getAnsibleInfoByIp((String) resultTmp.get(i).get("ip"));
                if (!StringUtil.isEmpty(ansibleInfo)) {
                    result.add(resultTmp.get(i));
                }
                // The row is removed whether or not ansibleInfo was found, so without ansible info
                // it is left out of the result entirely. Breaking right after the removal keeps
                // the index shift harmless.
                resultTmp.remove(i);
                break;
            }
            // Remaining rows keep their sort_order order behind the moved row.
            result.addAll(resultTmp);

            ResourceCenterServiceBase.resourceCenterSocketThreadPool.execute(
                    () -> SendWsProcessor.getInstance().sendWebsocket(targetPage, "machineInfo", result)
            );
            return true;
        }
        return false;
    }
}
