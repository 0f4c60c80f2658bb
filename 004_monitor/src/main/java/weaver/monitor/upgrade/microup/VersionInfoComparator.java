/*
 * Compares two lists of service descriptors, one from an upgrade package and one from the running
 * environment, and builds a JSON verdict that lists each difference. Each check first rewrites the
 * sub-entries of the front-end merge service in place through setFrontProjectName. It then
 * flattens each list with transToVersionMap into name-to-version maps stored under the three
 * version constants. Set differences and intersections over those maps feed compareMergeService,
 * compareOneMergeService and compareSingleService, each of which returns one table-shaped record
 * or null. Non-null records are gathered into crossCheckInfo, and the result is UpHelper's failed
 * form when any record exists, otherwise its successed form.
 */
package weaver.monitor.upgrade.microup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.upgrade.mapper.UpBaseMapper;
import weaver.monitor.rule.common.upgrade.util.FileUtils;
import weaver.monitor.upgrade.domain.CustomerRequestVO;
import weaver.monitor.upgrade.domain.ServiceInfoVO;
import weaver.monitor.util.Util;

/**
 * 版本信息比较工具类
 */
public class VersionInfoComparator {

    /**
     * Keys of the map returned by transToVersionMap. serviceVersion holds every sub-service of a
     * merge entry plus every single entry; the other two hold only merge entries or only single
     * entries, each mapping name to version.
     */
    public static final String serviceVersion = "serviceVersion";
    public static final String mergeServiceVersion = "mergeServiceVersion";
    public static final String singleServiceVersion = "singleServiceVersion";

    /**
     * Name of the merge service whose sub-entries setFrontProjectName rewrites. The per-merge
     * checks skip it, and compareMergeService can drop it when it exists only in the current
     * environment.
     */
    public static final String frontMergeServiceName = "e10-front";

    /**
     * Prefix tested and prepended by getProjectNameByFolder; a folder that already starts with it
     * is returned unchanged.
     */
    public static final String front_project_prefix = "weapp-";


    /**
     * Maps project name to folder name; getProjectNameByFolder reads it inverted, from folder to
     * project. Its values are distinct, so the inversion yields one project per folder.
     */
    private static final Map<String, String> projectToFolderMap = new HashMap<String, String>() {{
        put("weapp-intcenter-common-ui", "intcommon");
        put("weapp-emmessage", "em");
        put("weapp-workflowchart", "workflowcharts");
        put("weapp-emjssdk", "em-jssdk");
        put("weapp-intcenter-common-ui", "intcommon");
    }};


    private final static Logger logger = Logger.getLogger(VersionInfoComparator.class);

