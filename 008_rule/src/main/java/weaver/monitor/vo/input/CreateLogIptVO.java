/*
 * Log collection request; logList holds one CreateLogDTO per log type, each with its own date
 * range, and targetPage is a string kept as given.
 */
package weaver.monitor.vo.input;

import java.util.List;

import weaver.monitor.vo.dto.CreateLogDTO;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 日志收集请求：服务、各类日志的日期范围和进度页面
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateLogIptVO {
    /** server ids, comma separated */
    private String appIds;
    private List<CreateLogDTO> logList;
    private String targetPage;
}
