/*
 * One area of the system view as sent by the page; id and deleted are boxed and may be null.
 */
package weaver.monitor.vo.input;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 系统视图中的区域
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SystemAreaIptVO {
    private Integer id;
    private String areaName;
    /** 1: deleted */
    private Integer deleted;
}
