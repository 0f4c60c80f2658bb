/*
 * Builds one ConfigVO row per upgrade task, placing a config key's current server value beside the
 * value shipped in that task's package. The server value is read once from the properties file
 * that NacosUtil resolves for dataId in DEFAULT_GROUP, and it is copied into every row. For the
 * package side, the first eight-digit run in the package file name is used as a label, and the
 * code looks for configed/<label>/configFile/<dataId> under GCONSTUClient.sqlExecuteRootPath.
 * fillBlank resets the package fields whenever that chain breaks. Rows keep the order of the input
 * list.
 */
package weaver.monitor.upgrade.infrastructure.convert;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.infrastructure.dataobject.ConfigVO;
import weaver.monitor.upgrade.infrastructure.dataobject.UpTaskDo;
import weaver.monitor.upgrade.infrastructure.mapper.UpPackageFileMapper;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.util.PropUtil;

public class ConfigVOConvert {


    /**
     * An empty task list yields an empty result, but the server file is still read first; reading
     * errors propagate as exceptions.
     */
    public static List<ConfigVO> convert(List<UpTaskDo> list, String key, String dataId) throws Exception {
        UpPackageFileMapper upPackageFileMapper = new UpPackageFileMapper();
        String nacosPath = NacosUtil.getProp4Upgrade("DEFAULT_GROUP", dataId);
        Properties properties = PropUtil.getProperties(new File(nacosPath));
        Set<String> strings = properties.stringPropertyNames();

        //服务器当前配置值
        String realKey;
        String realValue;
        // A missing key gives an empty key and an empty value. A present key keeps its name in
        // currentKey even when its value is empty, which is how the two cases can be told apart.
        if (strings.contains(key)) {
            realKey = key;
            realValue = properties.getProperty(key);
        } else {
            realKey = "";
            realValue = "";
        }

        List<ConfigVO> configVOList = new ArrayList<>();
        for (UpTaskDo upTaskDo : list) {
            ConfigVO configVO = new ConfigVO();
            configVO.setTaskId(upTaskDo.getTaskId());
            configVO.setCurrentKey(realKey);
            configVO.setCurrentValue(realValue);
            configVO.setDate(upTaskDo.getCreateTime());
            String pgCodes = upTaskDo.getPgCodes();
            // A task without package codes still produces a row, with a blank package side and an
            // empty package name.
            if (StrUtil.isEmpty(pgCodes)) {
                fillBlank(configVO);
                configVO.setPackageName("");
                configVOList.add(configVO);
                continue;
            }

            // 从包名中取8位日期作为标签，读取升级包中的配置文件
            UpPackageFile byPgCodeInEm = upPackageFileMapper.getByPgCodeInEm(pgCodes);
            String pgFileName = byPgCodeInEm.getPgFileName();
            // The first match wins: for "pkg_123456789_v2.zip" the label is "12345678".
            Pattern pattern = Pattern.compile("\\d{8}");
            Matcher matcher = pattern.matcher(pgFileName);
            String lable = "";
            if (matcher.find()) {
                lable = matcher.group(0);
            }
            // For label 12345678 this is sqlExecuteRootPath + "public/configed/12345678".
            String lablePath = GCONSTUClient.sqlExecuteRootPath + "public" + File.separator + "configed" + File.separator + lable;
            // The package name is set before the checks, so rows without a label folder still show
            // it.
            configVO.setPackageName(pgFileName);
            // 判断lable目录是否存在
            if (StrUtil.isEmpty(lable) || !new File(lablePath).exists()){
                fillBlank(configVO);
                configVOList.add(configVO);
                continue;
            }
            String configPath = lablePath + File.separator + "configFile" + File.separator + dataId;

            boolean isExists = new File(configPath).exists();
            if (!isExists) {
                fillBlank(configVO);
            }else {
                configVO.setExistInPackage(true);
                configVO.setConfigPath(configPath);
                Properties upgradeProp = PropUtil.getProperties(new File(configPath));
                Set<String> propertyNames = upgradeProp.stringPropertyNames();
                // A key absent from the package file leaves existInPackage true but the package
                // key and value empty.
                if (propertyNames.contains(key)){
                    configVO.setPackageKey(key);
                    configVO.setPackageValue(upgradeProp.getProperty(key));
                }else {
                    configVO.setPackageKey("");
                    configVO.setPackageValue("");
                }

                // The download descriptor is attached only when the package config file exists;
                // fillBlank sets it to null otherwise.
                JSONObject downloadConfig = new JSONObject();
                downloadConfig.put("title", "下载配置文件");
                downloadConfig.put("message", "确认下载配置文件？");
                downloadConfig.put("url", "/cp/emonitorUp_upcenter_downloadConfigFile");
                downloadConfig.put("downFlag", true);

                configVO.setFileDown(downloadConfig);

            }

            configVOList.add(configVO);
        }

        return configVOList;
    }

    /**
     * 清空包内配置信息
     * @param configVO
     */
    private static void fillBlank(ConfigVO configVO){
        // packageName and the current-value fields are left untouched, so the caller controls
        // them.
        configVO.setExistInPackage(false);
        configVO.setPackageKey("");
        configVO.setPackageValue("");
        configVO.setConfigPath("");
        configVO.setFileDown(null);
    }
}
