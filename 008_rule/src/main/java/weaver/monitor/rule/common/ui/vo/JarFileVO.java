/*
 * Lombok-generated builder, both constructors and accessors carry one jar's name, last
 * modification time and size, each held as a string.
 */
package weaver.monitor.rule.common.ui.vo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

@Data
@Builder
@ToString
@Accessors
@AllArgsConstructor
@NoArgsConstructor
public class JarFileVO {

    private String jarName;

    private String lastModifyTime;

    private String fileSize;

}
