/*
 * Runs the version pre-check for one server step of an upgrade task. checkServerVersionInfo gets
 * the task and its process through the shared TaskManager and the installed versions through
 * VersionOverview. For each included service present in the first upgrade package, it builds a
 * SelectServerVerVO with buildUpServerVersion and grades it with versionRuleCheck.
 * versionRuleCheck runs the patch-label rule and then the service-version rule, stops at the first
 * failure, and writes a status and a coloured HTML message into the object. The combined
 * versionStatus is 0 when any service failed and 1 otherwise.
 */
package weaver.monitor.upgrade.microup;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.outrefer.infrastructure.dataobject.SelectServerVerVO;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.UpServerVer;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.domain.VersionOverview;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.util.Util;
import weaver.monitor.util.VersionUtil;

//预检工具类
public class VersionCheckUtil {


    /**
     * Shared singletons supply tasks and installed versions; helper builds the success and failure
     * JSON returned by the checks.
     */
    private TaskManager taskManager = TaskManager.getInstance();
    VersionOverview vov = VersionOverview.getInstance();
    UpHelper helper = new UpHelper();

    public VersionCheckUtil() {

    }

    private static Logger logger = LogManager.getLogger(VersionCheckUtil.class);

    /**
     * 服务版本效验
     *
     * @param serverId 升级过程步骤id
     * @return 返回结果
     */
    public JSONObject checkServerVersionInfo(String serverId, String taskId) throws Exception {
        List<SelectServerVerVO> selectServerVerVOList = new ArrayList<>();
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        UpProcess upProcess = upTask.getUpProcessById(serverId);
        UpServerInfo serverInfo = upProcess.getUpServerInfo();
        String serverName = serverInfo.getServerName();
        UpServerVer upServerVer = vov.getServerVer(serverId, serverName);
        // Only the first upgrade package of the task is consulted, here and in
        // buildUpServerVersion.
        UpPackageFile upg = upTask.getUpgradePackages().get(0);
        List<String> serviceInclude = upServerVer != null ? upServerVer.getServiceInclude() : null;
        String realSingleServerName = "";
        // Without version info or included services, control falls through to the failure at the
        // end of the method.
        if (upServerVer != null && !Util.isEmpty(serviceInclude)){
                    for (String singleServerName:serviceInclude
                    ) {
                        if (upg.getPackageVersionMap() == null) {
                            continue;
                        }else{
                            // The "weapp-" prefixed key is tried first, so for a service x with
                            // both keys the reported name becomes "weapp-x". Services missing from
                            // the package map, or all of them when the map is null, are skipped.
                            if (upg.getPackageVersionMap().containsKey("weapp-" + singleServerName)) {
                                realSingleServerName = "weapp-" + singleServerName;
                            } else if(upg.getPackageVersionMap().containsKey(singleServerName)){
                                realSingleServerName = singleServerName;
                            }else{
                                continue;
                            }
                        }
                        UpServerVer singleVos = vov.getServerVer(serverId, singleServerName);
                        if(singleVos == null){
                            // A single missing service version aborts the whole check with a
                            // failure and discards the results gathered so far.
                            return helper.failed("获取服务" + singleServerName + "版本信息失败,请检查环境是否正确！");
                        }
                        SelectServerVerVO usv = buildUpServerVersion(taskId, singleVos);
                        // Services that got no patch label to install are left out of the result.
                        if (usv.getWaitUpLable().size() == 0) {
                            continue;
                        }
                        // Replaces the name set by buildUpServerVersion with the package key that
                        // matched.
                        usv.setServerName(realSingleServerName);
                        // 版本号效验
                        versionRuleCheck(usv);
                        selectServerVerVOList.add(usv);
                    }
                        JSONObject resJson = helper.successed("校验成功");

            resJson.put("data", selectServerVerVOList);
            // An empty result list also yields versionStatus 1.
            boolean hasCheckFailed = false;
            for (SelectServerVerVO usv_t : selectServerVerVOList) {
                if (usv_t.getCheckResultStatus() == 0) {
                    hasCheckFailed = true;
                    break;
                }
            }
            if (hasCheckFailed){
                resJson.put("versionStatus",0);
            }else{
                resJson.put("versionStatus",1);
            };
            return resJson;
        }



        return helper.failed("获取serverId：" + serverId + "===服务名：" + serverName + "的版本信息失败,请检查环境是否正确！");



    }

