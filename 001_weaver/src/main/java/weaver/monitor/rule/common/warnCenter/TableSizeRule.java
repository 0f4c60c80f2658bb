/*
 * A scheduled rule that syncs the stored table-size records with a live scan of all servers for
 * tables over 1 GB. Each scanned table is upserted by schema, instance and table name. Afterwards,
 * any stored row absent from this scan is deleted.
 */
package weaver.monitor.rule.common.warnCenter;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.List;

import weaver.monitor.rule.common.entity.warn.TableSize;
import weaver.monitor.rule.common.mapper.TableSizeMapper;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.util.SpringContextUtil;

/**
 * 表大小预警
 */
public class TableSizeRule extends CronScheduleRuleTemplate {

    /**
     * Resolved once, when the class is loaded.
     */
    private static TableSizeMapper tableSizeMapper = SpringContextUtil.getBean(TableSizeMapper.class);

    @Override
    public void process() {
        List<TableSize> tableSizes = DataBaseOpHelper.checkAllServerTableSizeGtN(1);
        for (TableSize tableSize : tableSizes) {
            TableSize old = tableSizeMapper.selectOne(new LambdaQueryWrapper<TableSize>()
                    .eq(TableSize::getTableSchema,tableSize.getTableSchema())
                    .eq(TableSize::getDbInstance,tableSize.getDbInstance())
                    .eq(TableSize::getTableName,tableSize.getTableName()));
            // Reusing the stored id turns the write into an update, so no duplicate row is created
            // for the same table.
            if (old != null) {
                tableSize.setId(old.getId());
                tableSizeMapper.updateById(tableSize);
            } else {
                tableSizeMapper.insert(tableSize);
            }
        }
        // 对数据库的旧数据进行校验, 不存在,则删除
        for(TableSize tableSize : tableSizeMapper.selectList(new LambdaQueryWrapper<>())){
            if(tableSizes.stream().noneMatch(realTS -> realTS.getTableSchema().equals(tableSize.getTableSchema()) && realTS.getDbInstance().equals(tableSize.getDbInstance()) && realTS.getTableName().equals(tableSize.getTableName()))){
                tableSizeMapper.deleteById(tableSize.getId());
            }
        }
    }



}
