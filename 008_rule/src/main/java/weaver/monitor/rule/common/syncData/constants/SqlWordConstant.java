/*
 * Keeps a static list of upper-case SQL keywords for split-database sync. The list is built when
 * the class loads and rebuilt by loadPage, which also appends comma-separated extra words read
 * from the split.db.common.keywords property.
 */
package weaver.monitor.rule.common.syncData.constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import weaver.monitor.rule.common.ui.conf.split.SplitConfigManager;

/**
 * 拆库同步 存储关键字
 */
public class SqlWordConstant {
	/**
	 * Public and non-final; loadPage swaps in a fresh list, so a caller holding an old reference
	 * keeps the old contents.
	 */
	public static List<String> SQL_WORD;
	static {
		loadPage();
	}

	public static void loadPage() {
		// Double-brace initialisation: an anonymous ArrayList subclass whose initializer adds the
		// fixed words, then the configured extras, with no trimming or de-duplication.
		SQL_WORD = new ArrayList<String>(){{
			add("RANK");
			add("ASC");
			add("COMMENT");
			add("USER");
			add("ORDER");
			add("CHECK");
			add("DATE");
			add("DESC");
			add("FROM");
			add("INCREMENT");
			add("INDEX");
			add("LEVEL");
			add("MODE");
			add("NUMBER");
			add("ONLINE");
			add("OPTION");
			add("RESOURCE");
			add("ROWID");
			add("ROW");
			add("SIZE");
			add("START");
			add("TABLE");
			add("TOTAL");
			add("TO");
			add("UID");
			add("VIEW");
			add("CURRENT_TIMESTAMP");
			add("EXTERNAL");
			add("FUNCTION");
			add("KEY");
			add("LEFT");
			add("MERGE");
			add("OPEN");
			add("OUTER");
			add("PERCENT");
			add("PRECISION");
			add("READ");
			add("RIGHT");
			add("SCHEMA");
			add("TOP");
			add("PLAN");
			add("RULE");
			add("LINK");
			add("ARRAY");
			add("LIST");
			add("RN");
			add("CONTEXT");
			add("INTERVAL");
			add("REPEAT");
			add("ADMIN");
			add("CALL");
			add("VERIFY");
			add("END");
			add("DOMAIN");
			// 追加配置中的额外关键字（逗号分隔）
			addAll(new ArrayList(Arrays.asList(SplitConfigManager.getProp(
					"split.db.common.keywords", "").split(","))));
		}};
	}
}
