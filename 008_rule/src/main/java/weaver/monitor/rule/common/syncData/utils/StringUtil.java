/*
 * Turns an INSERT text into a parameterised one by keeping everything before its second "(" and
 * appending length placeholders. For example, length 3 gives "(?,?,?)", and length 0 gives "()".
 */
package weaver.monitor.rule.common.syncData.utils;

/**
 * 工具类
 *
 */
public class StringUtil {

    public static String splitInsertSql(String sqlStr,int length){
        int index = sqlStr.indexOf("(");
        index = sqlStr.indexOf("(",index+1);
        String result = sqlStr.substring(0,index);
        result += "(";
        for(int i = 1;i<=length;i++){
            if(i==length){
                result+="?";
                break;
            }
            result +="?,";
        }
        result +=")";
        return result;
    }

}
