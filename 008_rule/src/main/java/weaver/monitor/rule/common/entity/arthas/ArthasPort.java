/*
 * Row of table arthas_port that pairs an id with an Integer port.
 */
package weaver.monitor.rule.common.entity.arthas;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("arthas_port")
@Data
@NoArgsConstructor
public class ArthasPort {
    private Integer port;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    /**
     * Sets both fields. An id given here is kept, because ASSIGN_ID generates one only when id is
     * null; the int port is boxed into the Integer field.
     */
    public ArthasPort(String id, int port) {
        this.id = id;
        this.port = port;
    }
}
