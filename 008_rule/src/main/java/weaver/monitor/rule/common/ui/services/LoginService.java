/*
 * Handles login and account management for the monitoring console. Spring Security authenticates a
 * user, a JWT is issued and recorded both in the static userHash and in JVM system properties, and
 * the permission list sent back is filtered by menu keys hidden for the current deployment. An
 * older path checks passwords against account.conf, which is loaded into accountProp at
 * construction, and can fall back to RoleService or an application database table. Users, roles,
 * role-menu links and role-server links are managed through MyBatis-Plus mappers that the
 * constructor takes from the Spring context. Nonce checks and local IP selection round it out.
 */
package weaver.monitor.rule.common.ui.services;

import cn.hutool.system.SystemUtil;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.CollectionUtils;

import weaver.monitor.common.Const;
import weaver.monitor.common.PlatformDBType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.core.MonitorConfig;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.core.PlatformDBHelper;
import weaver.monitor.interceptor.PermissionInterceptor;
import weaver.monitor.k8s.kubectl.KubectlTools;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MonitorSettingManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.bus.complexOpe.AroundServerAction;
import weaver.monitor.rule.common.db.AppDbService;
import weaver.monitor.rule.common.entity.MonitorMenu;
import weaver.monitor.rule.common.entity.MonitorRole;
import weaver.monitor.rule.common.entity.MonitorRoleMenu;
import weaver.monitor.rule.common.entity.MonitorRoleServer;
import weaver.monitor.rule.common.entity.MonitorUser;
import weaver.monitor.rule.common.entity.MonitorUserRole;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.MonitorMenuMapper;
import weaver.monitor.rule.common.mapper.MonitorRoleMapper;
import weaver.monitor.rule.common.mapper.MonitorRoleMenuMapper;
import weaver.monitor.rule.common.mapper.MonitorRoleServerMapper;
import weaver.monitor.rule.common.mapper.MonitorUserMapper;
import weaver.monitor.rule.common.mapper.MonitorUserRoleMapper;
import weaver.monitor.rule.common.mapper.ServerInfoMapper;
import weaver.monitor.rule.common.response.FindPermissionResp;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.springSecrity.LoginUser;
import weaver.monitor.springSecrity.config.MD5PasswordEncoder;
import weaver.monitor.util.IPUtil;
import weaver.monitor.util.JwtUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.vo.dto.MonitorRoleDTO;

public class LoginService {
    /**
     * The lookaheads require at least one lowercase letter, one uppercase letter, one digit and
     * one character from the listed symbol set, and .{8,32} bounds the whole length. For example
     * "Abcdef1!" (8 characters) passes, while "abcdef1!" fails because it has no uppercase letter.
     */
    private static final String PWD_REGEX = "^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)(?=.*[!@#$%^&*()=_+;':,.?]).{8,32}$";

    /**
     * Points to account.conf in the monitor app conf directory. The file may be absent, in which
     * case loadConf leaves accountProp empty.
     */
    private final File accountFile;
    /**
     * Maps each username to its stored password value. Properties.load only adds or overwrites
     * keys, so a key removed from the file stays in memory until the process restarts.
     */
    private final Properties accountProp;
    private final AppDbService appDbService;

    // 存储 用户名 -> 该用户的 token 列表
    public static HashMap<String,List<String>> userHash=new HashMap<>();

    /**
     * Computed once at class load from the runtime root path with a trailing separator, passed
     * through UpFileUtil.formatPath.
     */
    public final static String emonitorRootPath=UpFileUtil.formatPath(RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator);
    private MonitorMenuMapper monitorMenuMapper;
    private MonitorRoleMapper monitorRoleMapper;
    private MonitorRoleMenuMapper monitorRoleMenuMapper;
    private MonitorUserRoleMapper monitorUserRoleMapper;
    private AuthenticationManager authenticationManager;
    private MD5PasswordEncoder md5PasswordEncoder;
    private MonitorUserMapper monitorUserMapper;
    private MonitorRoleServerMapper monitorRoleServerMapper;
    private ServerInfoMapper serverInfoMapper;

