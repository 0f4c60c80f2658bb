package weaver.monitor.rule.common.ui.bean;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One page of query rows (column name to value) and the total row count of the query.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PageResult {
    private List<Map<String, Object>> list;
    private Integer totalSize;
}
