package weaver.monitor.model;

import java.util.List;
import java.util.Map;

import weaver.monitor.i18n.common.SystemEnv;
import weaver.monitor.i18n.common.ThreadVarLanguage;

/**
 * What a screen operation answers: {code, msg, success, data}. code "200" is success; other codes
 * (set by the caller or by ResponseUtil.fail) tell the page what went wrong. Chinese texts in the
 * data are shown in the user's language (see gjhStringBuilder).
 */
public class HttpResponse<T> {

    public static final String SUCCESS_CODE = "200";

    private String code;
    private String msg;
    private Boolean success;
    private T data;

    public HttpResponse() {
    }

    public HttpResponse(String code, String msg, Boolean success, T data) {
        this.code = code;
        this.msg = msg;
        this.success = success;
        this.data = data;
    }

    public static <T> HttpResponse<T> createInstance(T data) {
        return createInstance(data, SUCCESS_CODE);
    }

    public static <T> HttpResponse<T> createInstance(T data, String code) {
        getResponseGjh(data);
        return new HttpResponse<>(code, SUCCESS_CODE.equals(code) ? "success" : null, SUCCESS_CODE.equals(code), data);
    }

    /**
     * For data the page uses as is (the language json itself): nothing in it is translated.
     */
    public static <T> HttpResponse<T> createInstance4FrontJson(T data) {
        return new HttpResponse<>(SUCCESS_CODE, "success", true, data);
    }

    /**
     * The text of a Chinese label in the current user's language; the text itself when no
     * translation is known.
     */
    public static String gjhStringBuilder(String text) {
        return SystemEnv.getHtmlLabelName4CN(text);
    }

    /**
     * Translates, in place, the string values of a map or list (nested ones too) into the current
     * user's language; nothing changes for Chinese users. Other objects are left as they are.
     */
    public static void getResponseGjh(Object data) {
        if (ThreadVarLanguage.getLang() == ThreadVarLanguage.DEFAULT_LANGUAGE) {
            return;
        }
        translate(data);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void translate(Object data) {
        try {
            if (data instanceof Map) {
                for (Map.Entry entry : ((Map<Object, Object>) data).entrySet()) {
                    Object value = entry.getValue();
                    if (value instanceof String) {
                        String text = gjhStringBuilder((String) value);
                        if (!text.equals(value)) {
                            entry.setValue(text);
                        }
                    } else {
                        translate(value);
                    }
                }
            } else if (data instanceof List) {
                List list = (List) data;
                for (int i = 0; i < list.size(); i++) {
                    Object value = list.get(i);
                    if (value instanceof String) {
                        String text = gjhStringBuilder((String) value);
                        if (!text.equals(value)) {
                            list.set(i, text);
                        }
                    } else {
                        translate(value);
                    }
                }
            }
        } catch (UnsupportedOperationException e) {
            // a read-only map or list is shown as it is
        }
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
