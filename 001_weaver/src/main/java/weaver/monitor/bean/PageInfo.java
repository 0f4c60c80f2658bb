package weaver.monitor.bean;

import java.util.List;

import lombok.Data;

/**
 * One page of a paged query: the rows of the page and the counts around them.
 */
@Data
public class PageInfo<T> {
    private List<T> content;
    /** number of rows in content */
    private Integer elementTotalSize;
    private Integer page;
    private Integer size;
    private Integer totalPage;
    /** number of rows of the whole query */
    private Integer totalSize;
}
