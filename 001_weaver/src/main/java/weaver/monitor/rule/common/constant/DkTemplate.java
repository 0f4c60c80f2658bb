/*
 * Holds Dockerfile texts as string constants, one for each kind of deployable artifact: front-end
 * zip bundles, gateway jars, Tomcat WAR applications and IM server packages, in an older and a
 * newer layout. Each text uses the [SIGN] token where a base image name belongs, so none is a
 * buildable Dockerfile until every occurrence of that token is replaced. The files named in ADD
 * and COPY lines must be in the build context beside the generated Dockerfile.
 */
package weaver.monitor.rule.common.constant;

/**
 * Interface fields are implicitly public static final, so each template is a compile-time constant
 * shared by every user of the interface.
 */
public interface DkTemplate {
    /**
     * The unzip and the removal of build.zip run in one RUN step, so that layer does not keep the
     * archive, and unzip output is discarded.
     */
    String FRONT = "FROM [SIGN]\n" +
            "COPY build.zip /opt/build.zip\n" +
            "RUN unzip -q /opt/build.zip  -d /opt/weapp/release/ 1>/dev/null && rm -rf /opt/build.zip";
    /**
     * ENV sets three variables in one instruction, and the shell form of ENTRYPOINT expands
     * $JVM_NACOS and $JAVA_OPTS when the container starts, so --server.port=8888 here must stay in
     * step with EXPOSE 8888.
     */
    String GATEWAY = "FROM [SIGN]\n" +
        "ENV JAVA_OPTS=\"--server.port=8888 --spring.profiles.active=txproduction --env=txproduction\" " +
        "JVM_NACOS=\"-Dspring.cloud.nacos.discovery.server-addr=10.12.107.105:8848 -Dspring.cloud.nacos.config.server-addr=10.12.107.105:8848 -Ddubbo.registry.address=nacos://10.12.107.105:8848\" " +
        "LANG=\"en_US.utf8\"\n" +
        "ADD weaver-gateway.jar /app.jar\n" +
        "EXPOSE 8888\n" +
        "ENTRYPOINT [\"/bin/sh\", \"-c\", \"java -Xms1024m -Xmx1024m -jar $JVM_NACOS /app.jar $JAVA_OPTS\"]\n";
    /**
     * In this multi-stage build, the stage named build unpacks ROOT.war into webapps/ROOT, and the
     * final stage copies only that folder, so the war file stays out of the final image. Both FROM
     * lines carry [SIGN], so both stages get the same base.
     */
    String MICROSERVICE = "FROM [SIGN] as build\n" +
            "ADD ROOT.war /usr/local/tomcat/\n" +
            "RUN mkdir -p /usr/local/tomcat/webapps/ROOT && unzip -q /usr/local/tomcat/ROOT.war -d /usr/local/tomcat/webapps/ROOT\n" +
            "\n" +
            "FROM [SIGN]\n" +
            "COPY --from=build /usr/local/tomcat/webapps/ROOT /usr/local/tomcat/webapps/ROOT";
    /**
     * LD_LIBRARY_PATH puts the bundled native library folders ahead of any inherited value. The
     * RUN step sets the container time zone and creates the leveldb and supervisor runtime folders
     * before supervisord starts the services.
     */
    String IM ="FROM [SIGN]\n" +
            "WORKDIR /data/e10/weaver-im/\n" +
        "ENV LANG=en_US.utf8 " +
            "LD_LIBRARY_PATH=/data/e10/weaver-im/bin/oracle/centos/instantclient_19_15:/data/e10/weaver-im/bin/aci/linux:$LD_LIBRARY_PATH\n" +
            "\n" +
            "RUN ln -sf /usr/share/zoneinfo/Asia/Shanghai /etc/localtime && echo \"Asia/Shanghai\" > /etc/timezone && mkdir -p /data/e10/weaver-im/ && mkdir -p /data/e10/weaver-im/db/leveldb && mkdir /var/run/supervisor/\n" +
            "\n" +
            "ADD supervisord.conf /etc/supervisor/supervisord.conf\n" +
            "ADD im.conf /etc/ld.so.conf.d/im.conf\n" +
            "\n" +
            "COPY weaver-im /data/e10/weaver-im\n" +
            "\n" +
            "EXPOSE 26301 21202 21601\n" +
            "\n" +
            "CMD [\"/usr/bin/supervisord\",\"-c\",\"/etc/supervisor/supervisord.conf\"]";

    /**
     * Files are added with owner ids 998:996, except start.sh, which has no --chown. build.zip is
     * unpacked in place and then deleted. USER root makes supervisord run as root.
     */
    String FRONT_NEW = "FROM [SIGN]\n" +
            "RUN mkdir -p /opt/weaver/slb && mkdir -p /opt/weapp/release\n" +
            "WORKDIR /opt/weaver/slb\n" +
            "ENV APP_NAME=weaver-e10-front\n" +
            "ADD --chown=998:996 slb.tar.gz /opt/weaver/slb\n" +
            "ADD --chown=998:996  supervisord.conf /etc/supervisord.conf\n" +
            "COPY --chown=998:996 build.zip  /opt/weapp/release\n" +
            "ADD start.sh /opt/weaver/slb/start.sh\n" +
            "RUN unzip -q /opt/weapp/release/build.zip -d /opt/weapp/release 1>/dev/null && rm -rf /opt/weapp/release/build.zip\n" +
            "USER root\n" +
            "CMD [\"/usr/bin/supervisord\",\"-c\",\"/etc/supervisord.conf\"]";


