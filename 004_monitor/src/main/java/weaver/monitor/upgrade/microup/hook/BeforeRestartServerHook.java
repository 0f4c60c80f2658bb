/*
 * Single-method hook contract: implementations receive the request and may throw to fail.
 */
package weaver.monitor.upgrade.microup.hook;

import javax.servlet.http.HttpServletRequest;

public interface BeforeRestartServerHook {

    public void execute(HttpServletRequest request) throws Exception;
}
