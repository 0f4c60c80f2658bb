/*
 * Serves language data and display settings to the front end. It reads one language's label JSON
 * from disk, resolves label text for three Chinese keys, and returns custom logo settings that are
 * cached in static fields shared by every request. It can also send the current label cache to
 * agent machines over HTTP, using each agent's IP and port. Failures in the file and label
 * operations are rethrown as HttpInternalServerErrorException.
 */
package weaver.monitor.rule.common.ui.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.exception.HttpInternalServerErrorException;
import weaver.monitor.i18n.cache.LabelComInfo;
import weaver.monitor.i18n.common.SystemEnv;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorSettingManager;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.ui.BaseControl;

public class I18nControl extends BaseControl {

    /**
     * The three static fields cache the logo settings for all requests. The value "0" in
     * userDefined is the only state that triggers a read of the settings.
     */
    private static Logger logger=Logger.getLogger(I18nControl.class);
    private  static  String userDefined="0";
    private static String defindedImageLogo="0";
    private static String defindedLogin= "0";
    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
        if("getI18nJson.json".equals(operation)){
            String langId = (String)requestBody.get("langId");
            //现在存放的相对根目录是bin目录  将其除去
            String path = File.separator + "app"+File.separator+"build"+File.separator+"emonitor"+File.separator+"i18nJson";
            //获取当前文件的绝对路径供查询文件的相对路径
            String currentPath = System.getProperty("user.dir").replace(File.separator+"bin","");
            logger.info("zyx_根目录"+currentPath);
            // 只取langId的文件名部分，避免目录穿越
            path = currentPath + path + File.separator+ new File(String.valueOf(langId)).getName()+"_monitor.json";
            File file = new File(path);
            ObjectMapper objectMapper = new ObjectMapper();
            Map<String,String> map;
            try {
                // Jackson reads the whole file as a map. A missing or malformed file raises
                // IOException, which becomes a server error.
                map = objectMapper.readValue(file,Map.class);
                return HttpResponse.createInstance4FrontJson(map);
            } catch (IOException e) {
                throw new HttpInternalServerErrorException("getI18nJson.json", e);
            }
        }else if("getCNKey.json".equals(operation)){
            String CNKey1 = (String)requestBody.get("CNKey1");
            String CNKey2 = (String)requestBody.get("CNKey2");
            String CNKey3 = (String)requestBody.get("CNKey3");
            // The three keys keep a fixed order, and null keys are still added.
            List<String> CNKeys = new ArrayList<>();
            CNKeys.add(CNKey1);
            CNKeys.add(CNKey2);
            CNKeys.add(CNKey3);
            String htmlLabelName4CNKey = SystemEnv.getHtmlLabelName4CNKey(CNKeys);
            try {
                return HttpResponse.createInstance4FrontJson(htmlLabelName4CNKey);
            } catch (Exception e) {
                throw new HttpInternalServerErrorException("getCNKey.json", e);
            }
        }else if("getImageUrl.json".equals(operation)){
            // The settings are read only while userDefined is "0". After any other value is
            // cached, later calls reuse the cached fields without reading the settings again.
            if("0".equals(userDefined)){
                String defined =  MonitorSettingManager.getInstance().getSetting("userDefined");
                String imageLogo =  MonitorSettingManager.getInstance().getSetting("imageLogo");
                String imageLogin =  MonitorSettingManager.getInstance().getSetting("imageLogin");
                userDefined=defined;
                defindedImageLogo=imageLogo;
                defindedLogin=imageLogin;
            }
            HashMap<String,String> map = new HashMap<String,String>();
            // The logo values are returned only when the cached flag is exactly "1".
            if("1".equals(userDefined)){
                map.put("imageLogo",defindedImageLogo);
                map.put("imageLogin",defindedLogin);
                map.put("userDefined","1");
            }else{
                map.put("userDefined","0");
            }
            return HttpResponse.createInstance(map);
        }else if("doTransferMultilanguageCache.json".equals(operation)){
            try {
                // Any exception from the transfer is turned into an internal server error.
                return HttpResponse.createInstance(transferMultilanguageCache());
            } catch (Exception e) {
                throw new HttpInternalServerErrorException("doTransferMultilanguageCache.json", e);
            }
        }
        return null;
    }

    /**
     * 将当前多语言标签信息发送到代理节点
     */
    public String transferMultilanguageCache() {
        // Walks the machine list and skips the main node. For the first other machine, it looks up
        // the agent port, posts the flattened label cache, and returns data.licenseCode from the
        // reply. The return inside the loop means later machines are not contacted. An empty
        // string is returned when there is no other machine, when data is absent, or on any
        // exception.
        LabelComInfo comInfo = new LabelComInfo();
        String resMsg = "";
        List<MachineInfo> lists = MachineInfoManager.getInstance().getAllMachinInfo();
        try {
            for (MachineInfo machineInfo : lists) {
                // The main node is recognized only by comparing machine names with the localized
                // label text for 161425.
                if (machineInfo.getMachineName().equals(SystemEnv.getHtmlLabelName(161425,"运维平台主节点"))) {
                } else {
                    //获取所有代理节点的Licesne信息
                    String ip = machineInfo.getIp();
                    Map<String, Object> map = new HashMap<>();
                    MonitorAgentService service = new MonitorAgentService();
                    Map<String, Object> monitoragent = service.getAgentDataByIp(ip);
                    String url = "http://" + ip + ":" + monitoragent.get("port") + "/sapi/bs/license/transferMultilanguageCache";
                    map.put("url", url);
                    // The label map is flattened into the key=value~key=value form that
                    // mapConvertString builds.
                    String labelInfo = mapConvertString(comInfo.getlabelInfo());
                    map.put("labelInfo",labelInfo);
                    String respon = HttpClient.doPostSecurity("transferMultilanguageCache", "e-monitor-robot-e10", ip, map);
                    JSONObject jsonObject = JSON.parseObject(respon);
                    JSONObject data = jsonObject.getJSONObject("data");
                    // A reply without a data object ends the whole method with an empty result.
                    if (null == data) {
                        logger.info("调用代理节点获取License接口异常,无返回值");
                        return resMsg;
                    }
                    String licenseCode = data.getString("licenseCode");
                    logger.info("getLicenseCodeByService调用代理节点获取Licesne信息:" + licenseCode);
                    return licenseCode;
                }
            }
        } catch (Exception e) {
            // All failures, including a missing agent record or bad JSON, are logged and reduced
            // to an empty string.
            logger.error("getLicenseCode------>:" + e.getMessage());
            resMsg = "";
            return resMsg;
        }
        return resMsg;
    }
    /**
     * 将Map结构组为特定的String形式
     * xxxx=xxxx~xxxxx=xxxxx
     */
    public static String mapConvertString(Map<String,String> map){
        // Keys follow the map's keySet iteration order, and values are trimmed. For example, {a="
        // 1 ", b="2"} gives "a=1~b=2". A null value becomes "null" through String.valueOf.
        Set<String> keySet = map.keySet();
        String[] keyArray = keySet.toArray(new String[keySet.size()]);
        StringBuilder sb = new StringBuilder();
        for(int i=0;i<keyArray.length;i++){
            // An entry whose trimmed value is empty is left out, but its separator is still
            // written. For example, {a="", b="2"} gives "~b=2".
            if(String.valueOf(map.get(keyArray[i])).trim().length()>0){
                sb.append(keyArray[i]).append("=").append(String.valueOf(map.get(keyArray[i])).trim());
            }
            // A separator follows every position except the last, whether or not that entry was
            // written.
            if(i!=keyArray.length-1){
                sb.append("~");
            }
        }
        return sb.toString();
    }
}
