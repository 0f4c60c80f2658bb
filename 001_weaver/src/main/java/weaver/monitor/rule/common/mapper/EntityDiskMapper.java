package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import java.util.List;
import org.apache.ibatis.annotations.Select;
import weaver.monitor.rule.common.entity.EntityDisk;

public interface EntityDiskMapper extends BaseMapper<EntityDisk> {

    default int batchInsert(List<EntityDisk> entityDisks) {
        int count = 0;
        for (EntityDisk entityDisk : entityDisks) {
            count += insert(entityDisk);
        }
        return count;
    }

    /** the disks of the latest collection of each ip */
    @Select("select d.* from entity_disk d where d.create_time = (select max(d2.create_time) from entity_disk d2 where d2.ip = d.ip)")
    List<EntityDisk> selectEntityDisk();
}
