/*
 * Routes two actions, package upload and server attachment, to ASMService and wraps the outcome in
 * an HttpResponse; any other action returns null.
 */
package weaver.monitor.rule.common.ui.control;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.ASMService;
import weaver.monitor.vo.input.AttachServerListIptVO;
import weaver.monitor.vo.input.SystemViewIptVO;

public class ASMControl extends BaseControl {

    /**
     * One ASMService is created per controller instance and reused across its requests.
     */
    private ASMService asmService = new ASMService();


    @Override
    public Object doPost(String action, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestbody) {
        if ("updateASMPackage.json".equals(action)) {
            SystemViewIptVO systemViewIptVO = JSONObject.parseObject(JSONObject.toJSONString(requestbody), SystemViewIptVO.class);
            // The service reports success with a null or empty string and failure with a message,
            // which is passed to failed.
            String result = asmService.updateASMPackage(request,1);
            if(!StringUtils.isNotEmpty(result)){
                return HttpResponse.createInstance("上传成功");
            }else{
                return failed(result);
            }
        }else if("attachServerList.json".equals(action)){
            // The request body map is serialised to JSON and parsed again so fastjson can bind it
            // to the input VO.
            AttachServerListIptVO attachServerListIptVO = JSONObject.parseObject(JSONObject.toJSONString(requestbody), AttachServerListIptVO.class);
            // The attach flag in the body decides between adding and removing the listed servers.
            if(attachServerListIptVO.getAttach()){
                return HttpResponse.createInstance(asmService.attachServerList(attachServerListIptVO));
            }else{
                return HttpResponse.createInstance(asmService.removeServerList(attachServerListIptVO));
            }
        }
        return null;
    }

}
