/*
 * Both factories leave data null, so a result that carries data has to be built with the
 * three-argument constructor or setData.
 */
package weaver.monitor.rule.common.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Outcome of a step: success flag, message and optional data.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ResultDTO<T> {
    private boolean success;
    private String message;
    private T data;

    public static <T> ResultDTO<T> buildSuccess(String message) {
        return new ResultDTO<>(true, message, null);
    }

    public static <T> ResultDTO<T> buildFailed(String message) {
        return new ResultDTO<>(false, message, null);
    }
}
