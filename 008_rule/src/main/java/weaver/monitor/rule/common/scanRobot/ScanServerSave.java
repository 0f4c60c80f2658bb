/*
 * Grants role id 3 every server name returned by serverMenuList by inserting a MonitorRoleServer
 * row for each.
 */
package weaver.monitor.rule.common.scanRobot;

import java.util.Set;

import org.springframework.dao.DuplicateKeyException;

import weaver.monitor.rule.common.entity.MonitorRoleServer;
import weaver.monitor.rule.common.mapper.MonitorRoleServerMapper;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.services.LoginService;
import weaver.monitor.util.SpringContextUtil;

public class ScanServerSave extends CronScheduleRuleTemplate {

    LoginService loginService = new LoginService();

    private MonitorRoleServerMapper monitorRoleServerMapper = SpringContextUtil.getBean(MonitorRoleServerMapper.class);

    @Override
    public void process() {
        Set<String> serverList = loginService.serverMenuList();
        for (String  serverName: serverList){
            try {
                // A row that already exists raises DuplicateKeyException, which is ignored, so
                // repeated runs add only new names.
                monitorRoleServerMapper.insert(MonitorRoleServer.builder().roleId(3L).serverName(serverName).build());
            }catch (DuplicateKeyException e){

            }
        }
    }
}
