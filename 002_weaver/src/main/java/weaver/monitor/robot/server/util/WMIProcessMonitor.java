package weaver.monitor.robot.server.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import lombok.Data;

/**
 * Keeps one long-lived PowerShell process fed through stdin and reads output up to a marker line.
 * On failure the public methods close the session, so the next call starts a fresh one.
 */
public class WMIProcessMonitor {

    // 使用PowerShell会话保持连接
    private Process powershellProcess;
    private BufferedWriter writer;
    private BufferedReader reader;

    private void initPowerShellSession() throws IOException {
        // A live process is reused. Otherwise leftovers are closed and "-Command -" starts
        // PowerShell reading commands from stdin, with both streams in GBK.
        if (isSessionAlive()) {
            return;
        }
        closeSession(); // 先清理旧会话

        ProcessBuilder pb = new ProcessBuilder("powershell.exe", "-NoExit", "-Command", "-");
        // stderr is merged into stdout, so error text becomes part of a command's output and
        // reaches the JSON parsing.
        pb.redirectErrorStream(true);
        powershellProcess = pb.start();
        writer = new BufferedWriter(new OutputStreamWriter(powershellProcess.getOutputStream(), "GBK"));
        reader = new BufferedReader(new InputStreamReader(powershellProcess.getInputStream(), "GBK"));

        // 等待PowerShell启动完成
        try {
            // Waits 1.5 s, then drops output already buffered, so banner lines are not taken as
            // the first command's result.
            Thread.sleep(1500);
            while (reader.ready()) {
                reader.readLine(); // 清空启动信息
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private boolean isSessionAlive() {
        return powershellProcess != null && powershellProcess.isAlive();
    }

    private synchronized void closeSession() {
        try {
            if (writer != null) writer.close();
            if (reader != null) reader.close();
            if (powershellProcess != null) powershellProcess.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 执行PowerShell命令并获取结果
    private synchronized String executePowerShellCommand(String command) throws IOException {
        // Synchronized because all commands share one stdin/stdout pair, and concurrent calls
        // would interleave their output.
        initPowerShellSession();

        // 发送命令
        writer.write(command + "\n");
        // The echoed marker ends each command's output. The loop below stops only on that exact
        // line.
        writer.write("Write-Output '===END==='\n");
        writer.flush();

        StringBuilder output = new StringBuilder();
        String line;
        long startTime = System.currentTimeMillis();

        while ((line = reader.readLine()) != null) {
            if (line.equals("===END===")) {
                break;
            }
            // The 10 s limit is checked each time a line arrives, not while readLine is waiting.
            if (System.currentTimeMillis() - startTime > 10000) {
                throw new IOException("命令执行超时");
            }
            output.append(line).append("\n");
        }

        return output.toString();
    }

    @Data
    public static class ProcessInfo {
        private int pid;
        private String processName;
        private double cpuUsage; // CPU使用率
        private double rawCpu;
        private long cpuTime;
        private double mem;
        private String path;
    }

    // 方法1: 使用PowerShell命令（需要执行系统命令）
    public ProcessInfo getTopMemProcessByWMI() {
        try {
            // 使用PowerShell获取内存占用最高的进程
            String wmiCommand = "$result = Get-Process | Sort-Object WS -Descending | Select-Object -First 1 `\n" +
                    "    @{Name=\"PID\";Expression={$_.Id}},\n" +
                    "    @{Name=\"ProcessName\";Expression={$_.ProcessName}},\n" +
                    "    @{Name=\"MemoryMB\";Expression={[math]::Round($_.WS/1MB, 2)}},\n" +
                    "    @{Name=\"Path\";Expression={if($_.Path){$_.Path}else{\"N/A\"}}}\n\n" +
                    "$result | ConvertTo-Json -Depth 3";
            String result = executePowerShellCommand(wmiCommand);

            if (result.trim().isEmpty()) {
                return null;
            }

            // Output that is not a single JSON object makes parsing throw. The catch then closes
            // the session and returns null.
            JSONObject jsonObject = JSON.parseObject(result);
            ProcessInfo info = new ProcessInfo();
            if (jsonObject != null) {
                info.setPid(jsonObject.getInteger("PID"));
                info.setProcessName(jsonObject.getString("ProcessName"));
                info.setMem(jsonObject.getDouble("MemoryMB"));
                info.setPath(jsonObject.getString("Path"));
            }
            return info;

        } catch (Exception e) {
            e.printStackTrace();
            closeSession();
        }
        return null;
    }

    // 方法2: 使用WMI查询
    public ProcessInfo getTopCpuProcessByWMI() {
        try {
            // Formatted per-process counters, excluding the _Total and Idle rows.
            // PercentProcessorTime is summed over cores, so it can exceed 100.
            String wmiQuery = "Get-WmiObject Win32_PerfFormattedData_PerfProc_Process " +
                    "| Where-Object { $_.Name -ne '_Total' -and $_.Name -ne 'Idle' } " +
                    "| Sort-Object PercentProcessorTime -Descending " +
                    "| Select-Object -First 1 " +
                    "| Select-Object IDProcess, Name, PercentProcessorTime " +
                    "| ConvertTo-Json -Compress";
            String result = executePowerShellCommand(wmiQuery);
            if (result == null || result.trim().isEmpty()) {
                return null;
            }

            // --- 直接解析JSON字符串 ---
            // 注意：此方法的解析非常脆弱，因为它假设JSON格式是固定的。
            // 如果JSON值包含特殊字符（例如逗号、冒号或引号），解析可能会出错。
            // 清理字符串，移除大括号和引号，为分割做准备
            result = result.trim().replace("{", "").replace("}", "").replace("\"", "");
            // For example, {"IDProcess":1234,"Name":"java","PercentProcessorTime":25} becomes
            // IDProcess:1234,Name:java,PercentProcessorTime:25, and each pair splits on its first
            // colon.
            String[] pairs = result.split(","); // 按逗号分割键值对

            ProcessInfo info = new ProcessInfo();
            for (String pair : pairs) {
                String[] keyValue = pair.split(":", 2); // 按第一个冒号分割
                if (keyValue.length == 2) {
                    String key = keyValue[0].trim();
                    String value = keyValue[1].trim();
                    switch (key) {
                        case "IDProcess":
                            info.setPid(Integer.parseInt(value));
                            break;
                        case "Name":
                            info.setProcessName(value);
                            break;
                        case "PercentProcessorTime":
                            info.setCpuUsage(Double.parseDouble(value));
                            break;
                    }
                }
            }

            // pid stays 0 when no IDProcess pair was parsed, so the path lookup is skipped and
            // path stays null.
            if (info.getPid() > 0) {
                String mem_path = String.format("(Get-Process -Id %d).Path", info.getPid());
                String memPathResult = executePowerShellCommand(mem_path);
                info.setPath(memPathResult != null ? memPathResult.trim() : "N/A");
            }
            return info;

        } catch (Exception e) {
            e.printStackTrace();
            closeSession();
        }

        return null;
    }
}
