package weaver.monitor.monitorX.bean;

import java.text.SimpleDateFormat;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 内存信息：one jstat -gc sample of a JVM (sizes in KB), as the platform stores and shows it.
 */
@Data
@NoArgsConstructor
public class MemInfo {
    /** sample time, epoch millis */
    private long currentTime;
    private long SCommitted;
    private long SUsed;
    private long ECommitted;
    private long EUsed;
    private long TCommitted;
    private long TUsed;
    private long PCommitted;
    private long PUsed;
    private long YGC;
    private long YGCT;
    private long FGC;
    private long FGCT;
    /** metaspace capacity and use */
    private long mc;
    private long mu;

    /**
     * Reads a sample from a map keyed by the field names, lower case ("sused") or as written
     * ("SUsed"); currentTime is "yyyy-MM-dd HH:mm:ss". Missing or unreadable values stay 0.
     */
    public static MemInfo mapToMemInfo(Map map) {
        MemInfo memInfo = new MemInfo();
        memInfo.setSCommitted(getLong(map, "SCommitted"));
        memInfo.setSUsed(getLong(map, "SUsed"));
        memInfo.setECommitted(getLong(map, "ECommitted"));
        memInfo.setEUsed(getLong(map, "EUsed"));
        memInfo.setTCommitted(getLong(map, "TCommitted"));
        memInfo.setTUsed(getLong(map, "TUsed"));
        memInfo.setPCommitted(getLong(map, "PCommitted"));
        memInfo.setPUsed(getLong(map, "PUsed"));
        memInfo.setYGC(getLong(map, "YGC"));
        memInfo.setYGCT(getLong(map, "YGCT"));
        memInfo.setFGC(getLong(map, "FGC"));
        memInfo.setFGCT(getLong(map, "FGCT"));
        memInfo.setMc(getLong(map, "mc"));
        memInfo.setMu(getLong(map, "mu"));
        Object time = map.get("currentTime");
        if (time != null) {
            try {
                memInfo.setCurrentTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time.toString()).getTime());
            } catch (Exception e) {
                // an unreadable time stays 0
            }
        }
        return memInfo;
    }

    private static long getLong(Map map, String key) {
        Object value = map.get(key.toLowerCase());
        if (value == null) {
            value = map.get(key);
        }
        if (value == null) {
            return 0L;
        }
        try {
            return (long) Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
