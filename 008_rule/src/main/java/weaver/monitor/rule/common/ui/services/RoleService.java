/*
 * Manages users and roles stored in the user, role and permission_url tables, creating those
 * tables when the class first loads. Roles are linked to users by name: a user's roleid text holds
 * role names, which hasRole compares against each role's name column. The comma-separated
 * permission strings of the matching roles are merged into one set. Login names and passwords pass
 * through RsaUtil.doFinal, and passwords are then MD5-hashed with a fixed suffix before storage.
 * checkUserPaw compares the given password to the stored value directly, so callers must pass it
 * in that hashed form.
 */
package weaver.monitor.rule.common.ui.services;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.PlatformDBType;
import weaver.monitor.core.PlatformDBHelper;
import weaver.monitor.util.RsaUtil;
import weaver.monitor.util.SpringContextUtil;

public class RoleService {

	/**
	 * Shared by all instances and fetched once when the class loads, before the static block below
	 * uses it.
	 */
	private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

	static {
		// The CREATE statements run in order inside one try, so if user already exists, the role
		// and permission_url statements are skipped as well.
		try{
			jdbcTemplate.execute("CREATE TABLE user (id INTEGER PRIMARY KEY auto_increment ,name VARCHAR(128),loginName VARCHAR(128),paw VARCHAR(128),roleid VARCHAR(128))");
			jdbcTemplate.execute("CREATE TABLE role (roleDesc VARCHAR(128) ,name VARCHAR(128),id INTEGER PRIMARY KEY auto_increment ,permission TEXT)");
			jdbcTemplate.execute("CREATE TABLE permission_url (id INTEGER PRIMARY KEY auto_increment ,permission VARCHAR(128) ,url VARCHAR(128))");
		}catch(Exception e){
			// tables may already exist
		}
	}

	/**
	 * 添加角色
	 */
	public String addRole(Map<String, Object> requestBody) {
		// Concatenating with "" turns a missing key into the text "null" rather than SQL NULL; the
		// same holds throughout this class.
		String name = requestBody.get("name") + "";
		String desc = requestBody.get("desc") + "";
		String permission = requestBody.get("permission") + "";
		String sql = "insert into role (name,roleDesc,permission) values (?,?,?)";
		jdbcTemplate.update(sql,new Object[]{name,desc,permission});
		return "1";
	}

	/**
	 * 获取所有角色
	 */
	public List<Map<String, Object>> getRole(Map<String, Object> requestBody) {
		List<Map<String, Object>> list = jdbcTemplate.queryForList("select * from role order by id desc");
		return list;
	}

	/**
	 * 删除角色
	 */
	public String delRole(Map<String, Object> requestBody) {
		String id = requestBody.get("id") + "";
		// The request's id value is matched against the role name column, not the numeric id.
		jdbcTemplate.update("delete from role where name=?",new Object[]{id});
		return "1";
	}

	/**
	 * 更新角色
	 */
	public String updateRole(Map<String, Object> requestBody) {
		String name = requestBody.get("name") + "";
		String desc = requestBody.get("desc") + "";
		String permission = requestBody.get("permission") + "";
		String id = requestBody.get("id") + "";
		// The where clause finds the role by its current name, supplied as id, so the name can be
		// changed in the same update.
		String sql = "update role set name = ?,roleDesc = ? ,permission = ? where name = ?";
		jdbcTemplate.update(sql,new Object[]{name,desc,permission,id});
		return "1";
	}

	/**
	 * 添加用户
	 */
	public String addUser(Map<String, Object> requestBody) {
		String sql = "insert into user (name,loginName,paw,roleid) values (?,?,?,?)";
		String name = requestBody.get("name") + "";
		String loginName = requestBody.get("loginName") + "";
		String paw = requestBody.get("paw") + "";
		loginName = RsaUtil.doFinal(loginName);
		paw = RsaUtil.doFinal(paw);
		// The value after doFinal is hashed as MD5 of itself plus a fixed suffix and stored as
		// lowercase hex.
		paw = DigestUtils.md5Hex(paw+"PASSWORD_SALT");
		String roleid = requestBody.get("roleid") + "";
		jdbcTemplate.update(sql,new Object[]{name,loginName,paw,roleid});
		return "1";
	}

