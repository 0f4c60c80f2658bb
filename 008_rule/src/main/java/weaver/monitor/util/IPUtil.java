package weaver.monitor.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Addresses of the platform server's machine.
 */
public class IPUtil {

    private static final Pattern IP_PORT = Pattern.compile(
            "(?<![\\d.])(?:(?:25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(?:25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(?::\\d{1,5})?(?![\\d.])");

    private IPUtil() {
    }

    /** The IPv4 addresses of this machine's network interfaces that are up (loopback left out). */
    public static List<String> getInnerIps() {
        List<String> ips = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        ips.add(address.getHostAddress());
                    }
                }
            }
        } catch (SocketException e) {
            // no interface can be read: no address is known
        }
        return ips;
    }

    /** True when the address is one of this machine's. */
    public static boolean decideIp(String ip) {
        return ip != null && getInnerIps().contains(ip.trim());
    }

    /** Replaces every IPv4 address (with its :port) in the text. */
    public static String replaceIpPort(String text, String replacement) {
        if (text == null || replacement == null) {
            return text;
        }
        return IP_PORT.matcher(text).replaceAll(java.util.regex.Matcher.quoteReplacement(replacement));
    }
}
