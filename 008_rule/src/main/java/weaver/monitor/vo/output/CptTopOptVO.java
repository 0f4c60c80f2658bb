package weaver.monitor.vo.output;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一台服务器在各时刻的 CPU 使用率
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CptTopOptVO {
    private String ip;
    /** time of day -> cpu */
    private Map<String, Float> interval_avg_time;
}
