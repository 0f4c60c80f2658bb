package weaver.monitor.springSecrity.config;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * Password hash of the platform's users (monitor_user.pass_word): md5(md5(password + salt)), the
 * form that LoginService also uses for account.conf.
 */
public class MD5PasswordEncoder implements PasswordEncoder {
    private static final String SALT = "1p^~G";

    @Override
    public String encode(CharSequence rawPassword) {
        return DigestUtils.md5Hex(DigestUtils.md5Hex(rawPassword + SALT));
    }

    @Override
    public boolean matches(CharSequence rawPassword, String encodedPassword) {
        return rawPassword != null && encodedPassword != null && encode(rawPassword).equals(encodedPassword);
    }
}
