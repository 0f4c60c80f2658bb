/*
 * Single-method contract for configuration checks, implemented via the abstract base by the
 * properties validator.
 */
package weaver.monitor.rule.common.ui.imservice.common.validate;

public interface ValidateTorService {
    void  validate();
}
