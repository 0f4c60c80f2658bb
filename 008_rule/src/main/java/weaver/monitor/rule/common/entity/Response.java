package weaver.monitor.rule.common.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of a plain answer to a request: a status code, a message and the data.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Response {
    private int code;
    private String msg;
    private Object data;

    public static Response success(Object data) {
        return new Response(200, "success", data);
    }
}
