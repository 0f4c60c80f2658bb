/*
 * Dispatches container image operations to the ImageManagerService singleton: listing images,
 * pulling by repository tag, deleting by tag and id, and starting a container with a name and
 * mapped port. Each failure that is caught is logged and returned through failed() with a message,
 * and an unknown operation returns null.
 */
package weaver.monitor.rule.common.ui.control;

import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.rule.common.container.ImageInfo;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.Image.ImageManagerService;
import weaver.monitor.util.LoggerUtil;

public class ImageManagerController extends BaseControl {
    /**
     * The service is fetched once per controller instance.
     */
    ImageManagerService  imageManagerService = ImageManagerService.getInstance();
    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) throws URISyntaxException {
        if ("displayImage.json".equals(operation)) {
            List<ImageInfo> imageInfos = imageManagerService.displayImage();
            return successed(imageInfos);
        } else if ("pullImage.json".equals(operation)) {
            // Concatenating with "" turns a missing value into the string "null" instead of a null
            // reference.
            String repoTag = requestBody.get("repoTag")+"";
            try {
                imageManagerService.pullImage(repoTag);
            } catch (InterruptedException e) {
                LoggerUtil.writeErrorLog (e,"镜像拉取失败");
                return failed("镜像拉取失败");
            }
            return successed("拉取成功");
        } else if ("deleteImage.json".equals(operation)) {
            String repoTag = requestBody.get("repoTag")+"";
            String id = requestBody.get("id")+"";
            try {
                // Both the tag and the id are passed as strings, and any exception from the delete
                // is reported as a failure.
                imageManagerService.deleteImage(repoTag,id);
            } catch (Exception e) {
                LoggerUtil.writeErrorLog (e,"镜像删除失败");
                return failed("镜像删除失败");
            }
            return successed("镜像删除成功");
        } else if ("startImage.json".equals(operation)) {
            String repoTag = requestBody.get("repoTag")+"";
            String containerName = requestBody.get("containerName")+"";
            String mappedPort = requestBody.get("mappedPort")+"";
            try {
                // The mapped port stays a string here, and any exception from the service becomes
                // a failure response.
                imageManagerService.startImage(repoTag,containerName,mappedPort);
            } catch (Exception e) {
                LoggerUtil.writeErrorLog (e,"启动容器失败");
                return failed("启动容器失败");
            }
            return successed("镜像启动成功");
        }
        return null;
    }
}
