/*
 * Records front-end resources reported for registered pages and keeps page and resource
 * configuration files in step with the database. resourceReport drops reports for unregistered or
 * soft-deleted pages and pairs already stored, then gets file sizes from a front-end node, either
 * locally or over HTTP. It then hands the new rows to FrontResourceDebounceUtil, saves them and
 * schedules a config-file rewrite. The page-list methods edit FrontResourcePageList rows and
 * regenerate the page config file after each change. Rows with deleteType 0 are live and rows with
 * deleteType 1 are soft-deleted.
 */
package weaver.monitor.rule.common.ui.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.io.File;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.FrontResource;
import weaver.monitor.rule.common.entity.FrontResourcePageList;
import weaver.monitor.rule.common.service.FrontResourcePageListService;
import weaver.monitor.rule.common.service.FrontResourceService;
import weaver.monitor.rule.common.ui.bean.FrontInfo;
import weaver.monitor.rule.common.ui.util.FrontResourceDebounceUtil;
import weaver.monitor.rule.common.ui.util.FrontResourceUpgradeUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * 前端资源调用服务
 *
 */
@Service
public class FrontResourceActionService {

    /**
     * getInstance returns this eagerly built instance, and the two service fields are looked up
     * through SpringContextUtil during class initialization, so the Spring context must be ready
     * when the class is first loaded.
     */
    private static final FrontResourceActionService FRONT_RESOURCE_ACTION_SERVICE = new FrontResourceActionService();
    private static final FrontResourceService frontResourceService = SpringContextUtil.getBean(FrontResourceService.class);
    private static final FrontResourcePageListService frontResourcePageListService = SpringContextUtil.getBean(FrontResourcePageListService.class);
    protected final Logger logger = Logger.getLogger(this.getClass());


    private FrontResourceActionService() {

    }

    public static FrontResourceActionService getInstance() {
        return FRONT_RESOURCE_ACTION_SERVICE;
    }

    /**
     * 前端上报
     */
    public Object resourceReport(List<FrontResource> frontResourceList) {
        // An empty report list yields an empty URL list and returns null before any database
        // access.
        List<String> pageUrlList = frontResourceList.stream().map(FrontResource::getPageUrl).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(pageUrlList)){
            return null;
        }

        // Keeps only page URLs registered and not soft-deleted; for example, reports for /a and /b
        // with only /a registered leave just the /a reports.
        List<String> pageLists = frontResourcePageListService.list(
                        new LambdaQueryWrapper<FrontResourcePageList>()
                                .eq(FrontResourcePageList::getDeleteType, 0)
                                .in(FrontResourcePageList::getPageUrl, pageUrlList))
                .stream().map(FrontResourcePageList::getPageUrl)
                .collect(Collectors.toList());

        frontResourceList = frontResourceList.stream().filter(resource -> pageLists.contains(resource.getPageUrl()))
                .collect(Collectors.toList());

        if(CollectionUtils.isEmpty(frontResourceList)){
            return null;
        }
        List<String> resourceUrls = frontResourceList.stream().map(FrontResource::getResourceUrl)
                .collect(Collectors.toList());

        // Uses the unfiltered page list and the resource list as separate IN filters, so the
        // result can contain page/resource combinations that were never reported together; exact
        // pairs are checked next.
        List<FrontResource> existFrontResourceList = frontResourceService.list(
                new LambdaQueryWrapper<FrontResource>()
                        .in(!pageUrlList.isEmpty(), FrontResource::getPageUrl, pageUrlList)
                        .in(!resourceUrls.isEmpty(), FrontResource::getResourceUrl, resourceUrls)
                        .eq(FrontResource::getDeleteType, 0));

        // Builds page_resource keys, e.g. "/a_x.js", so a resource already stored under one page
        // is still new under another.
        List<String> pageResourceStrList = existFrontResourceList.stream()
                .map(resource -> resource.getPageUrl() + "_" + resource.getResourceUrl())
                .collect(Collectors.toList());

        frontResourceList = frontResourceList.stream().filter(resource -> !pageResourceStrList.contains(resource.getPageUrl() + "_" + resource.getResourceUrl()))
                .collect(Collectors.toList());

        if(CollectionUtils.isEmpty(frontResourceList)){
            return null;
        }

