/*
 * Serves the "commonDetect.json" operation by reading the error and warning lists held in
 * CacheManager.commonDetCache and turning each entry into a DetItemVO with a level, type, sketch,
 * detail and contact. The config file at ConfigPath.COMMON_DET_CONFIG is created if absent and
 * supplies the on/off switch, the time value and the contact lookup keys. When the cache is empty,
 * the request runs CommonDetectUtils.allDetect and reports that detection is not finished instead
 * of returning items. Contacts are resolved by a fallback chain: a specific key, then a per-type
 * key, then a default key, then a fixed name.
 */
package weaver.monitor.rule.common.ui.control;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

import weaver.monitor.log.Logger;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.cache.CacheManager;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.response.CommonDetVO;
import weaver.monitor.rule.common.commondetect.response.DetItemVO;
import weaver.monitor.rule.common.commondetect.util.CommonDetectUtils;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.util.PropUtil;

/**
 * @description: 公共检测接口
 */
public class CommonDetectController extends BaseControl {
    private static final Logger logger = Logger.getLogger(CommonDetectController.class);

    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
        // Any other operation falls through to the null return at the end.
        if ("commonDetect.json".equals(operation)) {
            //配置文件不存在时创建
            FileUtil.touch(ConfigPath.COMMON_DET_CONFIG);
            //是否开启监控
            String enable = StrUtil.emptyToDefault(PropUtil.getProperties(ConfigPath.COMMON_DET_CONFIG, "enable"), "1");
            // Only the exact value "0" disables detection; a missing or empty property defaults to
            // "1". This branch returns a bare String rather than an HttpResponse.
            if ("0".equals(enable)) {
                return "关闭检测";
            }
            // An empty cache triggers a full detection run inside this request; the reply is the
            // "not finished" message whenever allDetect returns normally, so items are only
            // returned on a request that finds the cache non-empty.
            if (CacheManager.commonDetCache.size() == 0) {
                try{
                    CommonDetectUtils.allDetect();
                } catch(Exception e) {
                    LoggerUtil.writeErrorLog(e, "公共检测失败");
                    return HttpResponse.createInstance("检测失败");
                }
                return HttpResponse.createInstance("检测还未完毕，请稍后请求");
            } else {
                // Either key may be absent; the isEmpty checks below treat null the same as an
                // empty list.
                List<String> errorList = CacheManager.commonDetCache.getIfPresent("error");
                List<String> warningList = CacheManager.commonDetCache.getIfPresent("warning");
                List<DetItemVO> detItemList = new ArrayList<>();
                //处理error信息
                if (!CollectionUtils.isEmpty(errorList)) {
                    for (String error : errorList) {
                        // Each entry must hold at least three comma-separated fields (type,
                        // sketch, detail), or the indexing below throws; text after a third comma
                        // is dropped. For example "服务器,SSH连接异常,detail" gives type 服务器 and sketch
                        // SSH连接异常.
                        String[] strings = error.split(",");
                        // The sketch field, not the detail, is passed as the text used for keyword
                        // matching.
                        String contactInfo = getContactInfo(strings[0], strings[1]);
                        DetItemVO detItemVO = DetItemVO.builder()
                                .level("严重")
                                .sign("error")
                                .type(strings[0])
                                .sketch(strings[1])
                                .detail(strings[2])
                                .contact(contactInfo)
                                .build();
                        detItemList.add(detItemVO);
                    }
                }
                //处理warning信息
                if (!CollectionUtils.isEmpty(warningList)) {
                    for (String warning : warningList) {
                        String[] strings = warning.split(",");
                        String contactInfo = getContactInfo(strings[0], strings[1]);
                        DetItemVO detItemVO = DetItemVO.builder()
                                .level("警告")
                                .sign("warning")
                                .type(strings[0])
                                .sketch(strings[1])
                                .detail(strings[2])
                                .contact(contactInfo)
                                .build();
                        detItemList.add(detItemVO);
                    }
                }
                // Errors are placed before warnings in the returned list, each group in cache
                // order.
                CommonDetVO commonDetVO = new CommonDetVO();
                commonDetVO.setDetItemList(detItemList);
                // A blank or missing "time" property falls back to "3600000"; the value is passed
                // through as a string.
                String time = StringUtils.defaultIfBlank(PropUtil.getProperties(ConfigPath.COMMON_DET_CONFIG, "time"), "3600000");
                commonDetVO.setTime(time);
                return HttpResponse.createInstance(commonDetVO);
            }
        }
        return null;
    }
    
    /**
     * 根据检测类型和详情获取对应的联系人信息
     */
    private String getContactInfo(String detectionType, String detectionDetail) {
        // Any exception in the chain is logged and yields the fixed name, so callers always
        // receive a non-empty contact.
        try {
            String contact = null;
            
            // 首先尝试匹配具体的检测项联系人
            if ("数据库".equals(detectionType)) {
                // 数据库检测优先根据数据库类型获取联系人
                contact = getDatabaseContactByType();
            } else if (StrUtil.isNotBlank(detectionDetail)) {
                // 根据检测详情关键词匹配具体检测项联系人
                contact = getContactByDetectionDetail(detectionDetail);
            }
            
            // 如果没有找到具体检测项联系人，使用检测类型对应的联系人
            if (StrUtil.isBlank(contact)) {
                // The type is lower-cased, then the two Chinese type names are mapped to English,
                // so 服务器 gives "contact.server" and CPU gives "contact.cpu". The 数据库 type reaches
                // this only when the database-specific lookup came back blank.
                String contactKey = "contact." + detectionType.toLowerCase()
                    .replace("服务器", "server")
                    .replace("数据库", "database");
                contact = PropUtil.getProperties(ConfigPath.COMMON_DET_CONFIG, contactKey);
            }
            
            // 如果都没有找到，使用默认联系人
            if (StrUtil.isBlank(contact)) {
                contact = PropUtil.getProperties(ConfigPath.COMMON_DET_CONFIG, "contact.default");
            }
            
            // If "contact.default" is also empty, the fixed name 系统管理员 is used.
            return StrUtil.emptyToDefault(contact, "系统管理员");
            
        } catch (Exception e) {
            logger.error("获取联系人信息失败", e);
            return "系统管理员";
        }
    }
    
    /**
     * 根据检测详情获取具体检测项的联系人
     */
    private String getContactByDetectionDetail(String detectionDetail) {
        // Keywords are tested in the order written and the first match wins, so text containing
        // both SSH连接异常 and Ping异常 uses "contact.ssh_connection". The "license" match is
        // case-sensitive.
        try {
            // 根据检测详情中的关键词匹配具体的检测项联系人
            if (detectionDetail.contains("SSH连接异常")) {
                return PropUtil.getProperties(ConfigPath.COMMON_DET_CONFIG, "contact.ssh_connection");
            } else if (detectionDetail.contains("服务器内存过低")) {
                return PropUtil.getProperties(ConfigPath.COMMON_DET_CONFIG, "contact.memory_low");
            } else if (detectionDetail.contains("分区空间不足")) {
                return PropUtil.getProperties(ConfigPath.COMMON_DET_CONFIG, "contact.disk_space");
            } else if (detectionDetail.contains("服务器负载过高")) {
                return PropUtil.getProperties(ConfigPath.COMMON_DET_CONFIG, "contact.server_load");
            } else if (detectionDetail.contains("CPU使用率过高")) {
                return PropUtil.getProperties(ConfigPath.COMMON_DET_CONFIG, "contact.cpu_usage");
            } else if (detectionDetail.contains("磁盘利用率过高")) {
                return PropUtil.getProperties(ConfigPath.COMMON_DET_CONFIG, "contact.disk_usage");
            } else if (detectionDetail.contains("时间不同步")) {
                return PropUtil.getProperties(ConfigPath.COMMON_DET_CONFIG, "contact.time_sync");
            } else if (detectionDetail.contains("Ping异常")) {
                return PropUtil.getProperties(ConfigPath.COMMON_DET_CONFIG, "contact.ping_error");
            } else if (detectionDetail.contains("license")) {
                return PropUtil.getProperties(ConfigPath.COMMON_DET_CONFIG, "contact.license");
            }
            
            // No keyword matched, so the caller falls back to the per-type key.
            return null;
            
        } catch (Exception e) {
            logger.error("匹配具体检测项联系人失败", e);
            return null;
        }
    }
    
    /**
     * 根据数据库类型获取对应的联系人
     */
    private String getDatabaseContactByType() {
        try {
            // 获取数据库类型
            String dbType = UpDBUtils.getCommondbOrgindbtype();
            // A blank database type yields null, letting the caller fall back to
            // "contact.database".
            if (StrUtil.isBlank(dbType)) {
                return null;
            }
            
            // The type is lower-cased to form the key, so a type of ORACLE reads
            // "contact.database.oracle".
            String contactKey = "contact.database." + dbType.toLowerCase();
            return PropUtil.getProperties(ConfigPath.COMMON_DET_CONFIG, contactKey);
            
        } catch (Exception e) {
            logger.error("获取数据库类型联系人失败", e);
            return null;
        }
    }   
}
