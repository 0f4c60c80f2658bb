/*
 * Reads and writes NFS settings through a MyBatis-Plus mapper held by a lazily created singleton.
 * Both queries keep only rows with enable = 1, and setNfsIpAndPath upserts a row keyed by its
 * local path.
 */
package weaver.monitor.rule.common.ui.services.check;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.List;

import weaver.monitor.rule.common.entity.check.NfsSetting;
import weaver.monitor.rule.common.mapper.NfsSettingMapper;
import weaver.monitor.util.SpringContextUtil;

public class NfsCheckService {

    private NfsCheckService() {
    }

    private static class NfsCheckServiceHolder {
        private static final NfsCheckService HOLDER = new NfsCheckService();
    }

    public static NfsCheckService getInstance() {
        return NfsCheckService.NfsCheckServiceHolder.HOLDER;
    }

    public NfsSettingMapper nfsSettingMapper;

    {
        // The mapper is fetched from the Spring context when the first getInstance creates the
        // instance.
        nfsSettingMapper = SpringContextUtil.getBean(NfsSettingMapper.class);
    }

    public List<NfsSetting> getAllEnableSetting() {
        return nfsSettingMapper.selectList(new LambdaQueryWrapper<NfsSetting>()
                .eq(NfsSetting::getEnable, 1)
        );
    }

    /**
     * 获取未配置nfs 的盘符
     */
    public List<NfsSetting> getNeedSetting() {
        // The and groups the two isNull tests, so a row needs enable = 1 together with a null
        // nfsIp or a null nfsPath.
        return nfsSettingMapper.selectList(new LambdaQueryWrapper<NfsSetting>()
                .eq(NfsSetting::getEnable, 1)
                .and(w -> w.isNull(NfsSetting::getNfsIp)
                        .or().isNull(NfsSetting::getNfsPath))
        );
    }

    public boolean setNfsIpAndPath(NfsSetting nfsSetting) {
        // Updates every row with the same localPath if any exists, otherwise inserts; true means
        // at least one row was affected.
        if (nfsSettingMapper.selectCount(new LambdaQueryWrapper<NfsSetting>()
                .eq(NfsSetting::getLocalPath, nfsSetting.getLocalPath())
        ) > 0) {
            return nfsSettingMapper.update(nfsSetting, new LambdaQueryWrapper<NfsSetting>()
                    .eq(NfsSetting::getLocalPath, nfsSetting.getLocalPath())) > 0;
        } else {
            return nfsSettingMapper.insert(nfsSetting) > 0;
        }
    }
}