    /**
     * Runs compareServiceInfo on two fixed local files and prints any exception's stack trace
     * instead of propagating it.
     */
    public static void main(String[] args) {
        try {
            new VersionInfoComparator().compareServiceInfo("J:\\下载\\versionJson_2022-12-26-094152.txt", "J:\\下载\\versionJson_2023-01-03-172250.txt");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first file is treated as the upgrade package and the second as the current environment,
     * because compareVersion takes the upgrade list first. Swapping the paths swaps the two sides
     * of every report row. The verdict is written to standard output as JSON text.
     */
    public void compareServiceInfo(String filePath1, String filePath2) throws IOException {
        List<ServiceInfoVO> serviceInfoVOList = readServiceInfos(filePath1);
        List<ServiceInfoVO> serviceInfoVOList2 = readServiceInfos(filePath2);
        JSONObject res = compareVersion(serviceInfoVOList, serviceInfoVOList2);
        System.out.println(res.toJSONString());
    }

    public List<ServiceInfoVO> readServiceInfos(String filePath1) throws IOException {
        String content = FileUtils.readFileToString(new File(filePath1), "UTF-8");
        // fastjson binds the file's JSON onto CustomerRequestVO, and the service list is read from
        // its data object.
        CustomerRequestVO customerRequestVO = JSON.parseObject(content, CustomerRequestVO.class);
        List<ServiceInfoVO> serviceInfos = customerRequestVO.getData().getServiceInfos();
        return serviceInfos;
    }


    /**
     * 第二次交叉校验，只校验组合服务列表和内容
     *
     * @param upgServiceInfoVOList 升级包的服务信息
     * @param curServiceInfoVOList 当前环境的服务信息
     * @return
     */
    public static JSONObject secondCheckUpgradeInstitutions(List<ServiceInfoVO> upgServiceInfoVOList, List<ServiceInfoVO> curServiceInfoVOList) {
        // 记录不一致的组合服务种类
        JSONArray crossCheckInfo = new JSONArray();
        // 最后的交叉校验结果
        boolean isSame = true;

        // 设置前端合并服务的组合服务名称，改成用包名称表示。
        setFrontProjectName(upgServiceInfoVOList);
        // Both lists are rewritten in place before mapping, so callers see the front merge
        // service's sub-entries filtered and renamed after this returns. From here on, the method
        // compares merge-service names and sub-service membership but not versions or single
        // services.
        setFrontProjectName(curServiceInfoVOList);

        //#region 升级包中的合并服务名称、版本，用于后续批量校验服务名称是否一致
        Map<String, Object> upgVersionMap = transToVersionMap(upgServiceInfoVOList);

        // Only the merge map is needed, because this check ignores single services and sub-service
        // versions.
        Map<String, String> upgMergeServiceVerMap = (Map<String, String>) upgVersionMap.get(mergeServiceVersion);
//#endregion

        //#region 当前环境中的合并服务名称、版本，用于后续批量校验服务名称是否一致
        Map<String, Object> curVersionMap = transToVersionMap(curServiceInfoVOList);

        Map<String, String> curMergeServiceVerMap = (Map<String, String>) curVersionMap.get(mergeServiceVersion);
//#endregion

        //#region 交叉校验合并服务名称
        {
            // Adds at most one record, covering merge-service names that are present on only one
            // side.
            JSONObject oneRecord = compareMergeService(curMergeServiceVerMap, upgMergeServiceVerMap);
            if (oneRecord != null) {
                crossCheckInfo.add(oneRecord);
            }
        }
        //#endregion

        //#region 交叉校验指定合并服务的子服务列表
        {
            // 获取同名（排除前端合并包名称不一致）合并服务
            Collection<String> intersection = CollectionUtils.intersection(upgMergeServiceVerMap.keySet(), curMergeServiceVerMap.keySet());
            if (!Util.isEmpty(intersection)) {
                for (String mergeServiceName : intersection) {
                    // e10-front is skipped here because its sub-entries were renamed by project,
                    // so it is left out of the per-member table.
                    if (mergeServiceName.equals(frontMergeServiceName)) {
                        continue;
                    }
                    // 升级包中对应合并服务
                    ServiceInfoVO upgServiceInfoVO = upgServiceInfoVOList.stream().filter(serverInfoVO -> mergeServiceName.equals(serverInfoVO.getServiceName())).findAny().orElse(null);

                    // 当前环境中对应合并服务
                    ServiceInfoVO curServiceInfoVO = curServiceInfoVOList.stream().filter(serverInfoVO -> mergeServiceName.equals(serverInfoVO.getServiceName())).findAny().orElse(null);
                    // Passing false reports only sub-services that exist on one side; a
                    // sub-service present on both sides with different versions gives no row here.
                    // Any element with the matching name is taken from each list.
                    // compareOneMergeService needs both to be non-null with non-null include
                    // lists.
                    JSONObject oneRecord = compareOneMergeService(curServiceInfoVO, upgServiceInfoVO, false);
                    if (oneRecord != null) {
                        crossCheckInfo.add(oneRecord);
                    }
                }
            }
        }
//#endregion

        {
            JSONObject resJson;
            // Any record makes the whole check fail. An empty array, including the case where both
            // lists are empty, yields the success result.
            if (crossCheckInfo.size() > 0) {
                resJson = UpHelper.failed("服务版本交叉校验不通过！");
                resJson.put("crossCheckInfo", crossCheckInfo);
            } else {
                resJson = UpHelper.successed("服务版本交叉校验通过！");
            }
            return resJson;
        }
    }
    /**
     * 组合校验，只校验组合服务列表和内容
     *
     * @param upgServiceInfoVOList 升级包的服务信息
     * @param curServiceInfoVOList 当前环境的服务信息
     * @return
     */
    public static JSONObject checkComposition(List<ServiceInfoVO> upgServiceInfoVOList, List<ServiceInfoVO> curServiceInfoVOList) {
        // 记录不一致的组合服务种类
        JSONArray crossCheckInfo = new JSONArray();
        // 最后的交叉校验结果
        boolean isSame = true;

        // 设置前端合并服务的组合服务名称，改成用包名称表示。
        setFrontProjectName(upgServiceInfoVOList);
        // Same flow as secondCheckUpgradeInstitutions: a merge-name check, then a membership-only
        // check of each shared merge service except e10-front, with no single-service check.
        setFrontProjectName(curServiceInfoVOList);

        //#region 升级包中的合并服务名称、版本，用于后续批量校验服务名称是否一致
        Map<String, Object> upgVersionMap = transToVersionMap(upgServiceInfoVOList);

        Map<String, String> upgMergeServiceVerMap = (Map<String, String>) upgVersionMap.get(mergeServiceVersion);
//#endregion

        //#region 当前环境中的合并服务名称、版本，用于后续批量校验服务名称是否一致
        Map<String, Object> curVersionMap = transToVersionMap(curServiceInfoVOList);

        Map<String, String> curMergeServiceVerMap = (Map<String, String>) curVersionMap.get(mergeServiceVersion);
//#endregion

        //#region 交叉校验合并服务名称
        {
            JSONObject oneRecord = compareMergeService(curMergeServiceVerMap, upgMergeServiceVerMap);
            if (oneRecord != null) {
                crossCheckInfo.add(oneRecord);
            }
        }
        //#endregion

        //#region 交叉校验指定合并服务的子服务列表
        {
            // 获取同名（排除前端合并包名称不一致）合并服务
            Collection<String> intersection = CollectionUtils.intersection(upgMergeServiceVerMap.keySet(), curMergeServiceVerMap.keySet());
            if (!Util.isEmpty(intersection)) {
                for (String mergeServiceName : intersection) {
                    if (mergeServiceName.equals(frontMergeServiceName)) {
                        continue;
                    }
                    // 升级包中对应合并服务
                    ServiceInfoVO upgServiceInfoVO = upgServiceInfoVOList.stream().filter(serverInfoVO -> mergeServiceName.equals(serverInfoVO.getServiceName())).findAny().orElse(null);

                    // 当前环境中对应合并服务
                    ServiceInfoVO curServiceInfoVO = curServiceInfoVOList.stream().filter(serverInfoVO -> mergeServiceName.equals(serverInfoVO.getServiceName())).findAny().orElse(null);
                    JSONObject oneRecord = compareOneMergeService(curServiceInfoVO, upgServiceInfoVO, false);
                    if (oneRecord != null) {
                        crossCheckInfo.add(oneRecord);
                    }
                }
            }
        }
//#endregion

        {
            JSONObject resJson;
            if (crossCheckInfo.size() > 0) {
                resJson = UpHelper.failed("服务版本交叉校验不通过！");
                resJson.put("crossCheckInfo", crossCheckInfo);
            } else {
                resJson = UpHelper.successed("服务版本交叉校验通过！");
            }
            return resJson;
        }
    }

    /**
     * 比较版本服务信息
     *
     * @param upgServiceInfoVOList 升级包的服务信息
     * @param curServiceInfoVOList 当前环境的服务信息
     * @return
     */
    public static JSONObject compareVersion(List<ServiceInfoVO> upgServiceInfoVOList, List<ServiceInfoVO> curServiceInfoVOList) {
        // 记录不一致的组合服务种类
        JSONArray crossCheckInfo = new JSONArray();
        // 最后的交叉校验结果
        boolean isSame = true;

        // 设置前端合并服务的组合服务名称，改成用包名称表示。
        setFrontProjectName(upgServiceInfoVOList);
        // This is the full check. Besides merge names and membership, it compares sub-service
        // versions and single services.
        setFrontProjectName(curServiceInfoVOList);

        //#region 升级包中的合并服务名称、版本，用于后续批量校验服务名称是否一致
        Map<String, Object> upgVersionMap = transToVersionMap(upgServiceInfoVOList);
        Map<String, String> upgAllServiceVerMap = (Map<String, String>) upgVersionMap.get(serviceVersion);
        Map<String, String> upgMergeServiceVerMap = (Map<String, String>) upgVersionMap.get(mergeServiceVersion);
        Map<String, String> upgSingleServiceVersionMap = (Map<String, String>) upgVersionMap.get(singleServiceVersion);
//#endregion

        //#region 当前环境中的合并服务名称、版本，用于后续批量校验服务名称是否一致
        Map<String, Object> curVersionMap = transToVersionMap(curServiceInfoVOList);

        Map<String, String> curAllServiceVerMap = (Map<String, String>) curVersionMap.get(serviceVersion);
        Map<String, String> curMergeServiceVerMap = (Map<String, String>) curVersionMap.get(mergeServiceVersion);
        Map<String, String> curSingleServiceVersionMap = (Map<String, String>) curVersionMap.get(singleServiceVersion);
//#endregion

        //#region 交叉校验合并服务名称
        {
            // Arguments go current first and upgrade second, matching compareMergeService's
            // parameter order.
            JSONObject oneRecord = compareMergeService(curMergeServiceVerMap, upgMergeServiceVerMap);
            if (oneRecord != null) {
                crossCheckInfo.add(oneRecord);
            }
        }
        //#endregion

        //#region 交叉校验指定合并服务
        {
            // 获取同名（排除前端合并包名称不一致）合并服务
            Collection<String> intersection = CollectionUtils.intersection(upgMergeServiceVerMap.keySet(), curMergeServiceVerMap.keySet());
            if (!Util.isEmpty(intersection)) {
                for (String mergeServiceName : intersection) {
                    if (mergeServiceName.equals(frontMergeServiceName)) {
                        continue;
                    }
                    // 升级包中对应合并服务
                    ServiceInfoVO upgServiceInfoVO = upgServiceInfoVOList.stream().filter(serverInfoVO -> mergeServiceName.equals(serverInfoVO.getServiceName())).findAny().orElse(null);

                    // 当前环境中对应合并服务
                    ServiceInfoVO curServiceInfoVO = curServiceInfoVOList.stream().filter(serverInfoVO -> mergeServiceName.equals(serverInfoVO.getServiceName())).findAny().orElse(null);
                    // true makes compareOneMergeService also emit a row for each shared
                    // sub-service whose versions differ between the two sides.
                    JSONObject oneRecord = compareOneMergeService(curServiceInfoVO, upgServiceInfoVO, true);
                    if (oneRecord != null) {
                        crossCheckInfo.add(oneRecord);
                    }
                }
            }
        }
//#endregion

        //#region  校验单体服务
        {
            // Single services are compared as one set and produce at most one record. Its rows
            // list each name missing on one side or versioned differently.
            JSONObject oneRecord = compareSingleService(curSingleServiceVersionMap, upgSingleServiceVersionMap);
            if (oneRecord != null) {
                crossCheckInfo.add(oneRecord);
            }
        }
        //#endregion


        {
            JSONObject resJson;

            // Records are appended in a fixed order: the merge-name record, then one record per
            // differing shared merge service, then the single-service record.
            if (crossCheckInfo.size() > 0) {
                resJson = UpHelper.failed("服务版本交叉校验不通过！");
                resJson.put("crossCheckInfo", crossCheckInfo);
            } else {
                resJson = UpHelper.successed("服务版本交叉校验通过！");
            }
            return resJson;
        }
    }

    /**
     * 比较指定组合服务
     *
     * @param curServiceInfoVO
     * @param upgServiceInfoVO
     * @param checkVersion 是否校验同名子服务的版本
     * @return
     */
    public static JSONObject compareOneMergeService(ServiceInfoVO curServiceInfoVO, ServiceInfoVO upgServiceInfoVO, boolean checkVersion) {
        // Builds one table record for a merge service present on both sides. Each include list is
        // indexed by sub-service name, and a later duplicate name replaces an earlier one. Example
        // with checkVersion true: current {a:1.0, b:2.0} and upgrade {b:2.1, c:1.0} give rows a
        // (是/1.0, 否/无), c (否/无, 是/1.0) and b (是/2.0, 是/2.1). With false, only a and c appear. When
        // there are no rows, the method returns null.
        JSONObject resJson = new JSONObject();
        // The name is taken from the current side; the caller matched both entries on this same
        // name.
        String mergeServiceName = curServiceInfoVO.getServiceName();

        //#region 表头
        {
            JSONArray columns = new JSONArray();
            columns.add(constructColumn("包含的微服务名", "includeServiceName", 0));
            columns.add(constructColumn("当前环境组合是否包含/对应版本", "curIsContainsAndVersion", 0));
            columns.add(constructColumn("升级包中组合是否包含/对应版本", "upgIsContainsAndVersion", 0));
            resJson.put("crossCheckInfoDetailColumns", columns);
        }
//#endregion

        Map<String, ServiceInfoVO> curIncludeServiceVerMap = new HashMap<>();
        List<ServiceInfoVO> curIncludeService = curServiceInfoVO.getIncludeService();
        for (ServiceInfoVO serviceInfoVO : curIncludeService) {
            curIncludeServiceVerMap.put(serviceInfoVO.getServiceName(), serviceInfoVO);
        }

        Map<String, ServiceInfoVO> upgIncludeServiceVerMap = new HashMap<>();
        List<ServiceInfoVO> upgIncludeService = upgServiceInfoVO.getIncludeService();
        for (ServiceInfoVO serviceInfoVO : upgIncludeService) {
            upgIncludeServiceVerMap.put(serviceInfoVO.getServiceName(), serviceInfoVO);
        }
        //#region 表数据
        JSONArray columnData = new JSONArray();

        // Names found only in the current environment; subtract keeps the elements of the first
        // collection that are absent from the second.
        Collection<String> subtract1 = CollectionUtils.subtract(curIncludeServiceVerMap.keySet(), upgIncludeServiceVerMap.keySet());
        if (!Util.isEmpty(subtract1)) {
            for (String serviceName : subtract1) {
                JSONObject record = new JSONObject();
                record.put("includeServiceName", serviceName);
                record.put("curIsContainsAndVersion", "是/" + curIncludeServiceVerMap.get(serviceName).getServiceVersion());
                record.put("upgIsContainsAndVersion", "否/无");
                columnData.add(record);
            }
        }

        // Names found only in the upgrade package. Together with subtract1, these cover every
        // membership difference, in current-only then upgrade-only order.
        Collection<String> subtract2 = CollectionUtils.subtract(upgIncludeServiceVerMap.keySet(), curIncludeServiceVerMap.keySet());
        if (!Util.isEmpty(subtract2)) {
            for (String serviceName : subtract2) {
                JSONObject record = new JSONObject();
                record.put("includeServiceName", serviceName);
                record.put("curIsContainsAndVersion", "否/无");
                record.put("upgIsContainsAndVersion", "是/" + upgIncludeServiceVerMap.get(serviceName).getServiceVersion());
                columnData.add(record);
            }
        }

        // A shared name yields a row only when its two versions, after Util.null2String, are not
        // equal as strings.
        if (checkVersion) {
            Collection<String> intersection = CollectionUtils.intersection(upgIncludeServiceVerMap.keySet(), curIncludeServiceVerMap.keySet());
            if (!Util.isEmpty(intersection)) {
                for (String serviceName : intersection) {
                    JSONObject record = new JSONObject();
                    record.put("includeServiceName", serviceName);

                    String curIncludeServiceVer = Util.null2String(curIncludeServiceVerMap.get(serviceName).getServiceVersion());
                    String upgIncludeServiceVer = Util.null2String(upgIncludeServiceVerMap.get(serviceName).getServiceVersion());
                    if (!curIncludeServiceVer.equals(upgIncludeServiceVer)) {
                        record.put("curIsContainsAndVersion", "是/" + curIncludeServiceVer);
                        record.put("upgIsContainsAndVersion", "是/" + upgIncludeServiceVer);
                        columnData.add(record);
                    }
                }
            }
        }

        //#endregion

        //#region 记录校验结果
        if (columnData.size() > 0) {
            resJson.put("mainName", "组合服务【" + mergeServiceName + "】中包含的微服务种类或版本存在不一致");
            // The counts are the raw include-list sizes, so they can differ from the number of
            // distinct names used for the rows.
            resJson.put("mainDesc", "当前环境该组合服务由：" + curIncludeService.size() + "个服务组成，升级包中由" + upgIncludeService.size() + "个服务组成。差异见明细。");
            resJson.put("crossCheckInfoDetail", columnData);
            // Each failing record gets its own id from UpBaseMapper.generateId.
            resJson.put("id", UpBaseMapper.generateId());
            return resJson;
        }
//#endregion

        return null;
    }



    /**
     * 比较单体服务(返回关注的不一致信息)
     *
     * @param curSingleServiceVersionMap
     * @param upgSingleServiceVersionMap
     * @return
     */
    public static JSONObject compareSingleService(Map<String, String> curSingleServiceVersionMap, Map<String, String> upgSingleServiceVersionMap) {
        // Compares single services by name and version. Rows come in three groups, in this order:
        // current-only names, upgrade-only names, then shared names with unequal versions.
        // Example: current {x:1, y:2} and upgrade {y:3, z:1} give x (有/1, 无), z (否/无, 是/1) and y
        // (是/2, 是/3). The method returns null when both maps agree on every name and version.
        JSONObject resJson = new JSONObject();

        //#region 表头
        {
            JSONArray columns = new JSONArray();
            columns.add(constructColumn("非组合服务名", "serverName", 0));
            columns.add(constructColumn("当前环境是否存在/对应版本", "curIsExistAndVersion", 0));
            columns.add(constructColumn("升级包中是否存在/对应版本", "upgIsExistAndVersion", 0));
            resJson.put("crossCheckInfoDetailColumns", columns);
        }
//#endregion


        //#region 表数据
        {
            JSONArray columnData = new JSONArray();

            Collection<String> subtract1 = CollectionUtils.subtract(curSingleServiceVersionMap.keySet(), upgSingleServiceVersionMap.keySet());
            if (!Util.isEmpty(subtract1)) {
                for (String serviceName : subtract1) {
                    JSONObject record = new JSONObject();
                    record.put("serverName", serviceName);
                    record.put("curIsExistAndVersion", "有/" + curSingleServiceVersionMap.get(serviceName));
                    record.put("upgIsExistAndVersion", "无");
                    columnData.add(record);
                }
            }

            Collection<String> subtract2 = CollectionUtils.subtract(upgSingleServiceVersionMap.keySet(), curSingleServiceVersionMap.keySet());
            if (!Util.isEmpty(subtract2)) {
                for (String serviceName : subtract2) {
                    JSONObject record = new JSONObject();
                    record.put("serverName", serviceName);
                    record.put("curIsExistAndVersion", "否/无");
                    record.put("upgIsExistAndVersion", "是/" + upgSingleServiceVersionMap.get(serviceName));
                    columnData.add(record);
                }
            }

            Collection<String> intersection = CollectionUtils.intersection(upgSingleServiceVersionMap.keySet(), curSingleServiceVersionMap.keySet());
            if (!Util.isEmpty(intersection)) {
                for (String serviceName : intersection) {
                    JSONObject record = new JSONObject();
                    record.put("serverName", serviceName);

                    String curSingleServiceVersion = Util.null2String(curSingleServiceVersionMap.get(serviceName));
                    String upgSingleServiceVersion = Util.null2String(upgSingleServiceVersionMap.get(serviceName));
                    if (!curSingleServiceVersion.equals(upgSingleServiceVersion)) {
                        // The row prints the raw map values, while the comparison above used the
                        // null2String results.
                        record.put("curIsExistAndVersion", "是/" + curSingleServiceVersionMap.get(serviceName));
                        record.put("upgIsExistAndVersion", "是/" + upgSingleServiceVersionMap.get(serviceName));
                        columnData.add(record);
                    }
                }
            }
            if (columnData.size() > 0) {
                resJson.put("mainName", "整体校验微服务形态不一致");
                // The counts are the sizes of the two single-service maps, so they count distinct
                // names.
                resJson.put("mainDesc", "当前环境微服务：" + curSingleServiceVersionMap.size() + "个，升级包中微服务：" + upgSingleServiceVersionMap.size() + "个。差异见明细。");
                resJson.put("crossCheckInfoDetail", columnData);
                resJson.put("id", UpBaseMapper.generateId());
                return resJson;
            }
        }
//#endregion

        return null;
    }

    /**
     * 比较合并服务名称(返回不一致信息)
     *
     * @param curMergeServiceVerMap
     * @param upgMergeServiceVerMap
     * @return
     */
    public static JSONObject compareMergeService(Map<String, String> curMergeServiceVerMap, Map<String, String> upgMergeServiceVerMap) {
        // Reports merge-service names that are present on only one side; versions of shared merge
        // services are not compared. Upgrade-only names are listed first, then current-only names,
        // with "无" filling the missing side.
        JSONObject resJson = new JSONObject();
        {
            JSONArray columns = new JSONArray();
            columns.add(constructColumn("当前环境组合服务名", "curMergeServiceName", 0));
            columns.add(constructColumn("升级包中组合服务名", "upgMergeServiceName", 0));
            resJson.put("crossCheckInfoDetailColumns", columns);
        }
        JSONArray columnData = new JSONArray();

        Collection<String> subtract1 = CollectionUtils.subtract(upgMergeServiceVerMap.keySet(), curMergeServiceVerMap.keySet());
        if (!Util.isEmpty(subtract1)) {
            for (String serviceName : subtract1) {
                JSONObject record = new JSONObject();
                record.put("upgMergeServiceName", serviceName);
                record.put("curMergeServiceName", "无");
                columnData.add(record);
            }
        }
        Collection<String> subtract2 = CollectionUtils.subtract(curMergeServiceVerMap.keySet(), upgMergeServiceVerMap.keySet());
        if (!Util.isEmpty(subtract2)) {
            for (String serviceName : subtract2) {
                // An e10-front that exists only in the current environment is left out when
                // NacosService.isStandAlone() returns true, so in that mode it cannot fail the
                // check on its own.
                if (serviceName.equals(frontMergeServiceName) && NacosService.isStandAlone()) {
                    continue;
                }
                JSONObject record = new JSONObject();
                record.put("upgMergeServiceName", "无");
                record.put("curMergeServiceName", serviceName);
                columnData.add(record);
            }
        }
        if (columnData.size() > 0) {
            resJson.put("mainName", "整体校验组合服务形态不一致");
            // The upgrade count is given first and the current count second, the reverse of the
            // column order.
            resJson.put("mainDesc", "升级包中记录的合体服务数:" + upgMergeServiceVerMap.size() + ",当前环境中的合体服务数:" + curMergeServiceVerMap.size() + ",差异见明细。");
            resJson.put("crossCheckInfoDetail", columnData);
            resJson.put("id", UpBaseMapper.generateId());
            return resJson;
        }
        return null;
    }

    /**
     * 设置前端合并包中子服务的工程名称
     */
    public static void setFrontProjectName(List<ServiceInfoVO> serviceInfoVOList) {
        // Every entry named e10-front is processed, not only the first. Its include list is
        // replaced by a new list without entries whose project name is META-INF, and each
        // remaining entry's project name is rewritten through getProjectNameByFolder. The entries
        // are changed in place. Each entry needs a non-null service name, and each e10-front entry
        // needs a non-null include list.
        List<ServiceInfoVO> collect = serviceInfoVOList.stream()
                .filter(item -> item.getServiceName().equals(frontMergeServiceName))
                .collect(Collectors.toList());
        for (ServiceInfoVO frontMergeServiceVO : collect) {
            List<ServiceInfoVO> includeService = frontMergeServiceVO.getIncludeService();
            includeService = includeService.stream()
                    .filter(item -> !Util.equals(item.getProjectName(), "META-INF"))
                    .collect(Collectors.toList());
            for (ServiceInfoVO serviceInfoVO : includeService) {
                serviceInfoVO.setProjectName(getProjectNameByFolder(serviceInfoVO.getProjectName()));
            }
            frontMergeServiceVO.setIncludeService(includeService);
        }

    }

    /**
     * 根据合体包文件夹名称，获得合体包的工程名称
     *
     * @param folder
     * @return
     */
    public static String getProjectNameByFolder(String folder) {
        // 如果folder已经以"weapp-"开头，直接返回
        if (Util.startsWith(folder, front_project_prefix)) {
            // Already-prefixed names pass straight through, so a second setFrontProjectName over
            // the same list leaves the names as they are. Traces: "em" is found in the inverted
            // map and becomes weapp-emmessage; "portal" is not found and becomes weapp-portal;
            // "weapp-portal" is returned at once.
            return folder;
        }
        // 使用Java 8的流方法反转Map
        Map<String, String> folderToProjectMap = projectToFolderMap.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
        // 检查反转后的Map是否包含folder作为键
        if (folderToProjectMap.containsKey(folder)) {
            // 如果包含，返回对应的项目名称（反转后的Map的值）
            return folderToProjectMap.get(folder);
        }
        // 如果不包含，返回"weapp-" + folder
        return "weapp-" + folder;
    }

    /**
     * 转化版本信息 serviceVersionMap:所有微服务（key:服务名 value:版本号>
     * mergeServiceVersionMap:(组合微服务（key:组合服务名 value:版本号>)
     * singleServiceVersionMap:(单体微服务（key:单体服务名 value:版本号>)
     *
     * @param serviceInfoVOList
     * @return
     */
    public static Map<String, Object> transToVersionMap(List<ServiceInfoVO> serviceInfoVOList) {
        // Each entry needs a non-null service type, because equals is called on it. Entries typed
        // microServer, or with any other value, land in no map. Singles are written after the
        // sub-services, so a name that is both keeps the single's version in serviceVersion, and a
        // duplicate name keeps the last value seen.
        List<ServiceInfoVO> mergeServiceList = serviceInfoVOList.stream()
                .filter(item -> item.getServiceType().equals(ServiceInstallTypeEnum.merge.name()))
                .collect(Collectors.toList());

        List<ServiceInfoVO> singleServiceList = serviceInfoVOList.stream()
                .filter(item -> item.getServiceType().equals(ServiceInstallTypeEnum.single.name()))
                .collect(Collectors.toList());

        Map<String, String> mergeServiceVersionMap = new HashMap<>();

        Map<String, String> serviceVersionMap = new HashMap<>();

        Map<String, String> singleServiceVersionMap = new HashMap<>();


        for (ServiceInfoVO mergeServiceInfoVO : mergeServiceList) {
            mergeServiceVersionMap.put(mergeServiceInfoVO.getServiceName(), mergeServiceInfoVO.getServiceVersion());

            List<ServiceInfoVO> includeService = mergeServiceInfoVO.getIncludeService();

            // A merge entry with an empty include list still gets its merge-map entry but adds
            // nothing to serviceVersion.
            if (!Util.isEmpty(includeService)) {
                for (ServiceInfoVO serviceInfoVO : includeService) {
                    serviceVersionMap.put(serviceInfoVO.getServiceName(), serviceInfoVO.getServiceVersion());
                }
            }
        }

        for (ServiceInfoVO serviceInfoVO : singleServiceList) {
            serviceVersionMap.put(serviceInfoVO.getServiceName(), serviceInfoVO.getServiceVersion());
            singleServiceVersionMap.put(serviceInfoVO.getServiceName(), serviceInfoVO.getServiceVersion());
        }
        // The value type is Object, so callers cast each entry back to Map<String, String> after
        // looking it up by one of the three class constants.
        Map<String, Object> versionMap = new HashMap<>();
        versionMap.put(serviceVersion, serviceVersionMap);
        versionMap.put(mergeServiceVersion, mergeServiceVersionMap);
        versionMap.put(singleServiceVersion, singleServiceVersionMap);
        return versionMap;
    }

    /**
     * Builds one column descriptor with title and dataIndex. Width is added only for a nonzero
     * length, and every call in this class passes 0, so no descriptor here carries a width.
     */
    private static JSONObject constructColumn(String coloumName, String coloumField, int length) {
        JSONObject json = new JSONObject();
        json.put("title", coloumName);
        json.put("dataIndex", coloumField);
        if (length != 0) {
            json.put("width", length);
        }
        return json;
    }

    /**
     * Service type names. transToVersionMap compares getServiceType() with merge and single by
     * name(), so the constant names, not the descriptions, must match the data.
     */
    public enum ServiceInstallTypeEnum {

        merge("组合"), single("单体"), microServer("微服务");

        private String desc;

        ServiceInstallTypeEnum(String desc) {
            this.desc = desc;
        }

        public String getDesc() {
            return desc;
        }

        /**
         * Enum constants are single shared instances, so setDesc changes the description for every
         * user of that constant in the JVM.
         */
        public void setDesc(String desc) {
            this.desc = desc;
        }

        public static ServiceInstallTypeEnum getByName(String name) {
            // Matches on constant name. A name with no match makes Optional.get throw
            // NoSuchElementException.
            return Arrays.stream(ServiceInstallTypeEnum.values()).filter(item -> Util.equals(item.name(), name)).findFirst().get();
        }
    }

}
