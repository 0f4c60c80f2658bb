/*
 * Plain bean holding one snapshot of thread figures taken at infoTime: user, weaver, idle and
 * total thread counts plus a deadlock count. It has only getters and setters, so it computes
 * nothing and checks nothing about how the counts relate to each other.
 */
package weaver.monitor.rule.common.db;

import java.util.Date;

/**
* 
* @ClassName: ConcurrentInfo 
* @Description: 并发信息
*
*/
public class ConcurrentInfo{
	
	/**
	 * The id is never assigned inside this class and stays 0 until setId is called.
	 */
	private long id;
	/**
	 * 信息获取的时间
	 */
	private Date infoTime;
	/**
	 * 用户线程数
	 */
	private int userThreadCount;
	/**
	 * weaver线程数
	 */
	private int weaverThreadCount;
	/**
	 * 空闲线程数
	 */
	private int idleThreadCount;
	/**
	 * 死锁数
	 */
	private int deadlockCount;
	
	/**
	 * 线程总数
	 */
	private int threadCount;
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public Date getInfoTime() {
		return infoTime;
	}
	public void setInfoTime(Date infoTime) {
		this.infoTime = infoTime;
	}
	public int getUserThreadCount() {
		return userThreadCount;
	}
	public void setUserThreadCount(int userThreadCount) {
		this.userThreadCount = userThreadCount;
	}
	public int getWeaverThreadCount() {
		return weaverThreadCount;
	}
	public void setWeaverThreadCount(int weaverThreadCount) {
		this.weaverThreadCount = weaverThreadCount;
	}
	public int getThreadCount() {
		return threadCount;
	}
	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}
	public int getIdleThreadCount() {
		return idleThreadCount;
	}
	public void setIdleThreadCount(int idleThreadCount) {
		this.idleThreadCount = idleThreadCount;
	}
	public int getDeadlockCount() {
		return deadlockCount;
	}
	public void setDeadlockCount(int deadlockCount) {
		this.deadlockCount = deadlockCount;
	}
	
}
