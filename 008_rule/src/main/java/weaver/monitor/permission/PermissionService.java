/*
 * Two separate duties share this class. A static set lists the operation names reachable before
 * login; isOpenOperation fills it on first use and answers membership. loadUserByUsername serves
 * Spring Security: it finds an active monitor_user by name, gathers the distinct non-blank perms
 * of the menus selectListMenu returns for that user, and wraps the user and perms in a LoginUser.
 */
package weaver.monitor.permission;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

import weaver.monitor.rule.common.entity.MonitorMenu;
import weaver.monitor.rule.common.entity.MonitorUser;
import weaver.monitor.rule.common.mapper.MonitorMenuMapper;
import weaver.monitor.rule.common.mapper.MonitorUserMapper;
import weaver.monitor.springSecrity.LoginUser;
import weaver.monitor.util.SpringContextUtil;

/**
 * Who may call what: the operations of the login page that need no signed-in user, and the user
 * details (monitor_user row and the perms of its role's menus) that the AuthenticationManager
 * checks a login against.
 */
public class PermissionService implements UserDetailsService {

    /**
     * volatile, so a set swapped in by loadPermissions is seen by every thread; the empty set
     * marks that nothing has been loaded yet.
     */
    private static volatile Set<String> openOperations = Collections.emptySet();

    /**
     * Loads the operations that are served before a login: the login page's own calls.
     */
    public static void loadPermissions() {
        openOperations = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "hookNonce.json", "logindo.json", "queryLoginState.json", "checkHasSetPaw.json",
                "checkHasSetIp.json", "strongPassword.json", "getLoginInfo.json")));
    }

    public static boolean isOpenOperation(String operation) {
        // The first call loads the set, and later calls read it as it is.
        if (openOperations.isEmpty()) {
            loadPermissions();
        }
        return openOperations.contains(operation);
    }

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        MonitorUserMapper monitorUserMapper = SpringContextUtil.getBean(MonitorUserMapper.class);
        // Status must be 0, so a user with any other status is reported as not found, exactly like
        // an unknown name.
        MonitorUser user = monitorUserMapper.selectOne(new LambdaQueryWrapper<MonitorUser>()
                .eq(MonitorUser::getUserName, username).eq(MonitorUser::getStatus, 0));
        if (user == null) {
            throw new UsernameNotFoundException(username);
        }
        MonitorMenuMapper monitorMenuMapper = SpringContextUtil.getBean(MonitorMenuMapper.class);
        // Example: menus whose perms are "a", null, " ", "a" and "b" yield ["a", "b"].
        List<String> permissions = monitorMenuMapper.selectListMenu(user.getId(), "").stream()
                .map(MonitorMenu::getPerms).filter(Objects::nonNull).filter(StringUtils::isNotBlank)
                .distinct().collect(Collectors.toList());
        return new LoginUser(user, permissions);
    }
}
