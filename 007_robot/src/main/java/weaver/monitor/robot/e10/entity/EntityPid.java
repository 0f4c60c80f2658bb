package weaver.monitor.robot.e10.entity;

/**
 * Both ids are int and read 0 until set, so callers cannot tell 0 from unset.
 */
public class EntityPid {
	private int pid;
	private int watchDogPid;
	
	/**
	 * @return pid
	 */
	public int getPid() {
		return pid;
	}
	/**
	 * @param pid pid
	 */
	public void setPid(int pid) {
		this.pid = pid;
	}
	/**
	 * @return watchDogPid
	 */
	public int getWatchDogPid() {
		return watchDogPid;
	}
	/**
	 * @param watchDogPid watchDogPid
	 */
	public void setWatchDogPid(int watchDogPid) {
		this.watchDogPid = watchDogPid;
	}
	
}
