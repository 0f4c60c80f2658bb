package weaver.monitor.rule.common.ui.vo;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One page of rows: the page number, page count, rows and total row count.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PageList {
    private int page;
    private int pages;
    private List list;
    private int totalRows;
}
