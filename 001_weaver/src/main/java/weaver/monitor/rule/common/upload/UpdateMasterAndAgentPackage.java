/*
 * Works like the docker upload adapter but calls updateAgentPackage with the flags true, false,
 * false, so only the first flag is set.
 */
package weaver.monitor.rule.common.upload;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.util.ResponseUtil;

public class UpdateMasterAndAgentPackage implements UploadInterface {

    private MonitorAgentService server = new MonitorAgentService();

    @Override
    public HttpResponse<Object> uploadMethod(String fileName, String sourceFilePath) {
        String result = server.updateAgentPackage(fileName, sourceFilePath, true, false, false);
        // An empty or null result gives a success response; otherwise the returned text becomes
        // the message of a "-2" failure.
        if(!StringUtils.isNotEmpty(result)){
            return HttpResponse.createInstance(true);
        }else {
            return ResponseUtil.fail("-2", result);
        }
    }

}