    /**
     * The RUN chown only reaches folders that exist at that step. Files added later get their
     * owner from their own --chown flag, and the container starts through start.sh rather than
     * calling supervisord directly.
     */
    String IM_NEW = "FROM [SIGN]\n" +
            "WORKDIR  /data/e-monitor/versionupgrade/dockerserver/ecology/weaver-im/\n" +
            "ENV LANG=en_US.utf8 \n" +
            "\n" +
            "RUN  mkdir -p /data/e-monitor/versionupgrade/dockerserver/ecology/weaver-im/ && mkdir -p /data/e-monitor/versionupgrade/dockerserver/ecology/weaver-im/db/leveldb && mkdir -p /var/run/supervisor/ &&  chown -R  998:996 /data/e-monitor\n" +
            "\n" +
            "\n" +
            "ADD --chown=998:996 supervisord.conf /etc/supervisord.conf\n" +
            "ADD --chown=998:996 im.conf /etc/ld.so.conf.d/im.conf\n" +
            "\n" +
            "\n" +
            "COPY --chown=998:996  weaver-im /data/e-monitor/versionupgrade/dockerserver/ecology/weaver-im\n" +
            "ADD start.sh /data/e-monitor/versionupgrade/dockerserver/ecology/weaver-im/start.sh\n" +
            "EXPOSE 29090 35222 37070\n" +
            "USER root\n" +
            "\n" +
            "CMD [\"/data/e-monitor/versionupgrade/dockerserver/ecology/weaver-im/start.sh\"]";

    /**
     * ADD unpacks the JDK tarball under /opt with its own top folder name; the /opt/jdk8 link to it
     * is what PATH looks in first. app.jar lands relative to WORKDIR.
     */
    String JAR_NEW =  "FROM [SIGN]\n" +
            "ENV JVM_NACOS=\"-Dspring.cloud.nacos.discovery.server-addr=10.12.107.105:8848 -Dspring.cloud.nacos.config.server-addr=10.12.107.105:8848 -Ddubbo.registry.address=nacos://10.12.107.105:8848\"  PATH=\"/opt/jdk8/bin:${PATH}\"\n" +
            "USER root\n" +
            "WORKDIR /usr/local/tomcat\n" +
            "ADD --chown=998:996 weaver-gateway.jar app.jar\n" +
            "ADD --chown=998:996 jdk-8u201-linux-x64.tar.gz /opt\n" +
            "RUN ln -s /opt/jdk1.8.0_* /opt/jdk8\n" +
            "ADD --chown=998:996 supervisord.conf /etc/supervisord.conf\n" +
            "ADD start.sh /usr/local/tomcat/start.sh\n" +
            "EXPOSE 8888\n" +
            "CMD [\"/usr/bin/supervisord\",\"-c\",\"/etc/supervisord.conf\"]";

    /**
     * The text is identical to MICROSERVICE, so both produce the same image for the same base.
     */
    String WAR_NEW = "FROM [SIGN] as build\n" +
            "ADD ROOT.war /usr/local/tomcat/\n" +
            "RUN mkdir -p /usr/local/tomcat/webapps/ROOT && unzip -q /usr/local/tomcat/ROOT.war -d /usr/local/tomcat/webapps/ROOT\n" +
            "\n" +
            "FROM [SIGN]\n" +
            "COPY --from=build /usr/local/tomcat/webapps/ROOT /usr/local/tomcat/webapps/ROOT";

    /**
     * COPY targets are relative to WORKDIR, so weaver-im-leveldb and config land inside the
     * weaver-im folder created by the RUN step, whose chown comes before those copies.
     */
    String LEVELDB = "FROM [SIGN]\n" +
            "WORKDIR  /data/e-monitor/versionupgrade/dockerserver/ecology/weaver-im-leveldb-install/weaver-im\n" +
            "ENV LANG=en_US.utf8\n" +
            "\n" +
            "RUN  mkdir -p /data/e-monitor/versionupgrade/dockerserver/ecology/weaver-im-leveldb-install/weaver-im   && mkdir -p /data/e-monitor/versionupgrade/dockerserver/ecology/weaver-im-leveldb-install/weaver-im/db/leveldb  && mkdir -p /data/e-monitor/versionupgrade/dockerserver/ecology/weaver-im-leveldb-install/weaver-im/log && chown -R 998:996 /data/e-monitor\n" +
            "ADD --chown=998:996 supervisord.conf /etc/supervisord.conf\n" +
            "\n" +
            "COPY --chown=998:996 weaver-im-leveldb ./weaver-im-leveldb\n" +
            "COPY --chown=998:996 config ./config\n" +
            "USER root\n" +
            "\n" +
            "EXPOSE 30800 30810 30830 30840 30802 30812 30832 30842\n" +
            "\n" +
            "CMD [\"/usr/bin/supervisord\",\"-c\",\"/etc/supervisord.conf\"]";

}
