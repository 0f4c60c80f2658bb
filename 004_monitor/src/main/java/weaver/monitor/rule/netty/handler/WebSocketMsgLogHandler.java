/*
 * Accepts a remote log-message packet and returns true without reading or acting on its body.
 */
package weaver.monitor.rule.netty.handler;

import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.rule.common.cluster.RcBaseService;

/**远程消息记录log处理器**/
public class WebSocketMsgLogHandler extends RcBaseService implements BasePacketHandler
{
    @Override
    public Object run(DataPacket message)
    {
        return true;
    }

}
