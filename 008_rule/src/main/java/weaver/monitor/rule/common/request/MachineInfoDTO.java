/*
 * Serializable Lombok bean with builder, accessors and both constructors, holding one machine's
 * login, install path and role as the check form submits them.
 */
package weaver.monitor.rule.common.request;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 安装前检测时页面提交的一台机器：id 是机器在安装模式中的角色序号（1 主节点，2 周边服务，3 ES），
 * needDB 表示数据库装在这台机器上
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class MachineInfoDTO implements Serializable {
    private Integer id;
    private String ip;
    private String port;
    private String user;
    private String pass;
    private String path;
    private Boolean needDB;
}
