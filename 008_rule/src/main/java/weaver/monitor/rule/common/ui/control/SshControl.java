/*
 * Handles SSH-related POST operations: storing an ip, port and password through SshService, and
 * listing the servers that appear both in the MachineInfoManager inventory and in the server list
 * from XcShellUtils. The list is built by collecting inventory IPs into a set and walking the
 * XcShell entries, keeping those whose IP is in that set. Each kept entry is labelled with its
 * inventory machine name and IP. Other operation names return null.
 */
package weaver.monitor.rule.common.ui.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.entity.ssh.SshInfoVo;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.ssh.SshService;
import weaver.monitor.rule.common.util.XcShellUtils;

public class SshControl extends BaseControl {

    private static final Logger log = LoggerFactory.getLogger(SshControl.class);

    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
        if ("updateSshInfo.json".equals(operation)) {
            log.info("updateSshInfo...");
            // Missing keys become empty strings, but a present value that is not a String makes
            // the cast throw ClassCastException.
            String ip = requestBody.get("ip") == null ? "": (String) requestBody.get("ip");
            String port = requestBody.get("port") == null ? "": (String) requestBody.get("port");
            String passwd = requestBody.get("passwd") ==null ? "": (String) requestBody.get("passwd");
            return new SshService().updateSshInfo(ip,port,passwd);
        } else if("machineList.json".equals(operation)) {
            log.info("machineList...");
            //1.获取运维平台的服务器列表。
            List<MachineInfo> allMachinInfo= MachineInfoManager.getInstance().getAllMachinInfo();
            // The machine whose name equals that fixed label is left out, and the set collapses
            // repeated IPs.
            Set<String> ips = allMachinInfo.stream().filter(m->!"运维平台主节点".equals(m.getMachineName())).map(MachineInfo::getIp).collect(Collectors.toSet());
            //2.获取xcshell中服务器列表。
            List<HashMap<String, String>> serverInfoList = XcShellUtils.getServerInfo();
            //3.然后，获取共同的服务器列表。
            ArrayList<SshInfoVo> sshInfoVos = new ArrayList<>();
            for (HashMap<String, String> serverInfo : serverInfoList) {
                String ip = serverInfo.get("ip");
                String user = serverInfo.get("user");
                // Each XcShell entry must carry a numeric port; a missing or non-numeric value
                // throws NumberFormatException and aborts the whole listing.
                Integer port = Integer.valueOf(serverInfo.get("port"));
                // Output order follows the XcShell list, and a repeated IP there yields a repeated
                // entry.
                if (ips.contains(ip)){
                    // get() cannot fail here because the IP was found in the inventory set; when
                    // several machines share that IP the first one's name is used, giving a label
                    // such as "name-[ip]".
                    sshInfoVos.add(SshInfoVo.builder().ip(ip).port(port).user(user)
                           .machineName(allMachinInfo.stream().filter(m-> StringUtils.equals(ip,m.getIp())).findFirst().get().getMachineName()
                                   +"-["+ip+"]").build());
                }
            }
            return HttpResponse.createInstance(sshInfoVos);
        }
        // Unknown operation names fall through to null.
        return null;
    }

}
