/*
 * Runs the platform's screen operations and file downloads over HTTP. service first applies the
 * network allow-list (health checks skip it), then doGet sends health, /cd/ downloads or anything
 * else on to doPost. doPost takes the operation from the last path segment and turns the body into
 * a Map whose fields are mirrored as request attributes. It checks the login and passes the
 * operation to a UI rule or to dispatch, which finds the Control classes whose class files hold
 * the operation name. Static caches of scanned classes, class bytes and control instances are
 * shared by all requests. The security context set by the permission check is cleared after each
 * request.
 */
package weaver.monitor.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.support.DefaultMultipartHttpServletRequest;
import org.springframework.web.multipart.support.StandardMultipartHttpServletRequest;

import weaver.monitor.cloudupgrade.CloudUpgradeController;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.i18n.common.ThreadVarLanguage;
import weaver.monitor.interceptor.NetworkInterceptor;
import weaver.monitor.interceptor.PermissionInterceptor;
import weaver.monitor.log.Logger;
import weaver.monitor.model.BaseException;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.ApiController;
import weaver.monitor.rule.EUpgradeController;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.MonitorInterface;
import weaver.monitor.rule.ui.UIExecutable;
import weaver.monitor.util.ResponseUtil;
import weaver.monitor.util.RsaUtil;
import weaver.monitor.util.RuleUtil;

/**
 * Web entry of the platform (web.xml): POST /cp/&lt;operation&gt; and /cu/&lt;path&gt;/&lt;operation&gt;
 * (multipart uploads) run a screen operation, GET /cd/downloadFile?fileName= and /cd/download/&lt;name&gt;
 * hand out files of the download folder, GET /monitor/health answers "success".
 * The body (JSON with its arrays as java.util lists, form or multipart) becomes a Map whose fields are
 * also set as request attributes; an uploaded file stands there as a MultipartFile (written as its
 * name where a control turns the body into JSON) and the request is a DefaultMultipartHttpServletRequest.
 * The request runs in the language that its login chose. The operation reaches the highest-priority UI rule's customPost, or
 * {@link #dispatch} when no UI rule is loaded.
 */
public class UIController extends HttpServlet {
    private static final Logger logger = Logger.getLogger(UIController.class);

    /** Set while the H2 database is shut down for compaction: operations are refused meanwhile. */
    public static volatile boolean isShutDown = false;

    /**
     * Scanning covers this package and its subpackages for subclasses of BaseControl.
     */
    private static final String CONTROL_PACKAGE = "weaver.monitor.rule";
    /**
     * Null until the first dispatch; volatile because getControlClasses reads it outside the lock
     * in its double-checked pattern.
     */
    private static volatile List<Class<?>> controlClasses;
    /**
     * Each control's class file is read once; it is an empty array when unreadable, so that
     * control never matches by name and only runs in the fallback group.
     */
    private static final Map<Class<?>, byte[]> CONTROL_BYTES = new ConcurrentHashMap<>();
    /**
     * One instance per control class, created on first use and reused by every later request.
     */
    private static final Map<Class<?>, BaseControl> CONTROLS = new ConcurrentHashMap<>();

    private final PermissionInterceptor permissionInterceptor = new PermissionInterceptor();
    private final NetworkInterceptor networkInterceptor = new NetworkInterceptor();

    @Override
    public void init() throws ServletException {
        try {
            // A missing key pair is only logged, so the servlet still starts and serves requests.
            RsaUtil.initKeyPair();
        } catch (RuntimeException e) {
            logger.error("the login key pair is missing", e);
        }
    }

