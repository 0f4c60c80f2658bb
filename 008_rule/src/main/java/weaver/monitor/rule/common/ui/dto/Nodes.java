/*
 * Holds the total, failed and successful node counts from the response's _nodes object. They are
 * stored as strings, so callers must parse them before doing arithmetic.
 */
package weaver.monitor.rule.common.ui.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
public class Nodes implements Serializable {
    private String total;
    private String failed;
    private String successful;
}
