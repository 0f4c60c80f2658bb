package weaver.monitor.util;

import weaver.monitor.model.HttpResponse;

/**
 * Failure answers of the screens.
 */
public class ResponseUtil {

    public static final String FAIL_CODE = "-2";

    private ResponseUtil() {
    }

    public static <T> HttpResponse<T> fail(String code, T data) {
        HttpResponse.getResponseGjh(data);
        return new HttpResponse<>(code, null, false, data);
    }

    /** A failure whose message is shown to the user. */
    public static HttpResponse<String> failMessage(String message) {
        String text = message == null ? null : HttpResponse.gjhStringBuilder(message);
        return new HttpResponse<>(FAIL_CODE, text, false, text);
    }
}
