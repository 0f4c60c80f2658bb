/*
 * Raises the server login-user count alert by passing the serverLoginUsers key to the shared
 * ServerWarning lookup and returning its result unchanged.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.util.Map;

import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;

/**
 * 服务器所登录用户数告警
 */
public class LoginCountServerWarning extends ServerWarning implements WarnData{
    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        return super.getData(monitorDataSource, conditions,"serverLoginUsers");

    }

}
