/*
 * Resources are tied to pages by url, not by id. Deleting by page ids first reads the page rows
 * through FrontResourcePageListService and takes their urls. It then removes every FrontResource
 * whose pageUrl is among those urls. The rest of the CRUD comes from ServiceImpl over the nested
 * mapper.
 */
package weaver.monitor.rule.common.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Service;

import weaver.monitor.rule.common.entity.FrontResource;
import weaver.monitor.rule.common.entity.FrontResourcePageList;
import weaver.monitor.util.SpringContextUtil;

/**
 * The reported front resources of the pages (FrontResource rows), through MyBatis-Plus.
 */
@Service
public class FrontResourceService extends ServiceImpl<FrontResourceService.FrontResourceMapper, FrontResource> {

    @Mapper
    public interface FrontResourceMapper extends BaseMapper<FrontResource> {
    }

    /**
     * Deletes the resources reported for the pages of those ids.
     */
    public boolean deleteResourceByPageId(List<Long> pageIds) {
        // Null or empty ids delete nothing and return false without a query.
        if (pageIds == null || pageIds.isEmpty()) {
            return false;
        }
        // Ids that have no page row drop out; for example, ids [1, 2] with only page 1 stored give
        // one url.
        List<String> pageUrls = SpringContextUtil.getBean(FrontResourcePageListService.class).listByIds(pageIds).stream()
                .map(FrontResourcePageList::getPageUrl).collect(Collectors.toList());
        // Stops here when none of the ids matched a page.
        if (pageUrls.isEmpty()) {
            return false;
        }
        // Returns true only when at least one row was deleted, so a page with no resources gives
        // false.
        return remove(new LambdaQueryWrapper<FrontResource>().in(FrontResource::getPageUrl, pageUrls));
    }
}
