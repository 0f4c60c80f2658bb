/*
 * Demo calls to SendMsgProcessor that send a text message to the server, then the same text with a
 * callback object, then a local file without and with a file callback.
 */
package weaver.monitor.netty.api.sendmsg;

import weaver.monitor.netty.api.callback.DemoCallBack;
import weaver.monitor.netty.api.callback.DemoClientFileCallBack;

public class DemoSendMessage {
    /**
     * 向服务端发送消息和文件的示例代码
     */
    public void sendMsgToClient() {
        String param = "查看现在有个客户端注册了？";
        DemoCallBack demoCallBack = new DemoCallBack();

        //发一个字符串消息给服务端
        SendMsgProcessor.getInstance().sendDataToServer(null, null, param);

        //四参数重载：param作为action，demoCallBack作为消息体
        SendMsgProcessor.getInstance().sendDataToServer(null, null, param, demoCallBack);

        String filePath = "D:\\myqqfile\\mobile.log.rar";
        DemoClientFileCallBack demoFileCallBack = new DemoClientFileCallBack();

        // 发一个文件给服务端，不需要回调函数
        SendMsgProcessor.getInstance().sendFileToServer(filePath);
        // 发一个文件给服务端，需要回调函数
        SendMsgProcessor.getInstance().sendFileToServer(filePath, demoFileCallBack);

    }

}
