package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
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

    /**
     * One collection of the disks of the machine of that ip: each row gets the ip, the collection
     * time (yyyy-MM-dd HH:mm:ss) and used over total to 4 decimals (62381 / 183480 gives 0.3400).
     */
    default int batchInsert(List<EntityDisk> entityDisks, String ip) {
        String createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        entityDisks.forEach(e -> {
            e.setIp(ip);
            e.setCreateTime(createTime);
            e.setPercentage(new BigDecimal(e.getUsed()).divide(new BigDecimal(e.getTotal()), 4, BigDecimal.ROUND_HALF_UP));
        });
        return batchInsert(entityDisks);
    }

    /** the disks of the latest collection of each ip */
    @Select("select d.* from entity_disk d where d.create_time = (select max(d2.create_time) from entity_disk d2 where d2.ip = d.ip)")
    List<EntityDisk> selectEntityDisk();
}
