/*
 * Each constant is a distinct power of two, so one int can carry any mix of the four flags. For
 * example, groupOperate(DOMAIN, TITLE) gives 1 | 4 = 5, and each test checks for a nonzero AND.
 */
package weaver.monitor.robot.upgrade.frontend.constant;

/**
 * Bit flags combined with groupOperate and tested with isOperate.
 */
public class OperateType {
	public static final int DOMAIN 			= 1;
	public static final int SECONDURL 		= 1 << 1;
	public static final int TITLE 			= 1 << 2;
	public static final int WX	 			= 1 << 3;
	
	/**
	 * True when any bit of operate is set in x, so a combined mask passes even if only one of its
	 * flags is present.
	 */
	public static boolean isOperate(int x, int operate){
		return (x & operate) > 0;
	}
	
	public static boolean isDomain(int x){
		return (x & DOMAIN) > 0;
	}
	
	public static boolean isSecondUrl(int x){
		return (x & SECONDURL) > 0;
	}
	
	public static boolean isTitle(int x){
		return (x & TITLE) > 0;
	}
	
	public static boolean isWx(int x){
		return (x & WX) > 0;
	}
	
	public static int groupOperate(int...operates) {
		int result = 0;
		for(int operate : operates) {
			result |= operate;
		}
		return result;
	}
}