    /**
     * Every mapper is resolved through SpringContextUtil, so an instance can only be built once
     * the Spring context is running. Each instance reads account.conf afresh and gets its own
     * MD5PasswordEncoder.
     */
    public LoginService(){
        accountFile = new File(RuntimeUtil.getMonitorAppConf(), "account.conf");
        accountProp = new Properties();
        appDbService = AppDbService.getInstance();
        monitorMenuMapper = SpringContextUtil.getBean(MonitorMenuMapper.class);
        monitorRoleMapper = SpringContextUtil.getBean(MonitorRoleMapper.class);
        monitorRoleMenuMapper = SpringContextUtil.getBean(MonitorRoleMenuMapper.class);
        monitorUserRoleMapper = SpringContextUtil.getBean(MonitorUserRoleMapper.class);
        authenticationManager = SpringContextUtil.getBean(AuthenticationManager.class);
        md5PasswordEncoder = new MD5PasswordEncoder();
        monitorUserMapper  = SpringContextUtil.getBean(MonitorUserMapper.class);
        monitorRoleServerMapper = SpringContextUtil.getBean(MonitorRoleServerMapper.class);
        serverInfoMapper = SpringContextUtil.getBean(ServerInfoMapper.class);
        loadConf();
    }

    private static Logger logger = Logger.getLogger(EventInfoServer.class);

