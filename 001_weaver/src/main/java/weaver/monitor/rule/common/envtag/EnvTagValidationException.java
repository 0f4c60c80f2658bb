/*
 * Unchecked exception whose message gives the reason a save was rejected or failed.
 */
package weaver.monitor.rule.common.envtag;

/**
 * 环境标签校验异常
 */
public class EnvTagValidationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EnvTagValidationException(final String message) {
        super(message);
    }
}
