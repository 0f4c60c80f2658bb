/*
 * Entry points matching the DatabaseDetector contract for another database type. The no-argument
 * entry returns success without data. The two-list entry merges e10 into the eteams list and
 * rejects an empty result. It then opens a Statement on each connection, passes it to CHECK_ARGS,
 * and reports failure only if errorParameter is non-empty.
 */
package weaver.monitor.rule.common.commondetect.service.iml;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

import weaver.monitor.exception.ApiErrorCode;
import weaver.monitor.exception.ApiException;
import weaver.monitor.rule.common.commondetect.response.MethodResultDTO;
import weaver.monitor.rule.common.commondetect.service.DatabaseDetector;

public class OBOracleDetector implements DatabaseDetector {

    @Override
    public MethodResultDTO<Map<String, List<String>>> parameterDetect() {
        return MethodResultDTO.buildSuccess("数据库校验通过！");
    }

    /**
     * These fields are not cleared between calls, and the map built below holds them directly
     * rather than copies.
     */
    List<String> errorParameter = new ArrayList<>();
    List<String> warningParameter = new ArrayList<>();

    private static final Logger logger = LoggerFactory.getLogger(MySqlDetector.class);

    @Override
    public MethodResultDTO<Map<String, List<String>>> parameterDetect(List<Map<String, Object>> e10Connection, List<Map<String, Object>> eteamsConnection) {
        // Merging happens in place, so the caller's eteams list grows by the e10 entries; a null
        // or empty merged list raises ApiException.
        eteamsConnection.addAll(e10Connection);
        // 参数校验
        if (CollectionUtils.isEmpty(eteamsConnection)) {
            throw new ApiException(ApiErrorCode.Internal.DB_INTERNAL_ERROR, new Object[]{"没有查到需要检测的数据库"});
        }
        eteamsConnection.forEach(
                map -> {
                    String address = "";
                    String dbName = "";
                    try {
                        // 先获取map中的元素
                        Connection connection = (Connection) map.get("connection");
                        address = (String) map.get("address");
                        dbName = (String) map.get("dbName");
                        // Each Statement is closed after its check, while the connections stay
                        // open for the caller.
                        try (Statement statement = connection.createStatement()) {

                            CHECK_ARGS(dbName, address, statement);
                        }

                    } catch (SQLException e) {
                        // A SQLException from any connection is printed and logged with its
                        // address, then rethrown as a RuntimeException, so later connections are
                        // not checked.
                        e.printStackTrace();
                        logger.error("检验{}数据库实例失败", address);
                        // 重新抛出异常，以便被外层调用者捕获
                        throw new RuntimeException("检验数据库发生异常", e);
                    }
                }
        );
        Map<String, List<String>> resultMap = new HashMap<>();
        resultMap.put("error", errorParameter);
        resultMap.put("warning", warningParameter);
        if (CollectionUtils.isEmpty(errorParameter)) {
            return MethodResultDTO.buildSuccess("数据库校验通过！", resultMap);
        } else {
            return MethodResultDTO.buildFailed("数据库校验不通过！", resultMap);
        }
    }

    private void CHECK_ARGS(String dbName, String address, Statement statement) throws SQLException {

    }
}
