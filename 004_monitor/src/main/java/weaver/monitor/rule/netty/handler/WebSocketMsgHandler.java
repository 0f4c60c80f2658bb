/*
 * Handles a remote packet by converting its JSON body into a WSMsgBody and sending it through
 * WebSocketUtil to the page named in targetPage; conversion may rebuild the body from a registered
 * task and attaches server details first.
 */
package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.rule.common.cluster.RcBaseService;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.util.Util;

/**远程消息处理器**/
public class WebSocketMsgHandler extends RcBaseService implements BasePacketHandler
{
    @Override
    public Object run(DataPacket message)
    {
        // The packet body must already be a JSONObject, or this cast throws.
        JSONObject msgResult = (JSONObject)message.getBody();
        String targetPage = msgResult.getString("targetPage");
        WSMsgBody wsMsgBody = convertWsMsgBogy(msgResult);

        new WebSocketUtil().send(wsMsgBody, targetPage, 0);

        return true;
    }

    public WSMsgBody convertWsMsgBogy(JSONObject json){
        WSMsgBody wsMsgBody =JSONObject.parseObject(json.toJSONString(),WSMsgBody.class);
        String taskId=wsMsgBody.getTaskId();
        // Read before any rebuild, so server info is still attached to a task-based body.
        String serverId=wsMsgBody.getServerId();
        //获取task重置wsmegbody信息，进度，详情
        if(!Util.isBlank(taskId)){
            if(TaskManager.getInstance().getAllTaskId().contains(taskId)){
                // A new body carries only the task id and currentContent.
                wsMsgBody=new WSMsgBody(taskId,json.getString("currentContent"));
            }
        }
        //重新拼装wsmegbody的server信息，名称，地址，端口
        try {
            if(!Util.isBlank(serverId)){
                // An empty lookup result throws here; it is caught and the body is sent without
                // server info.
                wsMsgBody.addServerInfo(new UpServerInfoManager().getServerInfosByID(serverId).get(0));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // Reapplies the body's own operation and content.
        wsMsgBody.change(wsMsgBody.getCurrentOperation(),wsMsgBody.getCurrentContent());
        return wsMsgBody;
    }

}
