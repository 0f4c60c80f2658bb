/*
 * Plain Lombok data holder with accessors, a builder and both constructors; the dates and file
 * size stay strings that this class never parses or checks.
 */
package weaver.monitor.robot.e10.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 日志收集：一种日志的类型和日期范围；收集结果的文件
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateLogDTO {
    private String logType;
    private String startDate;
    private String endDate;
    private String fileName;
    private String fileSize;
}
