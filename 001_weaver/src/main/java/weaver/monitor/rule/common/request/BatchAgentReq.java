/*
 * Serializable request with a list of agent IP and status entries plus a target page, with
 * Lombok-generated accessors and a builder.
 */
package weaver.monitor.rule.common.request;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class BatchAgentReq implements Serializable {

    private List<BatchAgentDTO> server;
    private String targetPage;
}
