/*
 * Lombok data holder for one front-end resource of a page: its module, type, size, url and hash, a
 * delete type, a Date request start and a string update time.
 */
package weaver.monitor.rule.common.entity;

import java.util.Date;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class FrontResource {
    private String pageUrl;

    private Integer deleteType;

    private String resourceModule;

    private String resourceType;

    private Date requestStartTime;

    private Long resourceSize;

    private String allinonePackName;

    private String resourceUrl;

    private String resourceHash;

    private String updateTime;

    private String id;
}
