package weaver.monitor.rule.common.ui.util;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * Hands out the one-time nonce that the login page sends back with logindo.json; it is kept in
 * table verifyNonce until LoginService.verifyNonce uses it up (or removes it after a day).
 */
public class NonceUtil {

    /**
     * A new nonce with its time (epoch milliseconds), stored in verifyNonce: {"nonce":..,"stime":..}.
     */
    public static Map<String, String> getTimeNonce() {
        String nonce = UUID.randomUUID().toString().replace("-", "");
        long stime = System.currentTimeMillis();
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        jdbcTemplate.update("insert into verifyNonce(nonce, stime) values(?, ?)", nonce, stime);
        Map<String, String> result = new HashMap<>();
        result.put("nonce", nonce);
        result.put("stime", String.valueOf(stime));
        return result;
    }
}
