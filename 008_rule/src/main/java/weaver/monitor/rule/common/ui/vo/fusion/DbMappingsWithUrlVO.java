/*
 * Pairs a url string with a list of DbMappingsVO entries, with the same Lombok-generated
 * accessors, constructor and builder.
 */
package weaver.monitor.rule.common.ui.vo.fusion;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@AllArgsConstructor
@Builder
public class DbMappingsWithUrlVO {

    String url;

    List<DbMappingsVO> dbMappings;

}
