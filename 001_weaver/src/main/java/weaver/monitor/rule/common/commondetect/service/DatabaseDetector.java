/*
 * Contract for per-database checks, each returning a MethodResultDTO over a map of message lists;
 * one form finds no connections itself, the other receives two lists.
 */
package weaver.monitor.rule.common.commondetect.service;

import java.util.List;
import java.util.Map;

import weaver.monitor.rule.common.commondetect.response.MethodResultDTO;

public interface DatabaseDetector {
    /**
     * 数据库校验
     */
    MethodResultDTO<Map<String, List<String>>> parameterDetect();

    MethodResultDTO<Map<String, List<String>>> parameterDetect(List<Map<String, Object>> e10Connection,
            List<Map<String, Object>> eteamsConnection);
}