    /**
     * Reads the file as UTF-8. An IOException is printed and swallowed, so callers keep whatever
     * entries were already loaded.
     */
    private void loadConf(){
        try{
            if(accountFile.exists()){
                InputStreamReader reader = new InputStreamReader(new FileInputStream(accountFile), Const.UTF8_CHARSET);
                try {
                    accountProp.load(reader);
                } finally {
                    // Closing in finally releases the reader even when load throws part way
                    // through.
                    IOUtils.closeQuietly(reader);
                }
            }
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Compares the caller's value directly with the stored one, without hashing or reloading, so
     * it sees the file as last loaded. An unknown user gives false.
     */
    private boolean verifyLoginFromConfWithMd5password(String username, String md5Pass) {
        String real = accountProp.getProperty(username);
        if (real != null) {
            return md5Pass.equals(real);
        }
        return false;
    }

    /**
     * Reloads the file first, so edits made on disk since construction are seen by this check.
     */
    private boolean verifyLoginFromConf(String username, String password) {
        loadConf();
        String real = accountProp.getProperty(username);
        if (real != null) {
            // Appends a fixed suffix, applies md5Hex, then applies md5Hex again to that hex
            // string. The stored file value must be in this lowercase hex form to match.
            password = DigestUtils.md5Hex(DigestUtils.md5Hex(password + "1p^~G"));
            return password.equals(real);
        }
        return false;
    }

    /**
     * A blank or null input is rejected before the regex runs, so null never reaches
     * String.matches.
     */
    public static boolean isStrongPassword(String password) {
        if (StringUtils.isBlank(password)) {
            return false;
        }

        // 至少一个小写字母、一个大写字母、一个数字、一个特殊字符，且长度在8到32之间
        return password.matches(PWD_REGEX);
    }

    /**
     * Returns null for blank input and for any failed authentication, so a wrong password yields
     * null rather than an exception. On success the JWT is registered before the authority check,
     * so a user with no authorities still has a token recorded when the exception is thrown.
     */
    public Map<String, Object> verifyLogin(String username, String password, String captcha){
        if (StringUtils.isBlank(username) || StringUtils.isBlank(password)) {
            return null;
        }
        Map<String,Object> map = new HashMap<>();
        Authentication authenticate = null;
        try{
            //使用用户名密码登录
            UsernamePasswordAuthenticationToken authenticationToken = new UsernamePasswordAuthenticationToken(username, password);
            // AuthenticationManager reports bad credentials by throwing, and the broad catch turns
            // every such failure into a null result.
            authenticate = authenticationManager.authenticate(authenticationToken);
        }catch (Exception e){
            return null;
        }

//        判断是否认证成功
        if (Objects.isNull(authenticate)){
            // Reached only if the manager returns null instead of throwing.
            throw new BaseException("500", "用户名或密码错误");
        }

//        使用userId 生成 jwt
        LoginUser loginUser = (LoginUser)authenticate.getPrincipal();
        // The JWT is built from the database user id, not from the username.
        String userId = loginUser.getUser().getId().toString();
        String jwt = JwtUtil.createJWT(userId);
        // The class-level lock serialises updates to the shared static map from concurrent logins.
        // Each login appends another token, so a user signed in from several places has several
        // entries, and reSetPass later walks all of them.
        synchronized (LoginService.class) {
            if (userHash.containsKey(username) ){
                List<String> strings = userHash.get(username);
                strings.add(jwt);
                userHash.put(username,strings);
            }
            else{
                // Wrapping in ArrayList matters because Arrays.asList is fixed-size, and the add
                // at 194 on a later login would otherwise fail.
                userHash.put(username, new ArrayList<>(Arrays.asList(jwt)));
            }
        }
        // System properties are JVM-wide, so the serialized user is shared under "login:" plus the
        // token. loginJwt at 202 only ever holds the most recent token from any user.
        System.setProperty("login:"+jwt,JSONObject.toJSONString(loginUser));
        System.setProperty("loginJwt",jwt);
        // The captcha argument acts here as a mode flag, and only the exact string "Single" takes
        // this branch.
        if("Single".equals(captcha)){
            // A random UUID is mapped to the JWT under a "loginUUID:" key, and the bare UUID is
            // mapped to the JSON list of all authorities. These are the unfiltered authorities,
            // taken before hideMenus is applied. The UUID is returned to the client as loginUUID.
            String uuid = UUID.randomUUID().toString();
            //loginUUID:uuid-->jwt
            System.setProperty("loginUUID:"+uuid, jwt);
            //uuid-->权限信息
            System.setProperty(uuid,JSONObject.toJSONString(authenticate.getAuthorities().stream().map(x -> x.getAuthority()).collect(Collectors.toList())));
            map.put("loginUUID", uuid);
        }

        map.put("token", jwt);
        //处理用户权限列表
        if(CollectionUtils.isEmpty(authenticate.getAuthorities().stream().map(x -> x.getAuthority()).collect(Collectors.toList()))){
            // Raised when the principal carries no granted authorities at all.
            throw new BaseException("500", "用户无权限请配置权限后重新登录");
        }

        // getContainerHideMenuList returns a new ArrayList on every path, so the add at 222 can
        // extend it safely.
        List<String> hideMenus = getContainerHideMenuList();  //不需要展示的权限集合
        //如果没有可用的es服务，隐藏日常运维日志管理的在线模块
        List<ServerInfo> serverInfos = AroundServerAction.getInstance().getAvailableMonitorServer("elasticsearch");
        // A null or empty result both count as no Elasticsearch server being available.
        if(serverInfos==null||serverInfos.size()==0){
            hideMenus.add("dailyMaintenance:logManage:online");
        }
        //去除hideMenus中包含的字段
        List<String> authority = authenticate.getAuthorities().stream()
                .map(GrantedAuthority::getAuthority)
                .filter(perm -> !hideMenus.contains(perm))
                .collect(Collectors.toList());
        // The setting defaults to "0", and only the value "1" adds graphin. Because it is added
        // after filtering, hideMenus can never remove it.
        if(SystemSetting.getProperty("remerge_server.show","0").equals("1")){
            authority.add("graphin");
        }
        map.put("authority", authority);

        if(!authority.isEmpty()){
            // The list is logged only when at least one permission is left after filtering.
            String result = Arrays.toString(authority.toArray());
            logger.info("返回权限:"+result);
        }

        return map;
    }

    /**
     * Loads the controller class by name, creates it through its no-argument constructor, and
     * calls its no-argument method reflectively. If anything fails, such as the class being absent
     * or the call throwing, the failure is logged and the result stays false, which hides the
     * maintenance-tools menu at 280.
     */
    private boolean showUpMaintenanceTools() {
        boolean result = false;
        Method method = null;
        String classname = "weaver.monitor.rule.EUpgradeController";
        Class classInstance = null;
        try {
            classInstance = Class.forName(classname);
            method = classInstance.getMethod("showUpMaintenanceTools");
            result = (boolean) method.invoke(classInstance.newInstance());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            logger.info("调用方法参数错误：" + classname);
        } catch (Exception e) {
            logger.info("调用方法失败：" + classname);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Collects the permission keys to hide based on the OS, Ansible availability, container mode,
     * Tomcat, the upgrade tools and an nginx container. Deployments that are not containerOut
     * return early. Only containerOut deployments get the extra keys and the settings override.
     */
    public List<String> getContainerHideMenuList() {
        List<String> hideMenuList = new ArrayList<>();
        // Any OS other than Linux hides the profiler key.
        if (!SystemUtil.getOsInfo().isLinux()) {// 去掉系统的监控中心
            hideMenuList.add("system:profiler");
        }
    
        if (!PlatformConfigHelper.withAnsible) {// 去掉系统的集群配置
            hideMenuList.add("system:configManage");
        }
    
        if (ContainerUtil.isContainerEm() || ContainerUtil.isContainerDeploy()) {// 去掉日常运维的服务备份
            hideMenuList.add("dailyMaintenance:serverBackUp");
        }
    
        if (!PlatformConfigHelper.isTomcat()) {
            hideMenuList.add("monitorCenter:manage");
        }
    
        if (!showUpMaintenanceTools()) {
            hideMenuList.add("upgradeCenter:home:upMaintenanceTools");
        }
    
        if (ContainerUtil.isContainerDeploy()) {
            hideMenuList.add("upgradeCenter:home:preServerUpgrade");
        }
    
        if (ServiceUtil.isContainerServer("nginx")) {
            hideMenuList.add("system:https");
        }
    
        // This return skips everything below, so the keys that follow and the override setting
        // apply only when isContainerOut is true.
        if (!ContainerUtil.isContainerOut()) {// 隐藏 系统的容器端口配置入口
            hideMenuList.add("system:containerPortEdit");
            return hideMenuList;
        }
        // 隐藏 日常运维->系统文件管理
        hideMenuList.add("dailyMaintenance:fileManage");
        hideMenuList.add("dailyMaintenance:api");
        // 隐藏 运维平台-->健康检查
        hideMenuList.add("dailyMaintenance:healthCheck");
        // When the namespace is absent, three top-level keys are hidden. Presumably their children
        // go with them, since the filter in verifyLogin matches exact strings only.
        if (!KubectlTools.existNamespace()) {// 命名空间不存在时隐藏常用服务、运维、集群化
            hideMenuList.add("commonUsed");
            hideMenuList.add("maintain");
            hideMenuList.add("monitorCenter");
        }
        //隐藏服务异常
        hideMenuList.add("handleProblem");
        // If this setting exists, it replaces the computed list entirely, even a blank value. The
        // split does not trim, so "a, b" yields "a" and " b", and the second would never match a
        // permission.
        String hideMenuString = SystemSetting.getRealProperty("hideMenuList-0507");
        if (hideMenuString != null) {
            if (StringUtils.isBlank(hideMenuString)) {
                // An explicitly blank setting means nothing is hidden.
                return new ArrayList<>();
            } else {
                hideMenuList = new ArrayList<>(Arrays.asList(hideMenuString.split(",")));
            }
            return hideMenuList;
        }
        // With no override, the computed list is saved comma-joined. For example, a containerOut
        // host with the namespace present and nothing else hidden stores
        // "dailyMaintenance:fileManage,dailyMaintenance:api,dailyMaintenance:healthCheck,handleProblem".
        SystemSetting.setProperty("hideMenuList", String.join(",", hideMenuList));
        return hideMenuList;
    }

    /**
     * Tries account.conf first, then RoleService. The result is a map holding username and
     * permission, or null when both checks fail. Any Throwable is printed and also yields null.
     */
    public Map<String,Object> verifyLoginWithMd5password(String username,String md5Pass){
        if (StringUtils.isBlank(username) || StringUtils.isBlank(md5Pass)) {
            return null;
        }
        try {
            boolean valid=false;
            valid = verifyLoginFromConfWithMd5password(username,md5Pass);
            if(!valid){
                // Reached only when the file check failed. A non-null permission set from the role
                // store is returned as is.
                Set<String> permission = new RoleService().checkUserPaw(username,md5Pass);
                if (permission!=null){
                    Map<String, Object> result = new HashMap<>();
                    result.put("username",username);
                    result.put("permission",permission);
                    return result;
                }
            }
            if (!valid){
                return null;
            }else {
                Map<String, Object> s = new HashMap<>();
                s.put("username",username);
                Set<String> permission = new HashSet<>();
                // Every account found in account.conf gets the single permission entry "*".
                permission.add("*");
                s.put("permission",permission);
                String companyName = (String)MonitorConfig.getProperty("ecologyCompanyName");
                return s;
           }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    /**
     * An empty file counts the same as a missing one.
     */
    public boolean checkPassConfExist() {
        return accountFile.exists() && accountFile.length()>0;
    }

    /**
     * The username check uses the in-memory properties, which may lag behind the file on disk
     * until the next reload.
     */
    public boolean checkPassConfExist(String username) {
        return checkPassConfExist() && accountProp.getProperty(username) != null;
    }

    /**
     * Rejects any username other than the authenticated one, re-checks the old password through
     * the AuthenticationManager, and stores the encoded new password. It then drops the cached
     * login object for every token the user holds.
     */
    public Map<String,Object> reSetPass(String username, String oldPass, String newPass) {
        // 获取上下文
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // 获取用户信息
        LoginUser loginUser = (LoginUser)authentication.getPrincipal();
        if(!username.equals(loginUser.getUser().getUserName()))
            throw new BaseException("500","再越权我就报警了");
        Map<String,Object> result = new HashMap<>();
        result.put("succeed",false);
        try {
            UsernamePasswordAuthenticationToken authenticationToken = new UsernamePasswordAuthenticationToken(username, oldPass);
            // A failed check returns succeed=false with a message and leaves the database
            // untouched.
            authenticationManager.authenticate(authenticationToken);
        }catch (Exception e){
            result.put("data","原密码错误，请重试");
            return result;
        }
        UpdateWrapper<MonitorUser> updatePassWord = new UpdateWrapper<>();
        updatePassWord.eq("user_name",username);
        updatePassWord.eq("status",0);
        // Only the row with status 0 is updated, so rows with any other status keep their old
        // password.
        monitorUserMapper.update(MonitorUser.builder().passWord(md5PasswordEncoder.encode(newPass)).build(), updatePassWord);

        result.put("succeed",true);

        // 清除当前用户所有token
        List<String> strings = userHash.get(username);
        // Only the "login:" entries are cleared. The token list in userHash and any loginUUID
        // entries made by verifyLogin stay in place.
        for (String token : strings) {
            // 清除之前的loginUser
            System.clearProperty("login:"+token);
        }

        return result;
    }


    public Object checkHasSetIp(HttpServletRequest request) {
        Map<String,Object> rs = new HashMap<>();
        rs.put("status", 1);
        rs.put("msg", null);
        rs.put("data", null);
        String settingIp = MonitorSettingManager.getInstance().getSetting(MonitorSettingManager.MonitorSettingsName.IP_BEEN_SET);
        List<String> realIps = IPUtil.getInnerIps();
        // Loopback is added so that it is always offered and always counted in the size test at
        // 405.
        if(!realIps.contains("127.0.0.1")){
        	realIps.add("127.0.0.1");
        }
        if (!StringUtils.isEmpty(settingIp) && realIps.size() > 2 && !realIps.contains(settingIp) ) {// 存在两个以上的网卡 且不是127.0.0.1
            rs.put("status", 0);
            rs.put("msg",  "检测到网卡信息改变，未找到设置的ip,请重新指定ip");
            rs.put("data",realIps);
        }
        return rs;
    }

    /**
     * Stores pass unchanged in the properties and rewrites the whole file, sets the
     * PermissionInterceptor flag, then updates user row 1 with md5PasswordEncoder.encode(pass).
     * Opening FileOutputStream truncates the file at once. The file is written before the database
     * update, so a database failure returns false with the file already changed.
     */
    public boolean updatePassConf(String username, String pass) throws IOException {
        OutputStreamWriter w = null;
        try{
            w = new OutputStreamWriter(new FileOutputStream(accountFile), Const.UTF8_CHARSET);
            accountProp.setProperty(username, pass);
            accountProp.store(w, "!!!!!!!!!!!!!!!!!!! DO NOT MODIFY THIS FILE !!!!!!!!!!!!!!!!!!!");
            PermissionInterceptor.initedAccount = true;
            return monitorUserMapper.updateById(MonitorUser.builder().id(1).userName(username).passWord( md5PasswordEncoder.encode(pass)).nickName(username).build())>0;
        }catch(Exception e){
            logger.info("更新账号信息失败：" + e.getMessage());
            e.printStackTrace();
            return false;
        }finally {
            IOUtils.closeQuietly(w);
        }
    }

    /**
     * Accepts only an address present on a local interface. A BaseException keeps its own code,
     * while any other failure becomes code 90001.
     */
    public boolean setIp(String ip) {
        try {
            if(!IPUtil.getInnerIps().contains(ip)){
                throw new BaseException("90002","修改Ip异常,本地网卡未找到此ip");
            }
            return MonitorSettingManager.getInstance().setLocalIp(ip, false);
        } catch (BaseException e) {
            throw e;
        } catch (Exception e) {
            throw new BaseException("90001","修改Ip异常");
        }
    }

    /**
     * The "sysadmin" login reads from the application database. Other users read from
     * account.conf, then from RoleService when that value is null or empty. If the role lookup
     * throws, the null or empty file value is returned.
     */
    public String getLoginStaffMd5Pass(String username) {

        if (StringUtils.isBlank(username)) {
            return null;
        }
        String md5Pass = "";
        try {
            if( "sysadmin".equals(username)){
                md5Pass = queryStaffPasswordFromAppDb(username);
            }else {
                md5Pass = accountProp.getProperty(username);
                //如果配置文件中没有该用户，就去自定义的用户表里去查
                if (md5Pass==null ||md5Pass.equals("")){
                    md5Pass = new RoleService().queryUserPaw(username);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return md5Pass;
    }

    /**
     * Returns the password column of the first matching row, or null when there is no row or any
     * error occurs. The result set, statement and connection are closed in that order, and errors
     * on close are ignored.
     */
    private String queryStaffPasswordFromAppDb(String username){
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet resultset = null;
        try {
            con = appDbService.getConnection();
            ps = con.prepareStatement("select password from HrmResourceManager where loginid=?");
            ps.setString(1, username);
            ps.executeQuery();
            // The ResultSet returned by executeQuery is dropped, and getResultSet fetches the same
            // result.
            resultset = ps.getResultSet();
            if (resultset != null && resultset.next()) {
                return resultset.getString(1);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (resultset != null) {
                try {
                    resultset.close();
                } catch (Exception e) {
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception e) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    /**
     * First purges rows older than 86400000 ms (24 h). It then rejects an stime more than 60000 ms
     * old and consumes the nonce. For example, with now = 1000000000, stime 999930000 (70 s
     * earlier) is rejected and 999950000 passes. Deleting the matched row means the same nonce
     * succeeds only once.
     */
    public boolean verifyNonce(String stime, String nonce) {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

        long nowTime = System.currentTimeMillis();
        // On PostgreSQL the cutoff is written into the SQL as a quoted literal, while other
        // databases bind it as a long parameter.
        if(PlatformDBHelper.getDbType()== PlatformDBType.PG){
            jdbcTemplate.update("delete from verifyNonce where stime<'"+ (nowTime-86400000L)+"'");
        }else{
            jdbcTemplate.update("delete from verifyNonce where stime<?", nowTime-86400000L);
        }
        try {
            // stime 须为毫秒时间戳，超过一分钟视为过期
            if(nowTime-60000L > Long.parseLong(stime))
                return false;
        }catch (NumberFormatException e){
            // A non-numeric stime becomes a BaseException rather than a false result.
            throw new BaseException("500", "运维平台正在启动中，请稍候刷新重试！");
        }

        int count = jdbcTemplate.queryForObject("select count(nonce) from verifyNonce where nonce=?", Integer.class, nonce);
        if(count > 0){
            jdbcTemplate.update("delete from verifyNonce where nonce=?", nonce);
            return true;
        }
        return false;
    }

    /**
     * Returns active users, with role fields taken from their first user-role row. Users without a
     * role row keep those fields unset. Each user costs one or two extra queries.
     */
    public List<MonitorUser> userList() {
        QueryWrapper<MonitorUser> query =  new QueryWrapper();
        query.eq("status","0");
        List<MonitorUser> monitorUsers = monitorUserMapper.selectList(query);
        for (MonitorUser monitorUser : monitorUsers) {
            QueryWrapper<MonitorUserRole> queryWrapper =  new QueryWrapper();
            queryWrapper.eq("user_id",monitorUser.getId());
            List<MonitorUserRole> monitorUserRoles = monitorUserRoleMapper.selectList(queryWrapper);
            if(CollectionUtils.isEmpty(monitorUserRoles)){
               continue;
            }
            MonitorRole monitorRole = monitorRoleMapper.selectById(monitorUserRoles.get(0).getRoleId());
            if(monitorRole!=null){
                monitorUser.setRoleName(monitorRole.getName());
                monitorUser.setRoleId(monitorRole.getId());
            }

        }

        return monitorUsers;

    }

    public Integer addUser(MonitorUser monitorUser) {

        String userName = monitorUser.getUserName();
        // The character range matches CJK Unified Ideographs, and find() rejects a name containing
        // even one of them anywhere.
        Pattern p = Pattern.compile("[\u4e00-\u9fa5]");
        Matcher m = p.matcher(userName);
        if(m.find()){
            throw new BaseException("500","用户名请勿使用中文字符！");
        }
        try {
            // Returns the inserted row count. A unique-key violation on the name becomes a
            // user-facing message.
            return monitorUserMapper.insert(MonitorUser.builder().userName(monitorUser.getUserName()).passWord( md5PasswordEncoder.encode(monitorUser.getPassWord())).nickName(monitorUser.getNickName()).status(0).build());
        }catch (DuplicateKeyException e){
            throw new BaseException("500","用户名已存在请重新输入");
        }

    }

    /**
     * Refuses id 1 and the currently logged-in user's own id. It then deletes the user row and,
     * after it, that user's role links.
     */
    public Object deleteUser(MonitorUser monitorUser) {
        if(monitorUser.getId()==1){
            throw new BaseException(500,"系统管理员账号不能删除");
        }

//        判断当前删除用户是否自己登录
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        LoginUser loginUser = (LoginUser)authentication.getPrincipal();
        if(monitorUser.getId().equals(loginUser.getUser().getId())){
            throw new BaseException(500,"当前登录用户不可删除");
        }


        monitorUserMapper.deleteById(monitorUser.getId());

        QueryWrapper<MonitorUserRole> query =  new QueryWrapper();
        query.eq("user_id",monitorUser.getId());
        monitorUserRoleMapper.delete(query);

        return true;
    }

    /**
     * Returns active menus whose type is one of "0" to "4".
     */
    public List<MonitorMenu> permissionsList() {
        QueryWrapper<MonitorMenu> query =  new QueryWrapper();
        query.eq("status","0");
        query.in("type", "0","1","2","3","4");
        return monitorMenuMapper.selectList(query);
    }

    public List<MonitorRole> roleList() {
        QueryWrapper<MonitorRole> query =  new QueryWrapper();
        query.eq("status","0");
        return monitorRoleMapper.selectList(query);
    }

    /**
     * Validates the name and menu ids, then inserts the role, relying on the insert to fill
     * role.getId() for the link rows. The chosen ids are widened with their ancestors and
     * descendants. For example, menu 12 under parent 5 (parent 0) with leaf children 20 and 21
     * yields links {12, 5, 20, 21}. The DTO's own id set is modified in place.
     */
    public Boolean addRole(MonitorRoleDTO monitorRole) {
        if(StringUtils.isEmpty(monitorRole.getName())){
            throw new BaseException("500","权限组名称不能为空");
        }
        if(CollectionUtils.isEmpty(monitorRole.getIds())){
            throw new BaseException("500","系统权限不能为空");
        }
        MonitorRole role = new MonitorRole();
        role.setName(monitorRole.getName());
        role.setRemark(monitorRole.getRemark());
        try{
            monitorRoleMapper.insert(role);
        }catch (DuplicateKeyException e){
            throw new BaseException("500","权限组名称重复，请重新输入");
        }

        Set<Integer> ids = monitorRole.getIds();

//      通过当前的id查到 所有的子菜单id
        Set<Integer> subList = new HashSet<>();
        Set<Integer> ancestorIds = new HashSet<>();
        Set<Integer> subAncestorIds = getSubAncestorIds(ids, subList);
        getAllAncestorIds(ids, ancestorIds);
        // Ancestors are added so that parent menus of any selected item are always linked too.
        ids.addAll(ancestorIds);
        ids.addAll(subAncestorIds);

        for (Integer id : ids) {
            MonitorRoleMenu monitorRoleMenu = new MonitorRoleMenu();
            monitorRoleMenu.setRoleId(role.getId());
            // Converts the Integer id to the Long menu id through its decimal text.
            monitorRoleMenu.setMenuId(Long.parseLong(id+""));
            monitorRoleMenuMapper.insert(monitorRoleMenu);
        }

        Set<String> serverList = monitorRole.getServerList();
        if(!CollectionUtils.isEmpty(serverList)){
            for (String serverName : serverList) {
                monitorRoleServerMapper.insert(MonitorRoleServer.builder().roleId(role.getId()).serverName(serverName).build());
            }
        }

        return true;
    }
//      通过当前的id查到 所有的祖先菜单id
    public  Set<Integer> getAllAncestorIds(Set<Integer> id, Set<Integer> result) {

            // Walks upward one level per IN query and collects the parent ids, dropping 0. It
            // recurses until a level has no parents left, accumulating into result. For example,
            // {12} gives {5}, then 5's parent 0 is dropped and the walk ends with {5}. Exceptions
            // are printed, and the ids gathered so far are returned.
            try {
                QueryWrapper<MonitorMenu> query = new QueryWrapper<>();
                query.in("id",id);
                List<MonitorMenu> monitorMenus = monitorMenuMapper.selectList(query);
                Set<Integer> collect = monitorMenus.stream().map(MonitorMenu::getParentId).collect(Collectors.toSet());
                // A parentId of 0 marks a top-level menu, so it is never collected as an ancestor.
                if(collect.contains(0)){
                    collect.remove(0);
                }
                if (collect.size()==0) {
                    return result;
                }else{
                    result.addAll(collect);
                    getAllAncestorIds(collect,result);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        return result;
    }

    //      通过当前的id查到 所有的子菜单 的id
    public Set<Integer> getSubAncestorIds(Set<Integer> id,Set<Integer> subList) {
        // Walks downward breadth-first, with one query per node. Children are added to subList and
        // form the next level, while a node without children adds itself. For ids {12} with leaf
        // children 20 and 21, the result is {20, 21}. If 12 is itself a leaf, the result is {12}.
        try {
            Set<Integer> collect = new HashSet<>();
            for (Integer integer : id) {
                QueryWrapper<MonitorMenu> query = new QueryWrapper<>();
                query.eq("parent_id", integer);
                List<MonitorMenu> monitorMenus = monitorMenuMapper.selectList(query);
                if(CollectionUtils.isEmpty(monitorMenus)){
//                      没有子菜单了，就加上自己
                    subList.add(integer);
                }
                List<Integer> collect1 = monitorMenus.stream().map(x -> Integer.parseInt(x.getId() + ""))
                        .collect(Collectors.toList());
                collect.addAll(collect1);
                subList.addAll(collect1);
            }
            if (collect.size() == 0) {
                return subList;
            } else {
                getSubAncestorIds(collect, subList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return subList;
    }

    /**
     * Refuses role id 3 and any role still linked to a user. It then deletes the role and its menu
     * and server links.
     */
    public Boolean deleteRole(MonitorRole monitorRole) {

        if(3 == monitorRole.getId()){
            throw new BaseException(500,"管理员权限不得删除");
        }

//        查询是否有和用户关联 关联了不允许删除
        QueryWrapper<MonitorUserRole> query = new QueryWrapper<>();
        query.eq("role_id",monitorRole.getId());
        List<MonitorUserRole> monitorUserRoles = monitorUserRoleMapper.selectList(query);
        if(!CollectionUtils.isEmpty(monitorUserRoles)){
            throw new BaseException(500,"请先解除用户权限组后再删除");
        }

        monitorRoleMapper.deleteById(monitorRole.getId());

        QueryWrapper<MonitorRoleMenu> query2 = new QueryWrapper<>();
        query2.eq("role_id",monitorRole.getId());
        monitorRoleMenuMapper.delete(query2);

        QueryWrapper<MonitorRoleServer> query3 = new QueryWrapper<>();
        query3.eq("role_id",monitorRole.getId());
        monitorRoleServerMapper.delete(query3);

        return true;
    }

    /**
     * Keeps one role row per user by deleting the existing rows for that user id before inserting.
     * It always returns true.
     */
    public Boolean saveUserRole(MonitorUserRole monitorUserRole) {

//        判断userId是否重复。
        QueryWrapper<MonitorUserRole> query = new QueryWrapper<>();
        query.eq("user_id",monitorUserRole.getUserId());
        List<MonitorUserRole> monitorUserRoles = monitorUserRoleMapper.selectList(query);


        if(!CollectionUtils.isEmpty(monitorUserRoles)){
            monitorUserRoleMapper.delete(query);
        }
        monitorUserRoleMapper.insert(monitorUserRole);


        return true;


    }

    /**
     * Server names and menus are read for the requested role id, and mapper results whose id is 1
     * are left out. selectOne expects at most one role row per user, which saveUserRole maintains.
     */
    public FindPermissionResp findPermission(MonitorRole monitorRoleDTO) {
        // 获取上下文
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // 获取用户信息
        LoginUser loginUser = (LoginUser)authentication.getPrincipal();
        QueryWrapper<MonitorUserRole> queryRole = new QueryWrapper<>();
        queryRole.eq("user_id",loginUser.getUser().getId());

        MonitorUserRole monitorUserRole = monitorUserRoleMapper.selectOne(queryRole);

        QueryWrapper<MonitorRoleServer> query = new QueryWrapper<>();
        query.eq("role_id",monitorRoleDTO.getId());
        List<MonitorRoleServer> monitorRoleServers = monitorRoleServerMapper.selectList(query);
        List<String> serverList = monitorRoleServers.stream().map(MonitorRoleServer::getServerName).collect(Collectors.toList());

        List<MonitorRole> monitorRoles = monitorRoleMenuMapper.findPermission(monitorRoleDTO.getId())
                .stream().filter(x -> x.getId() != 1)
                .collect(Collectors.toList());

        return FindPermissionResp.builder().monitorRoles(monitorRoles).serverList(serverList).build();

    }

    /**
     * Returns distinct server names, or null rather than an empty set when the table has no rows.
     */
    public Set<String> serverMenuList() {
        List<ServerInfo> serverInfoList = serverInfoMapper.queryAll();
        if(CollectionUtils.isEmpty(serverInfoList)){
            return null;
        }
        return serverInfoList.stream().map(ServerInfo::getServerName).collect(Collectors.toSet());
    }
}
