/*
 * Edits Java source files for one server under /tmp/arthasfile/<serverName>/: it reads them with
 * line numbers, overwrites them, inserts a line, deletes a .java/.class pair, compiles, and
 * searches for compiled classes. Every public file operation first asks MachineInfoManager whether
 * the server's machine is the master monitor. If it is, the work happens on local disk; if not,
 * the same request is posted by type to the e-monitor-robot-server agent at that machine's IP, and
 * the agent's "data" field is returned. The two insert operations hold a per-key lock from the
 * shared locks map while they run, keyed by machine IP plus class reference. Edit history lives in
 * the arthas_retransform_record table, reached through a JdbcTemplate taken from the Spring
 * context.
 */
package weaver.monitor.rule.common.ui.services.arthas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.constant.ArthasConstans;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;

//javaCode在线编辑服务类
public class ArthasFileEditService {

    /**
     * Looked up from the Spring context when the class is initialized, so the context must already
     * be running before getInstance or any static method is first used.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    // 存储每个代码片段的并发控制锁
    private ConcurrentHashMap<String, Lock> locks = new ConcurrentHashMap<>();
    
    /**
     * Root for every path built by arthasFilePath, and the base that paths are checked against.
     */
    private static final String FILE_PATH = "/tmp/arthasfile/";
    static {
        // mkdir creates only this last directory and ignores failure; per-server subfolders are
        // not created here.
        File file = new File(FILE_PATH);
        if (!file.exists()) {
            file.mkdir();
        }
    }
    private static final Logger logger = Logger.getLogger(ArthasFileEditService.class);

    /**
     * 单例模式
     */
    private ArthasFileEditService(){ }

    /**
     * Holder idiom: the JVM initializes this nested class on the first getInstance call, exactly
     * once, so every caller shares one instance and its one locks map.
     */
    private static class ArthasFileEditServiceHolder {
        private static final ArthasFileEditService arthasFileEditService = new ArthasFileEditService();
    }

    public static ArthasFileEditService getInstance() {
        return ArthasFileEditService.ArthasFileEditServiceHolder.arthasFileEditService;
    }

    /**
     * Local path: each line is prefixed with its 1-based number, so a file holding "a" and "b"
     * yields "行号:1|a\n行号:2|b\n". A missing local file surfaces as FileNotFoundException from
     * FileReader. Remote path: the agent is asked with type "get", and a blank reply turns into
     * the failure text.
     */
    public String getArthasCreateJavaFileContent(ServerInfo serverInfo, String javaName) throws Exception {
        //查询服务器信息
        if (MachineInfoManager.getInstance().isMasterMonitor(MachineInfoManager.getInstance().getMachineIdByIp(serverInfo.getMachineInfo().getIp()))) {
            BufferedReader br = null;
            StringBuffer fileContent = new StringBuffer();
            // arthasFilePath throws IOException when javaName climbs out of the server folder.
            File file = new File(arthasFilePath(serverInfo.getServerName(), javaName));
            if (file != null){
                br = new BufferedReader(new FileReader(file));
                try {
                    String line = null;
                    int lineNumber = 1; // 行号
                    while ((line = br.readLine())!=null){
                        fileContent.append("行号:" + lineNumber++).append("|").append(line).append("\n");
                    }
                    return fileContent.toString();
                } finally {
                    // Runs even when readLine throws, so the reader is closed on both success and
                    // failure.
                    br.close();
                }
            }else {
                throw new Exception("文件不存在");
            }
        }else {
            Map<String, Object> paramMap = new HashMap<String, Object>();
            paramMap.put("filepath", arthasFilePath(serverInfo.getServerName(), javaName));
            paramMap.put("type","get");
            String robotResponse = HttpClient.doPostSecurityByIp("arthasCreateJavaFileEdit", "e-monitor-robot-server", serverInfo.getMachineInfo().getIp(), paramMap, 600 * 1000, 5 * 1000);
            if (StringUtils.isNotBlank(robotResponse)) {
                JSONObject jsonObject = JSON.parseObject(robotResponse);
                String fileContent = jsonObject.getString("data");
                return fileContent;
            }else {
                return "连接代理节点失败";
            }
        }
    }

