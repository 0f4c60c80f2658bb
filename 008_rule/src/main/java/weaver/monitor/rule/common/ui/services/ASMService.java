/*
 * Manages the monitoring agent's jars and the attach flag of monitored servers. It stores uploaded
 * replacement jars in a folder under the web-app root and sets attach to 1 for the listed servers.
 * On removal it sets attach to 0 for each server, then loads the agent with upStatus=0 into that
 * server's running Tomcat. For a master-node server this happens locally through the JDK Attach
 * API; for any other server the request is posted over HTTP to the server's machine. If that step
 * fails, the flag is set back to 1 and a BaseException ends the whole call.
 */
package weaver.monitor.rule.common.ui.services;

import com.sun.tools.attach.VirtualMachine;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

import sun.tools.attach.HotSpotVirtualMachine;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.ServerInfoMapper;
import weaver.monitor.util.JsonUtil;
import weaver.monitor.util.LinuxOP;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.vo.input.AttachServerListIptVO;

public class ASMService {
    private static final Logger logger = Logger.getLogger(ASMService.class);
    /**
     * Upload folder; it ends with a separator so a bare file name can be appended directly.
     */
    private String updateASM = RuntimeUtil.getWebAppRootPath() + File.separator + "updateASM" + File.separator;
    /**
     * Looked up from the Spring context when the object is constructed, so the context must
     * already be running by then.
     */
    private ServerInfoMapper serverInfoMapper = SpringContextUtil.getBean(ServerInfoMapper.class);

    public ASMService() {
    }

    /**
     * Returns null on success and a user-facing message on failure. Type 1 expects the agent jar
     * name; any other type expects the api jar name.
     */
    public String updateASMPackage(HttpServletRequest request, Integer type) {
        MultipartFile file = (MultipartFile)request.getAttribute("file");
        String fileName = file.getOriginalFilename();
        if (file.isEmpty()) {
            return "上传失败,文件为空";
        } else {
            if (1 == type) {
                // The name check uses contains, so a name with extra text around the expected jar
                // name also passes.
                if (!fileName.contains("weaver-emonitor-agent-1.0-SNAPSHOT.jar")) {
                    return "上传文件名有误必须为：weaver-emonitor-agent-1.0-SNAPSHOT.jar";
                }
            } else if (!fileName.contains("weaver-emonitor-api-0.5.21.develop-SNAPSHOT.jar")) {
                return "上传文件名有误必须为：weaver-emonitor-api-0.5.21.develop-SNAPSHOT.jar";
            }

            // getName keeps only the last path segment of the client-supplied name, so the file is
            // written directly into updateASM.
            File dest = new File(this.updateASM + new File(fileName).getName());
            if (!dest.getParentFile().exists()) {
                dest.getParentFile().mkdirs();
            }

            try {
                // Any transfer exception becomes the generic failure message, and its cause is not
                // kept.
                file.transferTo(dest);
                return null;
            } catch (Exception e) {
                return "上传失败";
            }
        }
    }

    /**
     * For each id, only the first returned row is flagged. Ids with no rows are skipped. The
     * method returns true in every case that does not throw.
     */
    public Boolean attachServerList(AttachServerListIptVO attachServerListIptVO) {
        for (String s : attachServerListIptVO.getServerList()) {
            List<ServerInfo> serverInfoList = this.serverInfoMapper.getServerInfosByID(s);
            if (!CollectionUtils.isEmpty(serverInfoList)) {
                ServerInfo serverInfo = new ServerInfo();
                serverInfo.setId(serverInfoList.get(0).getId());
                serverInfo.setAttach(1);
                this.serverInfoMapper.updateById(serverInfo);
            }
        }

        return true;
    }

