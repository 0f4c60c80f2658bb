/*
 * Serves the monitor console's login and account endpoints, choosing a handler by the operation
 * name passed to doPost. It issues login nonces, checks captcha and credentials, sets and resets
 * passwords, decides which view a user lands on, builds the user's menu tree, manages the
 * integration account and logs users out. User, role and permission work goes to LoginService and
 * the MyBatis mappers. State is shared through SystemSetting properties, JVM system properties
 * keyed by token or UUID, and the HTTP session. A client calls hookNonce.json before logindo.json,
 * because logindo.json checks the nonce it issued.
 */
package weaver.monitor.rule.common.ui.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

import weaver.monitor.cache.SessionUserManager;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.i18n.common.ThreadVarLanguage;
import weaver.monitor.k8s.kubectl.KubectlTools;
import weaver.monitor.model.BaseException;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.model.MonitorResponseCode;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.MonitorMenu;
import weaver.monitor.rule.common.entity.MonitorRole;
import weaver.monitor.rule.common.entity.MonitorUser;
import weaver.monitor.rule.common.entity.MonitorUserRole;
import weaver.monitor.rule.common.mapper.MonitorIpReqMapper;
import weaver.monitor.rule.common.mapper.MonitorMenuMapper;
import weaver.monitor.rule.common.mapper.MonitorUserMapper;
import weaver.monitor.rule.common.mapper.MonitorUserRoleMapper;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.bean.LoginUserDTO;
import weaver.monitor.rule.common.ui.services.InstallAloneService;
import weaver.monitor.rule.common.ui.services.LoginService;
import weaver.monitor.rule.common.ui.util.NonceUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.springSecrity.LoginUser;
import weaver.monitor.springSecrity.config.MD5PasswordEncoder;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.CookieUtils;
import weaver.monitor.util.RsaUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.vo.dto.MonitorRoleDTO;

/**
 * Stateless dispatcher apart from its collaborators; every branch of doPost either returns a
 * response, returns failed(...) from BaseControl, or throws BaseException.
 */