    /** Screen operations and downloads come only from the addresses that the network screen allows. */
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The && short-circuits, so health probes are neither recorded nor blocked. Every other
        // request records its caller's address in preHandle before the allow-list decides.
        if (!request.getServletPath().startsWith("/monitor/health") && !networkInterceptor.preHandle(request)) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            writeResult(response, ResponseUtil.failMessage("当前地址不允许访问运维平台"));
            return;
        }
        // Passes the request to doGet or doPost according to the HTTP method.
        super.service(request, response);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // getPathInfo is null for an exact mapping, hence defaultString. For example,
        // /cd/download/a.zip arrives as servlet path "/cd" plus path info "/download/a.zip".
        String path = request.getServletPath() + StringUtils.defaultString(request.getPathInfo());
        if (path.startsWith("/monitor/health")) {
            writeText(response, "success", "text/plain");
        } else if (path.startsWith("/cd/")) {
            download(path, request, response);
        } else {
            // Any other GET runs as an operation, exactly like a POST.
            doPost(request, response);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // This must come before any parameter is read, or the container will already have decoded
        // form fields in its default charset.
        request.setCharacterEncoding(StandardCharsets.UTF_8.name());
        String path = StringUtils.defaultString(request.getPathInfo());
        // The operation is the text after the last slash: /cu/upload/importFile.json gives
        // "importFile.json". A trailing slash leaves it empty and gets a 404.
        String operation = path.substring(path.lastIndexOf('/') + 1);
        if (StringUtils.isEmpty(operation)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // The check runs before the body is read, so nothing touches the database while it is shut
        // down.
        if (isShutDown) {
            response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            writeResult(response, ResponseUtil.failMessage("运维平台数据库维护中，请稍候重试"));
            return;
        }
        HttpServletRequest req = request;
        Map<String, Object> body = new HashMap<>();
        try {
            if (StringUtils.startsWithIgnoreCase(request.getContentType(), "multipart/")) {
                MultipartHttpServletRequest parsed = new StandardMultipartHttpServletRequest(request);
                for (Map.Entry<String, MultipartFile> file : parsed.getFileMap().entrySet()) {
                    body.put(file.getKey(), file.getValue());
                    // This registers a serializer in fastjson's global config for the upload's
                    // implementation class. Any later JSON.toJSONString of the body then writes
                    // the original file name in place of the file object.
                    SerializeConfig.getGlobalInstance().put(file.getValue().getClass(),
                            (out, value, name, type, features) -> out.write(((MultipartFile) value).getOriginalFilename()));
                }
                // The extra parameter maps are empty, so getParameter falls through to the wrapped
                // request, while getFile reads the parsed parts.
                req = new DefaultMultipartHttpServletRequest(request, parsed.getMultiFileMap(), new HashMap<>(), new HashMap<>());
            }
            // The language is looked up from a system property named by the token plus
            // "access_token". This runs after the multipart wrapping, so a token sent as a
            // parameter is visible.
            ThreadVarLanguage.setLanguage(System.getProperty(PermissionInterceptor.getToken(req) + "access_token"));
            // Query and form parameters go in first, and JSON fields of the same name then
            // overwrite them.
            readBody(req, body);
            setAttributes(req, body);
            // preHandle also installs the user's authentication, and the finally block removes it
            // on every path out of this try, the 401 included.
            if (!permissionInterceptor.preHandle(req, operation)) {
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                writeResult(response, ResponseUtil.failMessage("未登录或登录已失效，请重新登录"));
                return;
            }
            // dispatch runs only when getHighPriorityUIRule returns null; otherwise the rule's
            // customPost decides the whole operation.
            UIExecutable uiRule = RuleUtil.getHighPriorityUIRule();
            Object result = uiRule != null ? uiRule.customPost(operation, req, response, body)
                    : dispatch(operation, req, response, body);
            // Operations that stream their own reply have already committed the response, so no
            // result is written after it. A null result writes nothing.
            if (!response.isCommitted()) {
                writeResult(response, result);
            }
        } catch (Throwable e) {
            // Reflective calls wrap the thrown exception, so one level is unwrapped before the
            // BaseException check.
            Throwable cause = e instanceof InvocationTargetException && e.getCause() != null ? e.getCause() : e;
            if (cause instanceof BaseException) {
                // a refusal that the operation tells the page: its code and message
                BaseException refusal = (BaseException) cause;
                if (!response.isCommitted()) {
                    // A refusal keeps the default status and carries its own code, message and
                    // solution in the JSON.
                    writeResult(response, new HttpResponse<>(refusal.getCode(), refusal.getMsg(), false, refusal.getSolution()));
                }
                return;
            }
            logger.error("operation " + operation + " failed", cause);
            if (!response.isCommitted()) {
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                // String.valueOf turns a null message into the text "null" rather than failing.
                writeResult(response, ResponseUtil.failMessage(String.valueOf(cause.getMessage())));
            }
        } finally {
            permissionInterceptor.afterCompletion();
        }
    }

    /**
     * Runs an operation on the part that serves it: hooken* on MonitorInterface, emonitorUp_* on the
     * upgrade controller, *spec_process* on the open api, cloud* that no Control names on the cloud
     * upgrade controller (these three answer {data: {status, message}}), any other on the Control
     * whose code names it (every Control answers null for an operation it does not serve). The body
     * fields become request attributes first.
     */
    public static Object dispatch(String operation, HttpServletRequest request, HttpServletResponse response,
                                  Map<String, Object> requestBody) throws Exception {
        // dispatch is public, so it sets the attributes itself too; setting the same values twice
        // changes nothing.
        setAttributes(request, requestBody);
        if (operation.startsWith("hooken")) {
            return MonitorInterface.getInstance().post(operation, request, response, requestBody);
        }
        // The three doMethod controllers get only type=operation from this map.
        HashMap<String, String> params = new HashMap<>();
        params.put("type", operation);
        if (operation.startsWith("emonitorUp_")) {
            return HttpResponse.createInstance(new EUpgradeController().doMethod(params, request));
        }
        if (operation.contains("spec_process")) {
            return HttpResponse.createInstance(new ApiController().doMethod(params, request));
        }
        // A Control names its operations as string constants; a Control that fronts a family of
        // operations (rs_, ss_, sss_, ms_) names the family's prefix and runs first, as it hands on.
        List<Class<?>> gates = new ArrayList<>();
        List<Class<?>> naming = new ArrayList<>();
        List<Class<?>> others = new ArrayList<>();
        // The search pattern is the whole constant-pool entry, tag and length included. "getList"
        // therefore matches only a constant exactly "getList", never one inside "getListAll".
        byte[] constant = utf8Constant(operation);
        for (Class<?> controlClass : getControlClasses()) {
            byte[] bytes = classBytes(controlClass);
            // A class naming a prefix of the operation counts as a gate, even if it also names the
            // full operation.
            if (namesPrefixOf(bytes, operation)) {
                gates.add(controlClass);
            } else if (indexOf(bytes, constant) >= 0) {
                naming.add(controlClass);
            } else {
                others.add(controlClass);
            }
        }
        // Gates run before naming classes, and each group keeps scan order.
        List<Class<?>> order = new ArrayList<>(gates);
        order.addAll(naming);
        // The cloud upgrade controller gets a cloud* operation only if no Control class names it
        // or one of its prefixes.
        if (order.isEmpty() && operation.startsWith("cloud")) {
            // cloud upgrade types (a Control's own cloud*.json operation is named above)
            return HttpResponse.createInstance(new CloudUpgradeController().doMethod(params, request));
        }
        if (order.isEmpty()) {
            // When no class names the operation, every control is tried in scan order.
            order = others;
        }
        for (Class<?> controlClass : order) {
            BaseControl control = getControl(controlClass);
            if (control == null) {
                continue;
            }
            Object result = control.doPost(operation, request, response, requestBody);
            // The first non-null result or committed response ends the search. Otherwise the next
            // control is asked.
            if (result != null || (response != null && response.isCommitted())) {
                return result;
            }
        }
        // No control answered, so doPost writes no body.
        return null;
    }

    /** The controls read the body fields as request attributes too (taskId, operationType, file). */
    private static void setAttributes(HttpServletRequest request, Map<String, Object> requestBody) {
        if (request == null || requestBody == null) {
            return;
        }
        for (Map.Entry<String, Object> field : requestBody.entrySet()) {
            if (field.getValue() != null) {
                request.setAttribute(field.getKey(), field.getValue());
            }
        }
    }

    private static boolean namesPrefixOf(byte[] bytes, String operation) {
        // Each prefix ends at an underscore, but an underscore in the last position is not tried.
        // For "rs_get_list" it tries "rs_" then "rs_get_", while "rs_" alone tries nothing.
        for (int i = operation.indexOf('_'); i >= 0 && i < operation.length() - 1; i = operation.indexOf('_', i + 1)) {
            if (indexOf(bytes, utf8Constant(operation.substring(0, i + 1))) >= 0) {
                return true;
            }
        }
        return false;
    }

    private static List<Class<?>> getControlClasses() {
        if (controlClasses == null) {
            synchronized (UIController.class) {
                if (controlClasses == null) {
                    // Default filters are off, so only the BaseControl filter selects. Spring
                    // returns only concrete, independent classes.
                    ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
                    scanner.addIncludeFilter(new AssignableTypeFilter(BaseControl.class));
                    List<Class<?>> classes = new ArrayList<>();
                    for (BeanDefinition definition : scanner.findCandidateComponents(CONTROL_PACKAGE)) {
                        try {
                            // initialize=false defers static initializers until getControl builds
                            // the instance. A class that fails to load is logged and left out of
                            // the list.
                            classes.add(Class.forName(definition.getBeanClassName(), false, UIController.class.getClassLoader()));
                        } catch (Throwable e) {
                            logger.error("control " + definition.getBeanClassName() + " can not be loaded", e);
                        }
                    }
                    controlClasses = classes;
                }
            }
        }
        return controlClasses;
    }

    private static BaseControl getControl(Class<?> controlClass) {
        BaseControl control = CONTROLS.get(controlClass);
        if (control == null) {
            try {
                // Needs an accessible no-arg constructor. On failure nothing is cached, so
                // creation is retried and logged on every call, and dispatch skips the null.
                control = (BaseControl) controlClass.getDeclaredConstructor().newInstance();
                CONTROLS.put(controlClass, control);
            } catch (Throwable e) {
                logger.error("control " + controlClass.getName() + " can not be created", e);
            }
        }
        return control;
    }

    /** The class file of a control, where its operation names stand as string constants. */
    private static byte[] classBytes(Class<?> controlClass) {
        return CONTROL_BYTES.computeIfAbsent(controlClass, c -> {
            // The class file is read through the class's own loader, from the path of its binary
            // name.
            try (InputStream in = c.getClassLoader().getResourceAsStream(c.getName().replace('.', '/') + ".class")) {
                return in == null ? new byte[0] : IOUtils.toByteArray(in);
            } catch (IOException e) {
                return new byte[0];
            }
        });
    }

    /** CONSTANT_Utf8 entry of the class file format: tag 1, u2 length, bytes. */
    private static byte[] utf8Constant(String value) {
        // The length counts UTF-8 bytes, not characters. The match is exact only for names without
        // NUL or characters outside the Basic Multilingual Plane, where the class file's modified
        // UTF-8 differs.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        byte[] entry = new byte[bytes.length + 3];
        entry[0] = 1;
        // u2 is big-endian: "getLog.json" has 11 bytes and gives 1, 0x00, 0x0B, then the text.
        entry[1] = (byte) (bytes.length >> 8);
        entry[2] = (byte) bytes.length;
        System.arraycopy(bytes, 0, entry, 3, bytes.length);
        return entry;
    }

    /**
     * Plain left-to-right search that returns the first match, or -1. Patterns here always hold at
     * least the three header bytes.
     */
    private static int indexOf(byte[] data, byte[] pattern) {
        outer:
        for (int i = 0; i + pattern.length <= data.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private void readBody(HttpServletRequest request, Map<String, Object> body) throws IOException {
        Enumeration<String> names = request.getParameterNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            // getParameter keeps only the first value of a repeated name.
            body.put(name, request.getParameter(name));
        }
        // JSON is read only when the content type mentions json, and a blank body adds nothing.
        if (StringUtils.containsIgnoreCase(request.getContentType(), "json")) {
            String text = IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8);
            if (StringUtils.isNotBlank(text)) {
                JSONObject json = JSON.parseObject(text);
                // plainArrays returns the same JSONObject with its values replaced, so the cast
                // holds.
                body.putAll((JSONObject) plainArrays(json));
            }
        }
    }

    /** JSON arrays, at any depth, as java.util lists. */
    private static Object plainArrays(Object value) {
        // Arrays nested in arrays are converted too, while objects are edited in place.
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object item : (JSONArray) value) {
                list.add(plainArrays(item));
            }
            return list;
        }
        if (value instanceof JSONObject) {
            ((JSONObject) value).replaceAll((key, item) -> plainArrays(item));
        }
        return value;
    }

    private void download(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The download is authorised as the operation "downloadFile": a login is needed unless
        // that name is open.
        if (!permissionInterceptor.preHandle(request, "downloadFile")) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        try {
            String name = path.startsWith("/cd/download/") ? path.substring("/cd/download/".length())
                    : request.getParameter("fileName");
            // Only the last path element of the name is kept: "logs/a.zip" serves a.zip from the
            // download folder.
            File file = StringUtils.isEmpty(name) ? null : new File(RuntimeUtil.getAppDownLoadPath(), new File(name).getName());
            // A missing name or file, or a folder, gets a 404.
            if (file == null || !file.isFile()) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            response.setContentType("application/octet-stream");
            response.setContentLengthLong(file.length());
            response.setHeader("Content-Disposition", "attachment;filename="
                    + URLEncoder.encode(file.getName(), StandardCharsets.UTF_8.name()).replace("+", "%20"));
            try (OutputStream out = response.getOutputStream()) {
                Files.copy(file.toPath(), out);
            }
        } finally {
            permissionInterceptor.afterCompletion();
        }
    }

    private void writeResult(HttpServletResponse response, Object result) throws IOException {
        if (result == null) {
            return;
        }
        // A String is written unchanged as JSON text, and anything else goes through fastjson. A
        // null result leaves an empty body with the current status.
        if (result instanceof String) {
            writeText(response, (String) result, "application/json");
        } else {
            writeText(response, JSON.toJSONString(result), "application/json");
        }
    }

    private void writeText(HttpServletResponse response, String text, String contentType) throws IOException {
        // Every reply is sent as UTF-8, matching the charset set on the request.
        response.setContentType(contentType + ";charset=UTF-8");
        response.getWriter().write(text);
        response.getWriter().flush();
    }
}
