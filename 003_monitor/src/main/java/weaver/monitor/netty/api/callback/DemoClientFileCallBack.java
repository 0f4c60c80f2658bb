package weaver.monitor.netty.api.callback;

import java.util.Map;

import weaver.monitor.netty.NettyCallBackBase;

/**
 * File call-back of the example in DemoSendMessage: logs the file that was sent.
 */
public class DemoClientFileCallBack extends NettyCallBackBase {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean run(Object object) {
        Map<String, Object> paramMap = (Map<String, Object>) object;
        logger.info("客户端文件已发送:{}", paramMap.get("file"));
        return true;
    }
}
