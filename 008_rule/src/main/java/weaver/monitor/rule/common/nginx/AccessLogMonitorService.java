/*
 * Counts requests per URI in a time window across the nginx servers that ServerInfoManager lists.
 * getURICountMap turns both bounds into local times with parseTime and reads each server's whole
 * access log through one shell call. It passes every line to countLine, which adds in-window URIs
 * to one map shared across all servers. The map is then sorted by count into an ordered copy.
 */
package weaver.monitor.rule.common.nginx;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.util.ExecShellUtil;

/**
 * Requests per URI in the access logs of the platform's nginx servers (around_server "nginx",
 * &lt;serverDir&gt;/logs/access.log). The log lines are in the JSON format the nginx check asks for,
 * with local_time ($time_iso8601) and uri.
 */
public class AccessLogMonitorService {
    private static final Logger logger = Logger.getLogger(AccessLogMonitorService.class);

    /**
     * Pattern a non-numeric bound must match exactly, with no fraction and no T separator; any
     * other text makes LocalDateTime.parse throw DateTimeParseException.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * URI to its number of requests between startTime and endTime (both inclusive; epoch millis
     * or yyyy-MM-dd HH:mm:ss), most requested first.
     */
    public Map<String, Long> getURICountMap(String startTime, String endTime) {
        // A null bound throws in parseTime before any log is read.
        LocalDateTime start = parseTime(startTime);
        LocalDateTime end = parseTime(endTime);
        Map<String, Long> counts = new HashMap<>();
        List<ServerInfo> nginxServers = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos().stream()
                .filter(s -> "around_server".equals(s.getServertype()) && "nginx".equals(s.getServerName()))
                .collect(Collectors.toList());
        for (ServerInfo nginx : nginxServers) {
            // The entire file comes back on every call. A blank result skips only that server.
            String log = ExecShellUtil.execShell(nginx, "cat " + nginx.getServerDir() + "/logs/access.log", "nginxAccessLog");
            if (StringUtils.isBlank(log)) {
                continue;
            }
            // Splits on LF or CRLF, so logs with Windows line ends parse the same way.
            for (String line : log.split("\\r?\\n")) {
                countLine(line, start, end, counts);
            }
        }
        // LinkedHashMap keeps the descending-count order. Keys are already unique, so the merge
        // function is never used. Ties follow the HashMap iteration order, which is not fixed.
        return counts.entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a, LinkedHashMap::new));
    }

    private void countLine(String line, LocalDateTime start, LocalDateTime end, Map<String, Long> counts) {
        // After trimming, a line that does not open a JSON object is skipped silently, without a
        // debug entry.
        if (!line.trim().startsWith("{")) {
            return;
        }
        try {
            JSONObject entry = JSON.parseObject(line.trim());
            String uri = entry.getString("uri");
            String localTime = entry.getString("local_time");
            if (uri == null || localTime == null) {
                return;
            }
            // local_time carries its own offset. It is moved to the system zone so it compares
            // with bounds parsed in that zone. On a JVM at UTC, a stamp of 10:00:00+08:00 becomes
            // 02:00:00.
            LocalDateTime time = OffsetDateTime.parse(localTime).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
            // Both ends count: a request stamped exactly at start or at end is included.
            if (!time.isBefore(start) && !time.isAfter(end)) {
                counts.merge(uri, 1L, Long::sum);
            }
        } catch (RuntimeException e) {
            // Malformed JSON or an unparsable time drops only this line.
            logger.debug("skipped access log line: " + line);
        }
    }

    private static LocalDateTime parseTime(String time) {
        String t = time.trim();
        // An all-digit bound is read as epoch milliseconds in the system zone.
        if (t.matches("\\d+")) {
            return LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(Long.parseLong(t)), ZoneId.systemDefault());
        }
        return LocalDateTime.parse(t, TIME_FORMAT);
    }
}
