package weaver.monitor.exception;

/**
 * Error codes of the inspection api. The message is a MessageFormat pattern filled with the
 * arguments the exception carries.
 */
public interface ApiErrorCode {

    String getCode();

    String getMessage();

    /** Failures inside the platform or its agents. */
    enum Internal implements ApiErrorCode {
        DB_INTERNAL_ERROR("50001", "数据库检测异常：{0}"),
        AGENT_ERROR("50002", "代理异常：{0}");

        private final String code;
        private final String message;

        Internal(String code, String message) {
            this.code = code;
            this.message = message;
        }

        @Override
        public String getCode() {
            return code;
        }

        @Override
        public String getMessage() {
            return message;
        }
    }
}
