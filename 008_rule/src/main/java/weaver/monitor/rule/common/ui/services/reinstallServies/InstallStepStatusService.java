/*
 * Builds the install-progress report for the front end: it resolves the current task for an
 * install type, finds the step name through operation_task and operation_step, then loads the
 * task's server_machine rows, turns their type and status codes into display labels and sorts
 * unfinished servers ahead of started ones. An overall boolean status is set from the row states,
 * the task record, and a thread-name check for a live install thread. HTML result text and an exit
 * mark are added from the task status and server_machine counts, which the helpers getInstallMap,
 * getInstallResult and getExitMark derive. nextOrPreStep records a new step row and moves the
 * task's current step to it.
 */
package weaver.monitor.rule.common.ui.services.reinstallServies;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.ObjectUtils;

import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.entity.install.ServerInstallTask;
import weaver.monitor.rule.common.operationLog.entity.OperationStep;
import weaver.monitor.rule.common.operationLog.manager.OperationStepManager;
import weaver.monitor.rule.common.operationLog.manager.OperationTaskManager;
import weaver.monitor.rule.common.ui.constant.InstallStatus;
import weaver.monitor.rule.common.ui.control.ServerControl;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.services.InstallBaseService;
import weaver.monitor.util.DateUtils;
import weaver.monitor.util.SpringContextUtil;

public class InstallStepStatusService extends InstallBaseService {

    /**
     * Fetched from the Spring context when the class is initialised, so the context must already
     * be up before this class is first loaded.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    public Map<String, Object> getInstallServiceStatus(String installType) {
        //获取当前安装任务id
        String currentTaskId = ServerInstallTaskManager.getInstance().getCurrentTaskIdByInstallType(installType);

        try {
            //sql
            String sql = "SELECT  task_id,current_step_id ,begin_time from operation_task where task_id = ?  order by begin_time desc";
            // Runs before the "add" check below, so the query happens even when that branch
            // returns null; begin_time desc puts the newest row first, and only the first row is
            // read later.
            List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, new Object[]{currentTaskId});
            //如果是增加微服务 但是没有安装任务
            if ("add".equals(installType) && "".equals(currentTaskId)) {
                return null;
            }
            //如果是增加微服务
            if ("add".equals(installType)) {
                //封装参数
                maps = new ArrayList<Map<String, Object>>() {{
                    add(new HashMap<String, Object>() {{
                        put("current_step_id", "current_step_id");
                    }});
                }};
            }
            //如果安装微服务
            else {
                //如果没有安装任务记录
                if (ObjectUtils.isEmpty(maps)) {
                    // With no operation_task row for the current task, the step is taken from the
                    // last install task instead; a blank last task id or a blank step id ends the
                    // method with null.
                    String lastInstallTaskId = ServerInstallTaskManager.getInstance().getLastInstallTaskId();
                    if (StringUtils.isNotBlank(lastInstallTaskId)) {
                        // If no step id comes back, there is no step to report and null is returned.
                        String s = OperationStepManager.getInstance().queryInstallStepIdByTaskId(lastInstallTaskId);
                        if (StringUtils.isNotBlank(s)) {
                            //封装参数
                            maps = new ArrayList<Map<String, Object>>() {{
                                add(new HashMap<String, Object>() {{
                                    put("current_step_id", s);
                                }});
                            }};
                        } else {
                            return null;
                        }
                    } else {
                        return null;
                    }
                }
            }
            //获取步骤id
            Object stepId = maps.get(0).get("current_step_id");
            //sql
            sql = "SELECT task_id,step_name FROM operation_step WHERE id = ?";
            // For "add" this runs with the literal "current_step_id" set above, and its result is
            // then replaced by a row whose step_name is the literal "step_name".
            maps = jdbcTemplate.queryForList(sql, new Object[]{stepId});
            if ("add".equals(installType)) {
                maps = new ArrayList<Map<String, Object>>() {{
                    add(new HashMap<String, Object>() {{
                        put("step_name", "step_name");
                    }});
                }};
            } else {
                if (ObjectUtils.isEmpty(maps)) {
                    return null;
                }
            }

            //sql
            sql = "select update_time, task_id, server_name, ip, server_port, server_type, sm.status\n" +
                    "from server_machine sm,\n" +
                    "     machine_info mi\n" +
                    "where \n" +
                    "  sm.machine_id = mi.id \n" +
                    "  and task_id = ?\n" +
                    " and deleted = 0\n" +
                    "  order by sm.status";

            //执行sql
            List<Map<String, Object>> server_machineList = jdbcTemplate.queryForList(sql, new Object[]{currentTaskId});
            /*
             更新时间赋值
             */
            String time;
            // Rows are ordered by sm.status, so the time shown is the update_time of the row with
            // the lowest status code. The JDBC driver may hand back either a Date or a
            // LocalDateTime, so both are formatted, the latter via the system default zone; time
            // stays null when the task has no rows.
            if (!ObjectUtils.isEmpty(server_machineList)) {
                Object update_time = server_machineList.get(0).get("update_time");
                if (update_time instanceof Date) {
                    Date updateTime = (Date) update_time;
                    time = DateUtils.getFormatDateTime(updateTime);
                } else {
                    LocalDateTime updateTime = (LocalDateTime) update_time;
                    time = DateUtils.getFormatDateTime(Date.from(updateTime.atZone(ZoneId.systemDefault()).toInstant()));
                }
            } else {
                time = null;
            }