    /**
     * Derives both names from a dotted class reference, for example "com.a.Foo" gives "Foo.java"
     * and "com/a/Foo.class". The source file sits flat in the server folder, while the class file
     * sits under its package path. On the local path the result is "1" once both are deleted.
     */
    public String deleteArthasCreateFile(ServerInfo serverInfo, String classReference) throws Exception {
        String []javaTmp = classReference.split("\\.");
        String javaName = javaTmp[javaTmp.length -1]+".java";
        String classPath = classReference.replace(".","/") +".class";
        String javaFilePath = arthasFilePath(serverInfo.getServerName(), javaName);
        String classFilePath = arthasFilePath(serverInfo.getServerName(), classPath);

        //查询服务器信息
        if (MachineInfoManager.getInstance().isMasterMonitor(MachineInfoManager.getInstance().getMachineIdByIp(serverInfo.getMachineInfo().getIp()))) {
            File javafile = new File(javaFilePath);
            // The .java file is checked first, so when it is missing the method throws before the
            // .class file is touched.
            if (!javafile.exists()){
                throw new Exception("文件不存在");
            }else{
                try {
                    javafile.delete();
                }catch (Exception e){
                    logger.error("错误文件："+classReference+";错误信息：{}",e.getMessage(),e);
                    return "删除失败";
                }
            }
            logger.error("class文件路径"+FILE_PATH+serverInfo.getServerName()+"/"+classPath);
            File classfile = new File(classFilePath);
            if (!classfile.exists()){
                throw new Exception("文件不存在");
            }else{
                try {
                    classfile.delete();
                }catch (Exception e){
                    logger.error("错误文件："+classReference+";错误信息：{}",e.getMessage(),e);
                    return "删除失败";
                }
            }
           
        }else {
            boolean flag = true;
            
            Map<String, Object> javaParamMap = new HashMap<String, Object>();
            javaParamMap.put("filepath", javaFilePath);
            javaParamMap.put("type","delete");
            // Only whether this reply is blank matters here; its data value is read but not
            // returned.
            String robotResponseJava = HttpClient.doPostSecurityByIp("arthasCreateJavaFileEdit", "e-monitor-robot-server", serverInfo.getMachineInfo().getIp(), javaParamMap, 600 * 1000, 5 * 1000);
            if (StringUtils.isNotBlank(robotResponseJava)) {
                JSONObject jsonObject = JSON.parseObject(robotResponseJava);
                String fileContent = jsonObject.getString("data");
            }else {
                flag = false;
            }

            Map<String, Object> classParamMap = new HashMap<String, Object>();
            classParamMap.put("filepath", classFilePath);
            classParamMap.put("type","delete");
            String robotResponseClass = HttpClient.doPostSecurityByIp("arthasCreateJavaFileEdit", "e-monitor-robot-server", serverInfo.getMachineInfo().getIp(), classParamMap, 600 * 1000, 5 * 1000);
            if (StringUtils.isNotBlank(robotResponseClass)) {
                JSONObject jsonObject = JSON.parseObject(robotResponseClass);
                String fileContent = jsonObject.getString("data");
                // A non-blank reply to the class-file request ends the method with that request's
                // data, whatever the source-file request returned.
                return fileContent;
            }else {
                flag = false;
            }
            // Reached only when the class-file reply was blank, so this branch always returns the
            // failure text.
            if(flag == false){
                return "连接代理节点失败";
            }
        }
        // Local success value; the remote branch never reaches this line.
        return "1";
    }


    /**
     * Replaces the whole source file with codeContent while holding the lock for IP plus class
     * reference. The lock is taken before the try so that the finally block only unlocks a lock
     * this thread holds.
     */
    @SuppressWarnings("all")
    public String addErrorLog(ServerInfo serverInfo,String classReference, String codeContent, String client_ip) throws Exception {

        String proIp = serverInfo.getMachineInfo().getIp();
        String lockKey = proIp + classReference;
        Lock lock = lockFile(lockKey);

        try {
            String []javaTmp = classReference.split("\\.");
            String javaName = javaTmp[javaTmp.length -1]+".java";
            //查询服务器信息
            if (MachineInfoManager.getInstance().isMasterMonitor(MachineInfoManager.getInstance().getMachineIdByIp(serverInfo.getMachineInfo().getIp()))) {
                File file = new File(arthasFilePath(serverInfo.getServerName(), javaName));
                if (file.exists()){
                    // Write errors are logged inside writeFilecontent and not rethrown, so "1" is
                    // returned even when the write failed.
                    writeFilecontent(file,codeContent);
                    return "1";
                }else {
                    throw new Exception("文件不存在");
                }
            }else {
                Map<String, Object> paramMap = new HashMap<String, Object>();
                paramMap.put("filepath", arthasFilePath(serverInfo.getServerName(), javaName));
                paramMap.put("logContent", codeContent);
                paramMap.put("type","add");
                String robotResponse = HttpClient.doPostSecurityByIp("arthasCreateJavaFileEdit", "e-monitor-robot-server", serverInfo.getMachineInfo().getIp(), paramMap, 600 * 1000, 5 * 1000);
                if (StringUtils.isNotBlank(robotResponse)) {
                    JSONObject jsonObject = JSON.parseObject(robotResponse);
                    String fileContent = jsonObject.getString("data");
                    return fileContent;
                }else {
                    return "连接代理节点失败";
                }
            }
        }finally {
            // After releasing, tryLock checks whether the lock is free. If it is, the entry is
            // removed from the map only if it still maps to this exact lock, which keeps the map
            // from growing with idle keys. If another thread grabbed the lock first, the entry
            // stays. A thread already blocked on the removed lock detects the change in lockFile
            // and retries.
            lock.unlock();
            if (lock.tryLock()) {
                locks.remove(lockKey, lock);
                lock.unlock();
            }

        }


    }

