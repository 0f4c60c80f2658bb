/*
 * Holds one sample of JVM memory and garbage-collection figures: committed and used sizes per
 * area, metaspace sizes, GC counts and times, and the sample time in milliseconds. mapToMemInfo
 * builds an instance from a map whose keys may be lowercase or capitalized. It tries the lowercase
 * names first and falls back to the capitalized names when that pass throws. getLongValue is a
 * separate tolerant long reader that mapToMemInfo does not call.
 */
package weaver.monitor.robot.core.entity;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections.MapUtils;

/**
 * 
 * @ClassName: MemInfo
 * @Description: 内存信息实体
 *
 */
public class MemInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 当前时间
	 */
	private long currentTime = 0l;

	/**
	 * 新生代大小
	 */
	private long SCommitted = 0l;

	/**
	 * 新生代已使用
	 */
	private long SUsed = 0l;

	/**
	 * eden大小
	 */
	private long ECommitted = 0l;

	/**
	 * eden已使用
	 */
	private long EUsed = 0l;

	/**
	 * 老年代大小
	 */
	private long TCommitted = 0l;

	/**
	 * 老年代已使用
	 */
	private long TUsed = 0l;

	/**
	 * 永久代大小
	 */
	private long PCommitted = 0l;

	/**
	 * 永久代已使用
	 */
	private long PUsed = 0l;

	/**
	 * minor gc
	 */
	private long YGC = 0l;

	/**
	 * minor gc
	 */
	private long YGCT = 0l;

	/**
	 * full gc
	 */
	private long FGC = 0l;

	/**
	 * full gc
	 */
	private long FGCT = 0l;

	/**
	 * mapToMemInfo never sets this field, so objects built from a map keep 0 here.
	 */
	private int ctype = 0;

	/**
	 * metaspace大小
	 */
	private long mc = 0l;

	/**
	 * metaspace已使用
	 */
	private long mu = 0l;

	/**
	 * Only the lowercase pass of mapToMemInfo sets this field, and only when the map has a
	 * non-null "mc". Otherwise it stays 0.
	 */
	public long getMc() {
		return mc;
	}

	public void setMc(long mc) {
		this.mc = mc;
	}

	public long getMu() {
		return mu;
	}

	public void setMu(long mu) {
		this.mu = mu;
	}

	public long getSCommitted() {
		return SCommitted;
	}

	public void setSCommitted(long committed) {
		SCommitted = committed;
	}

	public long getSUsed() {
		return SUsed;
	}

	public void setSUsed(long used) {
		SUsed = used;
	}

	public long getECommitted() {
		return ECommitted;
	}

	public void setECommitted(long committed) {
		ECommitted = committed;
	}

	public long getEUsed() {
		return EUsed;
	}

	public void setEUsed(long used) {
		EUsed = used;
	}

	public long getTCommitted() {
		return TCommitted;
	}

	public void setTCommitted(long committed) {
		TCommitted = committed;
	}

	public long getTUsed() {
		return TUsed;
	}

	public void setTUsed(long used) {
		TUsed = used;
	}

	public long getPCommitted() {
		return PCommitted;
	}

	public void setPCommitted(long committed) {
		PCommitted = committed;
	}

	public long getPUsed() {
		return PUsed;
	}

	public void setPUsed(long used) {
		PUsed = used;
	}

	public long getYGC() {
		return YGC;
	}

	public void setYGC(long ygc) {
		YGC = ygc;
	}

	public long getYGCT() {
		return YGCT;
	}

	public void setYGCT(long ygct) {
		YGCT = ygct;
	}

	public long getFGC() {
		return FGC;
	}

	public void setFGC(long fgc) {
		FGC = fgc;
	}

	public long getFGCT() {
		return FGCT;
	}

	public void setFGCT(long fgct) {
		FGCT = fgct;
	}

	public long getCurrentTime() {
		return currentTime;
	}

	public void setCurrentTime(long currentTime) {
		this.currentTime = currentTime;
	}

	public int getCtype() {
		return ctype;
	}

	public void setCtype(int ctype) {
		this.ctype = ctype;
	}

	@Override
	public String toString() {
		// mc and mu are left out, so the metaspace values never appear in this output.
		return "MemInfo [currentTime=" + currentTime + ", SCommitted=" + SCommitted + ", SUsed=" + SUsed
				+ ", ECommitted=" + ECommitted + ", EUsed=" + EUsed + ", TCommitted=" + TCommitted + ", TUsed=" + TUsed
				+ ", PCommitted=" + PCommitted + ", PUsed=" + PUsed + ", YGC=" + YGC + ", YGCT=" + YGCT + ", FGC="
				+ FGC + ", FGCT=" + FGCT + ", ctype=" + ctype + "]";
	}

	/**
	 * 将map转换为MemInfo, 小写键失败时改用大写键
	 * @param map
	 * @return MemInfo
	 *
	 */
	public static MemInfo mapToMemInfo(Map map) {
		MemInfo memInfo = new MemInfo();
		// The time text must match this pattern exactly and is read in the JVM's default time
		// zone. The formatter is local to the call, so no SimpleDateFormat, which is not
		// thread-safe, is shared between threads.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			// MapUtils.getLong yields null when "fgc" is missing or not numeric. Unboxing that
			// null into setFGC throws a NullPointerException, which moves the whole conversion to
			// the capitalized branch. For example, {"FGC":3,"YGC":10} ends with FGC 3 and YGC 10.
			// The other lines use getLongValue, which gives 0 for a missing key instead of
			// throwing.
			memInfo.setFGC(MapUtils.getLong(map, "fgc"));
			memInfo.setEUsed(MapUtils.getLongValue(map, "eused"));
			memInfo.setYGCT(MapUtils.getLongValue(map, "ygct"));
			memInfo.setTUsed(MapUtils.getLongValue(map, "tused"));
			memInfo.setPCommitted(MapUtils.getLongValue(map, "pcommitted"));
			memInfo.setPUsed(MapUtils.getLongValue(map, "pused"));
			memInfo.setTCommitted(MapUtils.getLongValue(map, "tcommitted"));
			memInfo.setECommitted(MapUtils.getLongValue(map, "ecommitted"));

			try {
				// A missing or unparsable currentTime is swallowed, which leaves the time at 0
				// without affecting the other fields.
				memInfo.setCurrentTime(simpleDateFormat.parse(map.get("currentTime").toString()).getTime());
			} catch (Exception e) {

			}

			memInfo.setYGC(MapUtils.getLongValue(map, "ygc"));
			memInfo.setSCommitted(MapUtils.getLongValue(map, "scommitted"));
			memInfo.setSUsed(MapUtils.getLongValue(map, "sused"));
			memInfo.setFGCT(MapUtils.getLongValue(map, "fgct"));

			// Metaspace figures are read only when "mc" is present. "mu" is read along with it,
			// and becomes 0 if absent.
			if (map.get("mc") != null) {
				memInfo.setMc(MapUtils.getLongValue(map, "mc"));
				memInfo.setMu(MapUtils.getLongValue(map, "mu"));
			}
		} catch (Exception e) {
			// Every field is read again under its capitalized name, with 0 for any missing key. mc
			// and mu are not read in this branch. A null map also ends up here and yields an
			// object whose counters are all 0.
			memInfo.setFGC(MapUtils.getLongValue(map, "FGC"));
			memInfo.setEUsed(MapUtils.getLongValue(map, "EUsed"));
			memInfo.setYGCT(MapUtils.getLongValue(map, "YGCT"));
			memInfo.setTUsed(MapUtils.getLongValue(map, "TUsed"));
			memInfo.setPCommitted(MapUtils.getLongValue(map, "PCommitted"));
			memInfo.setPUsed(MapUtils.getLongValue(map, "PUsed"));
			memInfo.setTCommitted(MapUtils.getLongValue(map, "TCommitted"));
			memInfo.setECommitted(MapUtils.getLongValue(map, "ECommitted"));

			try {
				memInfo.setCurrentTime(simpleDateFormat.parse(map.get("currentTime").toString()).getTime());
			} catch (Exception e1) {
			}

			memInfo.setYGC(MapUtils.getLongValue(map, "YGC"));
			memInfo.setSCommitted(MapUtils.getLongValue(map, "SCommitted"));
			memInfo.setSUsed(MapUtils.getLongValue(map, "SUsed"));
			memInfo.setFGCT(MapUtils.getLongValue(map, "FGCT"));
		}

		
		return memInfo;
	}
	
	/**
	 * 取map中key对应的long值, 缺失或无法解析时返回0
	 * @param map
	 * @param key
	 * @return long
	 *
	 */
	public static long getLongValue(Map<String, Object> map, String key) {
		// A null map, missing key or null value gives 0 through the empty Optional. Otherwise the
		// value's toString is parsed: "42" and 42 both give 42. "4.2" or " 42" throw
		// NumberFormatException, which is caught and also gives 0.
		try {
			return Optional.ofNullable(map).map(m -> m.get(key)).map(Object::toString).map(Long::parseLong).orElse(0l);
		}catch (NumberFormatException ex) {
			return 0l;
		}

	}
}