            List<Map<String, Object>> finalMaps = maps;
            //映射服务类型和安装状态
            server_machineList.stream().
                    //删除时间属性
                            map(map -> {
                        // The lambdas change each row map in place, so server_machineList itself
                        // carries the translated values afterwards; collect is the terminal step
                        // that makes the lazy map stages run at all.
                        map.remove("update_time");
                        return map;
                    })
                    //映射服务类型
                    .map(map -> {
                        // Only the three known type codes get a label; any other type string is
                        // left as it is.
                        switch ((String) map.get("server_type")) {
                            case "around_server":
                                map.put("server_type", "周边服务");
                                break;
                            case "E10_MICRO":
                                map.put("server_type", "E10微服务");
                                break;
                            case "E10":
                                map.put("server_type", "E10单体服务");
                                break;
                            default:
                                break;
                        }
                        return map;
                    })
                    //映射服务安装状态
                    .map(map -> {
                        // Status codes 0 to 5 become their display labels; the filters below
                        // compare against the label for 4, "服务已启动".
                        switch ((Integer) map.get("status")) {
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
                            default:
                                break;
                        }
                        return map;
                    }).collect(Collectors.toList());

            //返回给前端的对象
            Map<String, Object> resultMap = new HashMap<>();


            //如果都安装完成
            List<Map<String, Object>> failInstallList = server_machineList.stream()
                    .filter(stringObjectMap -> !((String) stringObjectMap.get("status")).equals("服务已启动"))
                    .collect(Collectors.toList());
            boolean status = false;
            // When every row is started, status starts as true and the list keeps its status
            // order. Otherwise the unfinished rows are listed first and the started rows appended
            // after them, each group still in status order.
            if (failInstallList.isEmpty()) {
                status = true;
                resultMap.put("installList", server_machineList);
            } else {
                //获取安装成功的列表
                List<Map<String, Object>> successInstallList = server_machineList.stream()
                        .filter(stringObjectMap -> ((String) stringObjectMap.get("status")).equals("服务已启动"))
                        .collect(Collectors.toList());
                failInstallList.addAll(successInstallList);
                resultMap.put("installList", failInstallList);
            }
            //填充更新时间
            resultMap.put("time", time);


            //映射安装结果
            Map<String, String> installMap = getInstallMap(currentTaskId);
            // getInstallMap returns a map whenever it returns, so this check always passes; a
            // result text for task status 0 ("配置中") forces status back to false.
            if (installMap != null) {
                resultMap.putAll(installMap);
                String result = installMap.get("result");
                if (result.contains("配置中")) {
                    status = false;
                }
            }

            ServerInstallTask task = ServerInstallTaskManager.getInstance().queryByTid(currentTaskId);
            // Only task status 4 keeps status true. For example, all rows started but task status
            // 1 gives false here, unless the thread check below finds a running install thread.
            if (task.getStatus() != 4) {
                status = false;
            }

            //填充安装结果
            resultMap.put("status", status);

