/*
 * Top chart payload whose data list is typed List<?>, so any series type can be placed in it.
 */
package weaver.monitor.vo.output;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * top 图表：横轴时刻和各条曲线
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DBTimeTopOptVO {
    /** x axis labels */
    private List<String> xset;
    private List<?> data;
}
