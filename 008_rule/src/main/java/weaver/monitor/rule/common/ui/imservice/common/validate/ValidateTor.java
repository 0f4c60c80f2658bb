package weaver.monitor.rule.common.ui.imservice.common.validate;

import java.util.regex.Pattern;

import weaver.monitor.log.Logger;

/**
 * Checks the values of the nacos properties: ports, ip addresses and ip:port lists. An invalid
 * value is logged and answered false.
 */
public abstract class ValidateTor {

    private static final Logger logger = Logger.getLogger(ValidateTor.class);

    private static final Pattern IPV4 = Pattern.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    private static final Pattern HOST = Pattern.compile("^[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*$");

    /**
     * A port: a whole number from 1 to 65535.
     */
    public static boolean isXXXPort(String value) {
        boolean valid = checkPort(value);
        if (!valid) {
            logger.warn("invalid port: " + value);
        }
        return valid;
    }

    /**
     * One or more (comma separated) ip addresses or host names.
     */
    public static boolean isXXXIp(String value) {
        boolean valid = value != null && !value.isEmpty();
        if (valid) {
            for (String ip : value.split(",")) {
                valid &= checkHost(ip.trim());
            }
        }
        if (!valid) {
            logger.warn("invalid ip: " + value);
        }
        return valid;
    }

    /**
     * Values that hold addresses ("host:port", comma separated) must have a valid host and port in
     * each; other values (no ':' or a url with a scheme) are not addresses and pass.
     */
    public static boolean isXXXIpAndPort(String value) {
        if (value == null || !value.contains(":") || value.contains("://")) {
            return true;
        }
        boolean valid = true;
        for (String address : value.split(",")) {
            String text = address.trim();
            int index = text.lastIndexOf(':');
            valid &= index > 0 && checkHost(text.substring(0, index)) && checkPort(text.substring(index + 1));
        }
        if (!valid) {
            logger.warn("invalid ip:port: " + value);
        }
        return valid;
    }

    private static boolean checkPort(String value) {
        try {
            int port = Integer.parseInt(value.trim());
            return port > 0 && port <= 65535;
        } catch (NumberFormatException | NullPointerException e) {
            return false;
        }
    }

    private static boolean checkHost(String host) {
        return IPV4.matcher(host).matches() || HOST.matcher(host).matches();
    }
}
