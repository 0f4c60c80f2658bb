/*
 * Turns the weaver-im rows from MicroServerManager's last-task query into ServerInfo objects with
 * a fixed type, name, server status 6 and monitor status 1. Every map value is joined with an
 * empty string, so a missing key becomes the text "null" rather than null. A null or empty query
 * result gives an empty list.
 */
package weaver.monitor.rule.common.ui.services;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;

/**
 * IM 服务器信息查询
 *
 */
public class ImSpecServerInfoService {

    /**
     * 获取 weaver-im 服务器的相关信息
     */
    public List<ServerInfo> getIMServerInfos() {
        List<Map<String,Object>> ims = MicroServerManager.getInstance().queryByLastTaskAndServerName("weaver-im");
        List<ServerInfo> rs = new ArrayList<>();
        if (ims != null && ims.size() > 0) {
            for (Map<String,Object> im : ims) {
                rs.add(new ServerInfo.ServerInfoBuilder()
                        .ID(im.get("id") + "")
                        .servertype("ecology")
                        .serverName("weaver-im")
                        .serverport(im.get("server_port")+"")
                        .serverDir(im.get("install_path")+"")
                        .machineInfo(new MachineInfo(im.get("machine_id")+"", im.get("machine_name")+"", null, im.get("ip")+"", 0, "1"))
                        .serverstatus(6)
                        .monitorstatus(1)
                        .build());
            }
        }
        return rs;
    }

}
