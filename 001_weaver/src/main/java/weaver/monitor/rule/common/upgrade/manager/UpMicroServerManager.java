/*
 * Reads microservice base records and their detail rows through two mappers for upgrade code. Each
 * getter copies the mapper's result into a fresh ArrayList, so callers may change what they
 * receive without touching the mapper's list. The package-name lookup and the deprecated
 * database-name lookup add small rules on top of the raw queries.
 */
package weaver.monitor.rule.common.upgrade.manager;

import java.util.ArrayList;
import java.util.List;

import weaver.monitor.rule.common.upgrade.entity.UpMicroServer;
import weaver.monitor.rule.common.upgrade.entity.UpMicroServerDetail;
import weaver.monitor.rule.common.upgrade.mapper.UpMicroServerDetailMapper;
import weaver.monitor.rule.common.upgrade.mapper.UpMicroServerMapper;
import weaver.monitor.util.Util;

public class UpMicroServerManager {

    private UpMicroServerMapper upMicroServerMapper = new UpMicroServerMapper();
    private UpMicroServerDetailMapper upMicroServerDetailMapper = new UpMicroServerDetailMapper();

    public List<UpMicroServer> getMicroServerList() {
        List<UpMicroServer> umslist = new ArrayList<UpMicroServer>();
        // addAll throws on a null argument, so queryAll must return a collection, even if it is
        // empty.
        umslist.addAll(upMicroServerMapper.queryAll());
        return umslist;
    }

    public List<UpMicroServerDetail> getMicroServerDetailList() {
        List<UpMicroServerDetail> upmslist = new ArrayList<UpMicroServerDetail>();
        upmslist.addAll(upMicroServerDetailMapper.queryAll());
        return upmslist;
    }

    public List<UpMicroServer> getMicroServerByServerName(String serverName) {
        List<UpMicroServer> umslist = new ArrayList<UpMicroServer>();
        umslist.addAll(upMicroServerMapper.queryByServerName(serverName));
        return umslist;
    }

    public List<UpMicroServerDetail> getMicroServerDetailByServerName(String serverName) {
        List<UpMicroServerDetail> umslist = new ArrayList<UpMicroServerDetail>();
        umslist.addAll(upMicroServerDetailMapper.queryByServerName(serverName));
        return umslist;
    }

    public List<UpMicroServer> getMicroServerByPackageName(String packageName) {
        List<UpMicroServer> umslist = new ArrayList<UpMicroServer>();
        // A null or blank package name returns an empty list without querying.
        if (Util.isBlank(packageName)) {
            return umslist;
        }
        // Only the text before the first dot is matched, so foo.bar.jar is queried as foo, and a
        // name without a dot is used whole.
        String mainClassName = packageName.contains(".") ? packageName.substring(0, packageName.indexOf(".")) : packageName;
        umslist.addAll(upMicroServerMapper.queryByPackageName(mainClassName));
        return umslist;
    }

    @Deprecated
    public String getDbNameByServerName(String serverName) {
        // Takes the main database of the first row for this name; the result stays an empty string
        // when there is no row or its mainDb is blank.
        List<UpMicroServer> umslist = upMicroServerMapper.queryByServerName(serverName);
        String dbname = "";
        if (umslist.size() > 0 && !Util.isBlank(umslist.get(0).getMainDb())) {
            UpMicroServer ums = umslist.get(0);
            dbname = ums.getMainDb();
            // When includeEb is 1, the first detail row's database replaces the base one, but only
            // if detail rows exist.
            if (ums.getIncludeEb() == 1) {
                List<UpMicroServerDetail> ebList = upMicroServerDetailMapper.queryByServerName(serverName);
                if (!Util.isEmpty(ebList)) {
                    dbname = ebList.get(0).getMainDb();
                }
            }
        }
        // Trimmed, so whitespace stored around the name does not reach callers.
        return dbname.trim();
    }

}