        // Recomputed so only pages that actually gain new resources get their updateTime touched.
        pageUrlList = frontResourceList.stream().map(FrontResource::getPageUrl).collect(Collectors.toList());

        // A null entity with set() updates only updateTime on the matching live pages.
        frontResourcePageListService.update(null, new LambdaUpdateWrapper<FrontResourcePageList>()
                .set(FrontResourcePageList::getUpdateTime, new Date())
                .eq(FrontResourcePageList::getDeleteType, 0)
                .in(FrontResourcePageList::getPageUrl, pageUrlList));

        List<FrontInfo> frontInfoList = ServiceUtil.getFrontInfoList();

        // The first node with a non-null machineId is used; a null or empty node list ends in the
        // exception below.
        Optional<FrontInfo> frontInfoPresent = Optional.ofNullable(frontInfoList).orElse(new ArrayList<>())
                .stream()
                .filter(info -> info.getMachineId() != null)
                .findFirst();

        if (!frontInfoPresent.isPresent()) {
            throw new RuntimeException("没有找到前端应用节点,节点列表: \n" + JSONObject.toJSONString(frontInfoList));
        }
        FrontInfo frontInfo = frontInfoPresent.get();

        Map<String, Object> paramMap = new HashMap<>();
        // Size lookup request: resource URLs joined by commas, searched under the node's install
        // path plus "nginx".
        paramMap.put("files", frontResourceList.stream().map(FrontResource::getResourceUrl).collect(Collectors.joining(",")));
        paramMap.put("dirPath", frontInfo.getInstallPath() + File.separator + "nginx");
        String response = null;
        boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(frontInfo.getMachineId());
        // On the master monitor or in a new container deployment the sizes are read in-process;
        // container deployment also replaces dirPath with the fixed docker front/nginx path.
        if(isMaster || ContainerUtil.isNewContainerDeploy()) {
            if(ContainerUtil.isNewContainerDeploy()){
                paramMap.put("dirPath", ConfigPath.DOCKER_SERVER_PATH + File.separator + "front" + File.separator + "nginx");
            }
            response = FrontResourceUpgradeUtil.handleGetFileSizeBatch(paramMap);
        }else{
            // Otherwise asks the node's robot server over HTTP, with both timeouts at 30*60*1000 =
            // 1,800,000 ms (30 minutes).
            response = HttpClient.doPostSecurity("getFileSizeBatch", "e-monitor-robot-server", frontInfo.getIp(), paramMap, 30 * 60 * 1000, 30 * 60 * 1000);
        }
        JSONObject result = JSON.parseObject(response);
        // The response's "data" object maps each resource URL to its size, which is parsed as a
        // long into resourceSize.
        Map<String, Object> fileSizeMap = (Map<String, Object>) result.get("data");

        frontResourceList.forEach(resource -> {
            Object fileSizeObj = fileSizeMap.get(resource.getResourceUrl());
            resource.setResourceSize(Long.parseLong(fileSizeObj.toString()));
        });
        logger.info("通知节点压缩文件");

        // Runs before saveBatch, so the resources are handed to the debounce utility before they
        // are persisted.
        FrontResourceDebounceUtil.processTask(frontResourceList);

