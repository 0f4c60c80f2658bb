/*
 * Provides a shared instance through getInstance, created lazily by a holder class. Its
 * getFileServerList returns a new empty ServerInfo list for any non-null request map; comparing
 * the FileServer value's string form with 1 does not change that result.
 */
package weaver.monitor.rule.common.ui.services;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.ServerInfo;

public class FileServerService {
    private static Logger logger = Logger.getLogger(FileServerService.class);

    public List<ServerInfo> getFileServerList(Map<String,Object> requestBody) {

        List<ServerInfo> fileServerList = new ArrayList<>();
        if(requestBody.get("FileServer")!=null&&"1".equals(requestBody.get("FileServer")+"")){
        }
        return fileServerList;
    }

    private static class FileServerServiceHolder{
        private static final FileServerService fileServerService = new FileServerService();
    }

    public static FileServerService getInstance(){
        return FileServerServiceHolder.fileServerService;
    }

}
