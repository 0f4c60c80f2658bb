/*
 * Handles POST operations, chosen by exact operation name, that manage front-end resource data.
 * Each call goes to the singleton FrontResourceActionService, and its result is wrapped in an
 * HttpResponse. The operations report resource lists, soft-delete resources, page through records,
 * and maintain a list of page URLs. A compression configuration is held in static fields of
 * FrontResourceCompressConfig; it is changed in memory first and then written out by
 * FrontResourceUpgradeUtil. An unknown operation returns null, and so does compareVersion.json
 * outside a new container deployment.
 */
package weaver.monitor.rule.common.ui.control;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.entity.FrontResource;
import weaver.monitor.rule.common.entity.FrontResourcePageList;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.FrontResourceActionService;
import weaver.monitor.rule.common.ui.util.FrontResourceUpgradeUtil;
import weaver.monitor.rule.common.ui.vo.FrontResourceCompressConfig;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.util.ContainerUtil;

/**
 * 前端资源控制器
 */
public class FrontResourceController extends BaseControl {
    /**
     * A single service instance is shared by all operations, and all persistence goes through it.
     */
    private final FrontResourceActionService frontResourceActionService = FrontResourceActionService.getInstance();

    /**
     * Each branch reads only the body keys it needs, and a missing key usually fails at the cast
     * or at toString.
     */
    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) throws IOException {
        if ("resourceReport.json".equals(operation)) {
            // 容器化部署时需先通过文件比对才允许上报
            if (ContainerUtil.isNewContainerDeploy() && !FileUtil.compareVersion()) {
                return HttpResponse.createInstance("容器化文件比对失败，不允许上报");
            }
            // The body value is serialized back to a JSON string and parsed again, so that
            // fastjson can turn the generic list of maps into typed FrontResource objects.
            JSONArray jsonArray = JSONArray.parseArray(JSONObject.toJSONString(requestBody.get("resourceList")));
            List<FrontResource> frontResourceList = jsonArray.toJavaList(FrontResource.class);
            return HttpResponse.createInstance(frontResourceActionService.resourceReport(frontResourceList));
        } else if ("compareVersion.json".equals(operation)) {
            // 容器化文件比对
            if (ContainerUtil.isNewContainerDeploy()) {
                return HttpResponse.createInstance(FileUtil.compareVersion());
            }
        } else if ("resetResourceReport.json".equals(operation)) {
            JSONArray jsonArray = JSONArray.parseArray(JSONObject.toJSONString(requestBody.get("pageIdList")));
            // fastjson converts each element to Long, so numeric and numeric-string ids are both
            // accepted.
            List<Long> pageIdList = jsonArray.toJavaList(Long.class);
            return HttpResponse.createInstance(frontResourceActionService.resetResourceReport(pageIdList));
        } else if ("queryResourcePage.json".equals(operation)) {
            // The casts require Integer values, and a missing value fails when it is unboxed for
            // Page. For example, currentPage 2 with pageSize 10 asks for records 11 to 20.
            Integer currentPage = (Integer) requestBody.get("currentPage");
            Integer pageSize = (Integer) requestBody.get("pageSize");
            Page<FrontResource> page = new Page<>(currentPage, pageSize);
            return HttpResponse.createInstance(frontResourceActionService.queryResourcePage(page));
        } else if ("queryResourceList.json".equals(operation)) {
            return HttpResponse.createInstance(frontResourceActionService.queryResourceList());
        } else if ("deleteResourceById.json".equals(operation)) {
            // This is a soft delete: matching rows get deleteType 1 instead of being removed. The
            // id goes through toString, so both 42 and "42" become 42L.
            return HttpResponse.createInstance(frontResourceActionService.updateResource(
                    resource -> resource.setDeleteType(1)
                    , new LambdaQueryWrapper<FrontResource>().eq(FrontResource::getId, Long.parseLong(requestBody.get("id").toString()))));
        } else if ("addResourcePage.json".equals(operation)) {
            // This is an unchecked cast, and the elements are passed on as page strings without
            // any check.
            List<String> frontResourceList = (List<String>) requestBody.get("pageList");
            return HttpResponse.createInstance(frontResourceActionService.addResourcePage(frontResourceList));
        } else if ("pageQueryResourcePage.json".equals(operation)) {
            Integer currentPage = (Integer) requestBody.get("currentPage");
            Integer pageSize = (Integer) requestBody.get("pageSize");
            // The paging is the same as in queryResourcePage.json, but it runs over the page-list
            // entity.
            Page<FrontResourcePageList> page = new Page<>(currentPage, pageSize);
            return HttpResponse.createInstance(frontResourceActionService.pageQueryResourcePage(page));
        } else if ("queryAllResourcePage.json".equals(operation)) {
            return HttpResponse.createInstance(frontResourceActionService.queryAllResourcePage());
        } else if ("deleteResourcePage.json".equals(operation)) {
            List<?> idList = (List<?>) requestBody.get("idList");
            // Each id is converted through toString, so a mix of Integer and String entries all
            // become Long. A non-numeric entry throws NumberFormatException.
            List<Long> idLongList = idList.stream().map(id -> Long.parseLong(id.toString())).collect(Collectors.toList());
            return HttpResponse.createInstance(frontResourceActionService.deleteResourcePage(idLongList));
        } else if ("updateResourcePage.json".equals(operation)) {
            Long id = Long.parseLong(requestBody.get("id").toString());
            String pageUrl = requestBody.get("pageUrl").toString();
            // Only pageUrl is changed, and only on the row whose id matches.
            return HttpResponse.createInstance(
                    frontResourceActionService.updateResourcePage(
                            page -> page.setPageUrl(pageUrl),
                            new LambdaQueryWrapper<FrontResourcePageList>()
                                    .eq(FrontResourcePageList::getId, id)));
        } else if ("saveResourcePageConfig.json".equals(operation)) {
            // The values must be Strings. A blank or missing value leaves its setting unchanged,
            // and the numeric ones are parsed as long, so "500" becomes 500L.
            String maintainDomain = (String) requestBody.get("maintainDomain");
            String requestInterval = (String) requestBody.get("requestInterval");
            String maxPackSize = (String) requestBody.get("maxPackSize");
            if (StringUtils.isNotBlank(maintainDomain)) {
                FrontResourceCompressConfig.setMaintainDomain(maintainDomain);
            }
            if (StringUtils.isNotBlank(requestInterval)) {
                FrontResourceCompressConfig.setRequestInterval(Long.parseLong(requestInterval));
            }
            if (StringUtils.isNotBlank(maxPackSize)) {
                FrontResourceCompressConfig.setMaxPackSize(Long.parseLong(maxPackSize));
            }
            // This runs after the static fields are set, so the file receives the new values.
            FrontResourceUpgradeUtil.updatePageConfigFile();
            return HttpResponse.createInstance("保存成功");
        } else if ("getResourcePageConfig.json".equals(operation)) {
            // The response reads the same static fields that saveResourcePageConfig.json writes.
            Map<String, Object> configMap = new HashMap<>();
            configMap.put("maintainDomain", FrontResourceCompressConfig.maintainDomain);
            configMap.put("requestInterval", FrontResourceCompressConfig.requestInterval);
            configMap.put("maxPackSize", FrontResourceCompressConfig.maxPackSize);
            return HttpResponse.createInstance(configMap);
        }
        return null;
    }
}
