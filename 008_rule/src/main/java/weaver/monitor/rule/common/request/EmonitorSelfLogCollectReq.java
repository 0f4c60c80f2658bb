/*
 * Serializable request for IPs, a start and end kept as strings, and a target page; Lombok adds
 * accessors, constructors and builder.
 */
package weaver.monitor.rule.common.request;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class EmonitorSelfLogCollectReq implements Serializable {
    private List<String> ips;
    private String startStr;
    private String endStr;
    private String targetPage;
}
