/*
 * Holds one newDB name with its oldDBs list; Lombok generates accessors, equals, hashCode,
 * toString, an all-args constructor and a builder.
 */
package weaver.monitor.rule.common.ui.vo.fusion;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@AllArgsConstructor
@Builder
public class DbMappingsVO {

    String newDB;

    List<String> oldDBs;

}