            //任务状态为1时 查看安装线程是否仍在运行
            boolean is1 = ServerInstallTaskManager.getInstance().getCurrentStatusIs1ByTaskId(currentTaskId);
            if (is1) {
                // The scan runs while holding the ServerControl class lock and looks for a thread
                // named "install_" plus the task id. enumerate sees only the current thread's
                // group and its subgroups, and its return value bounds the loop because
                // activeCount is only an estimate. A match sets status to true regardless of the
                // checks above.
                synchronized (ServerControl.class) {
                    //安装线程名
                    String newName = "install_" + currentTaskId;
                    //获取当前线程组
                    ThreadGroup currentGroup = Thread.currentThread().getThreadGroup();
                    //复制一份所有活动线程
                    int noThreads = currentGroup.activeCount();
                    Thread[] lstThreads = new Thread[noThreads];
                    noThreads = currentGroup.enumerate(lstThreads);
                    //遍历
                    for (int i = 0; i < noThreads; i++) {
                        String threadName = lstThreads[i].getName();
                        if (newName.equals(threadName)) {
                            resultMap.put("status", true);
                            break;
                        }
                    }
                }
            }

            //安装退出标识
            resultMap.put("exitMark", getExitMark(currentTaskId));

            //填充步骤名
            resultMap.putAll(finalMaps.get(0));

            //增加微服务安装失败
            boolean addIs5 = ServerInstallTaskManager.getInstance().getCurrentAddStatusIs5ByTaskId(currentTaskId);
            // An add task whose status is 5 overrides everything above: status false and exitMark
            // "1".
            if (addIs5) {
                resultMap.put("status", false);
                resultMap.put("exitMark", "1");
            }

