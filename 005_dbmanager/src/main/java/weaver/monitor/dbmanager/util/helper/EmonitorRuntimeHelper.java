/*
 * Controls the monitoring platform process for this tool: it checks the working directory, starts
 * and stops the service, and decides whether the platform is up. Start and stop choose a command
 * by OS and Config.isXc(): net start/stop on the weaver_emonitor Windows service, or a script in
 * the middleware directory on Linux. Running state combines a process scan over the platform and
 * middleware paths with an HTTP health check on local port 9081. stopEmonitor waits a fixed 5
 * seconds and then requires both checks to report down, while startEmonitor polls the health check
 * until it answers or a timeout passes.
 */
package weaver.monitor.dbmanager.util.helper;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.RuntimeUtil;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.dbmanager.core.Config;
import weaver.monitor.dbmanager.util.AnsiUtil;
import weaver.monitor.dbmanager.util.ProcessUtil;
import weaver.monitor.dbmanager.util.log.ConsoleOutput;

/**
 * *运维平台运行相关帮助类
 * 提供重启、启停运维平台等相关工具方法
 */
public final class EmonitorRuntimeHelper {

    /**
     * 校验是否在运维平台根目录下执行
     */
    public static void verifyWorkPath() {
        Config config = Config.getInstance();
        // new File("") resolves to the JVM's current working directory, and the comparison is
        // exact string equality, so a trailing separator or a different letter case in the
        // configured path fails the check.
        File file = new File("");
        boolean notTrue = !file.getAbsolutePath().equals(config.getEmonitorPath());
        if (notTrue) {
            ConsoleOutput.println(AnsiUtil.error("请在运维平台目录（" + config.getEmonitorPath() + "）下启动此工具！"));
            throw new RuntimeException("未找到运维平台中间件路径！请联系运维平台技术人员检查！");
        }
    }

    /**
     * 通过运维平台相关路径下的进程或健康检查接口判断平台是否正在运行
     *
     * @return boolean 进程存在或健康检查可访问时返回true
     */
    public static boolean isRunning() {
        // 获取需要检查的进程路径列表
        Set<String> checkPaths = CollectionUtil.newHashSet(Config.getInstance().getEmonitorPath());
        String eMonitorMiddlewarePath = Config.getInstance().getEmonitorMiddlewarePath();
        checkPaths.add(eMonitorMiddlewarePath);
        // The health check runs first and can block for up to its 10-second timeout before the
        // process scan starts.
        boolean canAccess = isCanAccess();
        boolean checkFlag;
        // The Set drops the middleware path if it equals the platform path; Windows matches
        // weaver_emonitor ignoring case, while Linux requires catalina with exact case.
        if (SystemUtils.IS_OS_WINDOWS) {
            // Windows系统下验证通过服务名称查找进程来判断
            checkFlag = ProcessUtil.processIsRunningByProcessPaths(new ArrayList<>(checkPaths),
                    e -> StringUtils.containsIgnoreCase(e.getCommandLine(), "weaver_emonitor"));
        } else {
            //Linux下校验进程 command 里包含catalina
             checkFlag = ProcessUtil.processIsRunningByProcessPaths(new ArrayList<>(checkPaths), p -> p.getCommandLine().contains("catalina"));
        }
        // Either signal alone counts as running, so a stop is only judged successful when no
        // matching process exists and the health check also fails.
        return checkFlag || canAccess;
    }

    /**
     * 判断系统是否可以访问，通过向特定端口发送GET请求检查服务健康状况
     *
     * @return boolean 表示系统是否可以访问的布尔值
     * @description 本方法尝试通过HTTP GET请求访问系统，如果访问成功则返回true，否则返回false
     */
    public static boolean isCanAccess() {
        boolean canAccess = false;
        try {
            HttpResponse resp = HttpUtil.createGet("http://127.0.0.1:9081/monitor/health").timeout(10000).execute();
            // 非200或返回内容不是success，则不代表应用已经启动起来
            canAccess = resp.isOk() && resp.body().equalsIgnoreCase("success");
        } catch (Exception e) {
            // Any exception, such as a refused connection or a timeout, is printed and leaves
            // canAccess false.
            e.printStackTrace();
        }
        return canAccess;
    }