    /**
     * Fills the object from the installed service version and the process, then adds the
     * dependency and version lists when the first package lists this service. Current,
     * self-dependency and previous versions pass through VersionUtil.pickUpVersionStr, while
     * system and other-service dependencies are copied as given. waitUpLable gets the package
     * label only when that label is non-blank.
     */
    public SelectServerVerVO buildUpServerVersion(String taskId, UpServerVer upServerVer) {
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        String serverId = upServerVer.getServerId();
        UpProcess upProcess = upTask.getUpProcessById(serverId);
        String singleServerName = upServerVer.getServerName();
        SelectServerVerVO selectServerVerVO = new SelectServerVerVO();
        selectServerVerVO.setServerName(singleServerName);
        selectServerVerVO.setProjectName(upServerVer.getProjectName());
        selectServerVerVO.setNowServiceVer(upServerVer.getVerEmDb());
        selectServerVerVO.setNowSysVer(upProcess.getNowSysVer());
        selectServerVerVO.setNowMaxUpLable(upProcess.getNowMaxUpLable());
        UpPackageFile upg = upTask.getUpgradePackages().get(0);
        // Here the prefixed name is tried before the bare one, so when both keys exist this method
        // reads the prefixed entry.
        if (upg.getPackageVersionMap() != null && (upg.getPackageVersionMap().containsKey(singleServerName) || upg.getPackageVersionMap().containsKey("weapp-" + singleServerName))) {
            UpPackageFile.UpPackageVersion upgVersion = upg.getPackageVersionMap().get("weapp-" + singleServerName);
            if (upgVersion == null) {
                upgVersion = upg.getPackageVersionMap().get(singleServerName);
            }
            if (!Util.isEmpty(upgVersion.getDepSysVer())) {
                selectServerVerVO.getDepSysVer().addAll(upgVersion.getDepSysVer());
            }
            if (!Util.isBlank(upg.getLable())) {
                Set<String> waitUpLable = selectServerVerVO.getWaitUpLable();
                waitUpLable.add(upg.getLable());
                selectServerVerVO.setWaitUpLable(waitUpLable);
            }
            if (!Util.isEmpty(upgVersion.getCurServiceVer())) {
                for (String csv : upgVersion.getCurServiceVer()) {
                    selectServerVerVO.getWaitUpServiceVer().add(VersionUtil.pickUpVersionStr(csv));
                }
            }
            if (!Util.isEmpty(upgVersion.getDepSelfVer())) {
                for (String dsv : upgVersion.getDepSelfVer()) {
                    selectServerVerVO.getDepSelfVer().add(VersionUtil.pickUpVersionStr(dsv));
                }
            }
            if (!Util.isEmpty(upgVersion.getPreServiceVer())) {
                for (String psv : upgVersion.getPreServiceVer()) {
                    selectServerVerVO.getPreServiceVer().add(VersionUtil.pickUpVersionStr(psv));
                }
            }
            if (!Util.isEmpty(upgVersion.getDepOtherServiceVer())) {
                selectServerVerVO.getDepOtherServiceVer().addAll(upgVersion.getDepOtherServiceVer());
            }
        }
        return selectServerVerVO;
    }

    /**
     * 版本规则效验
     */
    private void versionRuleCheck(SelectServerVerVO usv) {

        JSONObject resJson = null;
        //补丁包号不是总是匹配
        if (UpSettingEnum.DONT_CHECK_LABEL.encryptEquals("1")) {
        } else {
            // 补丁包号效验
            resJson = ruleLableCheck(usv);
            // A label failure returns at once, so the service-version rule is not run.
            if (resJson.getIntValue("status") == 0) {
                usv.setCheckResultStatus(0);
                usv.setCheckResultInfo("<span style=\"color:red\">" + resJson.getString("message") + " </span>");
                return;
            }
        }

        // 版本号效验
        resJson = ruleServiceVersionCheck(usv);
        if (resJson.getIntValue("status") == 0) {
            usv.setCheckResultStatus(0);
            usv.setCheckResultInfo("<span style=\"color:red\">" + resJson.getString("message") + " </span>");
            return;
        }

        // Reached only when every rule that ran reported success.
        usv.setCheckResultStatus(1);
        usv.setCheckResultInfo("<span style=\"color:green\">" + "检查通过" + " </span>");
    }

    /**
     * 补丁包号检测规则
     */
    private JSONObject ruleLableCheck(SelectServerVerVO usv) {
        // A blank or non-numeric historical label leaves hisMax at 0.
        int hisMax = 0;
        try {
            String nowMaxUpLable = usv.getNowMaxUpLable();
            if (!Util.isBlank(nowMaxUpLable)) {
                hisMax = Integer.valueOf(nowMaxUpLable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Set<String> upLables = usv.getWaitUpLable();
            // Labels are compared as integers, and any non-numeric label throws and gives the
            // exception failure. Example: history 12 with labels {10, 11} gives upMax 11, which
            // fails, while a label equal to 12 passes.
            int[] labelNumbers = upLables.stream().mapToInt(e -> Integer.valueOf(e)).toArray();
            int upMax = Arrays.stream(labelNumbers).max().orElse(-1);

            if (hisMax > upMax) {
                return helper.failed("本次升级包号小于历史最大包号" + hisMax);
            }


        } catch (Exception e) {
            e.printStackTrace();
            logger.error("", e);
            return helper.failed("检查补丁包号出现异常");
        }
        return helper.successed("检测通过");
    }

    /**
     * 版本效验规则
     */
    private JSONObject ruleServiceVersionCheck(SelectServerVerVO usv) {
        // Fails only when reading the versions or computing the maximum throws; otherwise it
        // reports success.
        try {
            //本次补丁包中服务版本号
            Set<String> preVer = usv.getPreServiceVer();
            //服务实际版本号
            String nowMax = usv.getNowServiceVer();
            String max = VersionUtil.getMaxVersion(new ArrayList<>(preVer));
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("", e);
            return helper.failed("检查微服务版本号出现异常");
        }
        return helper.successed("检测通过");
    }


    /**
     * Returns the values between the smallest and the largest element that never occur, by
     * counting occurrences in an array indexed by value. Example: {3, 7, 5} gives counts of length
     * 8 and returns [4, 6]. Null arrays and arrays with fewer than two elements give an empty
     * list.
     */
    public static List<Integer> findDisappearedNumbers(int[] nums) {
        List<Integer> list = new ArrayList<>();
        if (nums == null || nums.length < 2) {
            return list;
        }
        int max = Arrays.stream(nums).max().orElse(-1);
        int min = Arrays.stream(nums).min().orElse(-1);

        int[] counts = new int[max + 1];

        for (int num : nums) {
            counts[num]++;
        }
        for (int i = min; i < counts.length; i++) {
            if (counts[i] == 0) {
                list.add(i);
            }
        }
        return list;
    }


}