            return resultMap;
        } catch (Exception e) {
            // Every failure inside, including a failed cast or a missing row, reaches the caller
            // as BaseException code 60023 with the original message.
            throw new BaseException("60023", e.getMessage());
        }
    }

    /**
     * 写一条新的操作步骤
     *
     * @param stepName 步骤名
     * @param taskId   任务id
     */
    public boolean nextOrPreStep(String stepName, String taskId) {
        //如果taskId为空
        if (org.springframework.util.StringUtils.isEmpty(taskId)) {
            // Empty or null task id returns false without touching the database.
            return false;
        }

        try {
            //创建操作步骤
            OperationStep operationStep = new OperationStep();
            // The canonical UUID string has 36 characters including four hyphens, so the
            // 32-character id keeps the hyphens and drops the last four hex digits.
            operationStep.setId(UUID.randomUUID().toString().substring(0, 32));
            operationStep.setBeginStepTime(new Timestamp(System.currentTimeMillis()));
            operationStep.setInParam("<-step->");
            operationStep.setStepName(stepName);
            operationStep.setTaskid(taskId);
            //添加操作步骤
            OperationStepManager.getInstance().addOperationStep(operationStep);
            //更新任务步骤
            OperationTaskManager.getInstance().updateTaskCurrentStep(operationStep.getId(), taskId);
            return true;
        } catch (Exception e) {
            // Any exception from either write is swallowed and reported only as false.
            return false;
        }
    }

    /**
     * 结果映射表
     *
     * @param taskId 任务id
     */
    public String getInstallResult(String taskId) {
        //查询server_machine表内对应任务id的数据
        List<Map<String, Object>> serverList = ServerMachineManager.getInstance().getAll(taskId);
        // Queried up front, though it only decides the outcome when the task has no server_machine
        // rows.
        boolean hasMicroHistory = MicroServerManager.getInstance().hasMicroHistory();
        // No server_machine rows: services still listed in server_install mean configuration is
        // under way; otherwise the answer is "安装完成" if micro-service history exists, else an empty
        // string.
        if (ObjectUtils.isEmpty(serverList)) {
            //查询server_install表安装中的服务
            List<String> service = ServerInstallManager.getInstance().queryAllInstalledService(taskId);
            //如果有安装中的服务 说明正在配置
            if (!ObjectUtils.isEmpty(service)) {
                return "<span style=\"color: dodgerblue\">配置中</span>";
            } else {
                //查看微服务
                if (!hasMicroHistory) {
                    return "";
                } else {
                    return "<span style=\"color: green\">安装完成</span>";
                }
            }
        }
        Map<String, Object> map = serverList.get(0);
        Integer enable = (Integer) map.get("enable");
        // The enable flag of the first row decides for the whole task; 0 means still configuring.
        if (enable == 0) {
            return "<span style=\"color: dodgerblue\">配置中</span>";
        } else {
            //查看server_machine
            int failCount = ServerMachineManager.getInstance().countByStatus(InstallStatus.FAIL.getStatus(), taskId);
            // Any failed row wins over every other state. With no failures, for example install 0
            // and wait 2 gives "安装中", while install 0 and wait 0 gives "安装完成".
            if (failCount > 0) {
                return "<span style=\"color: red\">安装失败</span>";
            } else {
                int installCount = ServerMachineManager.getInstance().countByStatus(InstallStatus.INTSALL.getStatus(), taskId);
                int waitCount = ServerMachineManager.getInstance().countByStatus(InstallStatus.WAIT.getStatus(), taskId);
                if (installCount <= 0 && waitCount <= 0) {
                    return "<span style=\"color: green\">安装完成</span>";
                } else {
                    return "<span style=\"color: dodgerblue\">安装中</span>";
                }
            }
        }
    }

    public Map<String, String> getInstallMap(String taskId) {
        ServerInstallTask serverInstallTask = ServerInstallTaskManager.getInstance().queryByTid(taskId);
        // The task must exist, since getStatus is called without a null check.
        int status = serverInstallTask.getStatus();
        String result = "";
        String title = "";
        //0-配置中，1-执行，4-成功，5-失败
        switch (status) {
            case 0:
                title = "<span style=\"color: dodgerblue\">检测到上次安装任务正在配置中</span>";
                result = "<span style=\"color: dodgerblue\">配置中</span>";
                break;
            case 1:
                title = "<span style=\"color: dodgerblue\">检测到上次安装任务正在执行</span>";
                result = "<span style=\"color: dodgerblue\">安装中</span>";
                break;
            case 4:
                title = "<span style=\"color: green\">检测到上次安装任务已完成</span>";
                result = "<span style=\"color: green\">安装完成</span>";
                break;
            case 5:
                title = "<span style=\"color: red\">检测到上次安装任务执行失败</span>";
                result = "<span style=\"color: red\">安装失败</span>";
                break;
            // Statuses other than 0, 1, 4 and 5 leave both title and result as empty strings.
            default:
                break;
        }
        // Keys "title" and "result" are merged into the report; getInstallServiceStatus reads
        // "result" to detect the configuring state.
        Map<String, String> map = new HashMap<>();
        map.put("title", title);
        map.put("result", result);
        return map;
    }


    public int getExitMark(String taskId) {
        //判断任务执行情况
        ServerInstallTask task = ServerInstallTaskManager.getInstance().queryByTid(taskId);
        // Unlike getInstallMap, a missing task is tolerated here and the server_machine checks
        // decide.
        if (task != null) {
            if (task.getStatus() == 5) {
                return 1;
            }
        }
        //查询server_machine表内对应任务id的数据
        List<Map<String, Object>> serverList = ServerMachineManager.getInstance().getAll(taskId);
        // Returns 0 when there are no rows, when the first row's enable is 0, or when no row is
        // failed, installing or waiting. Returns 1 for task status 5, any failed row, or any row
        // still installing or waiting; e.g. fail 0, install 1, wait 0 gives 1.
        if (ObjectUtils.isEmpty(serverList)) {
            return 0;
        }
        Map<String, Object> map = serverList.get(0);
        Integer enable = (Integer) map.get("enable");
        if (enable == 0) {
            return 0;
        } else {
            //查看server_machine
            int failCount = ServerMachineManager.getInstance().countByStatus(InstallStatus.FAIL.getStatus(), taskId);
            if (failCount > 0) {
                return 1;
            } else {
                int installCount = ServerMachineManager.getInstance().countByStatus(InstallStatus.INTSALL.getStatus(), taskId);
                int waitCount = ServerMachineManager.getInstance().countByStatus(InstallStatus.WAIT.getStatus(), taskId);
                if (installCount <= 0 && waitCount <= 0) {
                    return 0;
                } else {
                    return 1;
                }
            }
        }
    }

}
