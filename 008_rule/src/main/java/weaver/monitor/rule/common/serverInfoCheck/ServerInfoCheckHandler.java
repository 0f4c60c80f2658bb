/*
 * Finds mismatches between pending server entries and installed server records, stores each
 * mismatch as a check record, and returns the check records as view objects. A pending entry with
 * status 5 or 6 is matched to an install record by the same id, or by machine and canonical
 * install path. An entry with no install record becomes CHECK_TYPE_1, or CHECK_TYPE_3 when a path
 * match exists. An install record that is deleted, disabled or not at status 4 gives CHECK_TYPE_2.
 * Records are inserted or updated unless snoozed, and the result is pushed over WebSocket when the
 * check page is online.
 */
package weaver.monitor.rule.common.serverInfoCheck;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.entity.ServerMachine;
import weaver.monitor.rule.common.entity.check.ServerInfoCheckInfo;
import weaver.monitor.rule.common.entity.check.ServerInfoPending;
import weaver.monitor.rule.common.mapper.ServerInfoCheckInfoMapper;
import weaver.monitor.rule.common.mapper.ServerInfoPendingMapper;
import weaver.monitor.rule.common.mapper.ServerMachineMapper;
import weaver.monitor.rule.common.ui.vo.CheckServerInfoInfoVO;
import weaver.monitor.rule.common.ui.vo.ServerInfoCheckInfoVO;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.websocket.SendWsProcessor;
import weaver.monitor.websocket.WebSocketServer;

import static weaver.monitor.rule.common.serverInfoCheck.ServerInfoCheckConstants.CHECK_TYPE_1;
import static weaver.monitor.rule.common.serverInfoCheck.ServerInfoCheckConstants.CHECK_TYPE_1_MSG;
import static weaver.monitor.rule.common.serverInfoCheck.ServerInfoCheckConstants.CHECK_TYPE_2;
import static weaver.monitor.rule.common.serverInfoCheck.ServerInfoCheckConstants.CHECK_TYPE_2_MSG;
import static weaver.monitor.rule.common.serverInfoCheck.ServerInfoCheckConstants.CHECK_TYPE_3;
import static weaver.monitor.rule.common.serverInfoCheck.ServerInfoCheckConstants.CHECK_TYPE_3_MSG;
import static weaver.monitor.rule.common.serverInfoCheck.ServerInfoCheckConstants.PROCESSING_STATUS_10_NOT_REMINDERS;
import static weaver.monitor.rule.common.serverInfoCheck.ServerInfoCheckConstants.PROCESSING_STATUS_NO;

public class ServerInfoCheckHandler {

    /* 单例模式 */

    private ServerInfoCheckHandler() {
    }

    /**
     * Holder idiom: the JVM loads this nested class, and so builds the single instance, only on
     * the first getInstance call, without explicit locking.
     */
    private static class ServerInfoCheckHandlerHolder {
        private final static ServerInfoCheckHandler HOLDER = new ServerInfoCheckHandler();
    }

    public static ServerInfoCheckHandler getInstance() {
        return ServerInfoCheckHandler.ServerInfoCheckHandlerHolder.HOLDER;
    }

    /* 初始化bean */
    private ServerInfoPendingMapper serverInfoPendingMapper = SpringContextUtil.getBean(ServerInfoPendingMapper.class);
    /**
     * The three mappers are fetched from the Spring context once, when the singleton is built, so
     * the first getInstance call needs a ready Spring context.
     */
    private ServerInfoCheckInfoMapper serverInfoCheckInfoMapper = SpringContextUtil.getBean(ServerInfoCheckInfoMapper.class);
    private ServerMachineMapper serverMachineMapper = SpringContextUtil.getBean(ServerMachineMapper.class);


