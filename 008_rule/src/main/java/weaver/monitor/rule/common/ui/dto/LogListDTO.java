/*
 * Describes one log file on one machine by name, IP, size and last modified time, all kept as
 * display strings.
 */
package weaver.monitor.rule.common.ui.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A log file found on a machine.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LogListDTO {
    private String fileName;
    private String ip;
    private String fileSize;
    private String lastModifiedStr;
}
