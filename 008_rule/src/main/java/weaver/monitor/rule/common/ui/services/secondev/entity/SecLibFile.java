/*
 * Serializable value object for one jar on one server, with its version, md5, delete type,
 * creation time and server identity. Lombok generates accessors, equals, constructors and a
 * builder.
 */
package weaver.monitor.rule.common.ui.services.secondev.entity;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class SecLibFile implements Serializable {

    private Long id;

    private String jarName;

    private String jarVersion;

    private String md5Sum;

    private String serverIp;

    private int deleteType = 0;

    private String createTime;

    private String serverId;

    private String serverName;

}
