/*
 * Maps a row of process_mem_info and builds one from an OSHI process of the machine this code runs
 * on. build() copies pid, name, path and uptime, turns the resident set size into MB, and gives
 * the percent of total memory that OSHI reports.
 */
package weaver.monitor.rule.common.entity.collect;

import com.baomidou.mybatisplus.annotation.TableName;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import lombok.Data;
import lombok.NoArgsConstructor;
import oshi.SystemInfo;
import oshi.software.os.OSProcess;

@TableName("process_mem_info")
@Data
@NoArgsConstructor
public class ProcessMemInfo {
    private String ip;

    private Date createTime;

    private BigDecimal memPercent;

    private Integer pid;

    private String processName;

    private String processPath;

    private Double memUsage;

    private Long uptime;

    /**
     * Read once from OSHI when the class loads and shared by every build() call.
     */
    private static final long TOTAL_MEMORY = new SystemInfo().getHardware().getMemory().getTotal();

    /** one of the processes of the platform's own machine: resident memory in MB and percent */
    public static ProcessMemInfo build(OSProcess process) {
        ProcessMemInfo info = new ProcessMemInfo();
        info.setPid(process.getProcessID());
        info.setProcessName(process.getName());
        info.setProcessPath(process.getPath());
        long rss = process.getResidentSetSize();
        // Bytes to MB with two decimals, rounded half up; example: 157286400 bytes / 1048576 =
        // 150.00.
        info.setMemUsage(BigDecimal.valueOf(rss).divide(BigDecimal.valueOf(1024L * 1024L), 2, RoundingMode.HALF_UP).doubleValue());
        // A total of zero or less would divide by zero, so memPercent is then left null.
        if (TOTAL_MEMORY > 0) {
            // Multiplying by 100 before dividing gives a percent; example: 1 GiB resident of 16
            // GiB total gives 6.25.
            info.setMemPercent(BigDecimal.valueOf(rss * 100L).divide(BigDecimal.valueOf(TOTAL_MEMORY), 2, RoundingMode.HALF_UP));
        }
        info.setUptime(process.getUpTime());
        return info;
    }
}
