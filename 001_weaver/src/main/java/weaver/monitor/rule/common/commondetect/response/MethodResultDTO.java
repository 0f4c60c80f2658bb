/*
 * Carries a detection's result; the static builders set success to true or false, and data stays
 * null unless it is passed in.
 */
package weaver.monitor.rule.common.commondetect.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The outcome of a detection: passed or not, a message, and the findings (data).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MethodResultDTO<T> {
    private boolean success;
    private String msg;
    private T data;

    public String getMessage() {
        return msg;
    }

    public static <T> MethodResultDTO<T> buildSuccess(String msg) {
        return new MethodResultDTO<>(true, msg, null);
    }

    public static <T> MethodResultDTO<T> buildSuccess(String msg, T data) {
        return new MethodResultDTO<>(true, msg, data);
    }

    /**
     * A failure built here has no findings, so callers that read data must expect null.
     */
    public static <T> MethodResultDTO<T> buildFailed(String msg) {
        return new MethodResultDTO<>(false, msg, null);
    }

    public static <T> MethodResultDTO<T> buildFailed(String msg, T data) {
        return new MethodResultDTO<>(false, msg, data);
    }
}
