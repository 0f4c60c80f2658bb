package weaver.monitor.rule.common.ui.arthas;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.arthas.ArthasPort;
import weaver.monitor.rule.common.mapper.ArthasPortMapper;
import weaver.monitor.util.SpringContextUtil;

/**
 * Process-wide singleton reached through getInstance; it keeps one mapper for all calls.
 */
public class ArthasPortManager {
	
	/**
	 * Holder idiom: the instance is built on the first getInstance call, and JVM class
	 * initialisation makes that thread-safe.
	 */
	private static class ArthasPortManagerHolder
	{
		private static final ArthasPortManager arthasPortManager = new ArthasPortManager();
	}
	
	public static ArthasPortManager getInstance()
	{
		return ArthasPortManagerHolder.arthasPortManager;
	}
	
	
	/**
	 * Looked up once when the singleton is built, so the Spring context must be ready before the
	 * first getInstance call.
	 */
	private ArthasPortMapper arthasPortMapper = SpringContextUtil.getBean(ArthasPortMapper.class);
	
	
	/**
	 * description: returns the arthas port stored for the server.
	 *
	 * @param serverInfo server
	 * @return arthas port of the server, or -1 if none is stored
	 */
	public int getServerArthasPort(ServerInfo serverInfo)
	{
		// The server id is also the primary key of the port record, matching what setPort stores.
		ArthasPort arthasPort = arthasPortMapper.selectById(serverInfo.getId());
		
		
		if (arthasPort == null)
		{
			return -1;
		}
		return arthasPort.getPort();
	}
	
	/**
	 * description: stores the arthas port of the server.
	 *
	 * @param serverInfo server
	 * @param port       arthas port
	 * @return boolean
	 */
	public boolean setPort(ServerInfo serverInfo, int port)
	{
		ArthasPort arthasPort = new ArthasPort(serverInfo.getId(), port);
		
		//update the existing record of the server, otherwise insert one
		Long count = arthasPortMapper.selectCount(new LambdaQueryWrapper<ArthasPort>()
			.eq(ArthasPort::getId, serverInfo.getId()));
		// Returns true only when the update or insert changed at least one row.
		if (count > 0)
		{
			return arthasPortMapper.updateById(arthasPort) > 0;
		}
		else
		{
			return arthasPortMapper.insert(arthasPort) > 0;
		}
	}
}
