/*
 * Declares operations keyed by a service name: two updates and an add that return booleans, plus a
 * merge-add check returning an HttpResponse, optionally with a token.
 */
package weaver.monitor.rule.common.ui.services;

import weaver.monitor.model.HttpResponse;

public interface AddMergeService {

    boolean updateXmx(String serviceName, String xmx);

    boolean updateConfig(String serviceName, String config);

    boolean addServiceToMerge(String serviceName, String scriptSubFloder);

    HttpResponse checkMergeAdd(String serviceName);

    HttpResponse checkMergeAdd(String serviceName, String token);
}
