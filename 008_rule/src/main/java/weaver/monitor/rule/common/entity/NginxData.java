/*
 * Row of table nginx_data with request counts and connection figures (active, reading, writing,
 * waiting). Every field is a String, so numeric use needs a null check and parsing first.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("nginx_data")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NginxData {
    private String reqTime;

    private String requests;

    private String requestTime;

    private String activeConn;

    private String accepts;

    private String handled;

    private String reading;

    private String waiting;

    private String writing;
}