    /**
     * Unlike attachServerList, this processes every row returned for each id.
     */
    public Boolean removeServerList(AttachServerListIptVO attachServerListIptVO) {
        for (String s : attachServerListIptVO.getServerList()) {
            List<ServerInfo> serverInfoList = this.serverInfoMapper.getServerInfosByID(s);
            if (CollectionUtils.isEmpty(serverInfoList)) {
                continue;
            }

            for (ServerInfo serverInfo : serverInfoList) {
                ServerInfo serverInfo1 = new ServerInfo();
                serverInfo1.setAttach(0);
                serverInfo1.setId(serverInfo.getId());
                // The flag is cleared before the remote step; both failure branches below write 1
                // back for this row.
                this.serverInfoMapper.updateById(serverInfo1);
                if (serverInfo.getInstallPath() != null) {
                    // The server name is the last path segment, e.g. "/opt/tomcat8" gives
                    // "tomcat8".
                    String[] split1 = serverInfo.getInstallPath().split("/");
                    String serverName = split1[split1.length - 1];
                    if (serverInfo.getIsMasterNode() == 1) {
                        // The grep needs a non-alphanumeric character on each side of the name, so
                        // "tomcat8" does not match "tomcat81". Results are narrowed to Tomcat
                        // Bootstrap processes.
                        String result = LinuxOP.doLinuxShellLocal("ps -ef|grep [^a-zA-Z0-9]" + serverName + "[^a-zA-Z0-9]  |grep org.apache.catalina.startup.Bootstrap |grep -v grep");
                        // In ps -ef output the second column is the PID, so sx[1] is the PID of
                        // the first matching process.
                        String[] sx = result.split("\\s+");
                        logger.info("ASM ps -ef：ip:{}服务名{} shellResult{}", new Object[]{serverInfo.getMachineInfo().getIp(), serverInfo.getInstallPath(), result});
                        boolean flagex = result.contains(serverName);
                        // If no matching process is found, nothing is loaded and the flag stays 0.
                        if (flagex) {
                            try {
                                VirtualMachine vm = VirtualMachine.attach(sx[1]);
                                HotSpotVirtualMachine jvm = (HotSpotVirtualMachine)vm;
                                jvm.loadAgent((new File(RuntimeUtil.getWebAppRootPath() + "/asmAgent/weaver-emonitor-agent-1.0.jar")).getAbsolutePath(), "web-middleware=Tomcat,upStatus=0,jarPath=" + RuntimeUtil.getWebAppRootPath() + "/asmAgent/weaver-emonitor-api-0.5.21.develop-SNAPSHOT.jar");
                                jvm.detach();
                            } catch (Exception e) {
                                serverInfo1 = new ServerInfo();
                                serverInfo1.setAttach(1);
                                serverInfo1.setId(serverInfo.getId());
                                this.serverInfoMapper.updateById(serverInfo1);
                                e.printStackTrace();
                                // Throwing here stops the loops, so later rows and ids are not
                                // processed, while rows handled earlier keep attach 0.
                                throw new BaseException("500", "移除失败请检查服务启动参数");
                            }
                        }
                    } else {
                        Map<String, Object> req = new HashMap<>();
                        req.put("serverName", serverName);
                        req.put("upStatus", "0");
                        String respon = HttpClient.doPostSecurityByIp("ATTACH", serverInfo.getMachineInfo().getIp(), req, 6000000, 60000);
                        Map<String, Object> resmap = null;

                        try {
                            resmap = JsonUtil.toObjectMap(respon);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // A JSON parse failure leaves resmap null, and that is treated like any
                        // status other than 1.
                        Integer status = resmap == null ? null : (Integer)resmap.get("status");
                        if (status == null || status != 1) {
                            serverInfo1 = new ServerInfo();
                            serverInfo1.setAttach(1);
                            serverInfo1.setId(serverInfo.getId());
                            this.serverInfoMapper.updateById(serverInfo1);
                            throw new BaseException("500", "移除失败请检查服务启动参数");
                        }
                    }
                }
            }
        }
        return true;
    }
}
