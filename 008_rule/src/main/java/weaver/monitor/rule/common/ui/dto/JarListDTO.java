package weaver.monitor.rule.common.ui.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A jar file: its name, path and size.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class JarListDTO {
    private String jarName;
    private String path;
    private String size;
}