    /**
     * Runs in two passes: the first builds unsaved check records from the pending table, the
     * second saves them and turns them into view objects.
     */
    public List<ServerInfoCheckInfoVO> checkServerInfo() {
        List<ServerInfoCheckInfo> rs = new ArrayList<>();
        List<ServerInfoPending> serverInfoPendings = serverInfoPendingMapper.queryAll();
        for (ServerInfoPending serverInfoPending : serverInfoPendings) {
            // Only entries with server status 5 or 6 are checked; equals compares the Integer with
            // an autoboxed int, so a null status would throw here.
            if (serverInfoPending.getServerstatus().equals(5) || serverInfoPending.getServerstatus().equals(6)) {
                // The pending id is also used as the install record id, so a record with the same
                // key is the direct match.
                ServerMachine serverMachine = serverMachineMapper.selectById(serverInfoPending.getId());
                // The check record reuses the pending id as its own id, so each pending entry has
                // at most one check record and it is overwritten on later runs.
                ServerInfoCheckInfo.ServerInfoCheckInfoBuilder builder = ServerInfoCheckInfo.builder()
                        .id(serverInfoPending.getId())
                        .serverInfoPendingId(serverInfoPending.getId())
                        .installServerMachineId(serverMachine == null ? null : serverMachine.getId())
                        .processingStatus(PROCESSING_STATUS_NO);

                if (serverMachine == null) {
                    try {
                        // The canonical path removes forms such as "a/./b" or "a/../b", so it can
                        // match the stored install path of an equivalent directory.
                        String serverDir = new File(serverInfoPending.getServerDir()).getCanonicalPath();
                        // 查找启用、未删除、已安装且安装路径相同的服务
                        ServerMachine searchServerMachine = serverMachineMapper.selectOne(new LambdaQueryWrapper<ServerMachine>()
                                .eq(ServerMachine::getEnable, 1)
                                .eq(ServerMachine::getDeleted, 0)
                                .eq(ServerMachine::getStatus, 4)
                                .eq(ServerMachine::getMachineId, serverInfoPending.getMachineInfo().getId())
                                .eq(ServerMachine::getInstallPath, serverDir));
                        // A matching install exists under another id: the result is CHECK_TYPE_3,
                        // pointing at that record.
                        if (searchServerMachine != null) {
                            rs.add(builder
                                    .installServerMachineId(searchServerMachine.getId())
                                    .checkType(CHECK_TYPE_3)
                                    .msg(CHECK_TYPE_3_MSG).build());
                        } else {
                            // No install record at all: CHECK_TYPE_1 with installServerMachineId
                            // left null.
                            rs.add(builder
                                    .checkType(CHECK_TYPE_1)
                                    .msg(CHECK_TYPE_1_MSG)
                                    .build());
                        }
                    } catch (IOException e) {
                        // If the path cannot be resolved, the entry gets no check record in this
                        // run.
                        e.printStackTrace();
                    }

                } else if (serverMachine.getDeleted().intValue() == 1 ||
                        serverMachine.getEnable().intValue() == 0 ||
                        serverMachine.getStatus().intValue() != 4) {
                    // An install record that is present, enabled, not deleted and at status 4
                    // matches and adds nothing.
                    rs.add(builder
                            .checkType(CHECK_TYPE_2)
                            .msg(CHECK_TYPE_2_MSG)
                            .build());
                }

            }
        }

        List<ServerInfoCheckInfoVO> tempRs = new ArrayList<>();
        for (ServerInfoCheckInfo serverInfoCheckInfo : rs) {
            // Looks up the saved record by id to choose between update and insert and to honour a
            // snooze.
            ServerInfoCheckInfo old = serverInfoCheckInfoMapper.selectOne(new LambdaQueryWrapper<ServerInfoCheckInfo>()
                    .eq(ServerInfoCheckInfo::getId, serverInfoCheckInfo.getId()));
            if (old != null) {
                // A record set to PROCESSING_STATUS_10_NOT_REMINDERS is left unsaved and out of
                // the result for ten minutes after its last change.
                if (old.getProcessingStatus().intValue() == PROCESSING_STATUS_10_NOT_REMINDERS && old.getModifyTime() != null) {
                    Long oldTime = old.getModifyTime().getTime();
                    Long now = System.currentTimeMillis();
                    // 600000 ms is ten minutes; for example, a record modified 4 minutes ago
                    // (240000 ms) is skipped, and one modified 11 minutes ago (660000 ms) is saved
                    // again.
                    if (now - oldTime < 600000L) {
                        continue;
                    }
                }
                // The update writes the freshly built record, so processingStatus goes back to
                // PROCESSING_STATUS_NO once the snooze has ended.
                serverInfoCheckInfoMapper.updateById(serverInfoCheckInfo);
            } else {
                serverInfoCheckInfoMapper.insert(serverInfoCheckInfo);
            }

            ServerInfoCheckInfoVO.ServerInfoCheckInfoVOBuilder builder = ServerInfoCheckInfoVO.builder();

            // Loads the install record and the pending entry again so the view object can show
            // both sides.
            serverInfoCheckInfo.setServerMachine(serverMachineMapper.selectById(serverInfoCheckInfo.getInstallServerMachineId()));
            // Uses the first row returned for the pending id, so the lookup must return at least
            // one row.
            serverInfoCheckInfo.setServerInfoPending(serverInfoPendingMapper.getServerInfoPendingsByID(serverInfoCheckInfo.getServerInfoPendingId()).get(0));
            tempRs.add(builder
                    .msg(serverInfoCheckInfo.getMsg())
                    .id(serverInfoCheckInfo.getId())
                    .checkType(serverInfoCheckInfo.getCheckType())
                    .processingStatus(serverInfoCheckInfo.getProcessingStatus())
                    .serverMachine(serverInfoCheckInfo.getServerMachine() == null ? null : CheckServerInfoInfoVO.builder().
                            id(serverInfoCheckInfo.getServerMachine().getId())
                            .machineInfo(MachineInfoManager.getInstance().getMachineInfoById(serverInfoCheckInfo.getServerMachine().getMachineId()))
                            .serverName(serverInfoCheckInfo.getServerMachine().getServerName())
                            .serverport(serverInfoCheckInfo.getServerMachine().getServerPort())
                            .installPath(serverInfoCheckInfo.getServerMachine().getInstallPath())
                            .build())
                    .serverInfoPending(CheckServerInfoInfoVO.builder()
                            .id(serverInfoCheckInfo.getServerInfoPending().getId())
                            .machineInfo(serverInfoCheckInfo.getServerInfoPending().getMachineInfo())
                            .serverName(serverInfoCheckInfo.getServerInfoPending().getServerName())
                            .serverport(serverInfoCheckInfo.getServerInfoPending().getServerport())
                            .installPath(serverInfoCheckInfo.getServerInfoPending().getInstallPath())
                            .build())
                    .build());
        }

        String targetPage = "parallel_server_info_check_passage";
        // The list is returned whether or not anyone is connected, so callers get the same data
        // with or without the push.
        if (!WebSocketServer.checkOnline(targetPage)) {
            return tempRs;
        }
        // 推送校验结果到页面
        SendWsProcessor.getInstance().sendWebsocket(targetPage, tempRs);
        return tempRs;
    }
}
