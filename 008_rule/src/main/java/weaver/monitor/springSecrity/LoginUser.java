/*
 * Adapts a MonitorUser and its permission strings to Spring Security's UserDetails. Name and
 * password are read from the user, authorities are built from the permissions, and the account is
 * always reported as valid. The UserDetails getters are excluded from fastjson serialization, so
 * only user and permissions go into the JSON.
 */
package weaver.monitor.springSecrity;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

import weaver.monitor.rule.common.entity.MonitorUser;

/**
 * The signed-in user: the monitor_user row and the perms of the menus of the user's role. It is
 * kept as JSON under the "login:&lt;token&gt;" system property while the login lasts.
 */
public class LoginUser implements UserDetails {
    private MonitorUser user;
    /**
     * Starts empty, so an instance built by the no-arg constructor has no authorities. The other
     * constructor and the setter may replace it, and getAuthorities needs it non-null.
     */
    private List<String> permissions = new ArrayList<>();

    public LoginUser() {
    }

    public LoginUser(MonitorUser user, List<String> permissions) {
        this.user = user;
        this.permissions = permissions;
    }

    public MonitorUser getUser() {
        return user;
    }

    public void setUser(MonitorUser user) {
        this.user = user;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    @Override
    @JSONField(serialize = false)
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // Each permission string becomes one SimpleGrantedAuthority. A new list is built on every
        // call, so later changes to permissions show at once.
        return permissions.stream().map(SimpleGrantedAuthority::new).collect(Collectors.toList());
    }

    @Override
    @JSONField(serialize = false)
    public String getPassword() {
        // Reads through user, so user must be set before Spring asks for credentials.
        return user.getPassWord();
    }

    @Override
    @JSONField(serialize = false)
    public String getUsername() {
        return user.getUserName();
    }

    @Override
    @JSONField(serialize = false)
    public boolean isAccountNonExpired() {
        // These four checks always pass, so Spring never refuses a login for expiry, locking,
        // credential age or a disabled account.
        return true;
    }

    @Override
    @JSONField(serialize = false)
    public boolean isAccountNonLocked() {
        return true;
    }

    @Override
    @JSONField(serialize = false)
    public boolean isCredentialsNonExpired() {
        return true;
    }

    @Override
    @JSONField(serialize = false)
    public boolean isEnabled() {
        return true;
    }
}
