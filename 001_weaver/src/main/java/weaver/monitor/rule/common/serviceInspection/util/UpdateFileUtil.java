/*
 * Edits a text file on a monitored server through remote shell commands. Each edit first copies
 * the file to a timestamped .bak beside it, then runs sed in place. It returns "success" when the
 * command prints nothing, and the printed text otherwise. A failed backup stops the edit and
 * returns "bakup fail". Arguments are wrapped in single quotes, with any embedded quotes escaped,
 * before they go into the command.
 */
package weaver.monitor.rule.common.serviceInspection.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import weaver.monitor.rule.common.entity.ServerInfo;

public class UpdateFileUtil {
    public static String bakFile(ServerInfo serverInfo,String filePath){
        // cp -n leaves an existing target untouched. The copy's name is the path, then a 14-digit
        // yyyyMMddHHmmss stamp, then .bak, so app.conf becomes app.conf<stamp>.bak.
        String cmd="cp -rn "+quoteArg(filePath)+" "+quoteArg(filePath+getDateStr()+".bak");
        String mark="bak";
        String response=ExecShellUtil.execShell(serverInfo,cmd,mark);
        if (response.isEmpty())
            return "success";
        else
            return response;
    }

    public static String attach(ServerInfo serverInfo,String filePath,String prefixItem,String attachItem){
        if (!bakFile(serverInfo,filePath).equals("success")){
            return "bakup fail";
        }
        // The 0,/pattern/ address limits the substitution to the first line that matches
        // prefixItem. The & puts the match back, so attachItem is appended right after the first
        // occurrence only.
        String cmd="sed -i '0,/"+escapeQuote(prefixItem)+"/{s/"+escapeQuote(prefixItem)+"/&"+escapeQuote(attachItem)+"/}' "+quoteArg(filePath);
        String mark="attach";
        String response=ExecShellUtil.execShell(serverInfo,cmd,mark);
        if (response.isEmpty())
            return "success";
        else
            return response;
    }

    public static String attach(ServerInfo serverInfo,String filePath,String attachItem){
        if (!bakFile(serverInfo,filePath).equals("success")){
            return "bakup fail";
        }
        // Inserts attachItem as a new first line of the file.
        String cmd="sed -i '1 i "+escapeQuote(attachItem)+"' "+quoteArg(filePath);
        String mark="attach";
        String response=ExecShellUtil.execShell(serverInfo,cmd,mark);
        if (response.isEmpty())
            return "success";
        else
            return response;
    }

    public static String replace(ServerInfo serverInfo,String filePath,String oldItem,String newItem){
        if (!bakFile(serverInfo,filePath).equals("success")){
            return "bakup fail";
        }
        // The g flag replaces every occurrence on every line, and oldItem is read by sed as a
        // regular expression, not as literal text.
        String cmd="sed -i 's/"+escapeQuote(oldItem)+"/"+escapeQuote(newItem)+"/g' "+quoteArg(filePath);
        String mark="replace";
        String response=ExecShellUtil.execShell(serverInfo,cmd,mark);
        if (response.isEmpty())
            return "success";
        else
            return response;
    }

    private static String escapeQuote(String value) {
        // Each quote becomes close-quote, escaped quote, reopen-quote, so it's becomes it'\''s and
        // the value stays one shell word. String.valueOf turns null into the text "null".
        return String.valueOf(value).replace("'", "'\\''");
    }

    private static String quoteArg(String value) {
        return "'" + escapeQuote(value) + "'";
    }

    public static String getDateStr() {

        // 获取当前日期和时间
        LocalDateTime currentDateTime = LocalDateTime.now();

        // 定义日期时间格式
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

        // 格式化当前日期和时间
        String formattedDateTime = currentDateTime.format(formatter);
        return formattedDateTime;
    }
}
