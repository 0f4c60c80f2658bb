/*
 * Serializable request holding a list of module names and a type string; Lombok generates
 * accessors, constructors and a builder.
 */
package weaver.monitor.rule.common.request;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class AlSelectServerReq implements Serializable {

    private List<String> moduleList;

    private String type;
}
