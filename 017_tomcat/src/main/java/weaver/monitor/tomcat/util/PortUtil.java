/*
 * Finds whether a TCP port is taken and which process holds it, by probing with a ServerSocket and
 * then running OS tools as child processes. checkPort picks Windows or Linux commands from the
 * os.name property, asks getPidByPort for the owning pid, then getProcessInfo for its name and
 * path. Every command runs through executeCommand, which returns the merged output lines once the
 * process has exited. Results come back in an immutable PortInfo whose error text explains a
 * missing pid.
 */
package weaver.monitor.tomcat.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class PortUtil {

	/**
	 * Holds one of three shapes: a free port with all fields null; an in-use port with an error
	 * and no pid; or an in-use port with a pid and a name and path that may each be null.
	 */
	public static class PortInfo {
		private final boolean isPortInUse;
		private final String pid;
		private final String processName;
		private final String processPath;
		private final String error;

		public PortInfo(boolean isPortInUse, String pid, String processName, String processPath, String error) {
			this.isPortInUse = isPortInUse;
			this.pid = pid;
			this.processName = processName;
			this.processPath = processPath;
			this.error = error;
		}

		public boolean isPortInUse() {
			return isPortInUse;
		}

		public String getPid() {
			return pid;
		}

		public String getProcessName() {
			return processName;
		}

		public String getProcessPath() {
			return processPath;
		}

		public String getError() {
			return error;
		}
	}

	public static PortInfo checkPort(int port) {
		String os = System.getProperty("os.name").toLowerCase();
		// Any os.name containing "win" in lower case selects the Windows tools; every other value
		// uses the Linux tools.
		boolean isWindows = os.contains("win");
		// A free port returns early, before any command is run.
		if (!isPortInUse(port)) {
			return new PortInfo(false, null, null, null, null);
		}
		String pid = null;
		try {
			pid = getPidByPort(port, isWindows);
		} catch (Exception e) {
			return new PortInfo(true, null, null, null, "Error getting PID: " + e.getMessage());
		}

		// An empty pid string is treated the same as no pid.
		if (pid == null || pid.isEmpty()) {
			return new PortInfo(true, null, null, null, "PID not found");
		}

		// getProcessInfo catches its own errors, so a found pid is always returned even when the
		// name and path are null.
		ProcessInfo processInfo = getProcessInfo(pid, isWindows);
		return new PortInfo(true, pid, processInfo.name, processInfo.path, null);
	}

	// 检查端口是否被占用
	private static boolean isPortInUse(int port) {
		// Binding succeeds only if nothing else holds the port, and try-with-resources closes the
		// socket at once; any IOException, such as a permission error, is reported as in use.
		try (ServerSocket serverSocket = new ServerSocket(port)) {
			serverSocket.setReuseAddress(true);
			return false;
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * The tools are tried in order and the first non-null pid wins. On Linux a netstat that cannot
	 * be started is skipped; any other tool that cannot be started throws, and the later tools are
	 * not tried.
	 */
	private static String getPidByPort(int port, boolean isWindows) throws IOException, InterruptedException {
		if (isWindows) {
			String pid = parseWindowsNetstat(port);
			if (pid != null) return pid;

			return parseWindowsPowerShell(port);
		} else {
			String pid = null;
			try {
				pid = parseLinuxNetstat(port);
			} catch (IOException e) {
				// netstat is not installed; fall through to ss and lsof
			}
			if (pid != null) return pid;

			pid = parseLinuxSs(port);
			if (pid != null) return pid;

			return parseLinuxLsof(port);
		}
	}

	private static String parseWindowsNetstat(int port) throws IOException, InterruptedException {
		ProcessBuilder pb = new ProcessBuilder("netstat", "-ano");
		List<String> lines = executeCommand(pb);

		for (String line : lines) {
			if (line.contains("LISTENING")) {
				String[] parts = line.trim().split("\\s+");
				if (parts.length > 1 && parts[1].endsWith(":" + port)) {
					return parts[parts.length - 1]; // 最后一列是PID
				}
			}
		}
		return null;
	}

	private static String parseWindowsPowerShell(int port) throws IOException, InterruptedException {
		ProcessBuilder pb = new ProcessBuilder("powershell.exe", "-Command",
				"(Get-NetTCPConnection -LocalPort " + port + ").OwningProcess");
		List<String> lines = executeCommand(pb);
		// Only an all-digit first line is accepted, so error text or blank output gives null; with
		// several connections on the port, only the first listed pid is used.
		if (!lines.isEmpty() && lines.get(0).trim().matches("\\d+")) {
			return lines.get(0).trim();
		}
		return null;
	}

	private static String parseLinuxNetstat(int port) throws IOException, InterruptedException {
		ProcessBuilder pb = new ProcessBuilder("netstat", "-tulnp");
		List<String> lines = executeCommand(pb);
		// For port 8080 this matches ":8080", whitespace, LISTEN and then "1234/java", capturing
		// 1234; lines without a pid/program column do not match.
		Pattern pattern = Pattern.compile(".*:" + port + "\\s+.*LISTEN\\s+(\\d+)/.*");

		for (String line : lines) {
			Matcher matcher = pattern.matcher(line);
			if (matcher.find()) {
				return matcher.group(1);
			}
		}
		return null;
	}

	private static String parseLinuxSs(int port) throws IOException, InterruptedException {
		ProcessBuilder pb = new ProcessBuilder("ss", "-ltnp");
		List<String> lines = executeCommand(pb);
		// ss shows the owner as users:(("java",pid=1234,fd=50)), and the digits after pid= are
		// captured.
		Pattern pattern = Pattern.compile(".*:" + port + "\\s+.*pid=(\\d+).*");

		for (String line : lines) {
			Matcher matcher = pattern.matcher(line);
			if (matcher.find()) {
				return matcher.group(1);
			}
		}
		return null;
	}

	private static String parseLinuxLsof(int port) throws IOException, InterruptedException {
		ProcessBuilder pb = new ProcessBuilder("lsof", "-i", ":" + port);
		List<String> lines = executeCommand(pb);

		for (String line : lines) {
			if (line.contains("LISTEN")) {
				String[] parts = line.trim().split("\\s+");
				// The first LISTEN line wins; lsof prints COMMAND before PID, so the second column
				// holds the pid.
				return parts[1]; // PID在第二列
			}
		}
		return null;
	}

	private static ProcessInfo getProcessInfo(String pid, boolean isWindows) {
		try {
			if (isWindows) {
				return getWindowsProcessInfo(pid);
			} else {
				return getLinuxProcessInfo(pid);
			}
		} catch (Exception e) {
			// Any failure yields a null name and path instead of an exception.
			return new ProcessInfo(null, null);
		}
	}

	private static ProcessInfo getWindowsProcessInfo(String pid) throws IOException, InterruptedException {
		// 使用 wmic 获取进程路径和名称
		ProcessBuilder pb = new ProcessBuilder("wmic", "process", "where", "ProcessId=" + pid, "get", "ExecutablePath,Name");
		List<String> lines = executeCommand(pb);

		// 过滤掉空行
		lines = lines.stream()
				.filter(line -> line != null && !line.trim().equals(""))
				.collect(Collectors.toList());
		// 解析输出：查找包含路径和名称的行
		if (lines.size() < 2)
			return new ProcessInfo(null, null);
		// 第一行可能是表头，忽略
		// 第二行是数据行
		// 按表头中 Name 列的位置切分，路径中可能含有空格
		String row = lines.get(1);
		// The row is cut where the header's Name column starts, because a path may contain spaces:
		// with the header "ExecutablePath   Name", Name sits at index 17, so row characters 0 to
		// 16 form the path and the rest the name.
		int nameCol = lines.get(0).indexOf("Name");
		if (nameCol > 0 && row.length() > nameCol) {
			String path = row.substring(0, nameCol).trim();
			return new ProcessInfo(row.substring(nameCol).trim(), path.isEmpty() ? null : path);
		}
		// Fallback when the header has no Name after column 0 or the row is too short: the first
		// token is taken as the path and the remainder as the name.
		String[] parts = lines.get(1).trim().split("\\s+", 2); // 按空格分割，最多分割为2部分
		return new ProcessInfo(parts.length > 1 ? parts[1] : null, parts[0]); // parts[0] 是路径，parts[1] 是名称
	}

	private static ProcessInfo getLinuxProcessInfo(String pid) throws IOException, InterruptedException {
		// With a path such as /usr/lib/jvm/bin/java, the name is its last segment, java; otherwise
		// ps supplies only the command name and the path stays null.
		String path = getProcessPathFromProc(pid);
		String name = null;

		if (path != null) {
			name = path.substring(path.lastIndexOf('/') + 1);
		} else {
			ProcessBuilder pb = new ProcessBuilder("ps", "-p", pid, "-o", "comm=");
			List<String> lines = executeCommand(pb);
			if (!lines.isEmpty()) {
				name = lines.get(0).trim();
			}
		}

		return new ProcessInfo(name, path);
	}

	private static String getProcessPathFromProc(String pid) {
		try {
			ProcessBuilder pb = new ProcessBuilder("readlink", "-f", "/proc/" + pid + "/exe");
			List<String> lines = executeCommand(pb);
			// Only the first output line is used as the path.
			return lines.isEmpty() ? null : lines.get(0);
		} catch (Exception e) {
			return null;
		}
	}

	private static List<String> executeCommand(ProcessBuilder pb) throws IOException, InterruptedException {
		List<String> output = new ArrayList<>();
		// With stderr merged, error messages appear among the returned lines, and there is only
		// one pipe to drain before waitFor; the exit code is not checked, and callers look only at
		// the lines.
		pb.redirectErrorStream(true);
		Process process = pb.start();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				output.add(line);
			}
		}
		process.waitFor();
		return output;
	}

	/**
	 * Name and path of the owning process, either of which may be null.
	 */
	private static class ProcessInfo {
		String name;
		String path;

		ProcessInfo(String name, String path) {
			this.name = name;
			this.path = path;
		}
	}
}
