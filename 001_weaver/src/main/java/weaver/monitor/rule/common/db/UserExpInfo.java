/*
 * Holds one record as plain fields with unchecked getters and setters, plus public constants for
 * status codes, thresholds and minimum counts; nothing in the class reads the constants, so their
 * meaning is set by the code that compares fields against them.
 */
package weaver.monitor.rule.common.db;

import java.util.Date;
import java.util.List;

public class UserExpInfo {
	
	/**
	 * Status codes run in sequence, not by the numbers in their names: STATUS_OVER_5 is 3 and
	 * STATUS_OVER_10 is 4, so compare against the constants, not the growth factors.
	 */
	public final static int STATUS_INVALID = -1;
	
	public final static int STATUS_VALID = 1;
	
	public final static int STATUS_OVER_2 = 2;
	
	public final static int STATUS_OVER_5 = 3;
	
	public final static int STATUS_OVER_10 = 4;
	
	public final static int STATUS_CONNECT_TIMEOUT = 5;
	
	public final static int STATUS_SOCKET_TIMEOUT = 6;
	
	public final static int STATUS_EMPTY_DATA = 7;
	
	public final static int STATUS_LOW_PDATA = 8;
	
	
	
	/**
	 * Float factors 2, 5 and 10; GROWTH_MAX shares 10 with the suffix of STATUS_OVER_10, but
	 * nothing here links the two.
	 */
	public static final float GROWTH_2 = 2.0f;
	
	public static final float GROWTH_5 = 5.0f;
	
	public static final float GROWTH_MAX = 10.0f;
    
	public static final float EXPTIME_INVALID = 0.0f;
	
	public static final int MIN_VALID_USER_EXP_INFO_COUNT = 300;
	
	public static final int MIN_UNUSUAL_PCOUNT_WHEN_ERROR = 5;
	
	public static final int MIN_VALID_URL_COUNT_IN_5MIN = 5;
	
	public static final int MIN_NOT_LOW_PCOUNT_WHEN_VALID = 3;
	
	public static final int MIN_VALID_PCOUNT_WHEN_CACULATE_EXP = 5;
	
	public static final float MIN_WARN_USER_EXP = 0.3f;
	
	public static final float MIN_ERROR_USER_EXP = 0.3f;
	
	/**
	 * PER_STATUS_ and PSTATUS_ are separate code sets that, like STATUS_INVALID and STATUS_VALID,
	 * use -1 for invalid and 1 for valid or normal.
	 */
	public static final int PER_STATUS_INVALID = -1;
	
	public static final int PER_STATUS_VALID = 1;
	
	public static final int CURRENT_CTYPE = 1;
	
	public static final int PSTATUS_INVALID = -1;
	
	public static final int PSTATUS_UNNORMAL = 0;
	

	public static final int PSTATUS_NORMAL = 1;
	
	private long id;
	
	private Date infoTime;
	
	private float exp;
	
	private float expTime;
	
	private int status;
	
	private int ctype;
	
	private int unusualPCount;
	
	private int totalPCount;
	
	private int lowPCount;
	
	private List<Float> pers;
	
	private List<Integer> perss;
	
	private int pstatus;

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

	public float getExp() {
		return exp;
	}

	public void setExp(float exp) {
		this.exp = exp;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getCtype() {
		return ctype;
	}

	public void setCtype(int ctype) {
		this.ctype = ctype;
	}

	public float getExpTime() {
		return expTime;
	}

	public void setExpTime(float expTime) {
		this.expTime = expTime;
	}

	public List<Float> getPers() {
		return pers;
	}

	/**
	 * Stores the list reference itself, so later changes the caller makes to that list show
	 * through getPers; setPerss does the same.
	 */
	public void setPers(List<Float> pers) {
		this.pers = pers;
	}

	public int getUnusualPCount() {
		return unusualPCount;
	}

	public void setUnusualPCount(int unusualPCount) {
		this.unusualPCount = unusualPCount;
	}

	public int getTotalPCount() {
		return totalPCount;
	}

	public void setTotalPCount(int totalPCount) {
		this.totalPCount = totalPCount;
	}

	public int getLowPCount() {
		return lowPCount;
	}

	public void setLowPCount(int lowPCount) {
		this.lowPCount = lowPCount;
	}

	public List<Integer> getPerss() {
		return perss;
	}

	public void setPerss(List<Integer> perss) {
		this.perss = perss;
	}

	public int getPstatus() {
		return pstatus;
	}

	public void setPstatus(int pstatus) {
		this.pstatus = pstatus;
	}
	

}
