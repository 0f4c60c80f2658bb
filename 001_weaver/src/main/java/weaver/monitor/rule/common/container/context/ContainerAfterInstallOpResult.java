/*
 * Holds the outcome of the operations run after a container install. The static factories fill all
 * three fields at once, so a success always carries a null exception, and only the two-argument
 * failed records a cause.
 */
package weaver.monitor.rule.common.container.context;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The outcome of the operations run after a container install.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ContainerAfterInstallOpResult {
    private boolean success;
    private String msg;
    /**
     * Stays null unless the result was built through failed(msg, e), the all-args constructor or
     * the setter.
     */
    private Exception exception;

    public static ContainerAfterInstallOpResult success(String msg) {
        return new ContainerAfterInstallOpResult(true, msg, null);
    }

    public static ContainerAfterInstallOpResult failed(String msg) {
        return new ContainerAfterInstallOpResult(false, msg, null);
    }

    public static ContainerAfterInstallOpResult failed(String msg, Exception e) {
        return new ContainerAfterInstallOpResult(false, msg, e);
    }
}
