/*
 * Holds PostgreSQL SQL that installs a PL/pgSQL function checking server compatibility settings,
 * plus the query that calls it. POSTGRES_CHECK_ARGS has to run first, because CHECK_ARGS only
 * selects from the function it creates, and CREATE OR REPLACE lets that install step be repeated
 * without error. The function returns one row per setting with its name, a status and a note, and
 * the caller reads those rows through CHECK_ARGS.
 */
package weaver.monitor.rule.common.commondetect.constant.database;

/**
 * A row passes with args_status 0 and note 'true' when the setting equals its expected value, and
 * fails with status 1 and a message naming the required value. vb_exclude_reserved_words is the
 * exception: it passes when 'body', 'separator' and 'image' each occur anywhere in the value
 * through position(), so 'image,body,separator,extra' also passes, in any order.
 */
public class PostgreParam {
	/**
	 * Throws so the constants holder is never instantiated, even when the private constructor is
	 * reached by reflection.
	 */
	private PostgreParam() {
		throw new IllegalStateException("Utility class");
	}

	/**
	 * Each setting is read by left-joining a one-row default onto pg_settings, so a server without
	 * that parameter gets the default and passes; with no compatible_db, c_compatible_db becomes
	 * 'none' and its row returns status 0. exclude_reserved_words also falls back to 'enckey' on
	 * an empty string. grammar is read only if pg_atlasdb_config exists and pg_attribute holds at
	 * least two columns named configkey or configvalue, defaulting to 'postgres' when the key row
	 * is missing; that branch adds an eighth row, and while c_grammar stays null the function
	 * returns seven rows.
	 */
	public static final String POSTGRES_CHECK_ARGS = "CREATE OR REPLACE FUNCTION POSTGRES_CHECK_ARGS()\n" +
			"RETURNS TABLE (args_name varchar(50), args_status int, args_note varchar(500)) AS\n" +
			"$$\n" +
			"DECLARE c_char_default_type VARCHAR(50);\n" +
			"c_compatible_db VARCHAR(50);\n" +
			"c_sql_compatibility VARCHAR(50);\n" +
			"c_nls_length_semantics VARCHAR(50);\n" +
			"c_grammar VARCHAR(50);\n" +
			"c_database_mode VARCHAR(50);\n" +
			"c_vb_exclude_reserved_words varchar(50);\n" +
			"c_exclude_reserved_words varchar(50);\n" +
			"c_ora_input_emptystr_isnull varchar(50);\n" +
			"BEGIN\n" +
			"    select coalesce(b.setting,a.setting) INTO c_compatible_db from (select 'compatible_db'::text as name,'none'::text as setting) a left join pg_settings b on a.name = b.name WHERE a.name = 'compatible_db';\n" +
			"    select coalesce(b.setting,a.setting) INTO c_sql_compatibility from (select 'sql_compatibility'::text as name,'PG'::text as setting) a left join pg_settings b on a.name = b.name WHERE a.name = 'sql_compatibility';\n" +
			"    select coalesce(b.setting,a.setting) INTO c_nls_length_semantics from (select 'nls_length_semantics'::text as name,'char'::text as setting) a left join pg_settings b on a.name = b.name WHERE a.name = 'nls_length_semantics';\n" +
			"    select coalesce(b.setting,a.setting) INTO c_database_mode from (select 'database_mode'::text as name,'pg'::text as setting) a left join pg_settings b on a.name = b.name WHERE a.name = 'database_mode';\n" +
			"    select coalesce(b.setting,a.setting) INTO c_vb_exclude_reserved_words from (select 'vb_exclude_reserved_words'::text as name,'body,separator,image'::text as setting) a left join pg_settings b on a.name = b.name WHERE a.name = 'vb_exclude_reserved_words';\n" +
			"    select case when (length(b.setting)=0 or b.setting is null) then a.setting else b.setting end INTO c_exclude_reserved_words from (select 'exclude_reserved_words'::text as name,'enckey'::text as setting) a left join pg_settings b on a.name = b.name WHERE a.name = 'exclude_reserved_words';\n" +
			"    select coalesce(b.setting,a.setting) INTO c_ora_input_emptystr_isnull from (select 'ora_input_emptystr_isnull'::text as name,'off'::text as setting) a left join pg_settings b on a.name = b.name WHERE a.name = 'ora_input_emptystr_isnull';\n" +
			"\n" +
			"\tIF EXISTS(SELECT 1 FROM pg_class WHERE relname = 'pg_atlasdb_config') THEN\n" +
			"\t\tIF (select count(attname) from pg_attribute where attname in('configkey','configvalue'))>=2 THEN \n" +
			"\t\t\tselect coalesce(b.configvalue,a.configvalue) INTO c_grammar from (select 'grammar'::text as configkey,'postgres'::text as configvalue) a left join pg_atlasdb_config b on a.configkey = b.configkey WHERE a.configkey = 'grammar';\n" +
			"\t\tEND IF;\n" +
			"\tEND IF;\n" +
			"\n" +
			"\tIF (c_grammar is not null) THEN \n" +
			"    RETURN QUERY \n" +
			"\t\tselect 'compatible_db'::varchar(50) as args_name,case when c_compatible_db='none' then 0::int else 1::int end as args_status,case when c_compatible_db='none' then 'true'::varchar(500) else 'compatible_db needs to be set none!'::varchar(500) end union all\n" +
			"\t\tselect 'sql_compatibility'::varchar(50) as args_name,case when c_sql_compatibility='PG' then 0::int else 1::int end as args_status,case when c_sql_compatibility='PG' then 'true'::varchar(500) else 'sql_compatibility needs to be set PG!'::varchar(500) end union all\n" +
			"\t\tselect 'nls_length_semantics'::varchar(50) as args_name,case when c_nls_length_semantics='char' then 0::int else 1::int end as args_status,case when c_nls_length_semantics='char' then 'true'::varchar(500) else 'nls_length_semantics needs to be set char!'::varchar(500) end union all\n" +
			"\t\tselect 'database_mode'::varchar(50) as args_name,case when c_database_mode='pg' then 0::int else 1::int end as args_status,case when c_database_mode='pg' then 'true'::varchar(500) else 'database_mode needs to be set pg!'::varchar(500) end union all\n" +
			"\t\tselect 'vb_exclude_reserved_words'::varchar(50) as args_name,case when position('body' in c_vb_exclude_reserved_words) >0 and position('separator' in c_vb_exclude_reserved_words) >0 and position('image' in c_vb_exclude_reserved_words) >0 then 0::int else 1::int end as args_status,case when position('body' in c_vb_exclude_reserved_words) >0 and position('separator' in c_vb_exclude_reserved_words) >0 and position('image' in c_vb_exclude_reserved_words) >0  then 'true'::varchar(500) else 'vb_exclude_reserved_words needs to be set body,separator,image!'::varchar(500) end union all\n" +
			"\t\tselect 'exclude_reserved_words'::varchar(50) as args_name,case when c_exclude_reserved_words='enckey' then 0::int else 1::int end as args_status,case when c_exclude_reserved_words='enckey' then 'true'::varchar(500) else 'exclude_reserved_words needs to be set enckey!'::varchar(500) end union all\n" +
			"\t\tselect 'ora_input_emptystr_isnull'::varchar(50) as args_name,case when c_ora_input_emptystr_isnull='off' then 0::int else 1::int end as args_status,case when c_ora_input_emptystr_isnull='off' then 'true'::varchar(500) else 'ora_input_emptystr_isnull needs to be set off!'::varchar(500) end union all\n" +
			"\t\tselect 'grammar'::varchar(50) as args_name,case when c_grammar='postgres' then 0::int else 1::int end as args_status,case when c_grammar='postgres' then 'true'::varchar(500) else 'grammar needs to be set postgres!'::varchar(500) end;\n" +
			"\tELSE\n" +
			"\tRETURN QUERY \n" +
			"\t\tselect 'compatible_db'::varchar(50) as args_name,case when c_compatible_db='none' then 0::int else 1::int end as args_status,case when c_compatible_db='none' then 'true'::varchar(500) else 'compatible_db needs to be set none!'::varchar(500) end union all\n" +
			"\t\tselect 'sql_compatibility'::varchar(50) as args_name,case when c_sql_compatibility='PG' then 0::int else 1::int end as args_status,case when c_sql_compatibility='PG' then 'true'::varchar(500) else 'sql_compatibility needs to be set PG!'::varchar(500) end union all\n" +
			"\t\tselect 'nls_length_semantics'::varchar(50) as args_name,case when c_nls_length_semantics='char' then 0::int else 1::int end as args_status,case when c_nls_length_semantics='char' then 'true'::varchar(500) else 'nls_length_semantics needs to be set char!'::varchar(500) end union all\n" +
			"\t\tselect 'database_mode'::varchar(50) as args_name,case when c_database_mode='pg' then 0::int else 1::int end as args_status,case when c_database_mode='pg' then 'true'::varchar(500) else 'database_mode needs to be set pg!'::varchar(500) end union all\n" +
			"\t\tselect 'vb_exclude_reserved_words'::varchar(50) as args_name,case when position('body' in c_vb_exclude_reserved_words) >0 and position('separator' in c_vb_exclude_reserved_words) >0 and position('image' in c_vb_exclude_reserved_words) >0  then 0::int else 1::int end as args_status,case when position('body' in c_vb_exclude_reserved_words) >0 and position('separator' in c_vb_exclude_reserved_words) >0 and position('image' in c_vb_exclude_reserved_words) >0  then 'true'::varchar(500) else 'vb_exclude_reserved_words needs to be set body,separator,image!'::varchar(500) end union all\n" +
			"\t\tselect 'exclude_reserved_words'::varchar(50) as args_name,case when c_exclude_reserved_words='enckey' then 0::int else 1::int end as args_status,case when c_exclude_reserved_words='enckey' then 'true'::varchar(500) else 'exclude_reserved_words needs to be set enckey!'::varchar(500) end union all\n" +
			"\t\tselect 'ora_input_emptystr_isnull'::varchar(50) as args_name,case when c_ora_input_emptystr_isnull='off' then 0::int else 1::int end as args_status,case when c_ora_input_emptystr_isnull='off' then 'true'::varchar(500) else 'ora_input_emptystr_isnull needs to be set off!'::varchar(500) end;\n" +
			"\tEND IF;\n" +
			"END;\n" +
			"$$\n" +
			"LANGUAGE plpgsql;";

	/**
	 * Runs the installed function and returns its seven or eight rows of args_name, args_status
	 * and args_note; it errors if POSTGRES_CHECK_ARGS has not yet been executed on that database.
	 */
	public static final String CHECK_ARGS = "select *from POSTGRES_CHECK_ARGS()";

}
