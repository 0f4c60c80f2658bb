/*
 * Stops the main services at the install paths they are given and can delete those paths, on the
 * local machine or on remote machines. cleanE10Service takes rows that already carry machine_id,
 * install_path and id. It groups the paths by machine, marks each row status=0, and then calls
 * clearE10Service. The master monitor machine runs each path's bin/shutdown.sh through shE10Clear.
 * Any other machine is sent its paths in a CLEAR_E10_SERVER request.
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

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;

@Service
public class CleanE10Services {
    
    /**
     * Fetched once, when the class is initialised, so a JdbcTemplate bean must exist in the Spring
     * context before first use.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    
    /**
     * Unlike the supporting-service cleanup, it does no name expansion or lookup: only the rows
     * passed in are grouped, updated and cleaned.
     */
    public Boolean cleanE10Service(List<Map<String, Object>> E10ServicesList, Boolean physicallyDelete) {
        // Paths are gathered per machine in a set: (m1,/e10), (m1,/e10) and (m2,/e10) give
        // {m1:{/e10}, m2:{/e10}}, so m1 is cleaned once.
        Map<String, Set<String>> realCleanMap = new HashMap<>();
        E10ServicesList.stream()
                .forEach(map -> {
                    if (realCleanMap.keySet().contains((String) map.get("machine_id"))) {
                        realCleanMap.get((String) map.get("machine_id")).add((String) map.get("install_path"));
                    } else {
                        HashSet<String> pathSet = new HashSet<>();
                        pathSet.add((String) map.get("install_path"));
                        realCleanMap.put((String) map.get("machine_id"), pathSet);
                    }
                });
        // Each input row's id is set to status=0 before the cleanup starts, and a later failure
        // does not undo it.
        String updateSql = "update server_machine set status=0 where id =?";
        E10ServicesList.stream()
                .forEach(map -> {
                    String id = (String) map.get("id");
                    jdbcTemplate.update(updateSql, new Object[]{id});
                });
        
        Boolean success = clearE10Service(realCleanMap, physicallyDelete);
        return success;
    }
    
    /**
     * Runs one thread per machine, with the latch waiting for all of them. A failed local cleanup,
     * an exception inside a task or a false "data" answer from a remote machine makes it false.
     */
    public static boolean clearE10Service(Map<String, Set<String>> clearMap, Boolean physicallyDelete) {
        AtomicBoolean success = new AtomicBoolean(true);
        try {
            if (clearMap == null || clearMap.isEmpty()) {
                return true;
            }
            
            // One pool thread and one latch count per machine, so all machines are handled in
            // parallel and the await returns after the last one.
            CountDownLatch latch = new CountDownLatch(clearMap.size());
            ExecutorService executorService = Executors.newFixedThreadPool(clearMap.size());
            for (Map.Entry<String, Set<String>> entry : clearMap.entrySet()) {
                executorService.submit(() -> {
                    try {
                        String machine_id = entry.getKey();
                        Set<String> value = entry.getValue();
                        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machine_id);
                        if (machineInfo != null) {
                            // On the master monitor machine the paths are handled in this process,
                            // one after another, and a single failed path makes the whole result
                            // false.
                            if (MachineInfoManager.getInstance().isMasterMonitor(machine_id)) {
                                for (String path : value) {
                                    if (!shE10Clear(path, physicallyDelete)) {
                                        success.set(false);
                                    }
                                }
                            } else {
                                // Sends all of the machine's paths as one string, each followed by
                                // a comma, together with the delete flag as the text "true" or
                                // "false".
                                Map<String, Object> paramMap = new HashMap<>();
                                StringBuffer pathStr = new StringBuffer();
                                for (String path : value) {
                                    pathStr.append(path).append(",");
                                }
                                paramMap.put("paths", pathStr.toString());
                                paramMap.put("physicallyDelete", physicallyDelete ? "true" : "false");
                                //发送请求
                                String ip = machineInfo.getIp();
                                String response = HttpClient.doPostSecurityByIp("CLEAR_E10_SERVER", "e-monitor-robot-server", ip, paramMap, 600000, 50000);
                                JSONObject jsonObject = JSON.parseObject(response);
                                if (!jsonObject.getBoolean("data")) {
                                    success.set(false);
                                }
                            }
                        }
                    } catch (Exception e) {
                        success.set(false);
                        e.printStackTrace();
                    } finally {
                        // The countdown sits in finally so that a task which throws still releases
                        // the waiting caller.
                        latch.countDown();
                    }
                });
            }
            executorService.shutdown();
            latch.await();
            
            
        } catch (Exception e) {
            success.set(false);
            e.printStackTrace();
        }
        return success.get();
    }
    
    /**
     * Returns true when bin/shutdown.sh is absent, so paths without that script are treated as
     * done, and in that case the path is not deleted even if physicallyDelete is set.
     */
    private static boolean shE10Clear(String path, Boolean physicallyDelete) {
        boolean success = false;
        
        try {
            // For path /opt/e10 this checks /opt/e10/bin/shutdown.sh.
            File uninstallFile = new File(path + File.separator + "bin" + File.separator + "shutdown.sh");
            if (!uninstallFile.exists()) {
                return true;
            }
            
            // The script is run by its absolute path with no working directory or extra argument
            // given.
            String commond = "sh " + uninstallFile.getAbsolutePath();
            UtilShell.getInstance().doLinuxShellScrollByStrings(commond, null, null);
            
            // rm -rf is launched as a separate process and not awaited, so deletion may still be
            // in progress when this returns.
            if (physicallyDelete)
                Runtime.getRuntime().exec(new String[]{"rm", "-rf", path});
            // Reached only if the script run and the delete launch threw nothing, and it does not
            // depend on their exit status.
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }
    
}