    /**
     * 停止执行Emonitor程序。
     *
     * @return boolean 运行状态，true表示停止成功；停止失败时抛出异常。
     * @description 此方法尝试停止Emonitor程序运行，具体操作因操作系统（Windows或Linux）和是否为信创环境而异。对于Windows系统，使用Windows服务控制台命令停止服务。对于Linux系统，根据是否为信创环境使用不同的停止脚本。停止后会检查Emonitor的运行状态以判断是否成功停止。
     */
    public static boolean stopEmonitor() {

        String stopRs;
        // window 和 linux
        String eMonitorMiddlewarePath = Config.getInstance().getEmonitorMiddlewarePath();
        if (SystemUtils.IS_OS_WINDOWS) {
            // Windows系统使用Windows服务控制台命令停止服务
            stopRs = RuntimeUtil.execForStr("cmd", "/c", "net stop " + "\"weaver_emonitor\"");
            System.out.println("停止运维平台服务结果：" + stopRs);
        } else {
            if (Config.getInstance().isXc()) {
                // Linux信创环境使用停止脚本
                String stopScriptPath = Paths.get(eMonitorMiddlewarePath, "stopMonitor.sh").normalize().toString();
                // The isXc branch runs stopMonitor.sh through /bin/sh -c, while the other branch
                // executes stop.sh directly, which needs the script to be executable.
                stopRs = RuntimeUtil.execForStr("/bin/sh", "-c", stopScriptPath);
                System.out.println("停止运维平台服务结果：" + stopRs);
            } else {
                // Linux非信创环境使用停止脚本
                String stopScriptPath = Paths.get(eMonitorMiddlewarePath, "stop.sh").normalize().toString();
                stopRs = RuntimeUtil.execForStr(stopScriptPath);
                System.out.println("停止运维平台服务结果：" + stopRs);
            }
        }
        // 等待5000ms，判断服务是否已停止
        ThreadUtil.sleep(5000);
        // The method returns true or throws, never false.
        boolean stopSuccess = !EmonitorRuntimeHelper.isRunning();
        if (!stopSuccess) {
            ConsoleOutput.println(AnsiUtil.error("停止运维平台服务失败!请手动操作停止运维平台服务!"));
            throw new RuntimeException("停止运维平台服务失败!请手动操作停止运维平台服务!");
        }
        return stopSuccess;
    }

    /**
     * *启动运维平台，并等待服务可访问
     */
    public static boolean startEmonitor() {
        String startRs;
        String eMonitorMiddlewarePath = Config.getInstance().getEmonitorMiddlewarePath();
        if (SystemUtils.IS_OS_WINDOWS) {
            // Windows系统使用Windows服务控制台命令启动服务
            startRs = RuntimeUtil.execForStr("cmd", "/c", "net start " + "\"weaver_emonitor\"");
            System.out.println("启动运维平台服务结果：" + startRs);
        } else {
            // Linux系统使用对应的启动脚本
            if (Config.getInstance().isXc()) {
                // Linux信创环境
                String startScriptPath = Paths.get(eMonitorMiddlewarePath, "startMonitor.sh").normalize().toString();
                startRs = RuntimeUtil.execForStr("/bin/sh", "-c", startScriptPath);
                ConsoleOutput.println(AnsiUtil.info("执行启动脚本：" + startScriptPath));
                System.out.println("启动运维平台服务结果：" + startRs);
            } else {
                // Linux非信创环境
                String startScriptPath = Paths.get(eMonitorMiddlewarePath, "start.sh").normalize().toString();
                startRs = RuntimeUtil.execForStr(startScriptPath);
                ConsoleOutput.println(AnsiUtil.info("执行启动脚本：" + startScriptPath));
                System.out.println("启动运维平台服务结果：" + startRs);
            }
        }
        // 等待服务可访问
        return listenAccess();
    }

    /**
     * 启动监听器，等待服务启动，超时时间根据信创和非信创环境而定。
     *
     * @return boolean 是否启动成功的布尔值。
     * @description 等待服务启动。如果超过最大等待时间，则返回false。对于信创环境和Windows系统，最大等待时间为3分钟，其他环境为2分钟。每隔5秒检查一次服务是否启动。
     */
    private static boolean listenAccess() {

        // 等待服务启动，信创环境和Windows下最长等待3分钟，其他环境最长等待2分钟
        long maxWaitingMs = 2 * 60 * 1000;
        // The limits are 120000 ms by default and 180000 ms when isXc is true or the OS is
        // Windows.
        if (Config.getInstance().isXc() || SystemUtils.IS_OS_WINDOWS) {
            maxWaitingMs = 3 * 60 * 1000;
        }
        // 每5s检查一次
        long checkIntervalMs = 5 * 1000;
        boolean success = true;
        long startTime = System.currentTimeMillis();

        // Each round costs one health check of up to 10 seconds plus a sleep, so the real wait can
        // run past maxWaitingMs by about one check timeout.
        while (!EmonitorRuntimeHelper.isCanAccess()) {
            long elapsedTime = System.currentTimeMillis() - startTime;
            if (elapsedTime >= maxWaitingMs) {
                success = false;
                break;
            }

            try {
                // The sleep is clipped to the remaining time: with 120000 ms allowed and 117000 ms
                // elapsed it sleeps 3000 ms, and the next failed check reaches the limit and ends
                // the loop.
                Thread.sleep(Math.min(checkIntervalMs, maxWaitingMs - elapsedTime));
            } catch (InterruptedException e) {
                // The interrupt flag is restored and false is returned at once, without printing
                // the timeout message.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        if (!success) {
            ConsoleOutput.println(AnsiUtil.error("启动运维平台服务超时，请联系技术人员排查！"));
            return false;
        }
        return true;
    }

    /**
     * 私有构造函数，防止工具类被实例化
     */
    private EmonitorRuntimeHelper() {
        // Throwing as well as being private also blocks instantiation through reflection.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
