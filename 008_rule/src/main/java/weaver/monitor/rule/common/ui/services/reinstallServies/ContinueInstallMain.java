/*
 * Resumes the latest failed server installation task. installServices first calls CleanService,
 * which loads enabled, undeleted server_machine rows with status 5 and passes E10/E10_MICRO rows
 * and around_server rows to separate cleaners. It then takes the last failed task id and chooses
 * an install path from the task's install type. The static PHYSICALLY_DELETE flag is read once at
 * class load from E10ServiceDelete.properties and passed to both cleaners. Each outcome writes
 * task status 4 or 5 and renames the worker thread to the matching ServerInstallTaskManager-4/-5
 * name.
 */
package weaver.monitor.rule.common.ui.services.reinstallServies;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.rule.common.ui.control.ServerControl;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.services.InstallAloneService;
import weaver.monitor.rule.common.ui.services.InstallBaseService;
import weaver.monitor.rule.common.ui.services.InstallMicroService;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.util.SpringContextUtil;

@Service
public class ContinueInstallMain {
    private CleanE10Services cleanE10Services = new CleanE10Services();
    private CleanAroundServices cleanAroundServices = new CleanAroundServices();
    /**
     * Resolved through SpringContextUtil during class initialization, so the context lookup
     * happens once and must succeed before any instance method can run.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    private static Boolean PHYSICALLY_DELETE = false;

    static {
        // A missing file is created with enable=false so there is a file to edit, and the flag
        // stays false.
        File proFile = new File(RuntimeUtil.getExtConfigFilePath(), "E10ServiceDelete.properties");
        if (!proFile.exists()) {
            Properties pro = new Properties();
            pro.setProperty("enable", "false");
            try (PrintStream ps = new PrintStream(proFile)) {
                // The second argument is written as the header comment line of the file.
                pro.store(ps, "utf-8");
            } catch (IOException e) {
                e.printStackTrace();
            }
            PHYSICALLY_DELETE = false;
        } else {
            Properties pro = new Properties();
            try (FileInputStream in = new FileInputStream(proFile)) {
                pro.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Only the exact lowercase string true enables physical deletion; a missing key, other
            // casing, or a failed load that leaves pro empty all keep the flag false.
            String enable = pro.getProperty("enable");
            if ("true".equals(enable)){
                PHYSICALLY_DELETE = true;
            }else{
                PHYSICALLY_DELETE = false;
            }
        }
    }

    public JsonResponse installServices() {
        // Cleanup runs first, even when no failed task is found and the method returns early.
        this.CleanService();
        // 获取到最后没有安装成功的
        String currentTaskId = ServerInstallTaskManager.getInstance().getLastFailedTaskId();
        if (StringUtils.isBlank(currentTaskId)) {
            return new JsonResponse(false, "未查询到存在失败的安装任务记录");
        }
        // The lock makes the check and the rename one step for every caller that also locks
        // ServerControl.class. For task 42 the marker is install_42, and a second request that
        // finds a thread with that name in the same thread group gets the duplicate-click
        // response.
        synchronized (ServerControl.class){
            String newName = "install_" + currentTaskId;
            ThreadGroup currentGroup = Thread.currentThread().getThreadGroup();
            int noThreads = currentGroup.activeCount();
            Thread[] lstThreads = new Thread[noThreads];
            // activeCount is only an estimate, so the loop is bounded by the count enumerate
            // actually copied.
            noThreads = currentGroup.enumerate(lstThreads);
            for (int i = 0; i < noThreads; i++) {
                String threadName = lstThreads[i].getName();
                if (newName.equals(threadName))  {
                    return new JsonResponse(false, "正在安装中，请不要重复点击");
                }
            }
            // The install_ name marks the task as running until a finishing branch renames the
            // thread.
            Thread.currentThread().setName(newName);
        }
        JsonResponse jsonResponse = null;
        String installTypeByTaskId = new InstallBaseService().getInstallTypeByTaskId(currentTaskId);
        if ("normal".equals(installTypeByTaskId)) {
            try {
                if (new InstallBaseService().isStandAlone(currentTaskId)) {
                    jsonResponse = new InstallAloneService().autoInstall(currentTaskId, 0, 0);
                } else {
                    jsonResponse = new InstallMicroService().autoInstall(currentTaskId, 0, 0);
                }
            } catch (RuntimeException e) {
                // Status 5 and the rename happen before the rethrow, so the install_ marker does
                // not block a later retry.
                ServerInstallTaskManager.getInstance().updateTask(currentTaskId, 5);
                Thread.currentThread().setName("ServerInstallTaskManager-5");
                throw e;
            }
        } else if ("add".equals(installTypeByTaskId)) {
            InstallMicroService installMicroService = new InstallMicroService();
            try {
                // A front-only increment updates the task status and renames the thread, then
                // returns here.
                if (installMicroService.onlyFront()) {
                    boolean bool = installMicroService.incrementFrontOnly(currentTaskId);
                    ServerInstallTaskManager.getInstance().updateTask(currentTaskId, bool ? 4 : 5);
                    Thread.currentThread().setName(bool ? "ServerInstallTaskManager-4" : "ServerInstallTaskManager-5");
                    return new JsonResponse(bool, "");
                }
                // Add-type tasks on a stand-alone setup use the secondev increment when
                // NacosService reports only secondev content, and the alone-service increment
                // otherwise.
                if (installMicroService.isAddStandAlone(currentTaskId)) {
                    if (NacosService.onlySecondev(currentTaskId)) {
                        jsonResponse = installMicroService.incrementInstallSecondev(currentTaskId);
                    } else {
                        jsonResponse = new InstallAloneService().incrementInstall(currentTaskId);
                    }
                } else {
                    jsonResponse = installMicroService.incrementInstall(currentTaskId);
                }
                // Status and thread name are set here, and the shared block below then writes the
                // same outcome again.
                if (jsonResponse.getCode() == 0) {
                    ServerInstallTaskManager.getInstance().updateTask(currentTaskId, 4);
                    Thread.currentThread().setName("ServerInstallTaskManager-4");
                } else {
                    ServerInstallTaskManager.getInstance().updateTask(currentTaskId, 5);
                    Thread.currentThread().setName("ServerInstallTaskManager-5");
                }
            } catch (InterruptedException e) {
                ServerInstallTaskManager.getInstance().updateTask(currentTaskId, 5);
                Thread.currentThread().setName("ServerInstallTaskManager-5");
                LogUtil.writeErrorLog("补充安装失败，原因：", e);
                return new JsonResponse(false, "补充安装失败");
            } catch (RuntimeException e) {
                ServerInstallTaskManager.getInstance().updateTask(currentTaskId, 5);
                Thread.currentThread().setName("ServerInstallTaskManager-5");
                throw e;
            }
        }
        // For the normal path this is the only status write on return: code 0 maps to 4, and any
        // other code maps to 5.
        if (jsonResponse.getCode() == 0) {
            LogUtil.writeLog("安装完成，更新安装状态为4");
            ServerInstallTaskManager.getInstance().updateTask(currentTaskId, 4);
            Thread.currentThread().setName("ServerInstallTaskManager-4");
        } else {
            LogUtil.writeLog("安装完成，更新安装状态为5");
            ServerInstallTaskManager.getInstance().updateTask(currentTaskId, 5);
            Thread.currentThread().setName("ServerInstallTaskManager-5");
        }
        return jsonResponse;
    }


    public Boolean CleanService() {
        //获取安装失败的服务器
        String sql = "select * from server_machine where deleted=0 and enable=1 and status=5";
        List<Map<String,Object>> server_machineList = jdbcTemplate.queryForList(sql);
        // 获取到E10的服务器进行清理
        List<Map<String, Object>> E10ServicesList = server_machineList.stream().filter(map -> map.get("server_type").equals("E10") || map.get("server_type").equals("E10_MICRO")).collect(Collectors.toList());
        if(!E10ServicesList.isEmpty()) {
            cleanE10Services.cleanE10Service(E10ServicesList, PHYSICALLY_DELETE);
        }

        // 周边服务器进行清理
        List<Map<String, Object>> AroundServicesList = server_machineList.stream().filter(map -> map.get("server_type").equals("around_server")).collect(Collectors.toList());
        if(!AroundServicesList.isEmpty()) {
            cleanAroundServices.cleanAroundServices(AroundServicesList, PHYSICALLY_DELETE);
        }
        // Returns true whenever the method completes, whatever the cleaners did.
        return true;
    }

}
