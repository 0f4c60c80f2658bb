/*
 * Handles the HTTPS setup screen: it reports whether the system runs under Docker, takes
 * certificate and key uploads, and applies an HTTPS address and port for nginx. doPost dispatches
 * on the operation name. For uploads and submit, a service result of "success" becomes status "1"
 * with a fixed message, and any other string becomes status "0" with that string as the message.
 */
package weaver.monitor.rule.common.ui.httpsConfig.control;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.httpsConfig.services.HttpsConfigService;

public class HttpsConfigController  extends BaseControl {

    /**
     * A single service instance is held per controller instance and shared by all operations.
     */
    HttpsConfigService httpsConfigService = new HttpsConfigService();

    /**
     * Returns null for any operation name not matched below.
     */
    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String,Object> requestBody) {

        if("checkDockerEnv.json".equals(operation)){
            // A Docker deploy is marked by the system setting dockerEnv=1, as the other screens read it.
            return HttpResponse.createInstance("1".equals(SystemSetting.getProperty("dockerEnv")));
        }
        // The service reads the uploaded file from the request; any result other than "success" is
        // treated as error text and shown to the user as is.
        if("uploadHttpsCertificate.json".equals(operation)){
            String res = httpsConfigService.uploadHttpsCertificate(request);
            JSONObject obj = new JSONObject();
            if(res.equals("success")){
                obj.put("status","1");
                obj.put("msg","上传证书成功");
            }else{
                obj.put("status", "0");
                obj.put("msg",res);
            }
            return HttpResponse.createInstance(obj);
        }
        if("uploadHttpsKey.json".equals(operation)){
            String res = httpsConfigService.uploadHttpsKey(request);
            JSONObject obj = new JSONObject();
            if(res.equals("success")){
                obj.put("status","1");
                obj.put("msg","上传秘钥成功");
            }else{
                obj.put("status", "0");
                obj.put("msg",res);
            }
            return HttpResponse.createInstance(obj);
        }
        if("submitHttpsConfig.json".equals(operation)){
            // Both fields are cast to String, so they must arrive as JSON strings; a numeric port
            // would fail the cast.
            String httpsAddress = (String)requestBody.get("httpsAddress");
            String httpsPort = (String)requestBody.get("httpsPort");
            // Only null and the empty string are rejected; a value made only of spaces passes
            // through to the service.
            if(httpsAddress == null || "".equals(httpsAddress)){
                JSONObject obj = new JSONObject();
                obj.put("status","0");
                obj.put("msg","Https地址不能为空");
                return HttpResponse.createInstance(obj);
            }
            if(httpsPort == null || "".equals(httpsPort)){
                JSONObject obj = new JSONObject();
                obj.put("status","0");
                obj.put("msg","Https端口不能为空");
                return HttpResponse.createInstance(obj);
            }
            // Automatic setup needs exactly one registered nginx server: none means there is
            // nothing to configure, and several are refused below.
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
            if(null == infoList || infoList.size() < 1){
                JSONObject obj = new JSONObject();
                obj.put("status","0");
                obj.put("msg","检测不到nginx存在");
                return HttpResponse.createInstance(obj);
            }
            if(infoList.size() > 1){
                JSONObject obj = new JSONObject();
                obj.put("status","0");
                obj.put("msg","存在多个nginx，不支持自动配置，请联系管理员手动配置Https");
                return HttpResponse.createInstance(obj);
            }
            JSONObject obj = new JSONObject();
            // A successful result only writes the configuration; the message tells the user that
            // business services and nginx must be restarted before HTTPS takes effect.
            String res = httpsConfigService.submitHttpsConfig(httpsAddress, httpsPort);
            if(res.equals("success")){
                obj.put("status","1");
                obj.put("msg","配置Https成功，请合适时间点手动重启所有业务服务，和nginx，重启后https配置生效");
            }else{
                obj.put("status", "0");
                obj.put("msg",res);
            }
            return HttpResponse.createInstance(obj);
        }
        return null;
    }



}
