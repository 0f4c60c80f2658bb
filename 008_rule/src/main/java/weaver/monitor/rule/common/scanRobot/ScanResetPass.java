/*
 * Applies two one-shot account changes, each driven by a system setting, on every cron run. Unless
 * resetReadonly is already 1, ensureReadonlyLogDownloadRole reworks the active readonly user's
 * access, and on success resetReadonly is set to 1 so later runs skip it. When resetPass is 1,
 * user 1 gets a fixed stored password value and resetPass is overwritten with that user's name,
 * which stops the step from repeating. ensureRoleMenu keeps role-menu links from being duplicated.
 */
package weaver.monitor.rule.common.scanRobot;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;

import java.util.HashMap;
import java.util.Map;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.MonitorRole;
import weaver.monitor.rule.common.entity.MonitorRoleMenu;
import weaver.monitor.rule.common.entity.MonitorUser;
import weaver.monitor.rule.common.entity.MonitorUserRole;
import weaver.monitor.rule.common.mapper.MonitorRoleMapper;
import weaver.monitor.rule.common.mapper.MonitorRoleMenuMapper;
import weaver.monitor.rule.common.mapper.MonitorUserMapper;
import weaver.monitor.rule.common.mapper.MonitorUserRoleMapper;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.util.SpringContextUtil;

public class ScanResetPass extends CronScheduleRuleTemplate {


    protected final Logger logger = Logger.getLogger(getClass());

    /**
     * The mappers are instance fields, resolved from the Spring context each time this class is
     * constructed.
     */
    private MonitorUserMapper monitorUserMapper = SpringContextUtil.getBean(MonitorUserMapper.class);
    private MonitorRoleMenuMapper monitorRoleMenuMapper = SpringContextUtil.getBean(MonitorRoleMenuMapper.class);
    private MonitorRoleMapper monitorRoleMapper = SpringContextUtil.getBean(MonitorRoleMapper.class);
    private MonitorUserRoleMapper monitorUserRoleMapper = SpringContextUtil.getBean(MonitorUserRoleMapper.class);

    @Override
    public void process() {
        String resetReadonly = SystemSetting.getProperty("resetReadonly");
        if (!"1".equals(resetReadonly)) {
            try {
                // On an exception the flag stays unset, so the whole step is tried again on the
                // next run.
                boolean done = ensureReadonlyLogDownloadRole();
                if (done) {
                    SystemSetting.setProperty("resetReadonly", "1");
                }
            } catch (Exception e) {
                logger.error("resetReadonly failed", e);
            }
        }

        String resetPass = SystemSetting.getProperty("resetPass");
        if ("1".equals(resetPass)) {
            // Afterwards resetPass holds the user name instead of 1, so the reset runs only once
            // for each time the setting is put back to 1.
            MonitorUser monitorUser = monitorUserMapper.selectById(1);
            String userName = monitorUser.getUserName();
            monitorUser.setPassWord("a8b511a3a0d7471b1cbb2aa09e8e6ca5");
            monitorUserMapper.updateById(monitorUser);
            SystemSetting.setProperty("resetPass", userName);
        }
    }

    private boolean ensureReadonlyLogDownloadRole() {
        // Only a readonly user with status 0 counts. If there is none, the method returns true so
        // the flag is still set and the step is not retried.
        MonitorUser user = monitorUserMapper.selectOne(new LambdaQueryWrapper<MonitorUser>().eq(MonitorUser::getUserName, "readonly").eq(MonitorUser::getStatus, 0));

        if (user == null) {
            return true;
        }

        // 如果未修改密码 直接删除该角色
        if (user.getPassWord().equals("a2368c05d6f1d6cda1fb6bae6d155111")) {
            monitorRoleMapper.deleteById(4);
            Map<String, Object> map = new HashMap<>();
            map.put("role_id", 4);
            monitorRoleMenuMapper.deleteByMap(map);
            monitorUserMapper.deleteById(2);
            return true;
        }

        // The first role named 日志下载 is reused; if there is none, one is inserted with status 0,
        // and its id is expected to be filled in by the insert.
        MonitorRole role = monitorRoleMapper.selectOne(new LambdaQueryWrapper<MonitorRole>().eq(MonitorRole::getName, "日志下载").last("limit 1"));

        if (role == null) {
            role = MonitorRole.builder().name("日志下载").status(0).build();
            monitorRoleMapper.insert(role);
        }

        if (role.getId() == null) {
            throw new IllegalStateException("monitor_role insert did not return id");
        }
        Long roleId = role.getId();
        Long userId = user.getId() == null ? null : Long.valueOf(user.getId().longValue());
        if (userId == null) {
            throw new IllegalStateException("readonly user id is null");
        }

        // Links menus 7 and 25 to the role, each only if that link is not already present.
        ensureRoleMenu(roleId, 7L);
        ensureRoleMenu(roleId, 25L);

        //更新当前用户为该角色
        UpdateWrapper<MonitorUserRole> monitorUserRoleUpdateWrapper = new UpdateWrapper<>();
        // The condition matches every user-role row for this user, not a single row.
        monitorUserRoleUpdateWrapper.eq("user_id", userId);

        // Role 4 and its menu links are removed before the user's role rows are repointed at the
        // new role.
        monitorRoleMapper.deleteById(4);
        Map<String, Object> map = new HashMap<>();
        map.put("role_id", 4);
        monitorRoleMenuMapper.deleteByMap(map);

        monitorUserRoleMapper.update(MonitorUserRole.builder().roleId(roleId).build(), monitorUserRoleUpdateWrapper);

        return true;
    }

    private void ensureRoleMenu(Long roleId, Long menuId) {

        // Counting before inserting means repeated runs add no duplicate link; a null or zero
        // count both lead to an insert.
        Long exist = monitorRoleMenuMapper.selectCount(new LambdaQueryWrapper<MonitorRoleMenu>().eq(MonitorRoleMenu::getRoleId, roleId).eq(MonitorRoleMenu::getMenuId, menuId));

        if (exist == null || exist == 0) {
            monitorRoleMenuMapper.insert(MonitorRoleMenu.builder().roleId(roleId).menuId(menuId).build());
        }
    }


}
