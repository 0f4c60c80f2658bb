package weaver.monitor.rule.common.baseDataVerify.service;

import java.util.List;

import weaver.monitor.rule.common.baseDataVerify.vo.VerifyResultVO;

/**
 * 基础数据校验接口
 */
public interface BaseDataVerifyService {
    /**
     * 执行校验，返回校验结果
     */
    List<VerifyResultVO> verify();
}
