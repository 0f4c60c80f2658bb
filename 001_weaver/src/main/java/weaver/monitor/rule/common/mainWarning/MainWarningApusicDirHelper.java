/*
 * Reports configured core directories that no longer exist, either on the local host or on each
 * enabled agent machine. check() reads a comma-separated path list from
 * main.warning.apusicDir.check.path, falling back to ${monitor_robot_path}/lib, and resolves each
 * entry by its leading placeholder. A ${monitor_path} entry is resolved against the local monitor
 * path and tested with File.exists. A ${monitor_robot_path} entry is resolved against the monitor
 * directory of every enabled non-master machine and checked remotely. One warning is added per
 * missing directory per host, and failures are logged per entry so the remaining checks still run.
 */
package weaver.monitor.rule.common.mainWarning;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.mainWarning.vo.MainWarningVO;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.util.RemoteFileUtil;

/**
 * @Description 检测金蝶目录是否存在
 */
public class MainWarningApusicDirHelper {
    private static Logger logger = Logger.getLogger(MainWarningApusicDirHelper.class);
    private static final String DEFAULT_CONFIG = "${monitor_robot_path}/lib";
    private static final String CONFIG = "main.warning.apusicDir.check.path";
    private static final String MONITOR_PATH_$ = "${monitor_path}";
    private static final String MONITOR_ROBOT_PATH_$ = "${monitor_robot_path}";
    private static final String MONITOR_DIR_DELETE_NAME = "金蝶核心文件目录不存在";
    private static final String MONITOR_DIR_DELETE_DESC_MASTER = "运维平台主程序金蝶核心目录被异常删除";
    private static final String MONITOR_DIR_DELETE_DESC_ROBOT = "运维平台代理金蝶核心目录被异常删除";


    public static List<MainWarningVO> check(){
        List<MainWarningVO> rs = new ArrayList<>();
        try{
            //首先获取当前需要检测的目录，默认检测${monitor_robot_path}/lib
            String paths = SystemSetting.getRealProperty(CONFIG,null);
            // A missing or blank setting falls back to the default, so by default only agent
            // machines are checked.
            if (paths == null || StringUtils.isBlank(paths)){
                paths = DEFAULT_CONFIG;
            }
            // For example, ${monitor_path}/lib,${monitor_robot_path}/lib gives two entries, one
            // checked locally and one on each agent; entries are not trimmed, so one with a
            // leading space matches neither prefix and is skipped without a warning.
            List<String> pathsList = new ArrayList<>(Arrays.asList(paths.split(",")));
            for (String path : pathsList){
                if (path == null || StringUtils.isBlank(path)){
                    continue;
                }
                //配置项中${monitor_path}/lib替换为本机去检测该目录是否存在
                if (path.startsWith(MONITOR_PATH_$)){
                    try{
                        // String.replace swaps every occurrence of the placeholder, not just the
                        // prefix.
                        String rsPath = path.replace(MONITOR_PATH_$, RuntimeUtil.getMonitorPath());
                        // The warning carries the local intranet IP because this path is checked
                        // on the machine running this code.
                        if (!new File(rsPath).exists()){
                            //检测到当前本机环境${monitor_path}/lib目录不存在
                            rs.add(MainWarningVO.builder()
                                    .IP(AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE())
                                    .warn_name(MONITOR_DIR_DELETE_NAME)
                                    .EVENT_DESC((MONITOR_DIR_DELETE_DESC_MASTER+"("+rsPath+")"))
                                    .INFO_TIME(System.currentTimeMillis())
                                    .build());
                        }
                    }catch (Exception e){
                        //记录异常，不影响后续检测流程
                        logger.error(MONITOR_DIR_DELETE_NAME+AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE()+",error", e);
                    }
                }
                else if (path.startsWith(MONITOR_ROBOT_PATH_$)){
                    //若配置项是${monitor_robot_path}/lib，则依据所有启用的代理来检测
                    List<MachineInfo> roboMachines = MachineInfoManager.getInstance()
                            .getEnableMachineInfo()
                            .stream()
                            .filter(machineInfo -> !MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId()))
                            .collect(Collectors.toList());
                    for (MachineInfo machine : roboMachines){
                        try{
                            // Each machine's monitor directory goes through
                            // transToRobotDomainsPath before substitution, so the checked path is
                            // built separately for each machine.
                            String rsPath = path.replace(MONITOR_ROBOT_PATH_$,MiddlewareContext.transToRobotDomainsPath(machine.getMonitorDir()));
                            // A failure for one machine is caught inside the loop, so the other
                            // machines are still checked.
                            if (!RemoteFileUtil.existsSafe(rsPath, machine.getIp())){
                                rs.add(MainWarningVO.builder()
                                        .IP(machine.getIp())
                                        .warn_name(MONITOR_DIR_DELETE_NAME)
                                        .EVENT_DESC((MONITOR_DIR_DELETE_DESC_ROBOT+"("+rsPath+")"))
                                        .INFO_TIME(System.currentTimeMillis())
                                        .build());
                            }
                        }catch (Exception e){
                            //记录异常，不影响后续流程
                            logger.error(MONITOR_DIR_DELETE_NAME+machine.getIp()+",error", e);
                        }
                    }
                }
            }
        }catch (Exception e){
            //记录出错不影响后续其他功能执行
            logger.error(MONITOR_DIR_DELETE_NAME+",error", e);
        }
        // Never null: an empty list means nothing was missing or nothing was checked, and an outer
        // failure returns whatever warnings were gathered before it.
        return rs;
    }
}
