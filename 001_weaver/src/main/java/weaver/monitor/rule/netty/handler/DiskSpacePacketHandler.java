package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSON;

import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.rule.common.entity.EntityDisk;
import weaver.monitor.rule.common.mapper.EntityDiskMapper;
import weaver.monitor.util.SpringContextUtil;

/**
 * A robot's disks (shellPath, total, used, unused in MB): entity_disk rows for the robot's ip.
 */
public class DiskSpacePacketHandler implements BasePacketHandler {
    @Override
    public Object run(DataPacket message) {
        SpringContextUtil.getBean(EntityDiskMapper.class).batchInsert(JSON.parseArray(JSON.toJSONString(message.getBody()), EntityDisk.class), message.getIp());
        return null;
    }
}
