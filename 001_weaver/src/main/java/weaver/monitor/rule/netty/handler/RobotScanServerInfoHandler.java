/*
 * Takes a packet from a scan robot holding a JSON array of scanned services. It turns each entry
 * into a ServerInfo and swaps in the machine record registered for its IP. Each entry then passes
 * a settings gate, a service-name fix and a skip list, plus an install-path check, before it is
 * stored through ServerInfoManager. After the loop, services stored for the last IP seen but
 * missing from this batch are stored again as not scanned. Failures are printed, never thrown, and
 * the result is always null.
 */
package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;

public class RobotScanServerInfoHandler implements BasePacketHandler {
    @Override
    public  Object run(DataPacket message) {
        try {
            // The body must be a JSONArray; an exception in one entry is printed and the
            // remaining entries are still processed.
            JSONArray body = (JSONArray) message.getBody();
            // Each array element is then handled as a JSONObject, both in the main loop and in the
            // later lookup by id.
            List<JSONObject> list = JSON.parseObject(body.toString(), List.class);
            String ip  = null;
            for (JSONObject jsonObject : list) {
              try {
                ServerInfo serverInfo = JSON.parseObject(jsonObject.toJSONString(), ServerInfo.class);
                String asis = SystemSetting.getProperty("allow-scanning-into-storage", "0");
                // The incoming machine info is replaced by the managed record for the same IP. If
                // that lookup gives null, the getIp call below throws and is caught, and ip keeps
                // its earlier value.
                serverInfo.setMachineInfo(MachineInfoManager.getInstance().getMachineInfoByIp(serverInfo.getMachineInfo().getIp()));
                try{
                    ip = serverInfo.getMachineInfo().getIp();
                }catch (Exception e){
                    logger.debug("RobotScanServerInfoHandlerERROR:{}", serverInfo);
                    e.printStackTrace();
                }

                logger.debug("RobotScanServerInfoHandler,ip:{}", ip);
                logger.debug("RobotScanServerInfoHandler,serverInfo:{}", serverInfo.getIpPortServerName());

                // A null result means the service id is not yet registered.
                Map<String, Object> serverMachine = MicroServerManager.getInstance().queryAllById(serverInfo.getId());
                // With the default setting "0", unregistered ids are dropped; any other value lets
                // them be stored.
                if (serverMachine == null && "0".equals(asis)) {
                    continue;
                }
                serverInfo.setEnable("1");
                // Maps the scanned package name to a registered service name; an empty result
                // keeps the scanned name.
                String realServerName = MicroServerManager.getInstance().getServerNameByPackageName(serverInfo.getServerName());
                if (StringUtils.isNotEmpty(realServerName)){
                    serverInfo.setServerName(realServerName);
                }

                logger.debug("RobotScanServerInfoHandler,put-serverInfo:{}", serverInfo.getIpPortServerName());
                // 跳过以下类型/名称的服务
                if("around_server".equals(serverInfo.getServertype())
                        || "E10_ELK".equals(serverInfo.getServertype())
                        || "weaver-serverless".equals(serverInfo.getServerName())
                        || "ecode-ide".equals(serverInfo.getServerName())
                        || "weaver-im-leveldb".equals(serverInfo.getServerName())
                        || "weaver-im".equals(serverInfo.getServerName())
                ){
                    continue;
                }
                // Stores the entry when there is no record, the record's install path is blank, or
                // both paths match after conversion to absolute form, ignoring case. A differing
                // path is only logged as an error.
                if (serverMachine == null || StringUtils.isBlank((String) serverMachine.get("install_path")) || StringUtils.equalsIgnoreCase(new File((String) serverMachine.get("install_path")).getAbsolutePath(), new File(serverInfo.getServerDir()).getAbsolutePath())) {
                    String asiis = SystemSetting.getProperty("allow-scanning-into-install-storage", "0");
                    ServerInfoManager.getInstance(ActionType.OTHER).putServerInfo(serverInfo);
                    // 开启 allow-scanning-into-install-storage 时反向触发存储
                    if (!"0".equals(asiis)) {
                        try {
                            ServerInfoManager.getInstance(ActionType.OTHER).reverseTriggerStorage(serverInfo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    logger.error("RobotScanServerInfoHandlerERROR,serverInfo:{},serverMachine:{}", serverInfo, serverMachine);
                }
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
            // ip holds only the last address read in the loop, so only that machine is reconciled;
            // if no entry yielded an address, this step is skipped.
            if (ip != null){
                    List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByIp(ip);
                    for (ServerInfo serverInfo : serverInfos) {
                        boolean notFoundServer = true;
                        for (JSONObject jsonObject : list) {
                            // Each batch entry is parsed again just to compare ids, so the cost
                            // grows with stored services times batch size.
                            ServerInfo realServerInfo = JSON.parseObject(jsonObject.toJSONString(), ServerInfo.class);
                            if (serverInfo.getId().equals(realServerInfo.getId())){
                                notFoundServer = false;
                                break;
                            }
                        }
                        if (notFoundServer){
                            // Services no longer reported are kept in storage, with isScanned set
                            // to 0 and serverstatus set to 1.
                            serverInfo.setIsScanned(0);
                            serverInfo.setServerstatus(1);
	                        ServerInfoManager.getInstance(ActionType.OTHER).putServerInfo(serverInfo);
                        }
                    }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
