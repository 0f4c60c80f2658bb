package weaver.monitor.rule.common.util;

import java.io.File;

import org.jfrog.artifactory.client.Artifactory;
import org.jfrog.artifactory.client.ArtifactoryClientBuilder;

/**
 * Uploads of built image files to an Artifactory repository (container upgrade of second-dev
 * services).
 */
public class ArtifactoryUtil {

    /** A client of the Artifactory at url, signed in with the user and password. */
    public static Artifactory createArtifactory(String userName, String password, String url) {
        return ArtifactoryClientBuilder.create()
                .setUrl(url)
                .setUsername(userName)
                .setPassword(password)
                .build();
    }

    /** Uploads the local file to targetPath in the repository. */
    public static void uploadFile(Artifactory artifactory, String repoName, String targetPath, String localPath) {
        artifactory.repository(repoName).upload(targetPath, new File(localPath)).doUpload();
    }
}