    /**
     * Locks the file's lock in the map, taking the map's lock anew when the one it waited for was
     * removed meanwhile by the holder's unlock.
     */
    private Lock lockFile(String lockKey) {
        while (true) {
            // computeIfAbsent creates the lock atomically, so concurrent first callers for one key
            // share a single ReentrantLock.
            Lock lock = locks.computeIfAbsent(lockKey, k -> new ReentrantLock());
            lock.lock();
            // Identity check after waiting: the entry may have been removed or replaced while this
            // thread blocked. Callers proceed only while holding the lock currently mapped to the
            // key; otherwise they release it and loop.
            if (locks.get(lockKey) == lock) {
                return lock;
            }
            lock.unlock();
        }
    }

    /**
     * lineNum is a 0-based list index, and the new text goes before the line currently at it. For
     * example, lines [a,b,c] with lineNum 1 become [a,X,b,c]; lineNum 3 appends. A lineNum outside
     * 0..size makes List.add throw IndexOutOfBoundsException while the lock is still released in
     * finally.
     */
    @SuppressWarnings("AlibabaUndefineMagicConstant")
    public String addErrorLogBylineNum(ServerInfo serverInfo,String classReference, int lineNum,String logContent, String client_ip) throws Exception {
        String proIp = serverInfo.getMachineInfo().getIp();
        String lockKey = proIp + classReference;
        Lock lock = lockFile(lockKey);
        try {
            String []javaTmp = classReference.split("\\.");
            String javaName = javaTmp[javaTmp.length -1]+".java";
            if (MachineInfoManager.getInstance().isMasterMonitor(MachineInfoManager.getInstance().getMachineIdByIp(serverInfo.getMachineInfo().getIp()))) {
                File file = new File(arthasFilePath(serverInfo.getServerName(), javaName));
                if (file.exists()){
                    List<String> lines = new ArrayList<>();
                    try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            lines.add(line);
                        }
                    } catch (IOException e) {
                        // A read error is only logged. The lines read so far are kept, and the
                        // write below replaces the file with them plus the inserted text.
                        logger.error(e.getMessage(),e);
                    }


                    // 在指定行号处插入内容
                    lines.add(lineNum, logContent);

                    // FileWriter uses the platform default charset, while writeFilecontent writes
                    // UTF-8. newLine after every line leaves the file ending with one line
                    // separator.
                    try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
                        for (String line : lines) {
                            writer.write(line);
                            writer.newLine();
                        }
                    } catch (IOException e) {
                        logger.error(e.getMessage(),e);
                    }
                    return "1";
                }else {
                    throw new Exception("文件不存在");
                }
            }else {
                Map<String, Object> paramMap = new HashMap<String, Object>();
                paramMap.put("filepath", arthasFilePath(serverInfo.getServerName(), javaName));
                // Sent as a number together with the text, so the agent performs the same
                // index-based insert.
                paramMap.put("lineNum", lineNum);
                paramMap.put("logContent", logContent);
                paramMap.put("type","addByLineNum");
                String robotResponse = HttpClient.doPostSecurityByIp("arthasCreateJavaFileEdit", "e-monitor-robot-server", serverInfo.getMachineInfo().getIp(), paramMap, 600 * 1000, 5 * 1000);
                if (StringUtils.isNotBlank(robotResponse)) {
                    JSONObject jsonObject = JSON.parseObject(robotResponse);
                    String fileContent = jsonObject.getString("data");
                    return fileContent;
                }else {
                    return "连接代理节点失败";
                }
            }
        }finally {
            lock.unlock();
            if (lock.tryLock()) {
                locks.remove(lockKey, lock);
                lock.unlock();
            }

        }
    }


    /**
     * Reads the user name straight from the Spring Security context, so an authenticated request
     * is required. The first save for a class and server inserts a row with content_linecount 0;
     * later saves only refresh create_time and keep the original line and content. If more than
     * one row matches, the update count exceeds 1 and "更新失败" is returned.
     */
    public String saveEditRecords(ServerInfo serverInfo, String classReference, int lineNum, String logContent, String client_ip) {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        String username = authentication.getName();
        List<Map<String, Object>> maps = jdbcTemplate.queryForList("select * from arthas_retransform_record where classreference=? and server_id=?", classReference, serverInfo.getId());
        if(maps.isEmpty()){
            int update = jdbcTemplate.update("INSERT INTO arthas_retransform_record\n" +
                    "(classreference, linenum, logcontent, content_linecount, client_ip, server_id,create_time,creator)\n" +
                    "VALUES(?, ?, ?, ?, ?, ?, ?, ?)",classReference, lineNum, logContent, 0, client_ip, serverInfo.getId(),getCreateTimeyMdHms(),username);
            if (update == 1) {
                return "新增成功";
            }
            return "新增失败"; 
        }else {
            int update = jdbcTemplate.update("update arthas_retransform_record set create_time =? where classreference=? and server_id=?",getCreateTimeyMdHms(),classReference, serverInfo.getId());
            if (update == 1) {
                return "更新成功";
            }
            return "更新失败"; 
        }
    }
	

    /**
     * A blank classReference returns every record for the server. The row maps come from Spring's
     * queryForList and are case-insensitive, so the "server_id" lookups match whatever case the
     * database returns the column name in.
     */
    public List getEditRecordsByClassReference(ServerInfo serverInfo, String classReference) {
        List<Map<String, Object>> records = null;

        if (StringUtils.isNotBlank(classReference)) {
            records = jdbcTemplate.queryForList("select * from arthas_retransform_record where classreference = ? and server_id = ?", classReference, serverInfo.getId());
        }else{
            records = jdbcTemplate.queryForList("select * from arthas_retransform_record where server_id = ?", serverInfo.getId());
        }

        records.stream().filter(map -> map.containsKey("server_id"))
        .forEach(map -> {
            // Overwrites the numeric id in place with the server name, so callers receive names
            // rather than ids in that column.
            map.put("server_id", ServerInfoManager.getInstance(ActionType.OTHER).getServerNameByID(map.get("server_id").toString()));
        });

        return records;
    }

    public String deleteEditRecordsByClassReference(ServerInfo serverInfo, String classReference) {

        // update returns the number of rows deleted, so deleting nothing (0) still yields "删除成功".
        int update = jdbcTemplate.update("delete from arthas_retransform_record where classreference = ? and server_id = ?",classReference, serverInfo.getId());
        
        if (update != -1) {
            return "删除成功";
        }
        return "删除失败";
    }

    /**
     * Locally, the command list runs in ArthasConstans.ARTHAS_PATH with a 600000 ms limit.
     * Remotely, the list is joined with "##monitor-split##", so ["javac","-d","x"] becomes
     * "javac##monitor-split##-d##monitor-split##x". It is run from the agent machine's monitor
     * directory plus "arthas", with overTime 60000. Exceptions are logged and leave response null.
     */
    public String compilerJavaFile(ServerInfo serverInfo, List<String> cmd, String classReference) {
        String response = null;
        try {
            if (MachineInfoManager.getInstance().isMasterMonitor(MachineInfoManager.getInstance().getMachineIdByIp(serverInfo.getMachineInfo().getIp()))) {
                //本地执行编译命令
                response = UtilShell.getInstance().doLinuxShell(cmd, new File(ArthasConstans.ARTHAS_PATH), "\n", 600000L, "complie-java", "utf-8");
    
            }else {
                String monitorSplit = "##monitor-split##";
                String cmdString = String.join(monitorSplit, cmd);
    
                Map<String, Object> paramMap = new HashMap<String, Object>();
                paramMap.put("shellPath", cmdString);
                paramMap.put("execPath", new File(MachineInfoManager.getInstance().getMonitorDir(serverInfo.getMachineInfo().getIp()), "arthas").getAbsolutePath());
                paramMap.put("overTime", 60000);
                paramMap.put("mark", "complie-java");
                
                //通过代理节点执行编译命令
                String robotResponse = HttpClient.doPostSecurityByIp("EXEC_SCRIPT_NORMAL_ARTHASCOMPLIER", "e-monitor-robot-server", serverInfo.getMachineInfo().getIp(), paramMap, 600 * 1000, 5 * 1000);
                if (StringUtils.isNotBlank(robotResponse)) {
                    JSONObject jsonObject = JSON.parseObject(robotResponse);
                    response = jsonObject.getString("data");
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        if (StringUtils.isBlank(response)) {
            saveEditRecords(serverInfo,classReference,0,"","");
        }
        return response;
    }
    public String getAllClassName(ServerInfo serverInfo,String serverName, String className) {
        String response = null;
        try {
            // Used only for its check: a serverName that escapes the root throws here, is logged
            // below, and makes the method return null.
            arthasFilePath(serverName, "");
            //查询服务器信息
            if (MachineInfoManager.getInstance().isMasterMonitor(MachineInfoManager.getInstance().getMachineIdByIp(serverInfo.getMachineInfo().getIp()))) {
                // 指定要遍历的根文件夹路径
                File folder = new File("/tmp/arthasfile/"+serverName);

                // 存放匹配的文件路径
                List<String> filePaths = new ArrayList<>();

                // 调用方法遍历文件夹及其子文件夹
                searchClassFiles(folder, className.replace(".java",""), filePaths);

                // Matches are comma-joined; no match, or a missing folder, gives an empty string.
                response = String.join(",", filePaths);
            }else {
                Map<String, Object> paramMap = new HashMap<String, Object>();
                paramMap.put("serverName", serverName);
                paramMap.put("className", className);
                String robotResponse = HttpClient.doPostSecurityByIp("getAllClassName", "e-monitor-robot-server", serverInfo.getMachineInfo().getIp(), paramMap, 600 * 1000, 5 * 1000);
                if (StringUtils.isNotBlank(robotResponse)) {
                    JSONObject jsonObject = JSON.parseObject(robotResponse);
                    String fileContent = jsonObject.getString("data");
                    return fileContent;
                }else {
                    return "连接代理节点失败";
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return response;
    }

    /**
     * Builds the path by plain concatenation, then compares the normalized form with the
     * normalized root. For example, server "s" with "../../etc/x" normalizes to /tmp/etc/x and is
     * rejected. Path.startsWith compares whole name elements, so /tmp/arthasfile2 does not count
     * as inside. The unnormalized string is what gets returned.
     */
    private static String arthasFilePath(String serverName, String relativePath) throws IOException {
        String filePath = FILE_PATH + serverName + "/" + relativePath;
        Path base = Paths.get(FILE_PATH).normalize();
        if (!Paths.get(filePath).normalize().startsWith(base)) {
            throw new IOException("文件路径不合法");
        }
        return filePath;
    }

    // 遍历文件夹及其子文件夹，搜索名称包含指定内容的class文件
    private static void searchClassFiles(File folder, String searchTerm, List<String> filePaths) {
        // listFiles returns null for a non-directory or on an I/O error, which ends that branch
        // quietly.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                // Substring match on the file name: the term "Foo" matches Foo.class and
                // Foo$1.class, and also BarFoo.class.
                if (file.isFile() && file.getName().endsWith(".class") && file.getName().contains(searchTerm)) {
                    filePaths.add(file.getAbsolutePath());
                } else if (file.isDirectory()) {
                    searchClassFiles(file, searchTerm, filePaths);
                }
            }
        }
    }

    /**
     * FileOutputStream truncates the file before the UTF-8 text is written. Errors are logged only
     * through toString and never reach the caller.
     */
    @SuppressWarnings("unused")
    private void writeFilecontent(File file,String content){

        Writer writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(file), "UTF-8"));
            writer.write(content);
        } catch (Exception e) {
            logger.error(e.toString());
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A new formatter per call means none is shared between threads. The result uses the JVM
     * default time zone in yyyy-MM-dd HH:mm:ss form.
     */
    public static String getCreateTimeyMdHms() {
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String create_time = format.format(date);
        return create_time;
    }

}
