package weaver.monitor.controller;

/**
 * Result of a control or service step: code 0 when it succeeded, -2 when it failed, with its data.
 */
public class JsonResponse {
    private int code;
    private boolean success;
    private Object data;

    public JsonResponse() {
    }

    public JsonResponse(boolean success, Object data) {
        this.code = success ? 0 : -2;
        this.success = success;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
