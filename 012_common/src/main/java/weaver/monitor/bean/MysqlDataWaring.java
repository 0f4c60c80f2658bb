/*
 * Warning payload for one MySQL database; Monitoe_Mysql fills it with a host-port name and a
 * one-element settings list.
 */
package weaver.monitor.bean;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一个 MySQL 库的告警数据
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MysqlDataWaring {
    private String mysqlName;
    private List<MysqlDataDTO> mysqlData;
}
