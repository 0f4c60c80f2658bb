/*
 * Lombok holder for one page entry, with a builder: page url and hash, a delete type, a Long id
 * and a Date update time.
 */
package weaver.monitor.rule.common.entity;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FrontResourcePageList {
    private Date updateTime;

    private String pageUrl;

    private Integer deleteType;

    private Long id;

    private String pageHash;
}
