/*
 * Runs a one-time background initialization of the per-server arthas ports. Loading the class
 * starts a thread that waits and then calls ArthasTools.exampleInitializeArthasPort, while process
 * itself does nothing.
 */
package weaver.monitor.rule.common.ui.arthas;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.template.SimpleScheduleExecutableTemplate;

public class InitializationArthasPort extends SimpleScheduleExecutableTemplate {

	private final static Logger logger = Logger.getLogger(InitializationArthasPort.class);

	static
	{
		//run asynchronously
		new Thread(InitializationArthasPort::init).start();

	}
	
	@Override
	public void process()
	{

	}
	
	/**
	 * description: initializes the arthas port of each server
	 */
	public static boolean init()
	{
		// Any Throwable, including an interrupt during the sleep, is printed and turned into a
		// false result.
		try
		{
			// wait two minutes before initializing
			Thread.sleep(120000);
			
			logger.info("\u5f00\u59cb\u521d\u59cb\u5316\u5404\u670d\u52a1\u5bf9\u5e94\u7684arthas\u7aef\u53e3");
			new ArthasTools().exampleInitializeArthasPort();
			logger.info("\u521d\u59cb\u5316\u5404\u670d\u52a1\u5bf9\u5e94\u7684arthas\u7aef\u53e3\u7ed3\u675f");
			
			return true;
		}
		catch (Throwable throwable)
		{
			throwable.printStackTrace();
		}
		
		return false;
	}
	
}
