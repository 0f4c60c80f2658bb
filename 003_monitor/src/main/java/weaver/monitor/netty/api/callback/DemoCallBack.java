package weaver.monitor.netty.api.callback;

import weaver.monitor.netty.NettyCallBackBase;

/**
 * Call-back of the example in DemoSendMessage: logs what the master answered.
 */
public class DemoCallBack extends NettyCallBackBase {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean run(Object object) {
        logger.info("客户端接收到服务端返回值:{}", object);
        return true;
    }
}
