/*
 * Records why a server failed to start, keeping the reason both on the in-memory ServerInfo and in
 * a table row keyed by the server's id. The mapper is fetched from the Spring context once, when
 * the class is first loaded, so the context must be ready before first use. Callers get the lazily
 * built singleton through getInstance. They call saveStartFailedInfo when a start fails and
 * setStartFailedInfoToServerInfo to restore the reason onto a ServerInfo later.
 */
package weaver.monitor.rule.common.bus.complexOpe.startFailed;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.serviceOp.ServerStartFailedInfo;
import weaver.monitor.rule.common.mapper.ServerStartFailedInfoMapper;
import weaver.monitor.util.SpringContextUtil;

public class StartFailedHelper {
    private static ServerStartFailedInfoMapper serverStartFailedInfoMapper = SpringContextUtil.getBean(ServerStartFailedInfoMapper.class);

    private StartFailedHelper() {
    }

    private static class StartFailedHelperHolder {
        private static final StartFailedHelper HOLDER = new StartFailedHelper();
    }

    public static StartFailedHelper getInstance() {
        return StartFailedHelper.StartFailedHelperHolder.HOLDER;
    }

    public void setStartFailedInfoToServerInfo(ServerInfo serverInfo) {
        // A reason already set on the object wins; the table is read only when the field is null.
        if (serverInfo.getStartFailedReason() != null) return;
        ServerStartFailedInfo serverStartFailedInfo = serverStartFailedInfoMapper.selectById(serverInfo.getId());
        if (serverStartFailedInfo != null) serverInfo.setStartFailedReason(serverStartFailedInfo.getFailedInfo());
    }

    public void saveStartFailedInfo(ServerInfo serverInfo, String failedInfo) {
        serverInfo.setStartFailedReason(failedInfo);
        ServerStartFailedInfo serverStartFailedInfo = ServerStartFailedInfo.builder().id(serverInfo.getId()).failedInfo(failedInfo).build();
        ServerStartFailedInfo oldServerStartFailedInfo = serverStartFailedInfoMapper.selectById(serverInfo.getId());
        // The failedInfo column is written only when it differs from the stored value, so
        // repeating the same reason costs one read but no write.
        if (oldServerStartFailedInfo == null) {
            serverStartFailedInfoMapper.insert(serverStartFailedInfo);
        } else if (!StringUtils.equals(oldServerStartFailedInfo.getFailedInfo(), failedInfo)) {
            serverStartFailedInfoMapper.update(new ServerStartFailedInfo(), new LambdaUpdateWrapper<ServerStartFailedInfo>().set(ServerStartFailedInfo::getFailedInfo, failedInfo).eq(ServerStartFailedInfo::getId, serverInfo.getId()));
        }
    }
}
