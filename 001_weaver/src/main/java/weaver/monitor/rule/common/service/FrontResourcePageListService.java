/*
 * MyBatis-Plus ServiceImpl supplies the CRUD methods, such as listByIds, through the nested
 * mapper; FrontResourceService looks up this bean to turn page ids into urls.
 */
package weaver.monitor.rule.common.service;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Service;

import weaver.monitor.rule.common.entity.FrontResourcePageList;

/**
 * The pages whose front resources were reported (FrontResourcePageList rows), through
 * MyBatis-Plus.
 */
@Service
public class FrontResourcePageListService extends ServiceImpl<FrontResourcePageListService.FrontResourcePageListMapper, FrontResourcePageList> {

    /**
     * BaseMapper supplies every statement, so this interface declares no methods of its own.
     */
    @Mapper
    public interface FrontResourcePageListMapper extends BaseMapper<FrontResourcePageList> {
    }
}
