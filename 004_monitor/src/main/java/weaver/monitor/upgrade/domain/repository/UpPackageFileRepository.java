/*
 * Declares EM-side persistence of upgrade package records keyed by package code. It can save,
 * fetch, list or find the latest by status, change a status, refresh the update time and delete by
 * package file name.
 */
package weaver.monitor.upgrade.domain.repository;

import java.util.List;

import org.springframework.stereotype.Component;

import weaver.monitor.upgrade.domain.UpPackageFile;

@Component
public interface UpPackageFileRepository {
    boolean insertOrUpdateInEm(UpPackageFile upPackageFile) throws Exception;
    UpPackageFile getByPgCode(String pgCode) throws Exception;

    /**
     * 获取最新的包记录
     * @param status
     * @return
     * @throws Exception
     */
    UpPackageFile getLatestPackageInEm(String status) throws Exception;
    /**
     * Takes the typed status enum, while getLatestPackageInEm takes the status as a string.
     */
    List<UpPackageFile> getAllPackages(UpPackageFile.PackageStatusEnum status) throws Exception;
    boolean changePacakgeStatusInEm(UpPackageFile.PackageStatusEnum status, String pgCode) throws Exception;

    /**
     * 删除升级包记录
     * @param pgFileName
     * @return
     * @throws Exception
     */
    boolean deletePackageByPgFileName(String pgFileName) throws  Exception;
    boolean refreshUpdateTime(String pgCode);

}
