/*
 * Handles a packet by asking SyncServerIdService to sync server information for the sender's IP
 * after 3000 ms, and always returns null.
 */
package weaver.monitor.rule.netty.handler;

import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.rule.common.cluster.SyncServerIdService;

/**
 * 收到消息后延迟触发该IP的服务器信息同步
 */
public class TriggerSyncServerInfoHandler implements BasePacketHandler {
	@Override
	public Object run(DataPacket message) {
		String ip = message.getIp();
		SyncServerIdService.deferredSync(ip,3000L);
		return null;
	}
}
