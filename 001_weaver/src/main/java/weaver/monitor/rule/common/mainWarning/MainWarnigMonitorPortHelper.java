/*
 * Raises a warning when firewalld on a CentOS host does not report TCP port 40003 as open for the
 * operations platform. A static initializer decides once, at class load, whether the host is
 * CentOS. check() then requires Linux, CentOS and at least two enabled machines, runs firewall-cmd
 * --query-port, and builds a MainWarningVO only when the answer is no; any other outcome,
 * including an exception, returns null, meaning no warning.
 */
package weaver.monitor.rule.common.mainWarning;

import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.mainWarning.vo.MainWarningVO;
import weaver.monitor.util.UtilShell;

/**
 * @Description 监测运维平台监听端口是否被防火墙拦截
 */
public class MainWarnigMonitorPortHelper {
    private static Logger logger = Logger.getLogger(MainWarnigMonitorPortHelper.class);
    private static boolean isCentOS = false;
    static {
        try {
            if (SystemUtils.IS_OS_LINUX) {
                // The match is case-sensitive on lowercase centos, and any failure reading the
                // file is swallowed and leaves the flag false, which turns the check off.
                if(FileUtil.readString(new File("/etc/os-release"),"utf-8").contains("centos")){
                    isCentOS = true;
                }
            }
        }catch (Exception e){}
    }

    public static MainWarningVO check(){
        try{
            if (!SystemUtils.IS_OS_LINUX || !isCentOS){
                return null;
            }
            if (MachineInfoManager.getInstance().getEnableMachineInfo().size() < 2){
                return null;
            }
            List<String> cmds = new ArrayList<>();
            cmds.add("firewall-cmd");
            cmds.add("--query-port=40003/tcp");
            // Waits at most 60*1000 = 60000 ms; the separator argument is the two-character text
            // backslash-n, the same text stripped from the output before comparing.
            String rsLines = UtilShell.getInstance().doLinuxShell(cmds, null,"\\n", 60*1000L, "checkFirewalld");
            // 返回no时表示端口未放行
            if(rsLines != null  && rsLines.trim().replace("\\n","").equals("no")){
                return MainWarningVO.builder()
                        .warn_name("运维平台端口被防火墙拦截")
                        .EVENT_DESC("运维平台主程序服务器("+MachineInfoManager.getInstance().getLocalMachine().getIp()+")40003端口被防火墙拦截")
                        .IP(MachineInfoManager.getInstance().getLocalMachine().getIp())
                        .INFO_TIME(System.currentTimeMillis())
                        .build();
            }
        }catch (Exception e){
            logger.error("运维平台端口防火墙检测异常，error", e);
        }
        return null;
    }

}
