/*
 * Generic Lombok bean carrying one page's items together with the overall total, the page number
 * and the page size.
 */
package weaver.monitor.rule.common.ui.bean;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One page of search results.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PageBean<T> {
    private List<T> list;
    private long total;
    private int pageNum;
    private int pageSize;
}