	/**
	 * 更新用户
	 */
	public String updateUser(Map<String, Object> requestBody) {
		// The row is found by a loginName equal to the request's id, and all four columns are
		// overwritten, including paw.
		String sql =  "update user set paw = ? ,roleid=?,loginName=?,name=? where loginName=?";
		String paw = requestBody.get("paw") + "";
		String id = requestBody.get("id") + "";
		String name = requestBody.get("name") + "";
		String loginName = requestBody.get("loginName") + "";
		loginName = RsaUtil.doFinal(loginName);
		paw = RsaUtil.doFinal(paw);
		String roleid = requestBody.get("roleid") + "";
		paw = DigestUtils.md5Hex(paw+"PASSWORD_SALT");
		jdbcTemplate.update(sql,new Object[]{paw,roleid,loginName,name,id});
		return "1";
	}

	/**
	 * 获取所有用户
	 */
	public Object getUser(Map<String, Object> requestBody) {
		String sql = "select u.name,u.loginName,u.roleid,u.id from user u order by u.id desc";
		List<Map<String, Object>> userlist = jdbcTemplate.queryForList(sql);
		// Role rows are loaded once and scanned for every user. Permissions are collected into a
		// set, so a permission shared by several roles appears once.
		List<Map<String, Object>> rolelist = getRole(null);
		for (Map<String, Object> user : userlist) {
			String roleids = user.get("roleid") + "";
			Set<String> permission = new HashSet<String>();
			Set<String> roleName = new HashSet<String>();
			for (Map<String, Object> role : rolelist) {
				String roleid = role.get("name") + "";
				if (hasRole(roleids, roleid)) {
					roleName.add(role.get("name") + "");
					String permissionStr = role.get("permission") + "";
					for (String p : permissionStr.split(",")) {
						permission.add(p);
					}
				}
			}
			user.put("roleName", roleName);
			user.put("permission", permission);
		}
		return userlist;
	}

	/**
	 * Returns the stored hash of the first row for loginName, or an empty string when no row
	 * exists.
	 */
	public String queryUserPaw(String loginName) {
		String sql = "select paw from user where loginName = ?";
		List<Map<String, Object>> userlist = jdbcTemplate.queryForList(sql,new Object[]{loginName});
		if(userlist!=null&&userlist.size()>=1){
			return userlist.get(0).get("paw")+"";
		}
		return "";
	}

	public Set<String> checkUserPaw(String userName, String password) {
		List<Map<String, Object>> list;
		// On Oracle the table name is quoted as "USER" because USER is a reserved word there;
		// other databases use the plain name.
		if(PlatformDBHelper.getDbType() == PlatformDBType.ORACLE){
			list = jdbcTemplate.queryForList("select * from \"USER\" where loginName = ? and paw = ? " ,new Object[]{userName,password});
		}else {
			list = jdbcTemplate.queryForList("select * from user where loginName = ? and paw = ? " ,new Object[]{userName,password});
		}

		// null means no user matched; a matched user with no matching roles yields an empty set.
		if(list==null||list.size()<1){
			return null;
		}else {
			List<Map<String, Object>> rolelist = getRole(null);

			String roleids = list.get(0).get("roleid") + "";
			Set<String> permission = new HashSet<String>();
			Set<String> roleName = new HashSet<String>();
			for (Map<String, Object> role : rolelist) {
				String roleid = role.get("name") + "";
				if (hasRole(roleids, roleid)) {
					roleName.add(role.get("name") + "");
					String permissionStr = role.get("permission") + "";
					for (String p : permissionStr.split(",")) {
						permission.add(p);
					}
				}
			}
			return permission;
		}
	}

	/**
	 * roleids may look like a JSON list. For ["admin","ops"], the pieces ["admin" and "ops"] lose
	 * any leading [ or " and any trailing ] or ", giving admin and ops to compare with roleName.
	 */
	private static boolean hasRole(String roleids, String roleName) {
		for (String r : roleids.split(",")) {
			if (r.trim().replaceAll("^[\\[\"]+|[\\]\"]+$", "").equals(roleName)) {
				return true;
			}
		}
		return false;
	}

	public String delUser(Map<String, Object> requestBody) {
		String id = requestBody.get("id") + "";
		// Deletes by loginName, using the request's id value.
		jdbcTemplate.update("delete from user where loginName=?",new Object[]{id});
		return "1";
	}

}
