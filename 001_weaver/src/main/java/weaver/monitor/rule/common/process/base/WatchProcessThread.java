/*
 * Runs an external Process under a time limit from a daemon thread. watch() swaps a non-positive
 * timeout for the ten-second default and starts the thread. run() checks exitValue() every two
 * seconds and treats IllegalThreadStateException as "still running". It stops once the process
 * exits, or destroys it once the time since run() began exceeds the timeout.
 */
package weaver.monitor.rule.common.process.base;

import weaver.monitor.log.Logger;

public class WatchProcessThread implements Runnable {
	
	private static final Logger logger = Logger.getLogger(WatchProcessThread.class);
	
	private static final long INTERVAL = 2000;
	public static final long DEFAULT_TIMEOUT = 10*1000L;	// 默认的超时时间10s
	
	private Process process = null;
	private long timeout = 0;
	private long startTime = 0;
	private String msg = null;
	
	public WatchProcessThread(Process process, long timeout,String msg){
		this.process = process;
		this.timeout = timeout;
		this.msg = msg;
	}
	
	public void setProcess(Process process){
		this.process = process;
	}
	@Override
	public void run() {
		try{
			this.startTime = System.currentTimeMillis();
			while(process != null){
				Thread.sleep(INTERVAL);
				try{
					// exitValue() throws while the process is alive, so reaching the next line
					// means it has already exited.
					process.exitValue();
					process = null;
				}
				catch(IllegalThreadStateException e){
					// 还在运行
					if(System.currentTimeMillis()-startTime > timeout){
						logger.warn("外部进程("+msg+")执行超时，强制终止...");
						process.destroy();
						process = null;
					}
				}
			}
		}
		catch(Throwable t){
			t.printStackTrace();
		}
	}

	/**
	 * 
	 * @param process
	 * @param timeout 超时时长
	 * @param msg 超时提示信息
	 */
	public static void watch(Process process, long timeout,String msg){
		if(timeout <= 0){
			timeout = DEFAULT_TIMEOUT;
		}
		Thread t = new Thread(new WatchProcessThread(process,timeout,msg));
		t.setDaemon(true);
		t.start();
	}
}
