/*
 * Pairs a server library path with its jar file list; libFiles stays null unless set through the
 * builder, a constructor or the setter.
 */
package weaver.monitor.rule.common.ui.vo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * @Description: 服务器依赖库信息
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ServerLibraries {

    private String libPath;

    private List<JarFileVO> libFiles;
}
