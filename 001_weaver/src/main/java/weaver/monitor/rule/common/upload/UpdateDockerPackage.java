/*
 * Forwards an uploaded package to MonitorAgentService.updateAgentPackage with the boolean flags
 * false, false, true. The service signals failure by returning non-empty text.
 */
package weaver.monitor.rule.common.upload;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.util.ResponseUtil;

public class UpdateDockerPackage implements UploadInterface {

    private MonitorAgentService server = new MonitorAgentService();

    @Override
    public HttpResponse<Object> uploadMethod(String fileName, String sourceFilePath) {
        String result = server.updateAgentPackage(fileName, sourceFilePath, false, false, true);
        // Null or empty text counts as success; any other text becomes a "-2" failure that carries
        // that text as its message.
        if(!StringUtils.isNotEmpty(result)){
            return HttpResponse.createInstance(true);
        }else {
            return ResponseUtil.fail("-2", result);
        }
    }
}
