package weaver.monitor.springSecrity.config;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * Password hash of the platform's users (monitor_user.pass_word): BCrypt for the passwords it sets;
 * rows kept as md5(md5(password + salt)) (the built-in admin, ScanResetPass, earlier users) still match.
 */
public class MD5PasswordEncoder implements PasswordEncoder {
    private static final String SALT = "1p^~G";
    private static final BCryptPasswordEncoder BCRYPT = new BCryptPasswordEncoder();

    @Override
    public String encode(CharSequence rawPassword) {
        return BCRYPT.encode(rawPassword);
    }

    @Override
    public boolean matches(CharSequence rawPassword, String encodedPassword) {
        if (rawPassword != null && encodedPassword != null && encodedPassword.startsWith("$2")) {
            return BCRYPT.matches(rawPassword, encodedPassword);
        }
        return rawPassword != null && encodedPassword != null && DigestUtils.md5Hex(DigestUtils.md5Hex(rawPassword + SALT)).equals(encodedPassword);
    }
}
