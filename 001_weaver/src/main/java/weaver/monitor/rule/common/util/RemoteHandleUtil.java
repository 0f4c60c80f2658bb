/*
 * Builds command lines for PowerShell scripts under .\cmdfile that copy files to a remote host,
 * run commands there, and test its reachability or login. Each line runs through jPowerShell, and
 * the script's text output becomes a boolean or a status/reason map. Every string argument goes
 * through quoteArg so it arrives as one single-quoted literal, and maskPassword reuses that
 * quoting to blank the password before logging. Outcomes are judged by searching the returned text
 * for marker strings such as 100%, Success or True, not by an exit code; sshTest also checks the
 * response's timeout flag.
 */
package weaver.monitor.rule.common.util;

import com.profesorfalken.jpowershell.PowerShell;
import com.profesorfalken.jpowershell.PowerShellResponse;

import java.util.HashMap;
import java.util.Map;

import weaver.monitor.log.Logger;

/**
 * 远程执行工具类
 
 */
public class RemoteHandleUtil {

	private static final Logger logger = Logger.getLogger(RemoteHandleUtil.class);

	static{
		// Runs once when the class is first loaded, so it finishes before any method here launches
		// a script.
		LocalHandleUtil.openPowershellExec();
	}
	private RemoteHandleUtil(){}

	/**
	 * 日志输出前隐藏命令中的密码
	 */
	private static String maskPassword(String cmd, String password) {
		// With no password there is nothing to mask, so the command is logged unchanged.
		if (password == null || password.isEmpty()) {
			return cmd;
		}
		// Matches the password in the exact quoted form quoteArg produced, so any doubled quotes
		// are covered; e.g. password a'b appears as 'a''b' and becomes '******'.
		return cmd.replace(quoteArg(password), "'******'");
	}

	/**
	 * 将参数包装为PowerShell单引号字面量字符串
	 */
	private static String quoteArg(String value) {
		String text = String.valueOf(value);
		// Doubles every ASCII or typographic single quote, which PowerShell reads as one literal
		// quote inside a single-quoted string, so the value cannot end the literal early; e.g.
		// it's becomes 'it''s'. A null value becomes the text null via String.valueOf.
		return "'" + text.replaceAll("['\u2018\u2019\u201A\u201B]", "$0$0") + "'";
	}

	/**
	 * scp传输文件
	 *
	 * @param host  服务器IP
	 * @param username  用户名
	 * @param password  密码
	 * @param src 源文件所在的文件夹
	 * @param dst 源文件传输要去的文件夹
	 * @param type 系统类型
	 */
	public static Map<String,Object> scpFile(String host,String username,
								   String password,String src,
								   String dst,String type,int port) {

		Map<String,Object> resultMap=new HashMap<>();

		boolean status =false;
		String reason = "error!";

		// Prefilled with status false and reason error!, so the early return and any output
		// without the success marker both report failure.
		resultMap.put("status",status);
		resultMap.put("reason",reason);


		StringBuffer cmdStr =new StringBuffer();
		cmdStr.append(".\\cmdfile\\transfile.ps1 ");
		cmdStr.append(" -h ").append(quoteArg(host));
		cmdStr.append(" -u ").append(quoteArg(username));
		cmdStr.append(" -p ").append(quoteArg(password));
		cmdStr.append(" -src ").append(quoteArg(src));
		cmdStr.append(" -dst ").append(quoteArg(dst));
		cmdStr.append(" -dstype ").append(quoteArg(type));
		// The port is an int and is appended bare, without quotes.
		cmdStr.append(" -port ").append(port);

		String scpCmd=cmdStr.toString();
		logger.info("执行的传输文件的脚本：{}",maskPassword(scpCmd,password));
		PowerShellResponse response = PowerShell.executeSingleCommand(scpCmd);
		logger.info("传输文件远程返回信息：{}",response.getCommandOutput());
		String responseStr=response.getCommandOutput();

		// Checked before the success test, so output containing this message is reported as a bad
		// install path even if it also contains 100%.
		if(responseStr.indexOf("No such file or directory")>-1){
			//安装路径错误 - 远程抛错信息
			reason="安装路径错误，无法创建目录！";
			resultMap.put("reason",reason);
			return resultMap;
		}

		// Success is inferred from a 100% progress figure anywhere in the output; otherwise reason
		// stays error!.
		status=responseStr.indexOf("100%") > -1;
		resultMap.put("status",status);

		if(status){
			resultMap.put("reason","sucess!");
		}

		return resultMap;
	}
	
	/**
	 * 调用远程执行脚本命令
	 * @param host
	 * @param username
	 * @param password
	 * @param port
	 * @param serverType
	 * @param script
	 * @return true-执行成功；false-执行失败
	 */
	public static boolean execScript(String host,String username,String password,int port,String serverType,String script) {
		StringBuffer cmdStr=new StringBuffer();
		cmdStr.append(".\\cmdfile\\executecommand.ps1 ");
		cmdStr.append(" -h ").append(quoteArg(host));
		cmdStr.append(" -u ").append(quoteArg(username));
		cmdStr.append(" -p ").append(quoteArg(password));
		cmdStr.append(" -port ").append(port);
		cmdStr.append(" -dstype ").append(quoteArg(serverType));
		// The script path is prefixed with sh and quoted as one -cmd value, e.g. /opt/a.sh becomes
		// 'sh /opt/a.sh'.
		cmdStr.append(" -cmd ").append(quoteArg("sh " + script));
		
		String scpCmd=cmdStr.toString();
		logger.info("远程执行脚本的内容：{}",maskPassword(scpCmd,password));
		PowerShellResponse response = PowerShell.executeSingleCommand(scpCmd);
		logger.info("传输文件远程返回信息：{}",response.getCommandOutput());
		
		// True whenever the word Success occurs anywhere in the output, matched case-sensitively.
		boolean sucess=response.getCommandOutput().indexOf("Success") > -1;
		return sucess;
	}