        frontResourceService.saveBatch(frontResourceList);
        // Both config files are rewritten in the order resource config, then page config.
        Runnable updateConfigFileFun = () -> {
            FrontResourceUpgradeUtil.updatePageResourceConfigFile();
            FrontResourceUpgradeUtil.updatePageConfigFile();
        };
        long delay = 10 * 1000;
        // Passes the rewrite and a 10,000 ms delay to FrontResourceDebounceUtil.debounce on a new
        // thread, so the request returns without waiting for it.
        new Thread(() -> FrontResourceDebounceUtil.debounce(updateConfigFileFun, delay)).start();
        return null;
    }

    /**
     * Deletes all resources of the given pages so they can be reported again, then rewrites both
     * config files immediately rather than through the debounce path.
     */
    public Object resetResourceReport(List<Long> pageIds) {
        logger.info("开始执行重新上报" + pageIds);
        frontResourceService.deleteResourceByPageId(pageIds);
        FrontResourceUpgradeUtil.updatePageResourceConfigFile();
        FrontResourceUpgradeUtil.updatePageConfigFile();
        return null;
    }

    /**
     * The caller's Page object is filled in place with live resources, newest updateTime first,
     * and returned.
     */
    public Object queryResourcePage(Page<FrontResource> page) {

        frontResourceService.page(page, new LambdaQueryWrapper<FrontResource>()
                .eq(FrontResource::getDeleteType, 0)
                .orderByDesc(FrontResource::getUpdateTime));
        return page;
    }

    public Object queryResourceList() {
        return frontResourceService.list(
                new LambdaQueryWrapper<FrontResource>()
                .eq(FrontResource::getDeleteType, 0)
                .orderByDesc(FrontResource::getUpdateTime));
    }

    /**
     * The consumer fills a blank FrontResource whose populated fields are written to every row the
     * caller's wrapper matches.
     */
    public Object updateResource(Consumer<FrontResource> consumer, LambdaQueryWrapper<FrontResource> wrapper) {
        FrontResource frontResource = new FrontResource();
        consumer.accept(frontResource);
        return frontResourceService.update(frontResource, wrapper);
    }

    /**
     * Each URL is stored with its MD5 hex as pageHash; the page config file is regenerated even
     * when the list is empty.
     */
    public Object addResourcePage(List<String> pageList) {
        List<FrontResourcePageList> pageLists = pageList.stream().map(pageUrl -> FrontResourcePageList.builder()
                        .pageUrl(pageUrl)
                        .pageHash(getMD5(pageUrl))
                        .build())
                .collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(pageLists)) {
            frontResourcePageListService.saveBatch(pageLists);
        }
        FrontResourceUpgradeUtil.updatePageConfigFile();
        return null;
    }

    /**
     * Regenerates the page config file only when the update reports success, and returns that
     * boolean.
     */
    public Object updateResourcePage(Consumer<FrontResourcePageList> consumer, LambdaQueryWrapper<FrontResourcePageList> wrapper) {
        FrontResourcePageList frontResourcePageList = new FrontResourcePageList();
        consumer.accept(frontResourcePageList);
        boolean update = frontResourcePageListService.update(frontResourcePageList, wrapper);
        if (update) {
            FrontResourceUpgradeUtil.updatePageConfigFile();
        }
        return update;
    }

    /**
     * Soft delete: only id and deleteType 1 are set per row, which hides the pages from every
     * deleteType 0 query here; the config is rewritten even for an empty id list.
     */
    public Object deleteResourcePage(List<Long> pageIds) {
        if (!CollectionUtils.isEmpty(pageIds)) {
            List<FrontResourcePageList> pageLists = pageIds.stream().map(id -> FrontResourcePageList.builder()
                    .id(id)
                    .deleteType(1)
                    .build())
                    .collect(Collectors.toList());
            frontResourcePageListService.updateBatchById(pageLists);
        }
        FrontResourceUpgradeUtil.updatePageConfigFile();
        return null;
    }

    public Object pageQueryResourcePage(Page<FrontResourcePageList> page) {

        frontResourcePageListService.page(page, new LambdaQueryWrapper<FrontResourcePageList>()
                .eq(FrontResourcePageList::getDeleteType, 0)
                .orderByDesc(FrontResourcePageList::getUpdateTime));
        return page;
    }

    public Object queryAllResourcePage() {
        return frontResourcePageListService.list(new LambdaQueryWrapper<FrontResourcePageList>()
                .eq(FrontResourcePageList::getDeleteType, 0)
                .orderByDesc(FrontResourcePageList::getUpdateTime));
    }

    /**
     * Returns a 32-character lowercase hex digest; input.getBytes() uses the platform default
     * charset, so non-ASCII URLs can hash differently across machines.
     */
    public static String getMD5(String input) {

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] messageDigest = md.digest(input.getBytes());
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xff keeps negative bytes from sign-extending, e.g. byte -1 gives
                // "ff" instead of "ffffffff".
                String hex = Integer.toHexString(0xff & aMessageDigest);
                // Pads single-digit values, e.g. byte 10 gives "a" and is written as "0a", so
                // every byte takes two characters.
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException ex) {
            // The checked exception is rethrown unchecked so callers such as addResourcePage need
            // no throws clause.
            throw new RuntimeException(ex);
        }
    }
}
