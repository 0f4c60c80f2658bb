/*
 * Uninstalls supporting services on the machines where they are registered. cleanAroundServices
 * widens the requested service names with their dependants, looks up each enabled, undeleted
 * server_machine row for those names, groups the install paths by machine and marks those rows
 * status=0. It then hands the grouping to clearAroundServer, which runs one task per machine. The
 * master monitor machine runs the uninstall scripts itself through shClean, and any other machine
 * is sent its paths in a CLEAR_AROUND_SERVER request.
 */
package weaver.monitor.rule.common.ui.services.reinstallServies;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;

@Service
public class CleanAroundServices {
    
    /**
     * Looked up once, when the class is initialised, so the Spring context must already hold a
     * JdbcTemplate by then.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    
    /**
     * Only the server_name of each input row is used; the machines, paths and row ids all come
     * from the server_machine query.
     */
    public Boolean cleanAroundServices(List<Map<String, Object>> AroundServicesList, Boolean physicallyDelete) {
        String sql = "select * from server_machine where deleted=0 and enable=1";
        List<Map<String, Object>> server_machineList = jdbcTemplate.queryForList(sql);
        
        //需要清理的服务
        List<String> serverNameList = AroundServicesList.stream()
                .map(map -> (String)map.get("server_name"))
                .distinct()
                .collect(Collectors.toList());
        // The nacos check must run before the skywalking check so the chain is followed: a request
        // for only "mysql" adds "nacos", and that in turn adds "skywalking".
        if (serverNameList.contains("nginx") || serverNameList.contains("mysql")){
            serverNameList.add("nacos");
        }
        if (serverNameList.contains("elasticsearch") || serverNameList.contains("nacos")){
            serverNameList.add("skywalking");
        }
        if (serverNameList.contains("zookeeper")){
            serverNameList.add("kafka");
        }
        
        //最终清理的路径
        Map<String, Set<String>> realCleanMap = new HashMap<>();
        // Keeps every registered row whose service is in the widened list, across all machines,
        // not only the rows the caller passed in.
        List<Map<String, Object>> needClaenList = server_machineList.stream()
                .filter(map -> serverNameList.contains(map.get("server_name")))
                .collect(Collectors.toList());
        // Groups install paths by machine_id with a set, so repeated paths collapse: rows (m1,/a),
        // (m1,/b), (m2,/a), (m1,/a) give {m1:{/a,/b}, m2:{/a}}.
        needClaenList.stream()
                .forEach(map -> {
                    if (realCleanMap.keySet().contains((String) map.get("machine_id"))) {
                        realCleanMap.get((String) map.get("machine_id")).add((String) map.get("install_path"));
                    } else {
                        HashSet<String> set = new HashSet<>();
                        set.add((String) map.get("install_path"));
                        realCleanMap.put((String) map.get("machine_id"), set);
                    }
                });
        
        // Rows are marked status=0 before any cleanup runs, and they stay that way whether or not
        // the cleanup succeeds.
        String updateSql = "update server_machine set status=0 where id =?";
        needClaenList.stream()
                .forEach(map -> {
                    String id = (String) map.get("id");
                    jdbcTemplate.update(updateSql, new Object[]{id});
                });
        
        
        Boolean success = clearAroundServer(realCleanMap, physicallyDelete);
        return success;
    }
    