	/**
	 * 调用远程执行命令
	 * @param host
	 * @param username
	 * @param password
	 * @param port
	 * @param serverType
	 * @param remoteCmd
	 * @return true-执行成功；false-执行失败
	 */
	public static boolean execCmd(String host,String username,String password,int port,String serverType,String remoteCmd) {
		StringBuffer cmdStr=new StringBuffer();
		cmdStr.append(".\\cmdfile\\executecommand.ps1 ");
		cmdStr.append(" -h ").append(quoteArg(host));
		cmdStr.append(" -u ").append(quoteArg(username));
		cmdStr.append(" -p ").append(quoteArg(password));
		cmdStr.append(" -port ").append(port);
		cmdStr.append(" -dstype ").append(quoteArg(serverType));
		// Unlike execScript, the command is passed through unchanged apart from quoting.
		cmdStr.append(" -cmd ").append(quoteArg(remoteCmd));

		String scpCmd=cmdStr.toString();
		logger.info("远程执行命令的内容：{}",maskPassword(scpCmd,password));
		PowerShellResponse response = PowerShell.executeSingleCommand(scpCmd);
		logger.info("传输文件远程返回信息：{}",response.getCommandOutput());

		boolean sucess=response.getCommandOutput().indexOf("Success") > -1;
		return sucess;
	}
	
	/**
	 * 测试连通性
	 * @param host 地址
	 * @param port 端口
	 * @return true-成功；false-失败
	 */
	public static boolean pingTest(String host,String port) {
		StringBuffer cmdStr=new StringBuffer();
		cmdStr.append(".\\cmdfile\\testconnect.ps1 ");
		cmdStr.append(" -h ").append(quoteArg(host));
		// The port arrives as a String, so it is quoted like the host; this command holds no
		// password and is logged as is.
		cmdStr.append(" -p ").append(quoteArg(port));
		
		String scpCmd=cmdStr.toString();
		logger.info("测试连通性的脚本：{}",scpCmd);
		PowerShellResponse response = PowerShell.executeSingleCommand(scpCmd);
		logger.info("传输文件远程返回信息：{}",response.getCommandOutput());
		
		// Connectivity is reported when the output contains True.
		boolean sucess=response.getCommandOutput().indexOf("True") > -1;
		return sucess;
	}
	
	/**
	 * 测试远程登录
	 * @param host 地址
	 * @param port 端口
	 * @param username 用户名
	 * @param password 密码
	 * @return 返回类型及内容
	 */
	public static Map<String,Object> sshTest(String host,int port,String username,String password){
		Map<String,Object> resultMap=new HashMap<>();

		boolean status =false;
		String reason = "error!";

		resultMap.put("status",false);
		resultMap.put("reason",reason);

		StringBuffer cmdStr=new StringBuffer();
		cmdStr.append(".\\cmdfile\\testssh.ps1 ");
		cmdStr.append(" -h ").append(quoteArg(host));
		cmdStr.append(" -p ").append(port);
		cmdStr.append(" -u ").append(quoteArg(username));
		cmdStr.append(" -pw ").append(quoteArg(password));

		String scpCmd=cmdStr.toString();
		logger.info("测试远程登录的脚本：{}",maskPassword(scpCmd,password));
		PowerShellResponse response = PowerShell.executeSingleCommand(scpCmd);
		logger.info("测试远程登录返回信息：{}",response.getCommandOutput());

		// A timed-out call is reported before its output is inspected.
		if(response.isTimeout()){
			reason="远程连接超时！";
			resultMap.put("status",status);
			resultMap.put("reason",reason);
			return resultMap;
		}

		String resultTxt=response.getCommandOutput();

		// The specific markers must be tested before the generic Error check, since NetworkError
		// and PasswordOrUserError both contain Error and would otherwise get the generic reason.
		if(resultTxt.indexOf("NetworkError")>-1){
			reason="网络错误！请检测网络或IP/端口";
			resultMap.put("status",status);
			resultMap.put("reason",reason);
			return resultMap;
		}

		if(resultTxt.indexOf("PasswordOrUserError")>-1){
			reason="用户名密码错误！";
			resultMap.put("status",status);
			resultMap.put("reason",reason);
			return resultMap;
		}

		if(resultTxt.indexOf("Error")>-1){
			status=false;
			reason="远程登录错误！";
			resultMap.put("status",status);
			resultMap.put("reason",reason);
			return resultMap;
		}

		// Output that contains none of the error markers counts as a successful login.
		resultMap.put("status",true);
		resultMap.put("reason","success!");
		return resultMap;
	}
	
}
