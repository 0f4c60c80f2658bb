package weaver.monitor.rule.common.syncData.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 数据库类型
 * <p>
 * One instance per lower-case name (mysql, oracle, sqlserver, dm, oscar, postgresql, ...). The
 * sync code compares a type both with another DbType and with a type name, so equals accepts
 * either, ignoring case.
 */
public final class DbType {
	private static final Map<String, DbType> TYPES = new ConcurrentHashMap<>();

	public static final DbType mysql = of("mysql");

	private final String name;

	private DbType(String name) {
		this.name = name;
	}

	/**
	 * The type of the given name (case does not matter); unknown names get a type of their own.
	 */
	public static DbType of(String name) {
		if (name == null) {
			return null;
		}
		return TYPES.computeIfAbsent(name.toLowerCase(), DbType::new);
	}

	public String name() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o instanceof DbType) return name.equals(((DbType) o).name);
		if (o instanceof CharSequence) return name.equalsIgnoreCase(o.toString());
		return false;
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