public class LoginControl extends BaseControl {
    /**
     * Mapper beans are looked up once, when the control is constructed, not on each request.
     */
    private MonitorMenuMapper monitorMenuMapper=SpringContextUtil.getBean(MonitorMenuMapper.class);
    /**
     * Shared service instance; the setUserPassWord, checkHasSetIp and logindo branches create
     * their own local LoginService instead.
     */
    LoginService loginService = new LoginService();
    /**
     * Used only by getIntegrateUser.json, to hash the generated password before it is stored.
     */
    private MD5PasswordEncoder md5PasswordEncoder= new MD5PasswordEncoder();
    private MonitorUserMapper monitorUserMapper = SpringContextUtil.getBean(MonitorUserMapper.class);
    private MonitorUserRoleMapper monitorUserRoleMapper = SpringContextUtil.getBean(MonitorUserRoleMapper.class);
    private MonitorIpReqMapper monitorIpReqMapper = SpringContextUtil.getBean(MonitorIpReqMapper.class);
    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody){
        if ("hookNonce.json".equals(operation)) {
            // The client must send this nonce back, together with stime, to logindo.json, where
            // verifyNonce checks it.
            return HttpResponse.createInstance(NonceUtil.getTimeNonce());
        } else if ("queryLoginState.json".equals(operation)) {
            // Returns the Authentication object itself when one is present, otherwise the string
            // "2" as the not-logged-in marker.
            Authentication authentication= SecurityContextHolder.getContext().getAuthentication();
            if(authentication!=null){
                return HttpResponse.createInstance(authentication);
            }else{
                return HttpResponse.createInstance("2");
            }
        }else if("setUserPassWord.json".equals(operation)) {
            LoginService loginService = new LoginService();
            String username = (String) requestBody.get("username");
            String password = (String) requestBody.get("password");
            String setIp = (String) requestBody.get("setIp");
            // Username and password arrive RSA-encrypted and are decrypted only if both are
            // non-blank, so a request that carries only setIp skips the password update.
            if(StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)){
                username = RsaUtil.doFinal(username);
                password = RsaUtil.doFinal(password);
                // The strength rule applies only when system.login.strongPass equals "1"; the
                // default "0" turns it off. The message asks for upper and lower case letters, a
                // digit and a special character, with a length of 8 to 32.
                String strongPassword = SystemSetting.getRealProperty("system.login.strongPass", "0");
                if(StringUtils.equals(strongPassword, "1") && !LoginService.isStrongPassword(password)){
                    throw new BaseException("500", "密码必须包含大写、小写、数字和特殊字符，且长度是8-32位。");
                }
                // Any failure in updatePassConf is rethrown as code 90000; the original exception
                // is not passed on.
                try {
                    loginService.updatePassConf(username, password);
                } catch (Exception e) {
                    throw new BaseException("90000", "修改密码失败");
                }
            }
            // setIp is applied independently of the password, and the branch returns "1" whatever
            // was sent.
            if(StringUtils.isNotBlank(setIp)){
                loginService.setIp(setIp);
            }
            return HttpResponse.createInstance("1");
        }else if ("reSetPass.json".equals(operation)){
            String username = (String) requestBody.get("username");
            String rsaOldPass = (String) requestBody.get("rsaOldPass");
            String rsaNewPass = (String) requestBody.get("rsaNewPass");
            // All three values are decrypted before any check, and only the new password is held
            // to the strength rule.
            username = RsaUtil.doFinal(username);
            rsaNewPass = RsaUtil.doFinal(rsaNewPass);
            rsaOldPass = RsaUtil.doFinal(rsaOldPass);
            String strongPassword = SystemSetting.getRealProperty("system.login.strongPass", "0");
            if(StringUtils.equals(strongPassword, "1") && !LoginService.isStrongPassword(rsaNewPass)){
                throw new BaseException("500", "密码必须包含大写、小写、数字和特殊字符，且长度是8-32位。");
            }
            try {
                // The result of reSetPass is returned as is; exceptions are printed and mapped to
                // code 90000.
                return HttpResponse.createInstance(loginService.reSetPass(username, rsaOldPass, rsaNewPass));
            } catch (Exception e) {
                e.printStackTrace();
                throw new BaseException("90000", "修改密码失败");
            }
        }else if ("checkHasSetPaw.json".equals(operation)){
            // When ServiceUtil.isCheckOtherStep() is false, the branch reports "1" (password set)
            // without looking at the file.
            if(!ServiceUtil.isCheckOtherStep()){
                return HttpResponse.createInstance("1");
            }
            // The presence of account.conf under the external config path marks a password as set:
            // "0" when the file is absent, "1" when it exists.
            File accountFile = new File(RuntimeUtil.getExtConfigFilePath(), "account.conf");
            String result = "1";
            if (!accountFile.exists()) {
                result = "0";
            }else{
                result = "1";
            }
            return HttpResponse.createInstance(result);
        }else if ("checkHasSetIp.json".equals(operation)){
            LoginService loginService = new LoginService();
            return HttpResponse.createInstance(loginService.checkHasSetIp(request));
        } else if ("checkInstalled.json".equals(operation)) {
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            // Requires an authenticated LoginUser principal; its permission list decides which
            // view key is returned.
            LoginUser loginUser = (LoginUser) authentication.getPrincipal();
            List<String> principal = loginUser.getPermissions();
            //0 没安装 1安装
            String result = "";
            // "Installed" means at least one server info is registered under ActionType.OTHER.
            if(ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos().size()>0){
                result = "1";
            }else{
                result = "0";
            }
            JsonResponse jsonResponse = new InstallAloneService().showOtherMenu();
            // When showOtherMenu reports false, the user always lands on installDeploy:overview,
            // whatever their permissions.
            boolean show=(Boolean)jsonResponse.getData();
            if(!show){
                return HttpResponse.createInstance("installDeploy:overview");
            }
            // For a new container deploy with no namespace yet, architecture is preferred over
            // upgradeCenter:home; with neither permission, control falls through to the shared
            // tail below.
            if (ContainerUtil.isNewContainerDeploy() && !KubectlTools.existNamespace()) {
                if (principal.contains("installDeploy:architecture")) {
                    return HttpResponse.createInstance("installDeploy:architecture");
                } else if (principal.contains("upgradeCenter:home")) {
                    return HttpResponse.createInstance("upgradeCenter:home");
                }
            }else{
                if ("1".equals(result)){
                    // Client IP is resolved from X-Forwarded-For, then Proxy-Client-IP, then
                    // WL-Proxy-Client-IP, then the socket address; a header counts as missing when
                    // it is null, empty or "unknown".
                    String ipAddress = request.getHeader("X-Forwarded-For");
                    if (ipAddress == null || ipAddress.isEmpty() || "unknown".equalsIgnoreCase(ipAddress)) {
                        ipAddress = request.getHeader("Proxy-Client-IP");
                    }
                    if (ipAddress == null || ipAddress.isEmpty() || "unknown".equalsIgnoreCase(ipAddress)) {
                        ipAddress = request.getHeader("WL-Proxy-Client-IP");
                    }
                    if (ipAddress == null || ipAddress.isEmpty() || "unknown".equalsIgnoreCase(ipAddress)) {
                        ipAddress = request.getRemoteAddr();
                    }
                    if(ipAddress.equals(SystemSetting.getProperty("ipAddress"))) {
                        System.out.println("登录自动跳转"+SystemSetting.getProperty("monitorMenuPerms"));
                        SystemSetting.setProperty("ipAddress", "0");
                        return HttpResponse.createInstance(SystemSetting.getProperty("monitorMenuPerms"));
                    }
                    // Without a pending redirect, an installed system lands on commonUsed if that
                    // permission is held, otherwise on the dashboard.
                    if (principal.contains("commonUsed")) {
                        return HttpResponse.createInstance("commonUsed");
                    } else {
                        return HttpResponse.createInstance("monitorCenter:dashboard");

                    }
                }else if ("0".equals(result)){
                    // A system that is not installed goes to the install overview only with that
                    // permission; otherwise it falls through.
                    if (principal.contains("installDeploy:overview")) {
                        return HttpResponse.createInstance("installDeploy:overview");
                    }
                }
            }
            // Shared tail, reached by the container case without either permission and by the
            // not-installed case without overview. It repeats the same one-shot IP redirect before
            // using the first permission.
            String ipAddress = request.getHeader("X-Forwarded-For");
            if (ipAddress == null || ipAddress.isEmpty() || "unknown".equalsIgnoreCase(ipAddress)) {
                ipAddress = request.getHeader("Proxy-Client-IP");
            }
            if (ipAddress == null || ipAddress.isEmpty() || "unknown".equalsIgnoreCase(ipAddress)) {
                ipAddress = request.getHeader("WL-Proxy-Client-IP");
            }
            if (ipAddress == null || ipAddress.isEmpty() || "unknown".equalsIgnoreCase(ipAddress)) {
                ipAddress = request.getRemoteAddr();
            }
            if(ipAddress.equals(SystemSetting.getProperty("ipAddress"))) {
                System.out.println("登录自动跳转"+SystemSetting.getProperty("monitorMenuPerms"));
                SystemSetting.setProperty("ipAddress", "0");
                return HttpResponse.createInstance(SystemSetting.getProperty("monitorMenuPerms"));
            }
            // principal.get(0) requires a non-empty permission list.
            return HttpResponse.createInstance(principal.get(0));
        } else if ("userList.json".equals(operation)) {
            return HttpResponse.createInstance(loginService.userList());
        } else if ("addUser.json".equals(operation)) {
            // The body map is serialised back to JSON and parsed onto the entity type; the user,
            // role and permission branches below bind their input the same way.
            MonitorUser monitorUser = JSONObject.parseObject(JSONObject.toJSONString(requestBody), MonitorUser.class);
            return HttpResponse.createInstance(loginService.addUser(monitorUser));
        } else if ("deleteUser.json".equals(operation)) {
            MonitorUser monitorUser = JSONObject.parseObject(JSONObject.toJSONString(requestBody), MonitorUser.class);
            return HttpResponse.createInstance(loginService.deleteUser(monitorUser));
        } else if ("roleList.json".equals(operation)) {
            return HttpResponse.createInstance(loginService.roleList());
        } else if ("addRole.json".equals(operation)) {
            MonitorRoleDTO monitorRole = JSONObject.parseObject(JSONObject.toJSONString(requestBody), MonitorRoleDTO.class);
            return HttpResponse.createInstance(loginService.addRole(monitorRole));
        } else if ("deleteRole.json".equals(operation)) {
            MonitorRole monitorRole = JSONObject.parseObject(JSONObject.toJSONString(requestBody), MonitorRole.class);
            return HttpResponse.createInstance(loginService.deleteRole(monitorRole));
        } else if ("permissionsList.json".equals(operation)) {
            return HttpResponse.createInstance(loginService.permissionsList());
        } else if ("findPermission.json".equals(operation)) {
            MonitorRole monitorRole = JSONObject.parseObject(JSONObject.toJSONString(requestBody), MonitorRole.class);
            return HttpResponse.createInstance(loginService.findPermission(monitorRole));
        }else if ("saveUserRole.json".equals(operation)) {
            MonitorUserRole monitorRole = JSONObject.parseObject(JSONObject.toJSONString(requestBody), MonitorUserRole.class);
            return HttpResponse.createInstance(loginService.saveUserRole(monitorRole));
        }else if ("serverMenuList.json".equals(operation)) {
            return HttpResponse.createInstance(loginService.serverMenuList());
        }else if ("strongPassword.json".equals(operation)) {
            // Lets the client read the strong-password switch, "0" or "1", before it submits a new
            // password.
            return HttpResponse.createInstance(SystemSetting.getRealProperty("system.login.strongPass", "0"));
        }else if ("logindo.json".equals(operation)) {
            String username = (String) requestBody.get("username");
            String password = (String) requestBody.get("password");
            String captcha = (String) requestBody.get("captcha");
            String stime = (String) requestBody.get("stime");
            String nonce = (String) requestBody.get("nonce");
            String languageidweaver = (String) requestBody.get("languageidweaver");
            // A captcha value of "Single" marks a path where credentials arrive unencrypted and
            // the nonce and captcha checks below are skipped.
            if(!"Single".equals(captcha)) {
                username = RsaUtil.doFinal(username);
                password = RsaUtil.doFinal(password);
            }
            // Language id defaults to "7" and is set on the current thread through
            // ThreadVarLanguage before validation messages are produced.
            if (StringUtils.isEmpty(languageidweaver)){
                languageidweaver = "7";
            }
            ThreadVarLanguage.setLanguage(""+languageidweaver);
            // Blank checks run after decryption, and the captcha field is required even on the
            // "Single" path.
            if (StringUtils.isBlank(username) || StringUtils.isBlank(password) || StringUtils.isBlank(captcha)) {
                return failed("输入有误");
            }
            LoginService loginService = new LoginService();
            // Stays true unless the captcha comparison below runs and fails.
            Boolean isResponseCorrect = true;
            //验证码是否正确
            if(SystemUtils.IS_OS_WINDOWS){
                // On Windows, each login sets the agentUpgrade property to "http".
                SystemSetting.setProperty("agentUpgrade","http");
            }
            // Any non-empty captcha.check property turns off both the nonce and the captcha
            // verification.
            String testAdmin = SystemSetting.getRealProperty("captcha.check");
            if (StringUtils.isEmpty(testAdmin)){
                if(!"Single".equals(captcha)) {
                    if (!loginService.verifyNonce(stime, nonce)){
                        // A bad nonce throws with the UNAUTHORIZED code rather than returning
                        // failed(...).
                        throw new BaseException(MonitorResponseCode.UNAUTHORIZED.getCode(), MonitorResponseCode.NONEERROR.getMessage());
                    }
                    String token = request.getHeader("token");
                    // The captcha comparison is skipped when the token header maps to a non-empty
                    // JVM property "login:"+token. Otherwise the session must hold captchaTime,
                    // and the comparison ignores case: "AbC" matches a stored "abc". A missing
                    // session captcha compares against the string "null".
                    if(StringUtils.isEmpty(token) || StringUtils.isEmpty(System.getProperty("login:" + token))){
                        if( request.getSession().getAttribute("captchaTime") == null){
                            return failed("验证码超时！");
                        }
                        isResponseCorrect = captcha.toLowerCase().equals((request.getSession().getAttribute("captcha") + "").toLowerCase());
                    }
                }
            }
            if (isResponseCorrect) {
                // verifyLogin returns null for wrong credentials; otherwise it returns a map whose
                // "token" entry becomes the cookie value.
                Map<String, Object> staff = loginService.verifyLogin(username, password, captcha);
                if (staff != null) {
                    // lname is read before the session is invalidated, because invalidation
                    // discards it. A missing attribute concatenates to "null", which is replaced
                    // by "cn".
                    String lname = request.getSession().getAttribute("lname") + "";
                    if("".equals(lname) || "null".equals(lname)){
                        lname = "cn";
                    }
                    staff.put("languageidweaver", languageidweaver);
                    // Invalidating and then calling getSession again gives the user a fresh
                    // session, and the user map and lname are stored in that new session.
                    request.getSession().invalidate();
                    response.addHeader("Set-Cookie", "userToken=" + staff.get("token") + ";Path=/;HttpOnly");
                    // The language id is also kept JVM-wide under the key token + "access_token".
                    System.setProperty(staff.get("token")+"access_token",languageidweaver);
                    request.getSession().setAttribute("_sesseion_user", staff);
                    request.getSession().setAttribute("lname", lname);
                    String ipAddress = request.getHeader("X-Forwarded-For");
                    if (ipAddress == null || ipAddress.isEmpty() || "unknown".equalsIgnoreCase(ipAddress)) {
                        ipAddress = request.getHeader("Proxy-Client-IP");
                    }
                    if (ipAddress == null || ipAddress.isEmpty() || "unknown".equalsIgnoreCase(ipAddress)) {
                        ipAddress = request.getHeader("WL-Proxy-Client-IP");
                    }
                    if (ipAddress == null || ipAddress.isEmpty() || "unknown".equalsIgnoreCase(ipAddress)) {
                        ipAddress = request.getRemoteAddr();
                    }
                    // A client IP matching the stored ipAddress flags upgradeMonitorRestart "1" in
                    // the response; unlike checkInstalled.json, this does not reset the property.
                    if(ipAddress.equals(SystemSetting.getProperty("ipAddress"))) {
                        System.out.println("登录自动跳转" + ipAddress);
                        staff.put("upgradeMonitorRestart","1");
                    }
                    String secretOpen = SystemSetting.getProperty("secretOpen");
                    // When secretOpen is "1" and a non-empty secret_<username> property exists,
                    // the response carries secret "1".
                    if ("1".equals(secretOpen)){
                        String property = SystemSetting.getProperty("secret_" + username);
                        if (!StringUtils.isEmpty(property)){
                            staff.put("secret","1");
                        }
                    }
                    return  HttpResponse.createInstance(staff);
                } else {
                    return failed("用户名或密码错误");
                }
            } else {
                return failed("验证码错误");
            }
        }else if ("getMenu.json".equals(operation)) {
            String search = (String) requestBody.get("search");
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            LoginUser loginUser = (LoginUser) authentication.getPrincipal();
            // Menus matching the search text are kept, except the one named 首页 and any without a
            // component.
            HashSet<MonitorMenu> monitorMenus = monitorMenuMapper.selectListMenu(loginUser.getUser().getId(),search);
            List<MonitorMenu> monitorMenu = monitorMenus.stream().filter(x -> !x.getMenuName().equals("首页") && x.getComponent() != null).collect(Collectors.toList());
            // The user's full menu set serves as a lookup: children are grouped by parentId
            // (Integer key) and menus are indexed by id (Long key), keeping the first of any
            // duplicate ids.
            HashSet<MonitorMenu> monitorMenusAll  =  monitorMenuMapper.selectListMenu(loginUser.getUser().getId(),"");
            HashSet<MonitorMenu> monitorMenusTmp = new HashSet<>();
            List<MonitorMenu> monitorMenusAlltmp = monitorMenusAll.stream().filter(x -> x.getComponent()!= null).collect(Collectors.toList());
            Map<Integer, List<MonitorMenu>>monitorMenusAllMap = monitorMenusAlltmp.stream().collect(Collectors.groupingBy(score -> score.getParentId()));
            Map<Long,MonitorMenu>monitorMenusMap = monitorMenusAlltmp.stream().collect(Collectors.toMap(MonitorMenu::getId, a -> a, (k1, k2) -> k1));
            //肚子里有二级菜单
            Iterator<MonitorMenu> iterator = monitorMenu.iterator();
            while (iterator.hasNext()){
                MonitorMenu next = iterator.next();
                // Ids go through a string into Integer so they match the parentId grouping key;
                // each matched menu contributes its direct children.
                if (monitorMenusAllMap.containsKey(Integer.parseInt(next.getId()+""))){
                    List<MonitorMenu> monitorMenus1 = monitorMenusAllMap.get(Integer.parseInt(next.getId()+""));
                    monitorMenusTmp.addAll(monitorMenus1);
                }
            }
            monitorMenu.addAll(monitorMenusTmp);
            //肚子里有三级菜单
            iterator = monitorMenu.iterator();
            // The second pass walks the enlarged list, so grandchildren are added too.
            // monitorMenusTmp keeps accumulating, so first-level children are added again, and
            // distinct() removes them later. For example, a match on 10 with child 11 and
            // grandchild 12 adds 11, then 11 and 12.
            while (iterator.hasNext()){
                MonitorMenu next = iterator.next();
                if (monitorMenusAllMap.containsKey(Integer.parseInt(next.getId()+""))){
                    List<MonitorMenu> monitorMenus1 = monitorMenusAllMap.get(Integer.parseInt(next.getId()+""));
                    monitorMenusTmp.addAll(monitorMenus1);
                }
            }
            monitorMenu.addAll(monitorMenusTmp);

            //肚子里有父级
            ListIterator<MonitorMenu> iterato = monitorMenu.listIterator();
            while (iterato.hasNext()){
                MonitorMenu next = iterato.next();
                if (monitorMenusMap.containsKey(Long.parseLong(next.getParentId()+""))){
                    iterato.add(monitorMenusMap.get(Long.parseLong(next.getParentId()+"")));
                    iterato.previous();
                }
            }
            // distinct() relies on MonitorMenu equality; menus of type "1" survive only if named
            // 服务启停 or 问题处理平台.
            monitorMenu = monitorMenu.stream().distinct().filter(x->{
                if(x.getType().equals("1")){
                    if(!(x.getMenuName().equals("服务启停")||x.getMenuName().equals("问题处理平台"))){
                        return false;
                    }
                }
                return true;
            }).collect(Collectors.toList());
            return HttpResponse.createInstance(monitorMenu);
        }else if ("getLoginInfo.json".equals(operation)) {
            String loginUUID = (String) requestBody.get("loginUUID");
            // The token is stored under "loginUUID:"+uuid and the JSON authority array under the
            // bare uuid; a missing token throws a message saying the platform is restarting.
            String token = System.getProperty("loginUUID:"+loginUUID);
            if (StringUtils.isEmpty(token)){
                throw  new BaseException("500","运维平台重启中，请重新跳转访问");
            }
            String authority = System.getProperty(loginUUID);
            JSONArray jsonArray = JSON.parseArray(authority);
            List<String> list = jsonArray.toJavaList(String.class);
            return HttpResponse.createInstance(LoginUserDTO.builder().authority(list).token(token).build());
        }else if ("getIntegrateUser.json".equals(operation)) {
           // Each call generates a new 5-character password, stores it in plain text under the
           // integrate setting and saves it MD5-encoded in the user record.
           String passW =  generateRandomString(5);
            SystemSetting.setProperty("integrate",passW);
            MonitorUser monitorUser = MonitorUser.builder().userName("integrate").nickName("integrate").passWord(md5PasswordEncoder.encode(passW)).status(0).build();
            try {
                monitorUserMapper.insert(monitorUser);
                // The id filled in by the insert links the user to role 3. If the user already
                // exists, the duplicate key error instead updates the existing integrate row with
                // the new password.
                monitorUserRoleMapper.insert(MonitorUserRole.builder().userId(Long.parseLong(monitorUser.getId()+"")).roleId(3L).build());
            }catch (DuplicateKeyException duplicateKeyException){
                  UpdateWrapper<MonitorUser> update = new UpdateWrapper<>();
                  update.eq("user_name","integrate");
                  monitorUserMapper.update(monitorUser,update);
            }
            // The response carries the plain password, which is not the hash that was stored.
            return HttpResponse.createInstance(MonitorUser.builder().userName("integrate").nickName("integrate").passWord(passW).status(0).build());
        }else if("queryIntegrateUser.json".equals(operation)){
            // Returns the last generated integrate password, or an empty user if none has been
            // generated yet.
            String integrate = SystemSetting.getProperty("integrate");
            if (StringUtils.isEmpty(integrate)){
                return HttpResponse.createInstance(MonitorUser.builder().build());
            }
            return HttpResponse.createInstance(MonitorUser.builder().userName("integrate").nickName("integrate").passWord(integrate).status(0).build());
        }else if("readMarkDown.json".equals(operation)){
            String markdownContent = null;
            try {
                // If the file cannot be read, the error is printed and a null content is returned.
                markdownContent = FileUtils.readFileToString(new File("/opt/e-monitor/app/download/markdown.md"), StandardCharsets.UTF_8);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return HttpResponse.createInstance(markdownContent);
        }else if ("systemOut.json".equals(operation)){
            // Logout destroys the tracked session, deletes every request cookie and remembers the
            // userToken value. It then clears "login:"+token, which becomes "login:null" if no
            // such cookie was sent.
            SessionUserManager.getInstance().destroySession(request);
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            LoginUser loginUser = (LoginUser) authentication.getPrincipal();
            loginUser.getUser().getId();
            String token = null;
            //删除cookie中的Token
            Cookie[] cookies = request.getCookies();
            if (cookies != null){
                for (Cookie cookie : cookies) {
                    if ("userToken".equals(cookie.getName())) {
                        token =  cookie.getValue();
                    }
                    CookieUtils.deleteCookie(request,response,cookie.getName());
                }
            }
            System.clearProperty("login:"+token);
            return HttpResponse.createInstance("1");
        }else if ("getInitView.json".equals(operation)){
            String initView =  SystemSetting.getProperty("initView");
            // One-shot flag: the first call after initView is set to "1" returns true and resets
            // it to "0"; later calls return false.
            if ("1".equals(initView)){
                SystemSetting.setProperty("initView","0");
                return HttpResponse.createInstance(true);
            }else{
                return HttpResponse.createInstance(false);
            }
        }
        return null;
    }

    /**
     * Picks length characters from a 62-character alphabet with SecureRandom; a length of 5 gives
     * 62^5 = 916,132,832 possible strings, and a length of 0 yields an empty string.
     */
    public static String generateRandomString(int length) {
        final String str = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        return new SecureRandom().ints(length, 0, str.length())
                .mapToObj(i -> str.charAt(i))
                .map(Object::toString)
                .collect(Collectors.joining());
    }
}
