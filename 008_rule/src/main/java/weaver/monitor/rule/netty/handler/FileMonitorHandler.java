/*
 * Receives file-change reports from monitored servers and stores the ones that matter as
 * WatchFileChangeEntity rows. `run` first classifies the path, then drops whitelisted files, then
 * builds the entity and passes it to `handlerDataInsert`. Because that method is static and
 * synchronized, the duplicate check and the insert for one report cannot interleave with another
 * report's.
 */
package weaver.monitor.rule.netty.handler;

import java.util.Map;

import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.rule.common.cluster.RcBaseService;
import weaver.monitor.rule.common.ui.TimeUtil;
import weaver.monitor.rule.common.ui.fileMonitor.entity.WatchFileChangeEntity;
import weaver.monitor.rule.common.ui.fileMonitor.mapper.WatchFileChangeMapper;
import weaver.monitor.rule.common.ui.fileMonitor.util.CheckUpgradeUtil;
import weaver.monitor.rule.common.ui.fileMonitor.util.WhiteListUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;

/**
 * 实时监控handler层
 */
public class FileMonitorHandler extends RcBaseService implements BasePacketHandler {
    private static WatchFileChangeMapper mapper = new WatchFileChangeMapper();

    @Override
    public Object run(DataPacket message) {

        try {
            Map<String, String> data = (Map<String, String>) message.getBody();
            String fileName = data.get("fileName");
            String filePath = data.get("filePath");
            boolean warringFlag = false;
            boolean upgradeingFlag = CheckUpgradeUtil.getUpgradingTask();
            // Front-end build version files match when the path holds front, nginx or slb together
            // with both build and version; these are skipped while an upgrade task runs and stored
            // once it has ended.
            if ((filePath.contains("front") || filePath.contains("nginx") || filePath.contains("slb")) &&
                    filePath.contains("build") && filePath.contains("version")) {
                warringFlag = true;
                if (upgradeingFlag) {
                    return null;
                }
                SystemMigrationLogger.info("此时升级已结束，但检测到前端文件发生了变动，入库处理:" + filePath);
            } else if (fileName.endsWith(".log") || fileName.endsWith(".properties") || fileName.endsWith(".jsp")) {
                ToolUpgradeLogger.info(".log,properties结尾文件不做监控");

                return null;
            } else {
                // During an upgrade, only paths containing "gateway" continue; with no upgrade
                // running, every other file continues.
                if (upgradeingFlag) {
                    if (!filePath.contains("gateway")) {
                        //升级流程中非网关文件不检测
                        return null;
                    }
                }
            }
            String type = data.get("type");
            String changeDate = data.get("timeStr");
            String serverId = data.get("serverId");
            String serverName = data.get("serverName");
            String ip = data.get("ip");
            boolean whiteListFlag = false;
            // The whitelist is checked by server name and path; a match returns true instead of
            // null, so callers can tell a whitelisted drop from the other outcomes.
            whiteListFlag = WhiteListUtil.whiteListFilter(serverName, filePath);
            if (whiteListFlag) {
                ToolUpgradeLogger.info("白名单文件，不进行文件变动入库");
                return true;
            }
            WatchFileChangeEntity entity = new WatchFileChangeEntity();
            entity.setBakField("");
            entity.setIp(ip);
            entity.setChangeDate(changeDate);
            entity.setType(type);
            entity.setFilePath(filePath);
            entity.setFileName(fileName);
            entity.setServerId(serverId);
            entity.setServerName(serverName);
            if (warringFlag) {
                SystemMigrationLogger.info("--------222222TEST");
            }
            handlerDataInsert(entity);
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("实时文件变动监控数据插入数据库抛出异常:" + e.toString());
        }


        return null;
    }

    //数据库连续性判断
    public synchronized static void handlerDataInsert(WatchFileChangeEntity entity) {
        // The existence check runs while the entity still holds the reported timeStr, so
        // duplicates are judged against the server's own timestamp.
        if (WatchFileChangeMapper.checkRecordExist(entity)) {
            return;
        } else {
            // The stored change date is replaced with the receiving side's current time.
            entity.setChangeDate(TimeUtil.getCurrentTimeString());
            mapper.insertFileChange(entity);
        }
    }
}
