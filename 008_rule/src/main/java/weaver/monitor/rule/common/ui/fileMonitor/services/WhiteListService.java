/*
 * Handles adding, editing, deleting and paged listing of file-monitor white list entries, each
 * holding a server name, directory and file name. Every result is wrapped in a JSON object with
 * status 1 on success or 0 on failure. Writes go through WhiteListMapper and then set
 * WhiteListUtil.whiteLists to null whatever the outcome. The list call reads all rows from the
 * mapper and cuts the requested page in memory, adding the total row count to the response.
 */
package weaver.monitor.rule.common.ui.fileMonitor.services;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.ui.fileMonitor.entity.WhiteList;
import weaver.monitor.rule.common.ui.fileMonitor.mapper.WhiteListMapper;
import weaver.monitor.rule.common.ui.fileMonitor.util.WhiteListUtil;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;

public class WhiteListService {

    private WhiteListMapper mapper = new WhiteListMapper();

    /**
     * 编辑该信息
     * */
    public JSONObject editWhiteList(String id, String serverName, String dirPath, String fileName){
        if(null == id || id.length() < 1){
            return failed("入参异常,无法编辑");
        }

        // At least one of the three fields must be non-empty; any null among them is then stored
        // as an empty string.
        if((null == serverName || serverName.length() < 1)
            && (null == dirPath || dirPath.length() < 1)
                && (null == fileName || fileName.length() < 1)){
            return failed("白名单数据异常，请重新输入白名单信息。");
        }

        WhiteList list = new WhiteList();
        if(null == serverName){
            serverName = "";
        }
        if(null == dirPath){
            dirPath = "";
        }
        if(null == fileName){
            fileName = "";
        }
        list.setServerNameList(serverName);
        list.setFileNameList(fileName);
        list.setDirList(dirPath);
        list.setId(id);
        boolean flag = mapper.updateWhiteList(list);
        // Reset even when the update fails, as in the delete and add paths.
        WhiteListUtil.whiteLists = null;
        if(flag){
            return successed("编辑成功");
        }else{
            return failed("编辑白名单失败");
        }


    }

    /**
     * 删除该条白名单
     * */
    public JSONObject deleteWhiteList(String id){
        if(null == id || id.length() < 1){
            return failed("入参异常,无法删除");
        }
        boolean flag = mapper.deleteWhiteList(id);
        WhiteListUtil.whiteLists = null;
        if(flag){
            return successed("删除白名单成功");
        }else{
            return failed("删除白名单失败,请排查删除脚本");
        }

    }

    /**
     * 新增该条白名单
     * */
    public JSONObject addWhiteList(String serverName, String dirPath, String fileName){
        if((null == serverName || serverName.length() < 1)
                && (null == dirPath || dirPath.length() < 1)
                && (null == fileName || fileName.length() < 1)){
            return failed("白名单数据异常，请重新输入白名单信息。");
        }

        WhiteList list = new WhiteList();
        if(null == serverName){
            serverName = "";
        }
        if(null == dirPath){
            dirPath = "";
        }
        if(null == fileName){
            fileName = "";
        }
        list.setServerNameList(serverName);
        list.setFileNameList(fileName);
        list.setDirList(dirPath);
        // No id is set on the entity before the insert.
        boolean insertFlag = mapper.insertWhiteList(list);
        WhiteListUtil.whiteLists = null;
        if(insertFlag){
            return successed("新增白名单成功");
        }else{
            return  failed("新增白名单失败，请排查插入日志");
        }
    }


    public JSONObject getWhiteList(String pageSizeStr, String currentPageStr, String searchValue){
        List<WhiteList> whiteLists = mapper.getWhiteList();
        JSONArray array = new JSONArray();
        if(null != whiteLists && whiteLists.size() > 0) {
                // Each stored entry becomes a JSON object with id, serverName, dirPath and
                // fileName before paging.
                for (WhiteList whiteList : whiteLists) {
                    String id = whiteList.getId();
                    String serverName = whiteList.getServerNameList();
                    String dirPath = whiteList.getDirList();
                    String fileAbsName = whiteList.getFileNameList();

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id",id);
                    jsonObject.put("serverName",serverName);
                    jsonObject.put("dirPath",dirPath);
                    jsonObject.put("fileName",fileAbsName);
                    array.add(jsonObject);
                }

        }

        // Both page strings must parse as integers or NumberFormatException is thrown; pages are
        // counted from 1.
        int currentPage = Integer.parseInt(currentPageStr);
        int pageSize =  Integer.parseInt(pageSizeStr);
        // Example: pageSize 10 and currentPage 3 give start 20 and end 30; with 25 entries end is
        // clamped and the slice is 20 to 25, five items.
        int start = (currentPage-1) * pageSize;
        int end = currentPage * pageSize;
        int total = 0;

        if (null != array && array.size() > 0) {
            total = array.size();
            //超出末页时返回空页
            Object returnObj = array.subList(start > total ? total : start, end > total ? total : end);
            ToolUpgradeLogger.info("获取到指定类型服务");
            // For page 4 with 25 entries, start 30 is clamped to 25 and an empty slice is
            // returned, still with total 25.
            return successed(returnObj, total);
        }
        // With no entries the empty array is returned with status 1 and total 0.
        return successed(array, total);
    }






    /**
     *通用的请求返回方法
     * */
    public synchronized static JSONObject failed(Object message) {
        JSONObject resObj = new JSONObject();
        // The message is stored as is under data; unlike the paged variant there is no total and
        // no HttpResponse processing.
        resObj.put("status", 0);
        resObj.put("data",message);
        return resObj;
    }


    public synchronized static JSONObject successed(Object data) {
        JSONObject resObj = new JSONObject();
        resObj.put("status", 1);
        resObj.put("data",data);
        return resObj;
    }

    /**
     *通用的请求返回方法
     * */
    public synchronized static JSONObject failed(Object temp, int total) {
        JSONObject resObj = new JSONObject();
        resObj.put("status", 0);

        // String data is stored as the result of HttpResponse.gjhStringBuilder, while other data
        // goes through HttpResponse.getResponseGjh and is then stored itself; an exception is
        // printed, and total is still added.
        try {
            if(temp instanceof String){
                resObj.put("data", HttpResponse.gjhStringBuilder((String) temp));
            }else{
                HttpResponse.getResponseGjh(temp);
                resObj.put("data",temp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        resObj.put("total", total);
        return resObj;
    }


    public synchronized static JSONObject successed(Object temp, int total) {
        JSONObject resObj = new JSONObject();
        resObj.put("status", 1);


        // Same data handling as the paged failed variant, differing only in status 1.
        try {
            if(temp instanceof String){
                resObj.put("data", HttpResponse.gjhStringBuilder((String) temp));
            }else{
                HttpResponse.getResponseGjh(temp);
                resObj.put("data",temp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        resObj.put("total", total);
        return resObj;
    }
}
