/*
 * Spring component that fulfils the upgrade package-file repository by handing each call to a
 * single UpPackageFileMapper held in a field. Arguments and results pass through unchanged, except
 * that a status change sends the enum's code rather than the enum. No state is shared besides the
 * mapper, and the methods need no particular call order.
 */
package weaver.monitor.upgrade.adapter.repository.impl;

import java.util.List;

import org.springframework.stereotype.Component;

import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.repository.UpPackageFileRepository;
import weaver.monitor.upgrade.infrastructure.mapper.UpPackageFileMapper;

@Component
public class UpPackageFileRepositoryImpl implements UpPackageFileRepository {

    /**
     * The mapper is built with new rather than injected, so each repository instance owns its own
     * mapper.
     */
    UpPackageFileMapper upPackageMapper = new UpPackageFileMapper();

    @Override
    public boolean insertOrUpdateInEm(UpPackageFile upPackage) throws Exception {
        return upPackageMapper.insertOrUpdateInEm(upPackage);
    }

    @Override
    public UpPackageFile getByPgCode(String pgCode) throws Exception {
        return upPackageMapper.getByPgCodeInEm(pgCode);
    }

    @Override
    public UpPackageFile getLatestPackageInEm(String pgFileName) throws Exception {
        return upPackageMapper.getLatestPackageInEm(pgFileName);
    }

    @Override
    public List<UpPackageFile> getAllPackages(UpPackageFile.PackageStatusEnum pgStatus) throws Exception {
        return this.upPackageMapper.getAllPackagesInEm(pgStatus);
    }

    @Override
    public boolean changePacakgeStatusInEm(UpPackageFile.PackageStatusEnum packageStatus, String pgCode)
            throws Exception {
        // A null packageStatus throws here before the mapper is reached.
        return this.upPackageMapper.changePacakgeStatusInEm(packageStatus.getCode(), pgCode);
    }

    @Override
    public boolean deletePackageByPgFileName(String pgFileName) throws Exception {
        return this.upPackageMapper.deletePackageByPgFileName(pgFileName);
    }

    @Override
    public boolean refreshUpdateTime(String pgCode) {
        // Unlike the other methods, this one declares no checked exception.
        return upPackageMapper.refreshUpdateTime(pgCode);
    }
}
