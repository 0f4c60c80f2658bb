/*
 * Carries the result of a monitor version check: the version string, a target page, a Boolean
 * status and a message.
 */
package weaver.monitor.rule.common.ui.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class UpdateMonitorDTO implements Serializable {

    private String monitorVersion;

    private String targetPage;

    private Boolean versionStatus;

    private String message;


}