    /**
     * Returns true for a null or empty map. Otherwise it starts one thread per machine and waits
     * for all of them, and returns false if any local cleanup fails, any task throws, or any
     * remote machine answers with a false "data".
     */
    public static boolean clearAroundServer(Map<String, Set<String>> clearMap, Boolean physicallyDelete) {
        AtomicBoolean success = new AtomicBoolean(true);
        try {
            if (clearMap == null || clearMap.isEmpty()) {
                return true;
            }
            
            //机器id 当中需要 清理的路径
            CountDownLatch latch = new CountDownLatch(clearMap.size());
            // The pool is as large as the number of machines, so every machine's task runs at
            // once: three machines give three threads and a latch that needs three countdowns.
            ExecutorService executorService = Executors.newFixedThreadPool(clearMap.size());
            for (Map.Entry<String, Set<String>> entry : clearMap.entrySet()) {
                executorService.submit(() -> {
                    try {
                        String machine_id = entry.getKey();
                        Set<String> value = entry.getValue();
                        //根据机器id获取机器信息
                        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machine_id);
                        // A machine id with no MachineInfo is skipped without changing the result.
                        if (machineInfo != null) {
                            if (MachineInfoManager.getInstance().isMasterMonitor(machine_id)) {
                                for (String path : value) {
                                    if (!shClean(path, physicallyDelete)) {
                                        success.set(false);
                                    }
                                }
                            } else {
                                // Remote machines receive their paths as one comma-joined string
                                // with a trailing comma, e.g. {/a,/b} becomes "/a,/b," in HashSet
                                // iteration order.
                                Map<String, Object> paramMap = new HashMap<>();
                                StringBuffer pathStr = new StringBuffer();
                                for (String path : value) {
                                    pathStr.append(path).append(",");
                                }
                                paramMap.put("paths", pathStr.toString());
                                paramMap.put("physicallyDelete", physicallyDelete ? "true" : "false");
                                //发送请求
                                String ip = machineInfo.getIp();
                                String response =  HttpClient.doPostSecurityByIp("CLEAR_AROUND_SERVER", "e-monitor-robot-server", ip, paramMap, 600000, 50000);
                                JSONObject jsonObject = JSON.parseObject(response);
                                // A response that lacks "data" fails on unboxing, and the catch
                                // below turns that into false.
                                if (!jsonObject.getBoolean("data")) {
                                    success.set(false);
                                }
                            }
                        }
                    } catch (Exception e) {
                        success.set(false);
                        e.printStackTrace();
                    } finally {
                        // Counting down in finally releases the latch even when the task throws;
                        // without it, latch.await could block forever.
                        latch.countDown();
                    }
                });
            }
            // shutdown only stops the pool from taking new work. The await that follows is what
            // makes the method wait for every task.
            executorService.shutdown();
            latch.await();
        } catch (Exception e) {
            success.set(false);
            e.printStackTrace();
        }
        return success.get();
        
    }
    
    /**
     * Returns true when the path does not exist, so an already removed service counts as cleaned.
     * Otherwise it is true only if nothing threw.
     */
    private static boolean shClean(String path, Boolean physicallyDelete) {
        boolean success = false;
        try {
            File uninstallFile = new File(path);
            if (!uninstallFile.exists()) {
                return true;
            }
            // For a path ending in "nacos", "sh uninstall.sh" is run with /opt/weaverdb/mysql as
            // its working directory, before the directory's own scripts.
            if (path.endsWith("nacos")){
                String commond = "sh uninstall.sh";
                File dir = new File("/opt/weaverdb/mysql");
                UtilShell.getInstance().doLinuxShellScrollByStrings(commond, dir, "");
            }
    
            File[] items = uninstallFile.listFiles();
            for (File file : items) {
                // Runs every script directly inside the path whose name starts with "uninstall"
                // and ends with ".sh", e.g. uninstall.sh or uninstall_nginx.sh, in listing order.
                if (file.getName().startsWith("uninstall") && file.getName().endsWith(".sh")) {
                    //执行卸载脚本
                    String commond = "sh " + file.getAbsolutePath();
                    UtilShell.getInstance().doLinuxShellScrollByStrings(commond, null, null);
                }
            }
            // The rm process is started but not waited on, so the true returned below does not
            // show that the removal has finished.
            if (physicallyDelete) {
                Runtime.getRuntime().exec(new String[]{"rm", "-rf", path});
            }
            success = true;
    
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }
    
}
