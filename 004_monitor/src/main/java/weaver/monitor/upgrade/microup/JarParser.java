/*
 * Turns jar file names into JarVersionInfo records that are grouped by library and ordered inside
 * each group. Each name first passes a gate against SECURITY_UPGRADE_DICT, which can also swap it
 * for a mapped name. The name is then normalized by removeEnv and convert, split into group, jar
 * and version text by JAR_FULL_NAME_REGEXES or by its last dash, and the version text becomes a
 * long array. The public parse entry points collect records into a map keyed by group and throw if
 * any name failed the gate; sort then orders and numbers each group and folds alias groups from
 * SAME_JAR_PRIORITY_LIST together. The name tables are static and initJarMetaData can replace them
 * from a properties file, so a reload changes every later parse, and Base64 jar helpers and small
 * list, map and filter utilities sit alongside.
 */
package weaver.monitor.upgrade.microup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.AntPathMatcher;

import java.util.Base64;

import weaver.monitor.upgrade.domain.JarVersionInfo;
import weaver.monitor.util.Util;

/**
 * JarParser's own fields and methods are all static, so the name tables and the properties cache
 * are shared by every caller in the process. The tables that initJarMetaData swaps are volatile
 * fields, so a parse on another thread reads the newly assigned table rather than a stale
 * reference.
 */
public class JarParser {
    private static final Logger log = LogManager.getLogger(JarParser.class);

    /**
     * Remembers the modification time a properties file had at its last successful load, so that
     * initJarMetaData can skip re-reading an unchanged file.
     */
    private static class CachedFile {
        long lastModified;
    }

    /**
     * Keyed by the exact path string passed to initJarMetaData, so two spellings of the same file
     * get separate entries and each one triggers its own first load. An entry is written only
     * after all four tables were read without an IOException.
     */
    private static final Map<String, CachedFile> cache = new ConcurrentHashMap<>();

    public final static String e10AllinoneToolsVersion = "1.1.77";
    // 需要校验的全路径或jar
    private final static List<String> jarIncludeFiles = new ArrayList<String>();
    // 安全升级字典，优先处理，通过优先安全升级的版本号再计算
    public static volatile Map<String, String> SECURITY_UPGRADE_DICT = MapUtils.newHashMap(
            "spring-webmvc-5.3.41.3.weaver.20240299.jar", "spring-webmvc-5.3.39.weaver.20250206.jar",
            "mybatis-plus-core-3.5.8.weaver.20240299.jar", "mybatis-plus-core-3.5.6.weaver.20250501.jar",
            "kernel-7.1.11.weaver.20240299.jar", "kernel-7.1.11.jar",
            "h2-2.2.222.weaver.20240299.jar","h2-1.4.199.jar",
            "bop-sdk-3.4.254.weaver.20240299.jar","bop-sdk-3.4.254.jar",
            "easy-rules-core-4.1.0.weaver.20240299.jar","easy-rules-core-4.1.0.jar",
            "flink-jdbc_2.12-1.10.3.weaver.20240299.jar","flink-jdbc_2.12-1.10.3.jar",
            "flink-rpc-akka-loader-1.16.1.weaver.20240299.jar","flink-rpc-akka-loader-1.16.1.jar",
            "hadoop-client-api-3.3.1.weaver.20240299.jar","hadoop-client-api-3.3.1.jar",
            "hadoop-client-runtime-3.3.1.weaver.20240299.jar","hadoop-client-runtime-3.3.1.jar",
            "hadoop-shaded-guava-1.1.1.weaver.20240299.jar","hadoop-shaded-guava-1.1.1.jar",
            "hadoop-shaded-protobuf_3_7-1.0.0.weaver.20240299.jar","hadoop-shaded-protobuf_3_7-1.0.0.jar",
            "hadoop-yarn-common-3.3.0.weaver.20240299.jar","hadoop-yarn-common-3.3.0.jar",
            "hive-llap-server-2.3.9.weaver.20240299.jar","hive-llap-server-2.3.9.jar",
            "htrace-core-3.1.0-incubating.weaver.20240299.jar","htrace-core-3.1.0-incubating.jar",
            "htrace-core4-4.1.0-incubating.weaver.20240299.jar","htrace-core4-4.1.0-incubating.jar",
            "itext-asian-5.2.0.weaver.20240299.jar","itext-asian-5.2.0.jar",
            "k3cloud-webapi-client-2022.05.19.weaver.20240299.jar","k3cloud-webapi-client-2022.05.19.jar",
            "nimbus-jose-jwt-2022.02.24.weaver.20240299.jar","nimbus-jose-jwt-2022.02.24.jar",
            "oscarJDBC-1.0.weaver.20240299.jar","oscarJDBC-1.0.jar",
            "parquet-jackson-1.12.1.weaver.20240299.jar","parquet-jackson-1.12.1.jar",
            "parquet-jackson-1.12.2.weaver.20240299.jar","parquet-jackson-1.12.2.jar",
            "parquet-jackson-1.12.3.weaver.20240299.jar","parquet-jackson-1.12.3.jar",
            "scala-compiler-2.12.7.weaver.20240299.jar","scala-compiler-2.12.7.jar",
            "Sdk4J-weaver-2.0.weaver.20240299.jar","Sdk4J-weaver-2.0.jar",
            "spark-doris-connector-3.2_2.12-1.3.0.weaver.20240299.jar","spark-doris-connector-3.2_2.12-1.3.0.jar",
            "spark-network-common_2.12-3.2.0.weaver.20240299.jar","spark-network-common_2.12-3.2.0.jar",
            "spark-network-common_2.12-3.2.2.weaver.20240299.jar","spark-network-common_2.12-3.2.2.jar",
            "tencent-idaas-javasdk-2022.02.24.weaver.20240299.jar","tencent-idaas-javasdk-2022.02.24.jar",
            "velocity-engine-core-2.3.weaver.20240299.jar","velocity-engine-core-2.3.jar"
            ,"parquet-encoding-1.15.1.weaver.20240299.jar","parquet-encoding-1.12.2.jar"
            ,"accessors-smart-2.5.1.weaver.20240299.jar","accessors-smart-1.2.jar"
            ,"activemq-broker-5.15.13.weaver.20240299.jar","activemq-broker-5.10.0.jar"
            ,"activemq-broker-6.1.2.weaver.20240299.jar","activemq-broker-5.10.0.jar"
            ,"activemq-broker-5.18.3.weaver.20240299.jar","activemq-broker-5.16.6.jar"
            ,"activemq-client-6.1.2.weaver.20240299.jar","activemq-client-5.15.9.jar"
            ,"activemq-client-5.15.16.weaver.20240299.jar","activemq-client-5.15.9.jar"
            ,"activemq-openwire-legacy-5.15.16.weaver.20240299.jar","activemq-openwire-legacy-5.15.10.jar"
            ,"activemq-openwire-legacy-6.1.2.weaver.20240299.jar","activemq-openwire-legacy-5.15.10.jar"
            ,"activemq-openwire-legacy-5.16.7.weaver.20240299.jar","activemq-openwire-legacy-5.16.6.jar"
            ,"aggs-matrix-stats-client-7.17.22.weaver.20240299.jar","aggs-matrix-stats-client-7.17.1.jar"
            ,"aircompressor-0.27.weaver.20240299.jar","aircompressor-0.21.jar"
            ,"aircompressor-0.27.weaver.20240299.jar","aircompressor-0.8.jar"
            ,"akka-actor_2.12-2.6.21.weaver.20240299.jar","akka-actor_2.12-2.5.21.jar"
            ,"amqp-client-5.18.0.weaver.20240299.jar","amqp-client-5.4.3.jar"
            ,"antisamy-1.7.5.weaver.20240299.jar","antisamy-1.6.8.jar"
            ,"apacheds-kerberos-codec-2.0.0.AM27.weaver.20240299.jar","apacheds-kerberos-codec-2.0.0-M15.jar"
            ,"apache-mime4j-core-0.8.10.weaver.20240299.jar","apache-mime4j-core-0.7.2.jar"
            ,"apache-mime4j-core-0.8.11.weaver.20240299.jar","apache-mime4j-core-0.8.6.jar"
            ,"api-0.32.0.weaver.20240299.jar","api-0.25.0.jar"
            ,"api-util-2.1.6.weaver.20240299.jar","api-util-1.0.0-M20.jar"
            ,"apm-mariadb-2.x-plugin-9.2.0.weaver.20240299.jar","apm-mariadb-2.x-plugin-8.5.0.jar"
            ,"apm-postgresql-8.x-plugin-9.2.0.weaver.20240299.jar","apm-postgresql-8.x-plugin-8.5.0.jar"
            ,"apollo-client-2.2.0.weaver.20240299.jar","apollo-client-2.0.1.jar"
            ,"apollo-core-2.2.0.weaver.20240299.jar","apollo-core-2.0.1.jar"
            ,"apollo-openapi-2.2.0.weaver.20240299.jar","apollo-openapi-1.7.0.jar"
            ,"avatica-core-1.22.0.weaver.20240299.jar","avatica-core-1.17.0.jar"
            ,"avatica-core-1.25.0.weaver.20240299.jar","avatica-core-1.17.0.jar"
            ,"avatica-metrics-1.25.0.weaver.20240299.jar","avatica-metrics-1.17.0.jar"
            ,"avro-1.11.4.weaver.20240299.jar","avro-1.11.3.jar"
            ,"avro-1.11.3.weaver.20240299.jar","avro-1.7.7.jar"
            ,"avro-1.11.3.weaver.20240299.jar","avro-1.8.2.jar"
            ,"avro-ipc-1.11.3.weaver.20240299.jar","avro-ipc-1.10.2.jar"
            ,"axis-1.6.1.weaver.20240299.jar","axis-1.4.jar"
            ,"axis-1.7.9.weaver.20240299.jar","axis-1.4.jar"
            ,"axis-1.8.2.weaver.20240299.jar","axis-1.4.jar"
            ,"axis2-kernel-1.6.3.weaver.20240299.jar","axis2-kernel-1.5.6.jar"
            ,"axis2-transport-http-1.7.5.weaver.20240299.jar","axis2-transport-http-1.5.6.jar"
            ,"batik-bridge-1.16.weaver.20240299.jar","batik-bridge-1.14.ja"
            ,"batik-css-1.17.weaver.20240299.jar","batik-css-1.14.jar"
            ,"batik-script-1.16.weaver.20240299.jar","batik-script-1.14.jar"
            ,"bop-sdk-3.4.254.weaver.20240299.jar","bop-sdk-3.4.254.jar"
            ,"calcite-core-1.32.0.weaver.20240299.jar","calcite-core-1.26.0.jar"
            ,"calcite-csv-1.37.0.weaver.20240299.jar","calcite-csv-1.26.0.jar"
            ,"calcite-file-1.37.0.weaver.20240299.jar","calcite-file-1.26.0.jar"
            ,"calcite-linq4j-1.37.0.weaver.20240299.jar","calcite-linq4j-1.26.0.jar"
            ,"common-image-3.11.0.weaver.20240299.jar","common-image-3.4.1.jar"
            ,"common-io-3.11.0.weaver.20240299.jar","common-io-3.4.1.jar"
            ,"common-lang-3.14.0.weaver.20240299.jar","common-lang-3.4.1.jar"
            ,"commons-beanutils-1.11.0.weaver.20240299.jar","commons-beanutils-1.9.4.jar"
            ,"commons-codec-1.13.weaver.20240299.jar","commons-codec-1.10.jar"
            ,"commons-compress-1.26.0.weaver.20240299.jar","commons-compress-1.21.jar"
            ,"commons-configuration-2.10.1.weaver.20240299.jar","commons-configuration-1.10.jar"
            ,"commons-configuration2-2.10.1.weaver.20240299.jar","commons-configuration2-2.1.1.jar"
            ,"commons-dbcp2-2.8.0.weaver.20240299.jar","commons-dbcp2-2.5.0.jar"
            ,"commons-fileupload-1.5.weaver.20240299.jar","commons-fileupload-1.3.3.jar"
            ,"commons-fileupload-1.6.weaver.20240299.jar","commons-fileupload-1.5.jar"
            ,"commons-httpclient-4.5.14.weaver.20240299.jar","commons-httpclient-3.1.jar"
            ,"commons-io-2.14.0.weaver.20240299.jar","commons-io-2.7.jar"
            ,"commons-jxpath-2.3.weaver.20240299.jar","commons-jxpath-1.3.jar"
            ,"commons-lang-3.18.0.weaver.20240299.jar","commons-lang-2.6.jar"
            ,"commons-lang3-3.19.0.weaver.20240299.jar","commons-lang3-3.9.jar"
            ,"commons-net-3.9.0.weaver.20240299.jar","commons-net-3.6.jar"
            ,"commons-vfs2-2.10.0.weaver.20240299.jar","commons-vfs2-2.2.jar"
            ,"connect-api-3.7.1.weaver.20240299.jar","connect-api-2.0.1.jar"
            ,"connect-file-3.8.0.weaver.20240299.jar","connect-file-2.0.1.jar"
            ,"connect-json-3.8.0.weaver.20240299.jar","connect-json-2.0.1.jar"
            ,"connect-runtime-2.6.3.weaver.20240299.jar","connect-runtime-2.0.1.jar"
            ,"connect-runtime-3.7.1.weaver.20240299.jar","connect-runtime-2.0.1.jar"
            ,"connect-transforms-3.8.0.weaver.20240299.jar","connect-transforms-2.0.1.jar"
            ,"cryptacular-1.1.4.weaver.20240299.jar","cryptacular-1.0.jar"
            ,"ddlutils-1.1.weaver.20240299.jar","ddlutils-1.0.jar"
            ,"debezium-connector-mysql-2.7.0.Final.weaver.20240299.jar","debezium-connector-mysql-1.9.6.Final.jar"
            ,"debezium-connector-postgres-2.7.0.Final.weaver.20240299.jar","debezium-connector-postgres-1.9.6.Final.jar"
            ,"debezium-connector-sqlserver-2.7.0.Final.weaver.20240299.jar","debezium-connector-sqlserver-1.9.6.Final.jar"
            ,"debezium-core-2.3.0.Final.weaver.20240299.jar","debezium-core-1.9.6.Final.jar"
            ,"dnsjava-3.6.1.weaver.20240299.jar","dnsjava-2.1.7.jar"
            ,"dom4j-2.0.3.weaver.20240299.jar","dom4j-1.6.1.jar"
            ,"dom4j-2.1.4.weaver.20240299.jar","dom4j-1.6.1.jar"
            ,"drools-compiler-7.69.0.Final.weaver.20240299.jar","drools-compiler-7.5.0.Final.jar"
            ,"drools-compiler-9.44.0.Final.weaver.20240299.jar","drools-compiler-7.5.0.Final.jar"
            ,"drools-core-7.69.0.Final.weaver.20240299.jar","drools-core-7.5.0.Final.jar"
            ,"drools-core-9.44.0.Final.weaver.20240299.jar","drools-core-7.5.0.Final.jar"
            ,"drools-decisiontables-9.44.0.Final.weaver.20240299.jar","drools-decisiontables-7.5.0.Final.jar"
            ,"drools-templates-9.44.0.Final.weaver.20240299.jar","drools-templates-7.5.0.Final.jar"
            ,"dubbo-2.7.22.weaver.20240299.jar","dubbo-2.7.15.weaver.20230224.jar"
            ,"dubbo-3.2.14.weaver.20240299.jar","dubbo-2.7.15.weaver.20230224.jar"
            ,"dubbo-common-2.7.22.weaver.20240299.jar","dubbo-common-2.7.15.jar"
            ,"dubbo-remoting-api-3.2.14.weaver.20240299.jar","dubbo-remoting-api-2.7.15.jar"
            ,"dubbo-rpc-api-3.2.14.weaver.20240299.jar","dubbo-rpc-api-2.7.15.jar"
            ,"dubbo-serialization-api-3.2.14.weaver.20240299.jar","dubbo-serialization-api-2.7.22.jar"
            ,"dubbo-spring-boot-autoconfigure-2.7.18.weaver.20240299.jar","dubbo-spring-boot-autoconfigure-2.7.15.jar"
            ,"dubbo-spring-boot-autoconfigure-compatible-3.2.15.weaver.20240299.jar","dubbo-spring-boot-autoconfigure-compatible-2.7.15.jar"
            ,"dubbo-spring-boot-starter-3.2.14.weaver.20240299.jar","dubbo-spring-boot-starter-2.7.15.jar"
            ,"easy-rules-core-4.1.0.weaver.20240299.jar","easy-rules-core-4.1.0.jar"
            ,"easy-rules-mvel-5.1.0.weaver.20240299.jar","easy-rules-mvel-4.1.0.jar"
            ,"ehcache-3.10.8.weaver.20240299.jar","ehcache-3.6.3.jar"
            ,"elasticsearch-7.17.16.weaver.20240299.jar","elasticsearch-7.17.1.jar"
            ,"elasticsearch-7.17.23.weaver.20240299.jar","elasticsearch-7.17.18.jar"
            ,"elasticsearch-core-8.14.3.weaver.20240299.jar","elasticsearch-core-7.17.1.jar"
            ,"elasticsearch-geo-8.14.3.weaver.20240299.jar","elasticsearch-geo-7.17.1.jar"
            ,"esapi-2.5.3.0.weaver.20240299.jar","esapi-2.3.0.0.jar"
            ,"esdk-obs-java-bundle-3.23.5.weaver.20230901.jar","esdk-obs-java-bundle-3.23.5.weaver.20230901.jar"
            ,"esdk-obs-java-bundle-3.23.5.weaver.20240299.jar","esdk-obs-java-bundle-3.23.5.weaver.20230901.jar"
            ,"failureaccess-1.0.2.weaver.20240299.jar","failureaccess-1.0.1.jar"
            ,"fastjson-2.0.58.weaver.20240299.jar","fastjson-1.2.83.jar"
            ,"ffmpeg-6.1.1-1.5.10.weaver.20240299-android-arm.jar","ffmpeg-5.1.2-1.5.8-android-arm.jar"
            ,"ffmpeg-6.1.1-1.5.10.weaver.20240299-android-arm64.jar","ffmpeg-5.1.2-1.5.8-android-arm64.jar"
            ,"ffmpeg-6.1.1-1.5.10.weaver.20240299-android-x86.jar","ffmpeg-5.1.2-1.5.8-android-x86.jar"
            ,"ffmpeg-6.1.1-1.5.10.weaver.20240299-android-x86_64.jar","ffmpeg-5.1.2-1.5.8-android-x86_64.jar"
            ,"ffmpeg-6.1.1-1.5.10.weaver.20240299-linux-arm64.jar","ffmpeg-5.1.2-1.5.8-linux-arm64.jar"
            ,"ffmpeg-6.1.1-1.5.10.weaver.20240299-linux-armhf.jar","ffmpeg-5.1.2-1.5.8-linux-armhf.jar"
            ,"ffmpeg-6.1.1-1.5.10.weaver.20240299-linux-ppc64le.jar","ffmpeg-5.1.2-1.5.8-linux-ppc64le.jar"
            ,"ffmpeg-6.1.1-1.5.10.weaver.20240299-linux-x86.jar","ffmpeg-5.1.2-1.5.8-linux-x86.jar"
            ,"ffmpeg-6.1.1-1.5.10.weaver.20240299-linux-x86_64.jar","ffmpeg-5.1.2-1.5.8-linux-x86_64.jar"
            ,"ffmpeg-6.1.1-1.5.10.weaver.20240299-macosx-arm64.jar","ffmpeg-5.1.2-1.5.8-macosx-arm64.jar"
            ,"ffmpeg-6.1.1-1.5.10.weaver.20240299-macosx-x86_64.jar","ffmpeg-5.1.2-1.5.8-macosx-x86_64.jar"
            ,"ffmpeg-6.1.1-1.5.10.weaver.20240299-windows-x86.jar","ffmpeg-5.1.2-1.5.8-windows-x86.jar"
            ,"ffmpeg-6.1.1-1.5.10.weaver.20240299-windows-x86_64.jar","ffmpeg-5.1.2-1.5.8-windows-x86_64.jar"
            ,"flatbuffers-java-1.10.0.2.weaver.20240299.jar","flatbuffers-java-1.9.0.jar"
            ,"flink-connector-kafka-3.2.0-1.19.weaver.20240299.jar","flink-connector-kafka-1.16.1.jar"
            ,"flink-jdbc_2.12-1.10.3.weaver.20240299.jar","flink-jdbc_2.12-1.10.3.jar"
            ,"flink-rpc-akka-loader-1.16.1.weaver.20240299.jar","flink-rpc-akka-loader-1.16.1.jar"
            ,"flink-shaded-zookeeper-3-3.8.3-19.0.weaver.20240299.jar","flink-shaded-zookeeper-3-3.5.9-15.0.jar"
            ,"font-asian-8.0.4.weaver.20240299.jar","font-asian-7.1.11.jar"
            ,"force-shading-19.weaver.20240299.jar","force-shading-1.10.3.jar"
            ,"forms-1.9.0.weaver.20240299.jar","forms-7.1.11.jar"
            ,"geronimo-j2ee-management_1.1_spec-1.1.1.weaver.20240299.jar","geronimo-j2ee-management_1.1_spec-1.0.1.jar"
            ,"geronimo-ws-metadata_2.0_spec-1.1.3.weaver.20240299.jar","geronimo-ws-metadata_2.0_spec-1.1.2.jar"
            ,"graal-sdk-20.3.13.weaver.20240299.jar","graal-sdk-20.2.0.jar"
            ,"graal-sdk-24.2.2.weaver.20240299.jar","graal-sdk-21.0.0.jar"
            ,"groovy-2.5.14.weaver.20240299-indy.jar","groovy-2.5.8-indy.jar"
            ,"grpc-protobuf-1.53.0.weaver.20240299.jar","grpc-protobuf-1.46.0.jar"
            ,"guava-32.0.1-android.weaver.20240299.jar","guava-30.0-jre.jar"
            ,"h2-2.2.220.weaver.20240299.jar","h2-1.4.199.jar"
            ,"hadoop-client-2.7.0.weaver.20240299.jar","hadoop-client-2.6.0.jar"
            ,"hadoop-client-api-3.3.1.weaver.20240299.jar","hadoop-client-api-3.3.1.jar"
            ,"hadoop-client-runtime-3.3.1.weaver.20240299.jar","hadoop-client-runtime-3.3.1.jar"
            ,"hadoop-common-3.3.3.weaver.20240299.jar","hadoop-common-3.3.0.jar"
            ,"hadoop-hdfs-3.3.2.weaver.20240299.jar","hadoop-hdfs-3.3.0.jar"
            ,"hadoop-hdfs-client-3.3.5.weaver.20240299.jar","hadoop-hdfs-client-3.3.0.jar"
            ,"hadoop-mapreduce-client-app-2.6.5.weaver.20240299.jar","hadoop-mapreduce-client-app-2.6.0.jar"
            ,"hadoop-mapreduce-client-core-2.6.5.weaver.20240299.jar","hadoop-mapreduce-client-core-2.6.0.jar"
            ,"hadoop-shaded-guava-1.1.1.weaver.20240299.jar","hadoop-shaded-guava-1.1.1.jar"
            ,"hadoop-shaded-protobuf_3_7-1.0.0.jar","hadoop-shaded-protobuf_3_7-1.0.0.jar"
            ,"hadoop-yarn-common-3.3.0.weaver.20240299.jar","hadoop-yarn-common-3.3.0.jar"
            ,"hadoop-yarn-server-common-2.10.2.weaver.20240299.jar","hadoop-yarn-server-common-2.6.0.jar"
            ,"hadoop-yarn-server-common-2.10.2.weaver.20240299.jar","hadoop-yarn-server-common-2.7.2.jar"
            ,"hbase-client-2.6.0.weaver.20240299.jar","hbase-client-1.1.1.jar"
            ,"hbase-common-2.6.0.weaver.20240299.jar","hbase-common-1.1.1.jar"
            ,"hbase-protocol-2.6.0.weaver.20240299.jar","hbase-protocol-1.1.1.jar"
            ,"hbase-server-1.1.1.weaver.20240299.jar","hbase-server-1.1.1.jar"
            ,"hbase-server-2.6.0.weaver.20240299.jar","hbase-server-1.1.1.jar"
            ,"hibernate-validator-6.0.20.Final.weaver.20240299.jar","hibernate-validator-6.0.17.Final.jar"
            ,"hive-common-4.0.0.weaver.20240299.jar","hive-common-2.3.9.jar"
            ,"hive-exec-4.0.1.weaver.20240299-core.jar","hive-exec-2.3.9-core.jar"
            ,"hive-jdbc-4.0.0.weaver.20240299.jar","hive-jdbc-2.3.9.jar"
            ,"hive-llap-common-4.0.1.weaver.20240299.jar","hive-llap-common-2.3.10.jar"
            ,"hive-llap-server-2.3.9.weaver.20240299.jar","hive-llap-server-2.3.9.jar"
            ,"hive-metastore-4.0.0.weaver.20240299.jar","hive-metastore-2.3.9.jar"
            ,"hive-metastore-2.3.10.weaver.20240299.jar","hive-metastore-2.3.9.jar"
            ,"hive-serde-4.0.0.weaver.20240299.jar","hive-serde-2.3.9.jar"
            ,"hive-service-2.3.9.weaver.20240299.jar","hive-service-2.3.9.jar"
            ,"hive-service-4.0.0.weaver.20240299.jar","hive-service-2.3.9.jar"
            ,"hive-shims-0.23-4.0.0.weaver.20240299.jar","hive-shims-0.23-2.3.9.jar"
            ,"hive-shims-4.0.0.weaver.20240299.jar","hive-shims-2.3.9.jar"
            ,"hive-storage-api-4.0.0.weaver.20240299.jar","hive-storage-api-2.7.2.jar"
            ,"htrace-core-3.1.0-incubating.jar","htrace-core-3.1.0-incubating.jar"
            ,"htrace-core4-4.1.0-incubating.jar","htrace-core4-4.1.0-incubating.jar"
            ,"httpmime-4.5.14.weaver.20240299.jar","httpmime-4.3.jar"
            ,"hutool-all-5.8.20.weaver.20240299.jar","hutool-all-5.7.0.jar"
            ,"hutool-all-5.8.21.weaver.20240299.jar","hutool-all-5.7.0.jar"
            ,"hutool-all-5.8.35.weaver.20240299.jar","hutool-all-5.7.0.jar"
            ,"hutool-all-5.8.29.weaver.20240299.jar","hutool-all-5.8.20.weaver.20240299.jar"
            ,"imageio-core-3.11.0.weaver.20240299.jar","imageio-core-3.4.1.jar"
            ,"imageio-jpeg-3.11.0.weaver.20240299.jar","imageio-jpeg-3.4.1.jar"
            ,"imageio-metadata-3.7.1.weaver.20240299.jar","imageio-metadata-3.4.1.jar"
            ,"imageio-metadata-3.7.1.weaver.20240299.jar","imageio-metadata-3.5.jar"
            ,"imageio-tiff-3.11.0.weaver.20240299.jar","imageio-tiff-3.4.1.jar"
            ,"infinispan-client-hotrod-14.0.25.Final.weaver.20240299.jar","infinispan-client-hotrod-12.1.6.Final.jar"
            ,"infinispan-client-hotrod-10.1.9.Final.weaver.20240299.jar","infinispan-client-hotrod-9.4.16.Final.jar"
            ,"infinispan-commons-14.0.25.Final.weaver.20240299.jar","infinispan-commons-12.1.6.Final.jar"
            ,"infinispan-commons-9.4.17.Final.weaver.20240299.jar","infinispan-commons-9.4.16.Final.jar"
            ,"infinispan-core-14.0.25.Final.weaver.20240299.jar","infinispan-core-12.1.6.Final.jar"
            ,"infinispan-core-11.0.6.Final.weaver.20240299.jar","infinispan-core-9.4.16.Final.jar"
            ,"infinispan-core-9.4.21.Final.weaver.20240299.jar","infinispan-core-9.4.16.Final.jar"
            ,"io-7.1.18.weaver.20240299.jar","io-7.1.11.jar"
            ,"itext-asian-5.2.0.weaver.20240299.jar","itext-asian-5.2.0.jar"
            ,"itextpdf-5.5.13.3.weaver.20240299.jar","itextpdf-5.5.0.jar"
            ,"itextpdf-5.5.13.4.weaver.20240299.jar","itextpdf-5.5.13.3.jar"
            ,"ivy-2.5.2.weaver.20240299.jar","ivy-2.5.0.jar"
            ,"jackson-core-2.17.2.weaver.20240299.jar","jackson-core-2.12.7.jar"
            ,"jackson-core-asl-2.9.8.weaver.20240299.jar","jackson-core-asl-1.9.13.jar"
            ,"jackson-core-asl-2.9.4.weaver.20240299.jar","jackson-core-asl-1.9.2.jar"
            ,"jackson-core-asl-2.14.0.weaver.20240299.jar","jackson-core-asl-1.9.2.jar"
            ,"jackson-core-asl-2.14.1.weaver.20240299.jar","jackson-core-asl-1.9.13.jar"
            ,"jackson-databind-2.12.6.weaver.20240299.jar","jackson-databind-2.12.3.jar"
            ,"jackson-databind-2.15.3.weaver.20240299.jar","jackson-databind-2.12.7.jar"
            ,"jackson-dataformat-cbor-2.11.4.weaver.20240299.jar","jackson-dataformat-cbor-2.9.9.jar"
            ,"jackson-dataformat-csv-2.17.2.weaver.20240299.jar","jackson-dataformat-csv-2.9.9.jar"
            ,"jackson-dataformat-smile-2.17.2.weaver.20240299.jar","jackson-dataformat-smile-2.9.9.jar"
            ,"jackson-dataformat-yaml-2.17.2.weaver.20240299.jar","jackson-dataformat-yaml-2.9.9.jar"
            ,"jackson-jaxrs-2.17.2.weaver.20240299.jar","jackson-jaxrs-1.9.13.jar"
            ,"jackson-jaxrs-json-provider-2.17.2.weaver.20240299.jar","jackson-jaxrs-json-provider-2.10.0.pr1.jar"
            ,"jackson-mapper-asl-2.15.3.weaver.20240299.jar","jackson-mapper-asl-1.9.13.jar"
            ,"jackson-xc-2.17.2.weaver.20240299.jar","jackson-xc-1.9.13.jar"
            ,"janino-3.1.10.weaver.20240299.jar","janino-3.0.15.jar"
            ,"jasper-runtime-6.5.23.weaver.20240299.jar","jasper-runtime-5.5.23.jar"
            ,"jasypt-1.9.2.weaver.20240299.jar","jasypt-1.9.0.jar"
            ,"jasypt-springsecurity3-1.9.3.weaver.20240299.jar","jasypt-springsecurity3-1.9.0.jar"
            ,"Java-WebSocket-1.5.7.weaver.20240299.jar","Java-WebSocket-1.5.0.jar"
            ,"javax.el-3.0.4.weaver.20240299.jar","javax.el-3.0.0.jar"
            ,"javax.servlet-6.1.0.weaver.20240299.jar","javax.servlet-3.0.0.v201112011016.jar"
            ,"jave-core-3.5.0.weaver.20240299.jar","jave-core-3.1.1.jar"
            ,"jbig2-imageio-3.0.4.weaver.20240299.jar","jbig2-imageio-3.0.3.jar"
            ,"jcommander-1.75.weaver.20240299.jar","jcommander-1.72.jar"
            ,"jdom-2.0.6.weaver.20240299.jar","jdom-1.0.jar"
            ,"jdom-2.0.6.1.weaver.20240299.jar","jdom-1.1.jar"
            ,"jdom2-2.0.6.1.weaver.20240299.jar","jdom2-2.0.6.jar"
            ,"jersey-media-jaxb-2.31.weaver.20240299.jar","jersey-media-jaxb-2.27.jar"
            ,"jettison-1.5.4.1.weaver.20240299.jar","jettison-1.1.jar"
            ,"jettison-1.5.4.2.weaver.20240299.jar","jettison-1.3.7.jar"
            ,"jettison-1.5.4.weaver.20240299.jar","jettison-1.5.2.jar"
            ,"jetty-9.4.51.v20230217.weaver.20240299.jar","jetty-6.1.26.jar"
            ,"jetty-all-9.4.57.v20241219.weaver.20240299.jar","jetty-all-7.6.0.v20120127.jar"
            ,"jetty-client-9.4.47.v20220610.weaver.20240299.jar","jetty-client-9.4.19.v20190610.jar"
            ,"jetty-client-9.4.53.v20231009.weaver.20240299.jar","jetty-client-9.4.19.v20190610.jar"
            ,"jetty-client-12.0.11.weaver.20240299.jar","jetty-client-9.4.47.v20220610.weaver.20240299.jar"
            ,"jetty-continuation-9.4.55.v20240627.weaver.20240299.jar","jetty-continuation-9.4.19.v20190610.jar"
            ,"jetty-http-9.4.53.v20231009.weaver.20240299.jar","jetty-http-9.4.19.v20190610.jar"
            ,"jetty-http-12.0.12.weaver.20240299.jar","jetty-http-9.4.53.v20231009.jar"
            ,"jetty-io-9.4.49.v20220914.weaver.20240299.jar","jetty-io-9.4.19.v20190610.jar"
            ,"jetty-io-12.0.11.weaver.20240299.jar","jetty-io-9.4.19.v20190610.jar"
            ,"jetty-security-11.0.22.weaver.20240299.jar","jetty-security-9.4.19.v20190610.jar"
            ,"jetty-server-9.4.51.v20230217.weaver.20240299.jar","jetty-server-9.4.19.v20190610.jar"
            ,"jetty-server-12.0.11.weaver.20240299.jar","jetty-server-9.4.19.v20190610.jar"
            ,"jetty-server-12.0.12.weaver.20240299.jar","jetty-server-9.4.53.v20231009.jar"
            ,"jetty-servlet-11.0.22.weaver.20240299.jar","jetty-servlet-9.4.19.v20190610.jar"
            ,"jetty-servlets-9.4.52.v20230823.weaver.20240299.jar","jetty-servlets-9.4.19.v20190610.jar"
            ,"jetty-servlets-11.0.22.weaver.20240299.jar","jetty-servlets-9.4.19.v20190610.jar"
            ,"jetty-servlets-12.0.12.weaver.20240299.jar","jetty-servlets-9.4.53.v20231009.jar"
            ,"jetty-util-9.2.28.v20190418.weaver.20240299.jar","jetty-util-6.1.26.jar"
            ,"jetty-util-12.0.11.weaver.20240299.jar","jetty-util-9.4.19.v20190610.jar"
            ,"jetty-util-9.4.53.v20231009.weaver.20240299.jar","jetty-util-9.4.19.v20190610.jar"
            ,"jetty-util-ajax-12.0.11.weaver.20240299.jar","jetty-util-ajax-9.4.19.v20190610.jar"
            ,"jetty-webapp-9.4.33.v20201020.weaver.20240299.jar","jetty-webapp-9.4.19.v20190610.jar"
            ,"jetty-webapp-12.0.11.weaver.20240299.jar","jetty-webapp-9.4.19.v20190610.jar"
            ,"jetty-xml-9.4.52.v20230823.weaver.20240299.jar","jetty-xml-9.4.19.v20190610.jar"
            ,"jetty-xml-12.0.11.weaver.20240299.jar","jetty-xml-9.4.19.v20190610.jar"
            ,"jfreechart-1.5.5.weaver.20240299.jar","jfreechart-1.0.19.jar"
            ,"jjwt-0.12.6.weaver.20240299.jar","jjwt-0.9.1.jar"
            ,"jodd-core-5.3.0.weaver.20240299.jar","jodd-core-5.1.6.jar"
            ,"json-20240303.weaver.20240299.jar","json-20210307.jar"
            ,"json-20240303.weaver.20240299.jar","json-20210307.jar"
            ,"json-path-2.9.0.weaver.20240299.jar","json-path-2.4.0.jar"
            ,"json-smart-2.4.11.weaver.20240299.jar","json-smart-2.3.jar"
            ,"json-smart-2.5.1.weaver.20240299.jar","json-smart-2.3.jar"
            ,"json-smart-2.5.2.weaver.20240299.jar","json-smart-2.5.0.jar"
            ,"jsoup-1.15.3.weaver.20240299.jar","jsoup-1.14.2.jar"
            ,"jsp-2.1-7.0.0pre2.weaver.20240299.jar","jsp-2.1-6.1.14.jar"
            ,"jstl-2.2.weaver.20240299.jar","jstl-1.2.jar"
            ,"junrar-7.4.1.weaver.20240299.jar","junrar-1.0.0.jar"
            ,"k3cloud-webapi-client-1.0.weaver.20240299.jar","k3cloud-webapi-client-1.0.jar"
            ,"k3cloud-webapi-client-2022.05.19.weaver.20240299.jar","k3cloud-webapi-client-2022.05.19.jar"
            ,"kafka-clients-3.4.0.weaver.20240299.jar","kafka-clients-2.6.0.jar"
            ,"kafka-clients-3.8.0.weaver.20240299.jar","kafka-clients-2.6.0.jar"
            ,"kafka-clients-3.8.4.weaver.20240299.jar","kafka-clients-2.6.0.jar"
            ,"kafka-clients-4.0.0.weaver.20240299.jar","kafka-clients-2.6.0.jar"
            ,"kafka-clients-3.9.1.weaver.20240299.jar","kafka-clients-3.4.0.jar"
            ,"kafka-clients-3.4.1.weaver.20240299.jar","kafka-clients-2.6.0.jar"
            ,"kafka-tools-3.7.1.weaver.20240299.jar","kafka-tools-2.0.1.jar"
            ,"kernel-7.1.18.weaver.20240299.jar","kernel-7.1.11.jar"
            ,"kernel-9.1.0.weaver.20240299.jar","kernel-7.1.19.jar"
            ,"kie-dmn-api-9.44.0.Final.weaver.20240299.jar","kie-dmn-api-7.5.0.Final.jar"
            ,"kotlin-stdlib-1.6.0.weaver.20240299.jar","kotlin-stdlib-1.2.71.jar"
            ,"kotlin-stdlib-common-2.0.0.weaver.20240299.jar","kotlin-stdlib-common-1.2.71.jar"
            ,"lang-mustache-client-7.17.22.weaver.20240299.jar","lang-mustache-client-7.17.1.jar"
            ,"layout-8.0.4.weaver.20240299.jar","layout-7.1.11.jar"
            ,"log4j-2.19.0.weaver.20240299.jar","log4j-1.2.17.jar"
            ,"log4j-2.3.2.weaver.20240299.jar","log4j-1.2.17.jar"
            ,"log4j-jcl-2.18.0.weaver.20240299.jar","log4j-jcl-2.11.2.jar"
            ,"log4j-jul-2.18.0.weaver.20240299.jar","log4j-jul-2.11.2.jar"
            ,"log4j-jul-2.23.1.weaver.20240299.jar","log4j-jul-2.11.2.jar"
            ,"log4j-slf4j-impl-2.18.0.weaver.20240299.jar","log4j-slf4j-impl-2.11.2.jar"
            ,"log4j-slf4j-impl-2.23.1.weaver.20240299.jar","log4j-slf4j-impl-2.11.2.jar"
            ,"mapper-extras-client-7.17.22.weaver.20240299.jar","mapper-extras-client-7.17.1.jar"
            ,"maven-core-3.8.8.weaver.20240299.jar","maven-core-3.0.jar"
            ,"maven-shared-utils-3.3.3.weaver.20240299.jar","maven-shared-utils-3.2.1.jar"
            ,"metadata-extractor-2.19.0.weaver.20240299.jar","metadata-extractor-2.18.0.jar"
            ,"metrics-json-4.2.26.weaver.20240299.jar","metrics-json-4.0.6.jar"
            ,"metrics-json-4.2.26.weaver.20240299.jar","metrics-json-4.0.6.jar"
            ,"mongodb-driver-sync-3.12.14.weaver.20240299.jar","mongodb-driver-sync-3.8.2.jar"
            ,"mpxj-13.5.1.weaver.20240299.jar","mpxj-10.14.1.jar"
            ,"mvel2-2.5.1.Final.weaver.20240299.jar","mvel2-2.4.0.Final.jar"
            ,"mvel2-2.5.2.Final.weaver.20240299.jar","mvel2-2.4.10.Final.jar"
            ,"mybatis-plus-3.5.6.weaver.20240299.jar","mybatis-plus-3.4.2.jar"
            ,"mybatis-plus-annotation-3.5.7.weaver.20240299.jar","mybatis-plus-annotation-3.4.2.weaver.20230825.jar"
            ,"mybatis-plus-boot-starter-3.5.7.weaver.20240299.jar","mybatis-plus-boot-starter-3.4.2.jar"
            ,"mybatis-plus-core-3.5.7.weaver.20240299.jar","mybatis-plus-core-3.4.2.weaver.20230825.jar"
            ,"mybatis-plus-extension-3.5.7.weaver.20240299.jar","mybatis-plus-extension-3.4.2.weaver.20230825.jar"
            ,"mybatis-plus-generator-3.5.7.weaver.20240299.jar","mybatis-plus-generator-3.4.1.jar"
            ,"mybatis-spring-3.0.3.weaver.20240299.jar","mybatis-spring-2.0.6.jar"
            ,"mybatis-spring-boot-autoconfigure-3.0.3.weaver.20240299.jar","mybatis-spring-boot-autoconfigure-2.1.4.jar"
            ,"mybatis-spring-boot-starter-3.0.3.weaver.20240299.jar","mybatis-spring-boot-starter-2.1.0.jar"
            ,"mysql-binlog-connector-java-0.29.2.weaver.20240299.jar","mysql-binlog-connector-java-0.27.2.jar"
            ,"mysql-connector-java-8.0.27.weaver.20240299.jar","mysql-connector-java-8.0.18.jar"
            ,"mysql-connector-java-8.2.0.weaver.20240299.jar","mysql-connector-java-8.0.22.jar"
            ,"nacos-api-1.4.6.weaver.20240299.jar","nacos-api-1.4.2.jar"
            ,"nacos-api-2.3.3.weaver.20240299.jar","nacos-api-1.4.2.jar"
            ,"nacos-client-2.3.0.weaver.20240299.jar","nacos-client-1.4.2.weaver.20230626.jar"
            ,"nacos-client-2.3.3.weaver.20240299.jar","nacos-client-1.4.2.weaver.20230626.jar"
            ,"nacos-client-2.4.0.weaver.20240299.jar","nacos-client-1.4.2.weaver.20230626.jar"
            ,"nacos-common-1.4.4.weaver.20240299.jar","nacos-common-1.4.2.jar"
            ,"nacos-common-2.3.3.weaver.20240299.jar","nacos-common-1.4.2.jar"
            ,"nacos-common-2.0.4.weaver.20240299.jar","nacos-common-1.4.2.jar"
            ,"neko-htmlunit-2.61.0.weaver.20240299.jar","neko-htmlunit-2.24.jar"
            ,"neko-htmlunit-4.3.0.weaver.20240299.jar","neko-htmlunit-2.24.jar"
            ,"netty-4.1.108.Final.weaver.20240299.jar","netty-3.10.0.Final.jar"
            ,"netty-4.1.69.Final.weaver.20240299.jar","netty-3.10.0.Final.jar"
            ,"netty-4.1.111.Final.weaver.20240299.jar","netty-3.10.0.Final.jar"
            ,"netty-all-4.1.100.1.Final.jar","netty-all-4.1.67.Final.jar"
            ,"netty-all-4.1.48.Final.jar","netty-all-4.1.68Final.jar"
            ,"netty-all-4.1.100.Final.jar","netty-all-4.1.79.Final.jar"
            ,"netty-all-4.1.79.Final.jar","netty-all-4.1.79.Final.jar"
            ,"netty-codec-4.1.111.Final.weaver.20240299.jar","netty-codec-4.1.79.Final.jar"
            ,"netty-codec-haproxy-4.1.86.Final.weaver.20240299.jar","netty-codec-haproxy-4.1.39.Final.jar"
            ,"netty-codec-haproxy-4.1.112.Final.weaver.20240299.jar","netty-codec-haproxy-4.1.39.Final.jar"
            ,"netty-codec-http2-4.1.124.Final.weaver.20240299.jar","netty-codec-http2-4.1.100.Final.jar"
            ,"netty-codec-http2-4.1.125.Final.weaver.20240299.jar","netty-codec-http2-4.1.118.Final.jar"
            ,"netty-codec-http2-4.1.100.Final.weaver.20240299.jar","netty-codec-http2-4.1.39.Final.jar"
            ,"netty-codec-http-4.1.108.Final.weaver.20240299.jar","netty-codec-http-4.1.100.Final.jar"
            ,"netty-codec-http-4.1.125.Final.weaver.20240299.jar","netty-codec-http-4.1.100.Final.jar"
            ,"netty-codec-http-4.1.86.Final.weaver.20240299.jar","netty-codec-http-4.1.79.Final.jar"
            ,"netty-codec-http-4.1.111.Final.weaver.20240299.jar","netty-codec-http-4.1.79.Final.jar"
            ,"netty-common-4.1.118.Final.weaver.20240299.jar","netty-common-4.1.100.Final.jar"
            ,"netty-common-4.1.115.Final.weaver.20240299.jar","netty-common-4.1.79.Final.jar"
            ,"netty-handler-4.1.118.Final.weaver.20240299.jar","netty-handler-4.1.100.Final.jar"
            ,"netty-handler-4.1.99.Final.weaver.20240299.jar","netty-handler-4.1.79.Final.jar"
            ,"netty-handler-4.1.111.Final.weaver.20240299.jar","netty-handler-4.1.79.Final.jar"
            ,"netty-incubator-codec-classes-quic-0.0.65.Final.weaver.20240299.jar","netty-incubator-codec-classes-quic-0.0.28.Final.jar"
            ,"netty-incubator-codec-native-quic-0.0.65.Final.weaver.20240299-linux-x86_64.jar","netty-incubator-codec-native-quic-0.0.28.Final-linux-x86_64.jar"
            ,"netty-nio-client-2.26.30.weaver.20240299.jar","netty-nio-client-2.20.42.jar"
            ,"netty-tcnative-boringssl-static-2.0.65.Final.weaver.20240299.jar","netty-tcnative-boringssl-static-2.0.53.Final.jar"
            ,"netty-tcnative-classes-2.0.65.Final.weaver.20240299.jar","netty-tcnative-classes-2.0.53.Final.jar"
            ,"netty-transport-4.1.111.Final.weaver.20240299.jar","netty-transport-4.1.79.Final.jar"
            ,"netty-transport-classes-epoll-4.1.111.Final.weaver.20240299.jar","netty-transport-classes-epoll-4.1.79.Final.jar"
            ,"netty-transport-classes-epoll-4.1.111.Final.weaver.20240299.jar","netty-transport-classes-epoll-4.1.86.Final.jar"
            ,"netty-transport-classes-kqueue-4.1.112.Final.weaver.20240299.jar","netty-transport-classes-kqueue-4.1.79.Final.jar"
            ,"netty-transport-native-epoll-4.1.59.Final.weaver.20240299.jar","netty-transport-native-epoll-4.1.39.Final.jar"
            ,"netty-transport-native-epoll-4.1.59.Final.weaver.20240299-linux-x86_64.jar","netty-transport-native-epoll-4.1.39.Final-linux-x86_64.jar"
            ,"netty-transport-native-epoll-4.1.111.Final.weaver.20240299.jar","netty-transport-native-epoll-4.1.39.Final.jar"
            ,"netty-transport-native-epoll-4.1.111.Final.weaver.20240299-linux-x86_64.jar","netty-transport-native-epoll-4.1.39.Final-linux-x86_64.jar"
            ,"netty-transport-native-epoll-4.1.112.Final.weaver.20240299-linux-aarch_64.jar","netty-transport-native-epoll-4.1.79.Final-linux-aarch_64.jar"
            ,"netty-transport-native-kqueue-4.1.112.Final.weaver.20240299-osx-aarch_64.jar","netty-transport-native-kqueue-4.1.79.Final-osx-aarch_64.jar"
            ,"netty-transport-native-unix-common-4.1.112.Final.weaver.20240299.jar","netty-transport-native-unix-common-4.1.39.Final.jar"
            ,"netty-transport-rxtx-4.1.112.Final.weaver.20240299.jar","netty-transport-rxtx-4.1.39.Final.jar"
            ,"netty-transport-sctp-4.1.112.Final.weaver.20240299.jar","netty-transport-sctp-4.1.39.Final.jar"
            ,"netty-transport-udt-4.1.111.Final.weaver.20240299.jar","netty-transport-udt-4.1.39.Final.jar"
            ,"nimbus-jose-jwt-2022.02.24.jar","nimbus-jose-jwt-2022.02.24.jar"
            ,"oceanbase-client-2.4.0.weaver.20240299.jar","oceanbase-client-2.4.0.jar"
            ,"okhttp-4.9.3.weaver.20240299.jar","okhttp-2.5.0.jar"
            ,"okhttp-4.9.2.weaver.20240299.jar","okhttp-2.7.5.jar"
            ,"okhttp-4.9.2.weaver.20240299.jar","okhttp-3.12.0.jar"
            ,"okhttp-4.9.4.weaver.20240299.jar","okhttp-3.12.0.jar"
            ,"okio-1.17.6.weaver.20240299.jar","okio-1.17.2.jar"
            ,"orai18n-23.4.0.24.05.weaver.20240299.jar","orai18n-12.1.0.2.0.jar"
            ,"oscarJDBC-1.0.jar","oscarJDBC-1.0.jar"
            ,"oscarJDBC-1.0.weaver.20240299.jar","oscarJDBC-1.0.jar"
            ,"parent-join-client-7.17.22.weaver.20240299.jar","parent-join-client-7.17.1.jar"
            ,"parquet-column-1.15.1.weaver.20240299.jar","parquet-column-1.12.2.jar"
            ,"parquet-common-1.15.1.weaver.20240299.jar","parquet-common-1.12.2.jar"
            ,"parquet-column-1.15.1.weaver.20240299.jar","parquet-encoding-1.12.2.jar"
            ,"parquet-format-structures-1.12.2.weaver.20240299.jar","parquet-format-structures-1.12.1.jar"
            ,"parquet-hadoop-1.15.1.weaver.20240299.jar","parquet-hadoop-1.12.2.jar"
            ,"parquet-jackson-1.12.1.jar","parquet-jackson-1.12.1.jar"
            ,"parquet-jackson-1.12.2.jar","parquet-jackson-1.12.2.jar"
            ,"parquet-jackson-1.12.3.weaver.20240299.jar","parquet-jackson-1.12.3.jar"
            ,"pdfa-8.0.4.weaver.20240299.jar","pdfa-7.1.11.jar"
            ,"pdftest-7.1.16.weaver.20240299.jar","pdftest-7.1.11.jar"
            ,"plexus-archiver-4.8.0.weaver.20240299.jar","plexus-archiver-4.1.0.jar"
            ,"plexus-classworlds-2.8.0.weaver.20240299.jar","plexus-classworlds-2.2.3.jar"
            ,"plexus-component-annotations-2.2.0.weaver.20240299.jar","plexus-component-annotations-1.5.5.jar"
            ,"plexus-interpolation-1.27.weaver.20240299.jar","plexus-interpolation-1.25.jar"
            ,"poi-5.4.0.weaver.20240299.jar","poi-4.1.2.jar"
            ,"poi-ooxml-5.4.0.weaver.20240299.jar","poi-ooxml-4.1.2.jar"
            ,"poi-scratchpad-5.2.1.weaver.20240299.jar","poi-scratchpad-4.1.2.jar"
            ,"poi-scratchpad-5.4.0.weaver.20240299.jar","poi-scratchpad-4.1.2.jar"
            ,"postgresql-42.3.9.weaver.20240299.jar","postgresql-42.3.2.jar"
            ,"postgresql-42.5.5.weaver.20240299.jar","postgresql-42.3.9.jar"
            ,"postgresql-42.7.3.weaver.20240299.jar","postgresql-42.3.2.jar"
            ,"protobuf-java-3.16.3.weaver.20240299.jar","protobuf-java-3.12.0.jar"
            ,"protobuf-java-3.25.5.weaver.20240299.jar","protobuf-java-3.21.7.jar"
            ,"protostream-4.6.2.Final.weaver.20240299.jar","protostream-4.4.1.Final.jar"
            ,"rank-eval-client-7.17.22.weaver.20240299.jar","rank-eval-client-7.17.1.jar"
            ,"reactor-netty-1.0.39.weaver.20240299.jar","reactor-netty-1.0.22.jar"
            ,"reactor-netty-core-1.0.39.weaver.20240299.jar","reactor-netty-core-1.0.22.jar"
            ,"reactor-netty-core-1.1.21.weaver.20240299.jar","reactor-netty-core-1.0.22.jar"
            ,"reactor-netty-http-1.0.39.weaver.20240299.jar","reactor-netty-http-1.0.22.jar"
            ,"reactor-netty-http-brave-1.1.21.weaver.20240299.jar","reactor-netty-http-brave-1.0.22.jar"
            ,"reactor-netty-incubator-quic-0.1.21.weaver.20240299.jar","reactor-netty-incubator-quic-0.0.11.jar"
            ,"redisson-3.22.1.weaver.20240299.jar","redisson-3.11.0.jar"
            ,"redisson-3.22.0.weaver.20240299.jar","redisson-3.17.0.jar"
            ,"redisson-3.22.2.weaver.20240299.jar","redisson-3.17.7.RELEASE.weaver.20231202.jar"
            ,"redisson-3.23.0.weaver.20240299.jar","redisson-3.17.7.RELEASE.weaver.20250302.jar"
            ,"redisson-3.23.5.weaver.20240299.jar","redisson-3.17.7.RELEASE.weaver.20250604.jar"
            ,"redisson-spring-boot-starter-3.34.1.weaver.20240299.jar","redisson-spring-boot-starter-3.11.0.jar"
            ,"redisson-spring-data-21-3.32.0.weaver.20240299.jar","redisson-spring-data-21-3.11.0.jar"
            ,"rocketmq-acl-5.3.0.weaver.20240299.jar","rocketmq-acl-4.5.1.jar"
            ,"rocketmq-client-5.3.0.weaver.20240299.jar","rocketmq-client-4.5.1.jar"
            ,"rocketmq-common-5.3.0.weaver.20240299.jar","rocketmq-common-4.5.1.jar"
            ,"rocketmq-logging-5.0.0.weaver.20240299.jar","rocketmq-logging-4.5.1.jar"
            ,"rocketmq-spring-boot-2.3.0.weaver.20240299.jar","rocketmq-spring-boot-2.0.3.jar"
            ,"rocketmq-spring-boot-starter-2.3.0.weaver.20240299.jar","rocketmq-spring-boot-starter-2.0.3.jar"
            ,"rocketmq-srvutil-5.3.0.weaver.20240299.jar","rocketmq-srvutil-4.5.1.jar"
            ,"rxnetty-0.5.1.weaver.20240299.jar","rxnetty-0.4.9.jar"
            ,"rxnetty-contexts-0.5.1.weaver.20240299.jar","rxnetty-contexts-0.4.9.jar"
            ,"rxnetty-servo-0.5.1.weaver.20240299.jar","rxnetty-servo-0.4.9.jar"
            ,"scala-compiler-2.12.7.weaver.20240299.jar","scala-compiler-2.12.7.jar"
            ,"scala-java8-compat_2.12-1.0.2.weaver.20240299.jar","scala-java8-compat_2.12-0.8.0.jar"
            ,"scala-parser-combinators_2.12-2.13.14.weaver.20240299.jar","scala-parser-combinators_2.12-1.1.2.jar"
            ,"scala-xml_2.12-2.13.14.weaver.20240299.jar","scala-xml_2.12-2.0.0.jar"
            ,"Sdk4J-weaver-2.0.jar","Sdk4J-weaver-2.0.jar"
            ,"Sdk4J-weaver-2.0.weaver.20240299.jar","Sdk4J-weaver-2.0.jar"
            ,"sentinel-apache-dubbo-adapter-1.8.8.weaver.20240299.jar","sentinel-apache-dubbo-adapter-1.8.2.jar"
            ,"serializer-2.7.3.weaver.20240299.jar","serializer-2.7.2.jar"
            ,"servlet-api-2.5-6.1.0.weaver.20240299.jar","servlet-api-2.5-6.1.14.jar"
            ,"sharding-core-api-weaver-4.1.1.weaver.20240299.jar","sharding-core-api-weaver-2.2.45.RELEASE.jar"
            ,"sharding-core-common-weaver-4.1.1.weaver.20240299.jar","sharding-core-common-weaver-2.2.17.RELEASE.jar"
            ,"sharding-core-entry-weaver-4.0.1.weaver.20240299.jar","sharding-core-entry-weaver-2.2.14.RELEASE.jar"
            ,"sharding-core-execute-weaver-4.1.1.weaver.20240299.jar","sharding-core-execute-weaver-2.2.21.RELEASE.jar"
            ,"sharding-core-merge-weaver-4.1.1.weaver.20240299.jar","sharding-core-merge-weaver-2.2.12.RELEASE.jar"
            ,"sharding-core-optimize-weaver-4.0.0-RC2.weaver.20240299.jar","sharding-core-optimize-weaver-2.2.11.RELEASE.jar"
            ,"sharding-core-parse-common-weaver-4.0.0-RC3.weaver.20240299.jar","sharding-core-parse-common-weaver-2.2.15.RELEASE.jar"
            ,"sharding-core-parse-mysql-weaver-4.0.0-RC3.weaver.20240299.jar","sharding-core-parse-mysql-weaver-2.2.12.RELEASE.jar"
            ,"sharding-core-rewrite-weaver-4.1.1.weaver.20240299.jar","sharding-core-rewrite-weaver-2.2.13.RELEASE.jar"
            ,"sharding-core-route-weaver-4.1.1.weaver.20240299.jar","sharding-core-route-weaver-2.2.34.RELEASE.jar"
            ,"sharding-jdbc-core-weaver-4.1.1.weaver.20240299.jar","sharding-jdbc-core-weaver-2.2.181.RELEASE.jar"
            ,"sharding-jdbc-spring-boot-starter-weaver-4.1.1.weaver.20240299.jar","sharding-jdbc-spring-boot-starter-weaver-2.2.83.RELEASE.jar"
            ,"sharding-jdbc-spring-namespace-weaver-4.1.1.weaver.20240299.jar","sharding-jdbc-spring-namespace-weaver-2.2.13.RELEASE.jar"
            ,"sharding-transaction-core-weaver-4.1.1.weaver.20240299.jar","sharding-transaction-core-weaver-2.2.11.RELEASE.jar"
            ,"snakeyaml-2.0.weaver.20240299.jar","snakeyaml-1.26.jar"
            ,"snappy-0.5.weaver.20240299.jar","snappy-0.4.jar"
            ,"snappy-java-1.1.10.5.weaver.20240299.jar","snappy-java-1.0.5.jar"
            ,"snappy-java-1.1.10.4.weaver.20240299.jar","snappy-java-1.1.7.3.jar"
            ,"spark-core_2.12-3.2.4.weaver.20240299.jar","spark-core_2.12-3.2.0.jar"
            ,"spark-core_2.12-3.3.3.weaver.20240299.jar","spark-core_2.12-3.2.2.jar"
            ,"spark-core_2.12-3.5.1.weaver.20240299.jar","spark-core_2.12-3.2.2.jar"
            ,"spark-doris-connector-3.2_2.12-1.3.0.jar","spark-doris-connector-3.2_2.12-1.3.0.jar"
            ,"spark-hive_2.12-3.5.1.weaver.20240299.jar","spark-hive_2.12-3.2.2.jar"
            ,"spark-network-common_2.12-3.2.0.jar","spark-network-common_2.12-3.2.0.jar"
            ,"spark-network-common_2.12-3.2.2.jar","spark-network-common_2.12-3.2.2.jar"
            ,"spark-network-common_2.12-3.4.3.weaver.20240299.jar","spark-network-common_2.12-3.4.3.jar"
            ,"spark-sql_2.12-3.5.1.weaver.20240299.jar","spark-sql_2.12-3.2.2.jar"
            ,"spark-tags_2.12-3.5.1.weaver.20240299.jar","spark-tags_2.12-3.2.2.jar"
            ,"spring-amqp-2.4.17.weaver.20240299.jar","spring-amqp-2.1.11.RELEASE.jar"
            ,"spring-amqp-3.1.6.weaver.20240299.jar","spring-amqp-2.1.11.RELEASE.jar"
            ,"spring-aop-5.3.21.weaver.20240299.jar","spring-aop-5.1.10.RELEASE.jar"
            ,"spring-beans-5.3.21.weaver.20240299.jar","spring-beans-5.1.10.RELEASE.jar"
            ,"spring-beans-5.3.22.weaver.20240299.jar","spring-beans-5.1.10.RELEASE.weaver.20250107.jar"
            ,"spring-boot-2.7.18.weaver.20240299.jar","spring-boot-2.1.9.RELEASE.jar"
            ,"spring-boot-actuator-2.7.18.weaver.20240299.jar","spring-boot-actuator-2.1.9.RELEASE.jar"
            ,"spring-boot-actuator-autoconfigure-2.5.15.weaver.20240299.jar","spring-boot-actuator-autoconfigure-2.1.9.RELEASE.jar"
            ,"spring-boot-autoconfigure-2.5.15.weaver.20240299.jar","spring-boot-autoconfigure-2.1.9.RELEASE.jar"
            ,"spring-boot-loader-3.3.1.weaver.20240299.jar","spring-boot-loader-2.1.9.RELEASE.jar"
            ,"spring-boot-loader-tools-3.3.1.weaver.20240299.jar","spring-boot-loader-tools-2.1.9.RELEASE.jar"
            ,"spring-boot-starter-3.3.1.weaver.20240299.jar","spring-boot-starter-2.1.9.RELEASE.jar"
            ,"spring-boot-starter-actuator-3.3.1.weaver.20240299.jar","spring-boot-starter-actuator-2.1.5.RELEASE.jar"
            ,"spring-boot-starter-data-mongodb-3.3.1.weaver.20240299.jar","spring-boot-starter-data-mongodb-2.1.9.RELEASE.jar"
            ,"spring-boot-starter-jdbc-3.3.1.weaver.20240299.jar","spring-boot-starter-jdbc-2.4.4.jar"
            ,"spring-boot-starter-log4j2-3.3.1.weaver.20240299.jar","spring-boot-starter-log4j2-2.4.5.jar"
            ,"spring-boot-starter-reactor-netty-3.3.1.weaver.20240299.jar","spring-boot-starter-reactor-netty-2.1.9.RELEASE.jar"
            ,"spring-boot-starter-security-3.3.1.weaver.20240299.jar","spring-boot-starter-security-2.1.9.RELEASE.jar"
            ,"spring-boot-starter-web-2.5.12.weaver.20240299.jar","spring-boot-starter-web-2.1.9.RELEASE.jar"
            ,"spring-boot-starter-webflux-2.5.12.weaver.20240299.jar","spring-boot-starter-webflux-2.1.9.RELEASE.jar"
            ,"spring-cloud-commons-4.1.4.weaver.20240299.jar","spring-cloud-commons-2.1.5.RELEASE.jar"
            ,"spring-cloud-consul-core-4.1.2.weaver.20240299.jar","spring-cloud-consul-core-2.1.0.RELEASE.jar"
            ,"spring-cloud-netflix-archaius-2.1.6.RELEASE.weaver.20240299.jar","spring-cloud-netflix-archaius-2.1.0.RELEASE.jar"
            ,"spring-cloud-openfeign-core-2.2.10.RELEASE.weaver.20240299.jar","spring-cloud-openfeign-core-2.1.0.RELEASE.jar"
            ,"spring-cloud-openfeign-core-4.1.3.weaver.20240299.jar","spring-cloud-openfeign-core-2.1.0.RELEASE.jar"
            ,"spring-cloud-sleuth-core-2.2.8.RELEASE.weaver.20240299.jar","spring-cloud-sleuth-core-2.1.0.RELEASE.jar"
            ,"spring-cloud-starter-consul-discovery-4.1.2.weaver.20240299.jar","spring-cloud-starter-consul-discovery-2.1.4.RELEASE.jar"
            ,"spring-cloud-starter-netflix-eureka-client-4.1.3.weaver.20240299.jar","spring-cloud-starter-netflix-eureka-client-2.1.2.RELEASE.jar"
            ,"spring-cloud-starter-zookeeper-discovery-4.1.2.weaver.20240299.jar","spring-cloud-starter-zookeeper-discovery-2.1.4.RELEASE.jar"
            ,"spring-cloud-zookeeper-core-4.1.2.weaver.20240299.jar","spring-cloud-zookeeper-core-2.1.0.RELEASE.jar"
            ,"spring-context-5.2.22.RELEASE.weaver.20240299.jar","spring-context-5.1.10.RELEASE.jar"
            ,"spring-context-6.1.14.RELEASE.weaver.20240299.jar","spring-context-5.1.10.RELEASE.jar"
            ,"spring-context-5.2.23.RELEASE.weaver.20240299.jar","spring-context-5.1.10.RELEASE.weaver.20250107.jar"
            ,"spring-core-5.2.23.RELEASE.weaver.20240299.jar","spring-core-5.1.10.RELEASE.jar"
            ,"spring-core-5.3.41.weaver.20240299.jar","spring-core-5.1.10.RELEASE.jar"
            ,"spring-core-5.3.42.weaver.20240299.jar","spring-core-5.1.10.RELEASE.jar"
            ,"spring-core-6.2.0.weaver.20240299.jar","spring-core-5.1.10.RELEASE.jar"
            ,"spring-core-5.3.40.weaver.20240299.jar","spring-core-5.1.10.RELEASE.weaver.20250107.jar"
            ,"spring-core-6.1.11.weaver.20240299.jar","spring-core-5.1.10.RELEASE.jar"
            ,"spring-core-5.3.41.weaver.20240299.jar","spring-core-5.1.10.RELEASE.weaver.20250107.jar"
            ,"spring-data-mongodb-3.2.12.weaver.20240299.jar","spring-data-mongodb-2.1.14.RELEASE.jar"
            ,"spring-data-mongodb-3.3.10.weaver.20240299.jar","spring-data-mongodb-2.1.14.RELEASE.jar"
            ,"spring-data-mongodb-3.3.5.weaver.20240299.jar","spring-data-mongodb-2.1.14.RELEASE.jar"
            ,"spring-data-mongodb-3.3.6.weaver.20240299.jar","spring-data-mongodb-2.1.14.RELEASE.weaver.20241120.jar"
            ,"spring-data-mongodb-3.4.1.weaver.20240299.jar","spring-data-mongodb-2.1.14.RELEASE.weaver.20241120.jar"
            ,"spring-expression-5.2.24.RELEASE.weaver.20240299.jar","spring-expression-5.1.10.RELEASE.jar"
            ,"spring-expression-5.3.39.weaver.20240299.jar","spring-expression-5.1.10.RELEASE.jar"
            ,"springfox-swagger2-3.9.2.weaver.20240299.jar","springfox-swagger2-2.9.2.jar"
            ,"springfox-swagger-ui-2.10.0.weaver.20240299.jar","springfox-swagger-ui-2.9.2.jar"
            ,"spring-integration-core-5.1.12.RELEASE.weaver.20240299.jar","spring-integration-core-5.1.8.RELEASE.jar"
            ,"spring-integration-core-5.1.13.RELEASE.weaver.20240299.jar","spring-integration-core-5.1.8.RELEASE.jar"
            ,"spring-jdbc-6.1.14.RELEASE.weaver.20240299.jar","spring-jdbc-5.1.10.RELEASE.jar"
            ,"spring-kafka-3.2.0.weaver.20240299.jar","spring-kafka-2.2.9.RELEASE.jar"
            ,"spring-kafka-3.2.2.weaver.20240299.jar","spring-kafka-2.2.9.RELEASE.jar"
            ,"spring-kafka-3.2.2.weaver.20240299.jar","spring-kafka-2.2.9.RELEASE.jar"
            ,"spring-messaging-5.2.22.RELEASE.weaver.20240299.jar","spring-messaging-5.1.10.RELEASE.jar"
            ,"spring-plugin-core-3.0.0.weaver.20240299.jar","spring-plugin-core-1.2.0.RELEASE.jar"
            ,"spring-plugin-metadata-3.0.0.weaver.20240299.jar","spring-plugin-metadata-1.2.0.RELEASE.jar"
            ,"spring-rabbit-3.1.6.weaver.20240299.jar","spring-rabbit-2.1.11.RELEASE.jar"
            ,"spring-retry-2.0.7.weaver.20240299.jar","spring-retry-1.2.4.RELEASE.jar"
            ,"spring-security-cas-6.3.1.weaver.20240299.jar","spring-security-cas-5.1.6.RELEASE.jar"
            ,"spring-security-config-5.7.12.weaver.20240299.jar","spring-security-config-5.1.10.RELEASE.jar"
            ,"spring-security-config-6.3.9.weaver.20240299.jar","spring-security-config-5.1.10.RELEASE.jar"
            ,"spring-security-config-6.3.1.weaver.20240299.jar","spring-security-config-5.1.10.RELEASE.jar"
            ,"spring-security-core-5.4.11.weaver.20240299.jar","spring-security-core-5.1.10.RELEASE.jar"
            ,"spring-security-core-5.7.12.weaver.20240299.jar","spring-security-core-5.1.10.RELEASE.jar"
            ,"spring-security-core-5.7.13.weaver.20240299.jar","spring-security-core-5.1.10.RELEASE.jar"
            ,"spring-security-core-5.7.14.weaver.20240299.jar","spring-security-core-5.1.10.RELEASE.jar"
            ,"spring-security-core-6.3.1.weaver.20240299.jar","spring-security-core-5.1.10.RELEASE.jar"
            ,"spring-security-core-6.3.1.weaver.20240299.jar","spring-security-core-5.1.10.RELEASE.jar"
            ,"spring-security-core-6.3.10.weaver.20240299.jar","spring-security-core-5.1.10.RELEASE.jar"
            ,"spring-security-crypto-5.4.11.weaver.20240299.jar","spring-security-crypto-5.1.6.RELEASE.jar"
            ,"spring-security-crypto-6.3.9.weaver.20240299.jar","spring-security-crypto-5.1.6.RELEASE.jar"
            ,"spring-security-crypto-6.3.1.weaver.20240299.jar","spring-security-crypto-5.1.6.RELEASE.jar"
            ,"spring-security-rsa-1.1.3.weaver.20240299.jar","spring-security-rsa-1.0.7.RELEASE.jar"
            ,"spring-security-web-5.4.11.weaver.20240299.jar","spring-security-web-5.1.10.RELEASE.jar"
            ,"spring-security-web-5.6.12.weaver.20240299.jar","spring-security-web-5.1.10.RELEASE.jar"
            ,"spring-security-web-5.7.13.weaver.20240299.jar","spring-security-web-5.1.10.RELEASE.jar"
            ,"spring-security-web-5.7.14.weaver.20240299.jar","spring-security-web-5.1.10.RELEASE.jar"
            ,"spring-security-web-6.3.1.weaver.20240299.jar","spring-security-web-5.1.10.RELEASE.jar"
            ,"spring-security-web-5.7.13.weaver.20240299.jar","spring-security-web-5.1.10.RELEASE.jar"
            ,"spring-tx-6.1.11.weaver.20240299.jar","spring-tx-5.1.10.RELEASE.jar"
            ,"spring-web-6.0.17.weaver.20240299.jar","spring-web-5.1.10.RELEASE.jar"
            ,"spring-web-6.0.23.weaver.20240299.jar","spring-web-5.1.10.RELEASE.jar"
            ,"spring-webflux-5.2.20.RELEASE.weaver.20240299.jar","spring-webflux-5.1.10.RELEASE.jar"
            ,"spring-webflux-5.3.40.weaver.20240299.jar","spring-webflux-5.1.10.RELEASE.jar"
            ,"spring-webflux-5.3.41.weaver.20240299.jar","spring-webflux-5.1.10.RELEASE.jar"
            ,"spring-webflux-5.7.13.RELEASE.weaver.20240299.jar","spring-webflux-5.1.10.RELEASE.jar"
            ,"spring-webmvc-5.3.26.RELEASE.weaver.20240299.jar","spring-webmvc-5.1.10.RELEASE.weaver.20230410.jar"
            ,"spring-webmvc-5.3.27.RELEASE.weaver.20240299.jar","spring-webmvc-5.1.10.RELEASE.weaver.20231219.jar"
            ,"spring-webmvc-5.3.41.1.weaver.20240299.jar","spring-webmvc-5.1.10.RELEASE.weaver.20240725.jar"
            ,"spring-webmvc-5.3.41.2.weaver.20240299.jar","spring-webmvc-5.1.10.RELEASE.weaver.20240828.jar"
            ,"spring-webmvc-5.3.41.RELEASE.weaver.20240299.jar","spring-webmvc-5.1.10.RELEASE.weaver.20240911.jar"
            ,"spring-webmvc-6.1.14.weaver.20240299.jar","spring-webmvc-5.1.10.RELEASE.weaver.20241105.jar"
            ,"spring-webmvc-6.2.0.weaver.20240299.jar","spring-webmvc-5.1.10.RELEASE.weaver.20241105.jar"
            ,"spring-websocket-6.1.11.weaver.20240299.jar","spring-websocket-5.1.10.RELEASE.jar"
            ,"sqlite-jdbc-3.41.2.2.weaver.20240299.jar","sqlite-jdbc-3.25.2.jar"
            ,"stax2-api-4.2.2.weaver.20240299.jar","stax2-api-4.2.1.jar"
            ,"styled-xml-parser-8.0.4.weaver.20240299.jar","styled-xml-parser-7.1.11.jar"
            ,"svg-8.0.4.weaver.20240299.jar","svg-7.1.11.jar"
            ,"tencent-idaas-javasdk-2022.02.24.jar","tencent-idaas-javasdk-2022.02.24.jar"
            ,"tika-core-2.4.1.weaver.20240299.jar","tika-core-2.3.0.jar"
            ,"tika-core-3.2.2.weaver.20240299.jar","tika-core-2.4.1.jar"
            ,"tomcat-7.x-8.x-plugin-11.0.0-M22.weaver.20240299.jar","tomcat-7.x-8.x-plugin-8.5.0.jar"
            ,"twill-zookeeper-1.4.0.weaver.20240299-incubating.jar","twill-zookeeper-0.6.0-incubating.jar"
            ,"velocity-2.3.weaver.20240299.jar","velocity-1.7.jar"
            ,"velocity-engine-core-2.3.weaver.20240299.jar","velocity-engine-core-2.3.jar"
            ,"websocket-9.4.55.v20240627.weaver.20240299.jar","websocket-api.jar"
            ,"websocket-api-9.4.55.v20240627.weaver.20240299.jar","websocket-api-9.4.19.v20190610.jar"
            ,"websocket-client-9.4.55.v20240627.weaver.20240299.jar","websocket-client-9.4.19.v20190610.jar"
            ,"websocket-common-9.4.55.v20240627.weaver.20240299.jar","websocket-common-9.4.19.v20190610.jar"
            ,"weibo4j-oauth2-2.1.2.weaver.20240299.jar","weibo4j-oauth2-2.1.2.jar"
            ,"weixin-java-common-3.3.1.B.weaver.20240299.jar","weixin-java-common-3.2.0.jar"
            ,"woodstox-core-5.4.0.weaver.20240299.jar","woodstox-core-5.0.3.jar"
            ,"xalan-2.7.3.1.weaver.20240299.jar","xalan-2.7.0.jar"
            ,"xalan-2.7.3.weaver.20240299.jar","xalan-2.7.2.jar"
            ,"xfire-all-2.2.6.weaver.20240299.weaver.20230920.jar","xfire-all-1.2.6.weaver.20230920.jar"
            ,"xmlsec-2.2.6.weaver.20240299.jar","xmlsec-2.0.5.jar"
            ,"xstream-1.4.20.weaver.20240299.jar","xstream-1.4.19.jar"
            ,"xstream-1.4.21.weaver.20240299.jar","xstream-1.4.20.jar"
            ,"xz-1.10.weaver.20240299.jar","xz-1.9.jar"
            ,"zookeeper-3.8.4.weaver.20240299.jar","zookeeper-3.4.6-tests.jar"
            ,"zookeeper-3.7.2.weaver.20240299.jar","zookeeper-3.5.5.jar"
            ,"zookeeper-3.9.2.weaver.20240299.jar","zookeeper-3.7.2.jar"
            ,"zookeeper-jute-3.9.2.weaver.20240299.jar","zookeeper-jute-3.5.5.jar"
            ,"dubbo-3.2.17.weaver.20240299.jar", "dubbo-2.7.23.weaver.20240230.jar"
            ,"dubbo-common-3.2.17.weaver.20240299.jar", "dubbo-common-2.7.23.weaver.20240230.jar"
            ,"dubbo-remoting-api-3.2.17.weaver.20240299.jar", "dubbo-remoting-api-2.7.23.weaver.20240230.jar"
            ,"dubbo-rpc-api-3.2.17.weaver.20240299.jar", "dubbo-rpc-api-2.7.23.weaver.20240230.jar"
            ,"dubbo-serialization-api-3.2.17.weaver.20240299.jar", "dubbo-serialization-api-2.7.23.weaver.20240230.jar"
            ,"dubbo-spring-boot-autoconfigure-3.2.17.weaver.20240299.jar", "dubbo-spring-boot-autoconfigure-2.7.23.jar"
            ,"dubbo-spring-boot-autoconfigure-compatible-3.2.17.weaver.20240299.jar", "dubbo-spring-boot-autoconfigure-compatible-2.7.23.jar"
            ,"dubbo-spring-boot-starter-3.2.17.weaver.20240299.jar", "dubbo-spring-boot-starter-2.7.23.jar"
            ,"spring-data-redis-2.1.11.RELEASE.weaver.20241107.jar", "spring-data-redis-2.1.11.RELEASE.jar"
            ,"spring-web-5.3.32.weaver.20240299.jar", "spring-web-5.1.10.RELEASE.jar"
            ,"spring-webmvc-5.3.28.RELEASE.weaver.20240299.jar", "spring-webmvc-5.1.10.RELEASE.weaver.20240911.jar"
            ,"hadoop-common-3.3.5.weaver.20240299.jar", "hadoop-common-3.3.0.jar"
            ,"spring-data-redis-2.1.11.RELEASE.weaver.20230210.jar", "spring-data-redis-2.1.1.RELEASE.weaver.20230210.jar"
            ,"netty-4.1.69.Final.weaver.20240328.jar", "netty-3.10.0.Final.jar"
            ,"hadoop-common-3.3.3.weaver.20240328.jar", "hadoop-common-3.3.0.jar"
            ,"bcprov-jdk15on-2.68.weaver.20240299.jar", "bcprov-jdk15on-1.68.jar"
            ,"hive-exec-2.3.10-core.weaver.20240299.jar", "hive-exec-2.3.9-core.jar"
    );

    /**
     * 白名单（排除包）
     */
    private static volatile List<String> JAR_EXCLUDE_FILES = Arrays.asList(
            "spring-context-support-1.0.11.jar",
            "rxjava-1.*.jar",
            "rxjava-2.*.jar",
            "rxjava-3.*.jar",
            "UserAgentUtils-*.jar",
            "jersey-server-*.jar",
            "jersey-client-*.jar",
            "dom4j-1.6.1.jar",
            "jersey-json-1.20.jar",
            "jersey-json-1.9.jar",
            "annotations-2.20.42.jar",
            "annotations-21.0.1.jar",
            "annotations-4.1.1.4.jar",
            "jetty-util-6.1.26.jar",
            "neko-htmlunit-2.24.jar",
            "jetty-util-9.4.19.v20190610.jar",
            "jline-2.12.jar",
            "metrics-core-2.2.0.jar",
            "okhttp-2.7.5.jar",
            "okhttp-3.10.0.jar",
            "okhttp-4.10.0.jar",
            "okhttp-2.5.0.jar"
    );

    /**
     *  Rules splitting a jar file name into name and version
     */
    private static volatile List<String> JAR_FULL_NAME_REGEXES = Arrays.asList(
            "(jffi)-(.*?)(-native\\.jar)"
           ,"(sevenzipjbinding-all-platforms)-(.*?)(\\.jar)"
           ,"(sevenzipjbinding)-(.*?)(\\.jar)"
           ,"(hive-exec)-(.*?)(-core\\.jar)"
           ,"(bimface-java-sdk)-(.*?)(\\.jar)"
           ,"(hive-llap-common)-(.*?)(-tests\\.jar)"
           ,"(htrace-core)-(.*?)(-incubating\\.jar)"
           ,"(htrace-core4)-(.*?)(-incubating\\.jar)"
           ,"(javassist)-(.*?)(\\.jar)"
           ,"(listenablefuture)-(.*?)(-empty-to-avoid-conflict-with-guava\\.jar)"
           ,"(mssql-jdbc)-(.*?)(-preview\\.jar)"
           ,"(orc-core)-(.*?)(-shaded-protobuf\\.jar)"
           ,"(orc-mapreduce)-(.*?)(-shaded-protobuf\\.jar)"
           ,"(slider-core)-(.*?)(-incubating\\.jar)"
           ,"(twill-api)-(.*?)(-incubating\\.jar)"
           ,"(twill-common)-(.*?)(-incubating\\.jar)"
           ,"(twill-core)-(.*?)(-incubating\\.jar)"
           ,"(twill-discovery-api)-(.*?)(-incubating\\.jar)"
           ,"(twill-discovery-core)-(.*?)(-incubating\\.jar)"
           ,"(twill-zookeeper)-(.*?)(-incubating\\.jar)"
           ,"(zstd-jni)-(.*?)(\\.jar)"
           ,"(javax.el)-(.*?)(\\.jar)"
    );

    /**
     * 同名字的jar,白名单跳出长度检查包,把设定好的 real jar 作为主jar排序
     */
    private static final Map<String, List<String>> SAME_JAR_PRIORITY_LIST = MapUtils.newHashMap(
            "dubbo", Arrays.asList("dubbo", "dubbo-2.7.15-weaver-release", "dubbo-2.7.15-weaver-develop")
            , "spring-data-redis", Arrays.asList("spring-data-redis", "spring-data-redis-2.1.11.RELEASE")
            , "transmittable-thread-local", Arrays.asList("transmittable-thread-local", "transmittable-thread-local-2.13.2")
            , "druid-1.1.23", Arrays.asList("druid-1.1.23", "druid-1.1.23-weaver", "druid")
            , "mybatis", Arrays.asList("mybatis", "mybatis-3.5.6", "mybatis-3.5.6-weaver")
            , "jsonrpc4j", Arrays.asList("jsonrpc4j", "jsonrpc4j-1.6-weaver-develop")
            , "ofdrw-converter", Arrays.asList("ofdrw-converter", "ofdrw-converter-1.17.14-weaver")
    );

    /**
     * Pairs of regex and replacement that removeEnv applies with replaceAll, one after another,
     * before any group or version is split off. They fold release words and qualifiers into
     * dot-separated form so that the last dash falls just before the version:
     * "lib-1.0.0-SNAPSHOT.jar" becomes "lib-1.0.0.SNAPSHOT.jar", "debezium-core-1.9.6.Final.jar"
     * becomes "debezium-core-1.9.6.jar", and "groovy-all" is renamed "groovy" so both land in one
     * group. The default map keeps insertion order; a map loaded by initJarMetaData is a HashMap,
     * so its replacements run in hash order.
     */
    private static volatile Map<String, String> REGULAR_REPLACE_NAME_MAP = MapUtils.newHashMap(
        "release-snapshot", "release.snapshot"
            , "release-SNAPSHOT", "release.SNAPSHOT"
            , "RELEASE-snapshot", "RELEASE.snapshot"
            , "RELEASE-SNAPSHOT", "RELEASE.SNAPSHOT"
            , "develop-snapshot", "develop.snapshot"
            , "develop-SNAPSHOT", "develop.SNAPSHOT"
            , "DEVELOP-snapshot", "DEVELOP.snapshot"
            , "DEVELOP-SNAPSHOT", "DEVELOP.SNAPSHOT"
            , "-SNAPSHOT.jar", ".SNAPSHOT.jar"
            , "-snapshot.jar", ".snapshot.jar"
            , "-hotfix", ".hotfix"
            , "-beta[.]jar$", ".jar"
            , "-runtime[.]jar$", ".jar"
            , "-indy[.]jar$", ".jar"
            , "groovy-all", "groovy"
            , "[.]Final[.]", "."
            , "[.]Final-", "-"
            , "-Greenwich-RELEASE.jar$", ".jar"
            , "-alpha.jar$", ".jar"
            , "-alpha4.jar$", ".jar"

    );

    /**
     * Name endings, written as regexes, that make convert reorder a name's dash-separated parts.
     * Without that step the tag after the version would end up in the group: "guava-30.0-jre.jar"
     * has no digit after its last dash, so the whole name would become the group. After convert it
     * reads "guava-jre-30.0.jar", with group "guava-jre" and version "30.0".
     */
    private static final List<String> CONVERT_LIST = Arrays.asList(
        "-aarch_64[.]jar$"
            , "-arm[.]jar$"
            , "-arm64[.]jar$"
            , "-armhf[.]jar$"
            , "-x86[.]jar$"
            , "-x86_64[.]jar$"
            , "-jre[.]jar$"
    );
    /**
     * Alternation of name prefixes. isSpecialJar anchors it at the start of the name, and a group
     * whose first record matches can be ordered by modification time instead of by version.
     */
    private static final String specialJarRegexp = "(eteams-|weaver-|e-monitor-api-|dw-|open-|tenant-)";

    /**
     * 特殊文件名包
     * e-teams weaver等前缀开头的jar包
     * @param fileName 文件名
     * @return  是否特殊化文件
     */
    public static boolean isSpecialJar(String fileName) {
        // String.matches must cover the whole name, so appending ".*" turns this into a prefix
        // test. "open-api-1.0.jar" is special, while "api-open-1.0.jar" is not, because the prefix
        // has to come first.
        return fileName.matches(specialJarRegexp + ".*");
    }

    /**
     * Flattens all groups into one list. The records are parsed and grouped, each group is ordered
     * by sort, and whole groups are then joined by comparing modification times at their edges.
     * Callers must have set file on each record, since grouping reads getFile, and the
     * modification times are the ones the caller put on the records.
     */
    public static List<JarVersionInfo> parseJarVersion(boolean isSpecialJarOrderedByLastModified, List<JarVersionInfo> jarVersionInfos) {
        // Null or empty input returns an immutable empty list, so callers must not add to that
        // result.
        if (CollectionUtils.isEmpty(jarVersionInfos)) return Collections.emptyList();
        Map<String, List<JarVersionInfo>> jarVersionMap = new HashMap<>();
        Set<String> unauthorizedJar = new HashSet<>();
        // A record whose file name fails the dictionary gate goes into unauthorizedJar instead of
        // the map, and the whole batch is refused below rather than returning a partial result.
        jarVersionInfos.forEach(it -> parse(jarVersionMap, it, unauthorizedJar));
        // 如果存在新的jar包不属于安全升级序列，则告警处理
        if (CollectionUtils.isNotEmpty(unauthorizedJar)) {
            // Thrown only after every record was looked at, so the message lists all rejected
            // names at once rather than just the first.
            throw new RuntimeException("当前jar不在安全升级序列之中！请联系王明，李华进行人工确认！ " + unauthorizedJar.toString());
        }
        sort(isSpecialJarOrderedByLastModified, jarVersionMap);
        List<JarVersionInfo> jarVersionInfoList = new ArrayList<>();
        // Groups arrive in HashMap order, so which group is placed first is not fixed. Each later
        // group is placed by comparing it against what is already in the list.
        for (Map.Entry<String, List<JarVersionInfo>> entry : jarVersionMap.entrySet()) {
            List<JarVersionInfo> value = entry.getValue();
            if (jarVersionInfoList.isEmpty()) {
                jarVersionInfoList.addAll(value);
            }
            else {
                // Only the current tail and the new group's head are compared. If the list so far
                // ends with a record modified at 500, a group whose first record has 400 is
                // appended, while one whose first record has 600 goes to the very front. Equal
                // times also go to the front.
                if (jarVersionInfoList.get(jarVersionInfoList.size() - 1).getLastModified() > value.get(0).getLastModified()) {
                    jarVersionInfoList.addAll(value);
                } else {
                    // Inserting at index 0 keeps the group's internal order but puts the whole
                    // group ahead of every group placed before it.
                    jarVersionInfoList.addAll(0, value);
                }

            }
        }

        return jarVersionInfoList;
    }

    /**
     * Runs the same gate, grouping and sort as parseJarVersion but returns the group map itself.
     * The caller therefore sees keys such as "commons-io" with their ordered, numbered lists.
     * There is no empty check here; an empty list gives an empty map.
     */
    public static Map<String, List<JarVersionInfo>> parseJarVersionAndGroup(boolean isSpecialJarOrderedByLastModified, List<JarVersionInfo> jarVersionInfos) {
        Map<String, List<JarVersionInfo>> jarVersionMap = new HashMap<>();
        Set<String> unauthorizedJar = new HashSet<>();
        for (JarVersionInfo jarVersion : jarVersionInfos) {
            parse(jarVersionMap, jarVersion, unauthorizedJar);
        }

        // 如果存在新的jar包不属于安全升级序列，则告警处理
        if (CollectionUtils.isNotEmpty(unauthorizedJar)) {
            throw new RuntimeException("当前jar不在安全升级序列之中！请联系王明，李华进行人工确认！ " + unauthorizedJar.toString());
        }
        sort(isSpecialJarOrderedByLastModified, jarVersionMap);

        return jarVersionMap;
    }

    /**
     * Shortcut for parse with the version ordering used for every group, prefix-named ones
     * included.
     */
    public static Map<String, List<JarVersionInfo>> parse(List<String> files) throws Exception {
        return parse(false, files);
    }
    // 读取配置文件
    public static Map<String, List<JarVersionInfo>> parse(List<String> files,String propertiesPath) throws Exception {
        // Same as parse(false, files, propertiesPath): the properties file is loaded, or found
        // unchanged, before the names are parsed.
        return parse(false, files,propertiesPath);
    }

    /**
     * Builds records from path strings. Entries not ending in ".jar" are skipped silently, so a
     * list with no jars yields an empty map. No modification time is set here, so snapshot
     * placement and time ordering see the default value JarVersionInfo holds.
     */
    public static Map<String, List<JarVersionInfo>> parse(boolean isSpecialJarOrderedByLastModified, List<String> files) throws Exception {

        Map<String, List<JarVersionInfo>> jarVersionMap = new HashMap<>();
        Set<String> unauthorizedJar = new HashSet<>();
        for (String file : files) {
            if (!file.endsWith(".jar")) {
                continue;
            }
            String fullPath = file; // e-teams/source/ebuilder-dw8/app-self/temp-work/ebuilder-dw8-module-biz/1.0.0.jar
            // Only the last path element is parsed. "lib/ext/commons-io-2.7.jar" becomes
            // "commons-io-2.7.jar" for grouping, while jarPath keeps the full string.
            if (file.contains("\\") || file.contains("/")) {
                file = new File(file).getName();
            }
            JarVersionInfo jarVersion = new JarVersionInfo();
            jarVersion.setFile(file);
            // jarName is taken from the last element of the full path, so it equals file here. It
            // keeps that name even when the dictionary maps file to another name for parsing.
            jarVersion.setJarName(new File(fullPath).getName()); // origin full name jar
            jarVersion.setJarPath(fullPath);
            try {
                parse(jarVersionMap, jarVersion, unauthorizedJar);
            } catch (Exception e) {
                // A failure while splitting one name aborts the whole call. The message carries
                // the offending file name and the cause's text.
                throw new Exception("解析Jar包" + file + "异常：" + e);
            }
        }
        // 如果存在新的jar包不属于安全升级序列，则告警处理
        if (CollectionUtils.isNotEmpty(unauthorizedJar)) {
            // Raised after the loop and outside the try block, so it is not wrapped in the
            // per-file Exception above.
            throw new RuntimeException("当前jar不在安全升级序列之中！请联系王明，李华进行人工确认！ " + unauthorizedJar.toString());
        }
        sort(isSpecialJarOrderedByLastModified, jarVersionMap);
        return jarVersionMap;
    }

    /**
     * Like parse(boolean, List), but first loads the name tables from propertiesPath. Those tables
     * are static, so the loaded values stay in effect for every later call, including calls that
     * pass no properties path.
     */
    public static Map<String, List<JarVersionInfo>> parse(boolean isSpecialJarOrderedByLastModified, List<String> files,String propertiesPath) throws Exception {

        Map<String, List<JarVersionInfo>> jarVersionMap = new HashMap<>();
        Set<String> unauthorizedJar = new HashSet<>();
        for (String file : files) {
            if (!file.endsWith(".jar")) {
                continue;
            }
            String fullPath = file; // e-teams/source/ebuilder-dw8/app-self/temp-work/ebuilder-dw8-module-biz/1.0.0.jar
            if (file.contains("\\") || file.contains("/")) {
                file = new File(file).getName();
            }
            JarVersionInfo jarVersion = new JarVersionInfo();
            jarVersion.setFile(file);
            jarVersion.setJarName(new File(fullPath).getName()); // origin full name jar
            jarVersion.setJarPath(fullPath);
            try {
                // Called once per jar. After the first call, the modification-time cache returns
                // at once unless the file changed during the loop. If the list holds no jar names,
                // the properties file is never read. A load failure surfaces as the wrapped
                // Exception naming the current jar.
                initJarMetaData(propertiesPath);
                parse(jarVersionMap, jarVersion, unauthorizedJar);
            } catch (Exception e) {
                throw new Exception("解析Jar包" + file + "异常：" + e);
            }
        }
        // 如果存在新的jar包不属于安全升级序列，则告警处理
        if (CollectionUtils.isNotEmpty(unauthorizedJar)) {
            throw new RuntimeException("当前jar不在安全升级序列之中！请联系王明，李华进行人工确认！ " + unauthorizedJar.toString());
        }
        sort(isSpecialJarOrderedByLastModified, jarVersionMap);
        return jarVersionMap;
    }

    @SneakyThrows
    public static Map<String, List<JarVersionInfo>> parse(boolean isSpecialJarOrderedByLastModified, File... files) {
        Map<String, List<JarVersionInfo>> jarVersionMap = new HashMap<>();
        Set<String> unauthorizedJar = new HashSet<>();
        for (File f : files) {
            if (!f.getName().endsWith(".jar")) {
                continue;
            }
            JarVersionInfo jarVersion = new JarVersionInfo();
            jarVersion.setF(f);
            jarVersion.setFile(f.getName());
            // Use the modification time of the first entry in the jar instead of the file's own time
            long lastModified = f.lastModified();
            // Files of length zero are not opened as archives and keep File.lastModified. That
            // value is 0 when the file does not exist, since length is then also 0.
            if (f.getName().endsWith(".jar") && f.getAbsoluteFile().length() > 0) {
                Enumeration<JarEntry> enumeration = null;
                JarFile jarFile = null;
                try {
                    jarFile = new JarFile(f.getAbsoluteFile());
                    enumeration = jarFile.entries();
                } catch (Exception e) {
                    // A file that cannot be opened as a jar only logs a warning. The record keeps
                    // the file timestamp and is still parsed by its name.
                    log.warn("JarFile get entries error :{}", f.getAbsoluteFile());
                }
                if (enumeration != null && enumeration.hasMoreElements()) {
                    // Only the entry that comes first in the archive is read. An archive with no
                    // entries, or whose first entry carries no time, keeps the file timestamp.
                    FileTime fileTime = enumeration.nextElement().getLastModifiedTime();
                    if (fileTime != null) {
                        lastModified = fileTime.toMillis();
                    }
                }
                // Closed after the entries were used. An IOException from close escapes unchecked
                // through @SneakyThrows and ends the whole call.
                if (jarFile != null) {
                    jarFile.close();
                }
            }
            // Set before parse so that sort can order prefix-named groups and place snapshot
            // records by this value.
            jarVersion.setLastModified(lastModified);
            parse(jarVersionMap, jarVersion, unauthorizedJar);
        }
        // If there is a new jar package that does not belong to the security upgrade sequence, an alarm will be processed.
        if (CollectionUtils.isNotEmpty(unauthorizedJar)) {
            throw new RuntimeException("当前jar不在安全升级序列之中！请联系王明，李华进行人工确认！ " + unauthorizedJar.toString());
        }
        sort(isSpecialJarOrderedByLastModified, jarVersionMap);
        return jarVersionMap;
    }

    /**
     * Orders each group in place and stamps each record's position, then merges alias groups. Each
     * list is cleared and refilled because the lambda over values() has no way to put a new list
     * into the map.
     */
    private static void sort(boolean isSpecialJarOrderedByLastModified, Map<String, List<JarVersionInfo>> jarVersionMap) {
        jarVersionMap.values().forEach(it -> {
            int size = it.size();
            List<JarVersionInfo> sortedList = sort(isSpecialJarOrderedByLastModified, it);
            it.clear();
            it.addAll(sortedList);
            // versionNo counts down from the group size, so the first record after sorting gets
            // the largest number. A group of 3 is numbered 3, 2, 1, and each record also learns
            // the group size through versionCount.
            for (int idx = 0; idx < it.size(); ++idx) {
                it.get(idx).setVersionNo(size - idx);
                it.get(idx).setVersionCount(it.size());
            }
        });
         // 排除同组名字的jar，检查是不是规范化jar
        for (Map.Entry<String, List<String>> sameJar : SAME_JAR_PRIORITY_LIST.entrySet()) {
            // For each alias list, the names present as group keys are found in list order. The
            // first one present becomes the primary group, and the others are appended to it and
            // removed. If both "mybatis" and "mybatis-3.5.6" are group keys, the "mybatis-3.5.6"
            // records follow the "mybatis" records and that key disappears. The map key of
            // SAME_JAR_PRIORITY_LIST itself plays no part.
            List<String> sameJars = sameJar.getValue();
            // 获取已存在的jar包,其它jar排到不规范化中，并重新取不规范化jar group
            List<String> existWhiteListRealJars = sameJars.stream().filter(jn -> jarVersionMap.keySet().contains(jn)).collect(Collectors.toList());
            // With one name present, or none, nothing is merged. Merging runs after numbering, so
            // appended records keep the versionNo and versionCount of their old group and are not
            // re-sorted into the primary list.
            if (existWhiteListRealJars.size() > 1) {
                for (int i = 1; i < existWhiteListRealJars.size(); i++) {
                    String primaryJar = existWhiteListRealJars.get(0);
                    String secondaryJar = existWhiteListRealJars.get(i);
                    jarVersionMap.get(primaryJar).addAll(jarVersionMap.get(secondaryJar));
                    log.info("jar sort merge irregularity jar {} to standard jar{}", secondaryJar, primaryJar);
                    jarVersionMap.remove(secondaryJar);
                }
            }

        }
    }

    /**
     * Returns a new ordered list for one group. get(0) cannot fail, because every group list is
     * created holding its first record. The first record's file name alone decides whether time
     * ordering applies.
     */
    private static List<JarVersionInfo> sort(boolean isSpecialJarOrderedByLastModified, List<JarVersionInfo> jarVersionInfos) {
        if (isSpecialJar(jarVersionInfos.get(0).getFile()) && isSpecialJarOrderedByLastModified) {
            // 按照修改时间降序排序
            List<JarVersionInfo> sortedList = new ArrayList<>(jarVersionInfos);
            // Newer records come first: one modified at 900 precedes one at 100. Collections.sort
            // is stable, so records with equal times keep their parse order. Returning a sign
            // instead of the long difference avoids narrowing that difference to int.
            Collections.sort(sortedList, (o1, o2) -> {
                long r = o1.getLastModified() - o2.getLastModified();
                if (r != 0) {
                    return r > 0 ? -1 : 1;
                } else {
                    return 0;
                }
            });
            return sortedList;
        } else {
            // 非特殊 jar 排序
            List<JarVersionInfo> sortedList = jarVersionInfos.stream().filter(it -> !it.isSnapshot() && !it.isFeat()).sorted().collect(Collectors.toList());
            List<JarVersionInfo> snapshotJarVersionInfos = jarVersionInfos.stream().filter(it -> it.isSnapshot() && !it.isFeat()).sorted().collect(Collectors.toList());
            List<JarVersionInfo> featJarVersionInfos = jarVersionInfos.stream().filter(it -> it.isFeat()).sorted().collect(Collectors.toList());
            // featJarVersionInfos add all
            if (!CollectionUtils.isEmpty(featJarVersionInfos)) {
                // sortByFeat inserts into sortedList in place, so the snapshot placement below
                // already sees the feat records.
                sortByFeat(sortedList, featJarVersionInfos);
            }
            // With no snapshots, the base list with its feat records is the result.
            if (snapshotJarVersionInfos.isEmpty()) {
                return sortedList;
            }
            // Start calculating snapshotJar insertion position
            snapshotJarVersionInfos.forEach(
                snapshotJar -> {
                    // Each snapshot goes before the first record that is strictly older, or at the
                    // end if there is none. With times [300, 200, 100], a snapshot at 250 gives
                    // [300, 250, 200, 100], while a snapshot at 200 lands after the existing 200.
                    // Snapshots inserted earlier take part in placing later ones.
                    int addIndex = sortedList.size();
                    for (int i = 0; i < sortedList.size(); i++) {
                        // Insert it at the first index that satisfies that the modification time is smaller than it
                        if (snapshotJar.getLastModified() > sortedList.get(i).getLastModified()) {
                            addIndex = i;
                            break;
                        }
                    }
                    // addIndex starts at the list size, so a snapshot no newer than any record is
                    // appended.
                    sortedList.add(addIndex, snapshotJar);
                }
            );
            return sortedList;
        }
    }

    /**
     * Works out the group key for a name. The name is normalized first, and its last dash counts
     * as the version split only if the text after it contains a digit. "commons-io-2.7.jar" gives
     * "commons-io". "websocket-api.jar" has no digit after its last dash, so its group is the
     * whole normalized name "websocket-api.jar".
     */
    private static String getJarGroup(String jarName) {
        String jGroup = null;
        String fullName = jarName;
        String name = removeEnv(jarName);
        int prefixIndex = name.lastIndexOf("-");
        // A dash at index 0 never splits the name, and a dash whose tail holds no digit is reset
        // to -1, so the name is not split there.
        if (prefixIndex > 0 && !name.substring(prefixIndex + 1).matches(".*\\d.*")) {
            prefixIndex = -1;
        }
        // The exclusion test receives the name as given, not the normalized one. Nothing in this
        // class adds to jarIncludeFiles, so doFilter starts with include set to true and the
        // result depends on JAR_EXCLUDE_FILES alone.
        if (FilterUtils.doFilter(fullName, jarIncludeFiles, JAR_EXCLUDE_FILES)) {
            jGroup = prefixIndex > 0 ? name.substring(0, prefixIndex) : name;
        } else {
            // Excluded names take their group from getSpecialJarName. "okhttp-2.5.0.jar", an exact
            // pattern, therefore becomes its own group "okhttp-2.5.0.jar" instead of joining
            // "okhttp".
            jGroup = getSpecialJarName(name);
        }
        return jGroup;
    }

    /**
     * Produces a scratch JarVersionInfo that holds only jar, group and original version text for a
     * name. A JAR_FULL_NAME_REGEXES match overrides the group from getJarGroup. Without a match,
     * that group is kept and the version is the text after the last dash.
     */
    private static JarVersionInfo generateJarAndVersionAndGroup(String jarName) {
        JarVersionInfo jarVersion = new JarVersionInfo();
        String version = "";
        String fullName = "";
        String jGroup = getJarGroup(jarName);
        // Patterns are compiled on each call and tried in list order, and the first one found
        // wins. A more specific pattern must therefore precede a looser one with the same start,
        // as "sevenzipjbinding-all-platforms" does before "sevenzipjbinding". The looser pattern
        // would otherwise take "all-platforms-…" as version.
        for (String regex : JAR_FULL_NAME_REGEXES) {
            // 创建 Pattern 对象
            Pattern pattern = Pattern.compile(regex);
            // 创建 Matcher 对象
            Matcher matcher = pattern.matcher(jarName);
            // find is used, not matches, so the pattern may sit anywhere in the name. The lazy
            // middle group stops at the first place where the suffix group fits.
            if (matcher.find()) {
                int groupCount = matcher.groupCount();
                // Two groups mean name and version. Otherwise the first and last groups are joined
                // into the name and every group between them into the version.
                // "hive-exec-2.3.9-core.jar" against "(hive-exec)-(.*?)(-core\.jar)" gives name
                // "hive-exec-core.jar" and version "2.3.9".
                if (groupCount == 2) {
                    fullName = matcher.group(1);
                    version = matcher.group(2);
                } else {
                    // With a single group, that group is both first and last, so it goes into the
                    // name and the version stays empty.
                    for (int i = 1; i <= groupCount; i++) {
                        if (i == 1 || i == groupCount) {
                            fullName = fullName + matcher.group(i);
                        } else {
                            version = version + matcher.group(i);
                        }
                    }
                }
                break;
            }
        }
        // When no pattern matched, the group from getJarGroup becomes the name. If that group
        // differs from the raw name, the version is whatever follows the last dash of the
        // normalized name, minus ".jar", so "commons-io-2.7.jar" yields "2.7".
        if (StringUtils.isBlank(fullName)) {
            fullName = jGroup;
            // When the group equals the raw name, the version stays empty. This happens with no
            // version dash, or with an exact exclusion such as "okhttp-2.5.0.jar".
            if (!StringUtils.equals(fullName, jarName)) {
                jarName = removeEnv(jarName);
                int prefixIndex = jarName.lastIndexOf("-");
                // For a wildcard exclusion such as "rxjava-1.*.jar", the group is "rxjava-1.", and
                // "rxjava-1.3.8.jar" still yields version "1.3.8" here.
                version = jarName.substring(prefixIndex+1).replace(".jar", "");
            }

        } else {
            // A pattern match makes the group equal the matched name including ".jar", for example
            // "hive-exec-core.jar". The jar name set below loses the ".jar".
            jGroup = fullName;
        }
        // replace removes every ".jar" occurrence, not only a trailing one.
        fullName = fullName.replace(".jar", "");
        jarVersion.setJar(fullName);
        jarVersion.setJGroup(jGroup);
        jarVersion.setOriginalVersion(version);
        return jarVersion;
    }

    /**
     * Core per-record step shared by the public parse methods. It fills jGroup, jar,
     * originalVersion and version from the name or from its dictionary mapping, and sets
     * fakeVersion for mapped names. It then appends the record to its group list, creating that
     * list the first time the group is seen.
     */
    private static JarVersionInfo parse(Map<String, List<JarVersionInfo>> jarVersionMap, JarVersionInfo jarVersion, Set<String> unauthorizedJar) {
        String jarName = jarVersion.getFile();
        // Names ending in the marker suffix checked here are accepted only if they are dictionary
        // keys. Other such names are collected and skipped, which leaves the record unfilled and
        // outside the map; the caller throws once the batch is done.
        if (jarName.endsWith(".weaver.20240299.jar") && !SECURITY_UPGRADE_DICT.containsKey(jarName)) {
            // 不在安全升级序列中！
            unauthorizedJar.add(jarName);
            return jarVersion;
        }
        // A dictionary hit parses the mapped name instead, so a renamed file groups and sorts by
        // the mapped name's version. Where a key appears twice in the default table, the later
        // pair applies, because MapUtils.newHashMap puts the pairs in order. The two aircompressor
        // entries thus leave "aircompressor-0.8.jar" as the mapping.
        boolean fakeJar = SECURITY_UPGRADE_DICT.containsKey(jarName);
        jarName = fakeJar ? SECURITY_UPGRADE_DICT.get(jarName) : jarName;
        JarVersionInfo tempJInfo = generateJarAndVersionAndGroup(jarName);
        String originalVersion = tempJInfo.getOriginalVersion();
        jarVersion.setJGroup(tempJInfo.getJGroup());
        jarVersion.setJar(tempJInfo.getJar());
        jarVersion.setOriginalVersion(originalVersion);
        // Blank version text leaves version unset, and compareToBaseVersion treats an unset
        // version as empty.
        if (StringUtils.isNotBlank(originalVersion)) {
            // Turning dashes into dots makes qualifiers after a dash extra components: "2.0.0-M15"
            // becomes "2.0.0.M15".
            originalVersion = originalVersion.replaceAll("-", ".");
            // Each letter becomes 0, then underscores, whitespace and leading or trailing dots are
            // removed. "1.0.0.SNAPSHOT" becomes "1.0.0.00000000", which parses to [1, 0, 0, 0].
            // "2.0.0.M15" becomes [2, 0, 0, 15].
            String str = originalVersion.replaceAll("[a-zA-Z]", "0").replaceAll("_|^[.]+|[.]+$|\\s", "");
            if (StringUtils.isNotBlank(str)) {
                String[] versionStrArr = str.split("[.]");
                long[] version = new long[versionStrArr.length];
                for (int i = 0; i < versionStrArr.length; i++) {
                    // Adjacent dots leave empty segments, which are read as 0, so "1..2" gives [1,
                    // 0, 2]. A digit run too long for a long makes Long.valueOf throw
                    // NumberFormatException, which the List-based parse methods wrap with the file
                    // name.
                    if (versionStrArr[i].equals("")) {
                        versionStrArr[i] = "0";
                    }
                    version[i] = Long.valueOf(versionStrArr[i]);
                }
                jarVersion.setVersion(version);
            }
        }

        // For mapped names, the file's own version is kept alongside as fakeVersion. It goes
        // through the same letter and separator cleanup as above, but dashes are not turned into
        // dots first.
        if (fakeJar) {
            // Parsed from getFile, the name on disk, not from the mapped name used above. The
            // group and jar computed here are discarded.
            JarVersionInfo tempFakeJInfo = generateJarAndVersionAndGroup(jarVersion.getFile());
            String tempFakeJInfoOVersion = tempFakeJInfo.getOriginalVersion();
            String	str = tempFakeJInfoOVersion.replaceAll("[a-zA-Z]", "0").replaceAll("_|^[.]+|[.]+$|\\s", "");
            if (StringUtils.isNotBlank(str)) {
                String[] versionStrArr = str.split("[.]");
                long[] version = new long[versionStrArr.length];
                for (int i = 0; i < versionStrArr.length; i++) {
                    if (versionStrArr[i].equals("")) {
                        versionStrArr[i] = "0";
                    }
                    version[i] = Long.valueOf(versionStrArr[i]);
                }
                jarVersion.setFakeVersion(version);
            }
        }

        // Records join their group's list in arrival order; sort reorders each list later.
        if (jarVersionMap.containsKey(jarVersion.getJGroup())) {
            jarVersionMap.get(jarVersion.getJGroup()).add(jarVersion);
        } else {
            // ListUtils returns a mutable list, which later records and alias merges add to.
            jarVersionMap.put(jarVersion.getJGroup(), ListUtils.newArrayList(jarVersion));
        }
        return jarVersion;
    }

    /**
     * Single-pass variant of parse that splits only at the last dash with a digit after it. It has
     * no dictionary gate and no JAR_FULL_NAME_REGEXES step, and it computes version and
     * fakeVersion from the mapped name and the file name respectively.
     */
    @Deprecated
    private static JarVersionInfo parse_deprecated(Map<String, List<JarVersionInfo>> jarVersionMap, JarVersionInfo jarVersion) {
        String jarName = jarVersion.getFile();
        String fakeJarName = jarName;
        boolean fakeJar = SECURITY_UPGRADE_DICT.containsKey(jarName);
        jarName = fakeJar ? SECURITY_UPGRADE_DICT.get(jarName) : jarName;
        String fullName = jarName;
        String name = removeEnv(jarName);
        String fakeName = removeEnv(fakeJarName);
        int prefixIndex = name.lastIndexOf("-");
        int fakePrefixIndex = fakeName.lastIndexOf("-");
        if (prefixIndex > 0 && !name.substring(prefixIndex + 1).matches(".*\\d.*")) {
            prefixIndex = -1;
        }
        if (fakePrefixIndex > 0 && !fakeName.substring(fakePrefixIndex + 1).matches(".*\\d.*")) {
            fakePrefixIndex = -1;
        }
        // Same exclusion test as getJarGroup; jar and group both receive the split name.
        if (FilterUtils.doFilter(fullName, jarIncludeFiles, JAR_EXCLUDE_FILES)) {
            jarVersion.setJar(prefixIndex > 0 ? name.substring(0, prefixIndex) : name);
            jarVersion.setJGroup(prefixIndex > 0 ? name.substring(0, prefixIndex) : name);
        } else {
            jarVersion.setJar(getSpecialJarName(name));
            jarVersion.setJGroup(getSpecialJarName(name));
        }
        if (prefixIndex > 0) {
            // 返回字符串中不是数字的用0替换，如果字符串里有数字+字母，则利用正则去除
            String str = name.substring(prefixIndex + 1).replaceAll("[a-zA-Z]", "0").replaceAll("_|^[.]+|[.]+$|\\s", "");
            // The version text here still includes ".jar", and its letters become zeros. "2.7.jar"
            // turns into "2.7.000" and so [2, 7, 0], one component more than parse produces for
            // the same file. originalVersion strips the ".jar" text.
            if (StringUtils.isNotBlank(str)) {
                String[] versionStrArr = str.split("[.]");
                long[] version = new long[versionStrArr.length];
                for (int i = 0; i < versionStrArr.length; i++) {
                    if (versionStrArr[i].equals("")) {
                        versionStrArr[i] = "0";
                    }
                    version[i] = Long.valueOf(versionStrArr[i]);
                }
                jarVersion.setVersion(version);
                jarVersion.setOriginalVersion(name.substring(prefixIndex + 1).replaceAll("[.]jar$", ""));
            }
        }
        // fakeVersion is filled from the file name whenever that name has a version dash, for
        // dictionary hits and ordinary names alike.
        if (fakePrefixIndex > 0) {
            // 返回字符串中不是数字的用0替换，如果字符串里有数字+字母，则利用正则去除
            String str = fakeName.substring(fakePrefixIndex + 1).replaceAll("[a-zA-Z]", "0").replaceAll("_|^[.]+|[.]+$|\\s", "");
            if (StringUtils.isNotBlank(str)) {
                String[] versionStrArr = str.split("[.]");
                long[] version = new long[versionStrArr.length];
                for (int i = 0; i < versionStrArr.length; i++) {
                    if (versionStrArr[i].equals("")) {
                        versionStrArr[i] = "0";
                    }
                    version[i] = Long.valueOf(versionStrArr[i]);
                }
                jarVersion.setFakeVersion(version);
            }
        }
        if (jarVersionMap.containsKey(jarVersion.getJGroup())) {
            jarVersionMap.get(jarVersion.getJGroup()).add(jarVersion);
        } else {
            jarVersionMap.put(jarVersion.getJGroup(), ListUtils.newArrayList(jarVersion));
        }
        return jarVersion;
    }

    /**
     * Maps an excluded name to a group key. Patterns are tried in list order, and the first
     * matching pattern that ends with a wildcard decides. Exact patterns match but return nothing,
     * so the loop goes on and the name comes back unchanged.
     */
    private static String getSpecialJarName(String originName) {
        AntPathMatcher matcher = new AntPathMatcher();
        for (String excludePattern : JAR_EXCLUDE_FILES) {
            if (matcher.match(excludePattern, originName)) {
                // 形如 UserAgentUtils-*.jar
                if (excludePattern.endsWith("-*.jar")) {
                    // A "-*.jar" pattern keeps the full name without ".jar".
                    // "UserAgentUtils-1.21.jar" becomes group "UserAgentUtils-1.21", so each
                    // release is a group of its own.
                    return originName.replace(".jar", "");
                }
                // 形如 rxjava-1.*.jar
                if (excludePattern.endsWith("*.jar")) {
                    // Any other trailing wildcard uses the pattern text before it.
                    // "rxjava-1.3.8.jar" matches "rxjava-1.*.jar" and gets group "rxjava-1.", so
                    // all 1.x files share one group, separate from the 2.x and 3.x groups.
                    return excludePattern.replace("*.jar", "");
                }
            }
        }
        // Reached when no pattern matched, or when only exact patterns did.
        return originName;
    }

    /**
     * Normalizes a name before it is split. A single leading underscore is dropped first, then
     * every REGULAR_REPLACE_NAME_MAP regex is applied, and finally convert handles tagged endings.
     * "_groovy-2.5.8-indy.jar" thus becomes "groovy-2.5.8.jar".
     */
    private static String removeEnv(String jarName) {
        if (jarName.startsWith("_")) {
            jarName = jarName.replaceFirst("_", "");
        }
        // Keys are regexes, so a replacement applies to every match in the name, not only to a
        // suffix, unless the key is anchored with $.
        for (Map.Entry<String, String> entry : REGULAR_REPLACE_NAME_MAP.entrySet()) {
            jarName = jarName.replaceAll(entry.getKey(), entry.getValue());
        }

        // convert runs after the replacements, so it sees names whose qualifiers were already
        // folded.
        jarName = convert(jarName);
        return jarName;
    }

    /**
     * For names ending in a CONVERT_LIST tag, moves every dash part that starts with a letter to
     * the front and all other parts to the back. The front parts are joined with dashes and the
     * back parts with dots. "ffmpeg-5.1.2-1.5.8-linux-x86_64.jar" becomes
     * "ffmpeg-linux-x86_64-5.1.2.1.5.8.jar", so the last dash now separates a name ending in the
     * platform from a single version.
     */
    private static String convert(String jarName) {
        boolean isMatch = false;

        // Patterns are compiled on each call, and one match is enough to continue.
        for (String regex : CONVERT_LIST) {
            // 创建 Pattern 对象
            Pattern pattern = Pattern.compile(regex);
            // 创建 Matcher 对象
            Matcher matcher = pattern.matcher(jarName);
            if (matcher.find()) {
                isMatch = true;
                break;
            }
        }
        // Names without a listed ending come back untouched.
        if (!isMatch) {
            return jarName;
        }

        // Dropping ".jar" first keeps the extension out of the last part.
        jarName = jarName.replace(".jar","");

        // 按'-'分割字符串
        String[] parts = jarName.split("-");

        // 创建一个StringBuilder对象来构建新的字符串
        StringBuilder transformedString = new StringBuilder();

        // Two buffers let letter-led parts and other parts keep their own relative order while
        // moving to their sides.
        StringBuilder numberString = new StringBuilder();
        StringBuilder letterString = new StringBuilder();

        // 遍历分割后的字符串数组
        for (int i = 0; i < parts.length; i++) {

            // 如果第一位不是字母，用'.'连接
            if (!Character.isLetter(parts[i].charAt(0))) {
                // A part is classed by its first character only, so "5.1.2" and "1.5.8" go to the
                // numbers while "x86_64" goes to the letters.
                numberString.append(parts[i]);
                numberString.append(".");
            } else {
                // 如果第一位是字母，用'-'连接
                letterString.append(parts[i]);
                // Each letter-led part is followed by a dash, so the letters side always ends with
                // one.
                letterString.append("-");
            }

        }

        // Letter parts come first, so the text before the final dash in the result holds the name
        // and the tag.
        transformedString.append(letterString);
        // 追加数字部分并去掉末尾的分隔符
        transformedString.append(numberString);
        // Removes the last separator: the trailing dot after the numbers, or the trailing dash
        // when no part started with a non-letter. "guava-30.0-jre.jar" gives "guava-jre-30.0.",
        // which becomes "guava-jre-30.0", while "foo-arm.jar" gives "foo-arm-", which becomes
        // "foo-arm".
        transformedString.deleteCharAt(transformedString.length() - 1);
        // The extension is put back so later steps can strip ".jar" as usual.
        transformedString.append(".jar");
        return transformedString.toString();

    }
    /**
     * Returns the group key that parse would assign to one file name, or the input unchanged if it
     * is not a ".jar" name; "commons-io-2.7.jar" gives "commons-io". A name that fails the
     * dictionary gate throws the batch RuntimeException.
     */
    @Deprecated
    @SneakyThrows
    public static String getJar(String jarName) {
        if (!jarName.endsWith(".jar")) {
            return jarName;
        }
        // A single accepted name produces exactly one group, so the first map entry is that name's
        // group.
        Map<String, List<JarVersionInfo>> parse = parse(false, Arrays.asList(jarName));
        Map.Entry<String, List<JarVersionInfo>> firstEntry = parse.entrySet().iterator().next();
        return firstEntry.getKey();
    }

    /**
     * Returns the originalVersion text of a single name, for example "2.7" for
     * "commons-io-2.7.jar"; for a dictionary key it is the mapped name's version. There is no
     * ".jar" check here, so a non-jar name leaves the map empty and iterator().next() throws
     * NoSuchElementException.
     */
    @Deprecated
    @SneakyThrows
    public static String getJarVersion(String jarName) {
        Map<String, List<JarVersionInfo>> parse = parse(false, Arrays.asList(jarName));
        Map.Entry<String, List<JarVersionInfo>> firstEntry = parse.entrySet().iterator().next();
        String originalVersion = firstEntry.getValue().get(0).getOriginalVersion();
        return originalVersion;
    }

    /**
     * Performs the same lookup as getJarVersion and returns the version text, not the long array
     * used for ordering. Names with no split version, such as the exact exclusion
     * "okhttp-2.5.0.jar", return an empty string.
     */
    @SneakyThrows
    public static String getCalculationVersion(String jarName) {
        Map<String, List<JarVersionInfo>> parse = parse(false, Arrays.asList(jarName));
        Map.Entry<String, List<JarVersionInfo>> firstEntry = parse.entrySet().iterator().next();
        String originalVersion = firstEntry.getValue().get(0).getOriginalVersion();
        return originalVersion;
    }

    /**
     * Builds a fixed-width key from a dotted version. Each dot part before the first dash is
     * left-padded with zeros to four characters, so "1.2.10" gives "000100020010". Text after the
     * dash is appended only when there is exactly one dash, so "1.2-3" gives "000100023". Parts
     * longer than four characters are kept whole, and a blank input returns "".
     */
    private static String validateAndGetNewVersion(String oldVersion) {
        if (StringUtils.isBlank(oldVersion)) {
            return "";
        }
        String regexp = "(\\d+\\.)*\\d+";
        if (!oldVersion.matches(regexp)) {
        }
        String[] arr = oldVersion.split("-");
        StringBuilder builder = new StringBuilder();
        for (String s : arr[0].split("\\.")) {
            // 以四位作比较，长度不同的使用0补位
            builder.append(String.format("%4s", s).replace(" ", "0"));
        }
        // With two or more dashes, everything after the first dash is dropped.
        if (arr.length == 2) {
            builder.append(arr[1]);
        }
        return builder.toString();
    }

    /**
     * 将jar包读取为Base64字符串
     *
     * @param path jar绝对路径
     * @return 返回字符串，文件不存在时返回空字符串
     */
    @SneakyThrows
    public static String convertJarToStringByPath(String path) {
        // Returns the whole file as MIME Base64 text, in lines of 76 characters separated by the
        // platform line separator. A path that does not exist returns "". convertStreamToJar
        // decodes this format.
        File file = new File(path);
        if (!file.exists()) {
            return "";
        }
        //将jar包读取成字节数组
        FileInputStream inputFile = new FileInputStream(file);
        byte[] buffer = new byte[(int) file.length()];
        inputFile.read(buffer);
        inputFile.close();
        //将字节数组编码为字符串
        return Base64.getMimeEncoder(76, System.lineSeparator().getBytes()).encodeToString(buffer);
    }


    /**
     * 将Base64字符串写为jar文件
     *
     * @param jarContent   字符串信息
     * @param jarName      生成的jar名字
     * @param directoryPath 生成的jar存放的路径
     * @return 返回jar文件对象
     */
    @SneakyThrows
    public static File convertStreamToJar(String jarContent, String jarName, String directoryPath) {
        // Writes decoded Base64 text to directoryPath/jarName and returns that file. Separators in
        // directoryPath are normalized for the current OS, and missing directories are created
        // first. An existing file of the same name is overwritten, because FileOutputStream
        // truncates it.
        directoryPath = convertPathByOS(directoryPath);
        File directory = new File(directoryPath);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        // The name is joined with the platform separator after the directory was normalized, so
        // the whole path uses one separator style.
        String path = directoryPath + File.separator + jarName;
        FileOutputStream out = new FileOutputStream(path);
        //将字符串解码为字节数组
        byte buffer[] = Base64.getMimeDecoder().decode(jarContent);
        // The MIME decoder skips line separators and other characters outside the Base64 alphabet.
        // Text from convertJarToStringByPath therefore decodes whatever line separator it was
        // written with.
        out.write(buffer);
        out.close();
        //将jar包存放的路径返回
        File toFile = new File(path);
        return toFile;
    }

    /**
     * 先比较前三位版本号，等于则返回0，大于返回>=1,小于返回<=-1
     */
    private static long compareToBaseVersion(JarVersionInfo o, JarVersionInfo o1) {
        // Compares the first three components only, treating missing or null ones as 0, and
        // returns the first nonzero difference; if those agree, the longer array wins. [5, 3, 41,
        // 1] against [5, 3, 40] gives 1. [1, 2, 3, 4] against [1, 2, 3] gives 1 by the length
        // rule. [1, 2] against [1, 2, 0] gives -1, because the padded parts are equal and the
        // lengths decide.
        long[] v = o.getVersion() == null ? new long[0] : o.getVersion();
        long[] v1 = o1.getVersion() == null ? new long[0] : o1.getVersion();
        for (int i = 0;i < 3; i++) {
            long diff = (i < v.length ? v[i] : 0) - (i < v1.length ? v1[i] : 0);
            if (diff == 0) {
                continue;
            }
            return diff;
        }
        // the longer version takes precedence
        return v.length - v1.length;
    }

    /**
     * Replaces every slash and backslash with File.separator. The replacement carries a leading
     * backslash because replaceAll treats a backslash in the replacement as an escape. On Windows
     * it therefore becomes a literal backslash, elsewhere a literal slash, so a\b/c becomes a/b/c
     * on Linux.
     */
    private static String convertPathByOS(String path) {
        String regex = "\\\\|\\/";
        return path.replaceAll(regex, "\\" + File.separator);
    }

    //Sorting feat jar
    private static void sortByFeat(List<JarVersionInfo> sortedList, List<JarVersionInfo> featJarVersionInfos) {
        // Places feat records into the ordered plain releases. They are bucketed by their first
        // three version components, and each bucket is inserted as a block before the first entry
        // whose first three components are not higher than those of the bucket's first record.
        // Buckets are handled in HashMap order, and later buckets are also compared against blocks
        // placed earlier.
        Map<String, List<JarVersionInfo>> collect = new HashMap<>();

        //Organize the feat jar version number list into the list of feat jar packages under the three version numbers
        for (JarVersionInfo jar : featJarVersionInfos) {
            // copyOfRange pads with zeros past the array's end, so [2, 7] gives key "2_7_0" and
            // [5, 3, 41, 1] gives "5_3_41". Every feat record must have a parsed version, because
            // a null array fails here.
            long[] array = Arrays.copyOfRange(jar.getVersion(), 0, 3);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < array.length; i++) {
                if (i > 0) {
                    sb.append("_");
                }
                sb.append(array[i]);
            }
            String result = sb.toString();
            if (collect.containsKey(result)) {
                collect.get(result).add(jar);
            } else {
                List<JarVersionInfo> temp = new ArrayList<>();
                temp.add(jar);
                collect.put(result, temp);
            }

        }
        //If the version number of the feat jar is higher than that of the main version number, put it first. If it is not higher than that of the main version number, put it behind
        for (Map.Entry<String, List<JarVersionInfo>> entry : collect.entrySet()) {
            // The bucket's first record alone decides the position of the whole bucket; records
            // inside the bucket keep their natural order.
            JarVersionInfo featJV = entry.getValue().get(0);
            int index = 0;
            for (int i = 0; i < sortedList.size(); i++) {
                JarVersionInfo baseJV = sortedList.get(i);
                long l = compareToBaseVersion(featJV, baseJV);
                index = i;
                if (l < 0) {
                    index++;
                } else {
                    break;
                }
            }
            // If the walk never stops, index ends at the last position and is raised past it, so a
            // feat bucket lower than everything is appended. An empty base list takes the bucket
            // at index 0.
            sortedList.addAll(index, entry.getValue());
        }
    }

    /**
     * 获取安全升级字典
     * */
    public static Map<String, String> getPseudoUpgrade() {
        // Returns the live dictionary object itself, not a copy. After initJarMetaData loads a
        // dictionary, this is the new HashMap, and changes made through this reference affect the
        // gate and the mapping in parse.
        return SECURITY_UPGRADE_DICT;
    }

    /**
     * Loads the four name tables from a properties file when the file's modification time differs
     * from the cached one. A missing file only logs a warning and keeps the current tables. An
     * absent or empty key keeps its table, while a present key replaces its table wholesale rather
     * than merging into it.
     */
    public static void initJarMetaData(String filePath) {
            Path path = Paths.get(filePath);

            if (!Files.exists(path)) {
                log.warn("e10-allinone-tools_version.properties is not found :{}",filePath);
                return;
            }

            long lastModified;
            try {
                // An unchanged file returns here without touching the tables. Edits after a load
                // are picked up only when the file's modification time moves.
                lastModified = Files.getLastModifiedTime(path).toMillis();
                CachedFile cached = cache.get(filePath);
                if (cached != null && cached.lastModified == lastModified) {
                    return;
                }

            } catch (IOException e) {
                e.printStackTrace();
                // If the time cannot be read, the current time is used instead, so this call goes
                // on to load the file and caches that value as its stamp.
                lastModified = System.currentTimeMillis();
            }


        Properties properties = new Properties();
        // try-with-resources closes the stream even if loading throws. Properties.load with an
        // InputStream reads ISO 8859-1, so other characters need unicode escapes.
        try (InputStream inputStream = new FileInputStream(filePath)) {
            properties.load(inputStream);
            // 1、安全升级序列
            if (!properties.containsKey("security_upgrade_dict")) {
                log.warn("not find security_upgrade_dict use default SECURITY_UPGRADE_DICT");
            }
            String fakeConvertValue = properties.getProperty("security_upgrade_dict");
            // The format is "mapped=file" pairs separated by commas, stored reversed so the right
            // side becomes the key. "commons-io-2.7.jar=commons-io-2.14.0.x.jar" makes
            // "commons-io-2.14.0.x.jar" map to "commons-io-2.7.jar". Items without exactly one "="
            // are logged and skipped, and both sides are trimmed.
            if (fakeConvertValue != null && !fakeConvertValue.isEmpty()) {
                Map<String, String> dict = new HashMap<>();
                for(String item : fakeConvertValue.trim().split(",")){
                    String[] split = item.split("=");
                    if(split.length==2){
                        dict.put(split[1].trim(), split[0].trim());
                    }else{
                        log.warn("security_upgrade_dict 项格式错误: {}", item);
                    }
                }
                // The new map replaces the default table completely. Default entries not repeated
                // in the file no longer count as dictionary keys.
                SECURITY_UPGRADE_DICT = dict;
            }

            // 2、配置文件编写的jar包正则
            if (!properties.containsKey("jar_full_name_regexes")) {
                log.warn("not find jar_full_name_regexes use default JAR_FULL_NAME_REGEXES");
            }
            String jarFullNameRegexes = properties.getProperty("jar_full_name_regexes");

            if (jarFullNameRegexes != null && !jarFullNameRegexes.isEmpty()) {
                // Comma-separated regexes, each trimmed. A regex that itself contains a comma
                // cannot be written in this format.
                JAR_FULL_NAME_REGEXES = Arrays.stream(jarFullNameRegexes.split(",")).map(String::trim).collect(Collectors.toList());
            }

            // 3、配置文件编写的jar包白名单
            if (!properties.containsKey("jar_exclude_files")) {
                log.warn("not find jar_exclude_files use default JAR_EXCLUDE_FILES");
            }
            String jarExcludeFiles = properties.getProperty("jar_exclude_files");

            if (jarExcludeFiles != null && !jarExcludeFiles.isEmpty()) {
                // Comma-separated Ant patterns that replace the defaults. The same list drives
                // both doFilter and getSpecialJarName.
                JAR_EXCLUDE_FILES = Arrays.stream(jarExcludeFiles.split(",")).map(String::trim).collect(Collectors.toList());
            }


            // 4、配置文件编写的jar包正则替换
            if (!properties.containsKey("regular_replace_name_map")) {
                log.warn("not find regular_replace_name_map use default FAKE_CONVERT_MAP");
            }
            String regularReplaceName = properties.getProperty("regular_replace_name_map");
            if (regularReplaceName != null && !regularReplaceName.isEmpty()) {
                Map<String, String> dict = new HashMap<>();
                for(String item : regularReplaceName.trim().split(",")){
                    String[] split = item.split("=");
                    if(split.length==2){
                        // Same "a=b" item format as the dictionary but not reversed: the left side
                        // is the regex and the right side the replacement. The pairs are held in a
                        // HashMap, so removeEnv applies them in hash order rather than file order.
                        dict.put(split[0].trim(), split[1].trim());
                    }else{
                        log.warn("regular_replace_name_map 项格式错误: {}", item);
                    }
                }
                REGULAR_REPLACE_NAME_MAP = dict;
            }

                // Update cache
                CachedFile newCache = new CachedFile();
                // The cache stamp is written only after all four keys were handled, so a failure
                // above leaves the old stamp and the next call tries again.
                newCache.lastModified = lastModified;
                cache.put(filePath, newCache);

        } catch (IOException e) {
            log.error("读取安全升级序列失败: {}", e.getMessage());
            // An IOException can only come from opening or loading the file, which happens before
            // any table is replaced. The tables therefore stay as they were, and callers get an
            // unchecked exception.
            throw new RuntimeException(e);
        }

    }


    /**
     * Ant-style include and exclude test on a path; a result of true means the path is kept.
     */
    public static class FilterUtils {
        /**
         * An empty include list lets every path through the include stage; otherwise a path must
         * match at least one include pattern. Any matching exclude pattern then rejects it. With
         * no includes, "rxjava-1.3.8.jar" hits "rxjava-1.*.jar" and returns false, while
         * "commons-io-2.7.jar" returns true.
         */
        public static boolean doFilter(String path, Collection<String> includes, Collection<String> excludes) {
            boolean include = includes.isEmpty();
            AntPathMatcher matcher = new AntPathMatcher();
            // 避免其它系统盘符带来干扰
            if (Util.isWin()) {
                // On Windows, the first word followed by a colon, such as a drive prefix "C:", is
                // removed, so patterns need not mention the drive.
                path = path.replaceFirst("\\w+[:]", "");
            }
            // 优先包含模式
            for (String includePattern : includes) {
                // AntPathMatcher splits on "/" by default, so "*" stays inside one path segment,
                // and a bare file name is matched as a single segment.
                if (matcher.match(includePattern, path)) {
                    include = true;
                    // 包含模式优先, 若匹配包含模式剔除后续判断
                    break;
                }
            }

            if (!include) {
                return false;
            }
            // 排除模式
            for (String excludePattern: excludes) {
                if (matcher.match(excludePattern, path)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Helper that creates a mutable ArrayList prefilled with the given items.
     */
    public static class ListUtils {
        public static List newArrayList(Object... parameterArr) {
            // An anonymous ArrayList subclass filled in its instance initializer. It is a raw
            // type, so element types are not checked.
            return new ArrayList() {
                {
                    addAll(Arrays.asList(parameterArr));
                }
            };
        }
    }

    /**
     * Helpers that build maps from alternating key and value arguments.
     */
    public static class MapUtils {
        private static final int TWO = 2;

        /**
         * Despite its name, this returns a LinkedHashMap, so iteration follows argument order. A
         * repeated key takes the later value but keeps its first position. No arguments give an
         * empty mutable map, and an odd count throws IllegalArgumentException.
         */
        public static Map newHashMap(Object... parameterArr) {
            if (parameterArr == null || parameterArr.length == 0) {
                return new LinkedHashMap(16);
            }
            if (parameterArr.length % TWO == 1) {
                throw new IllegalArgumentException("parameter length is illegal!");
            }
            Map map = new LinkedHashMap(parameterArr.length);
            for (int i = 0; i < parameterArr.length; i++) {
                // i is advanced once here and once by the loop header, so each pass consumes one
                // key and one value.
                Object key = parameterArr[i++];
                Object value = parameterArr[i];
                map.put(key, value);
            }
            return map;
        }

        /**
         * The map is sorted by the keys' natural ordering, so all keys must be mutually
         * comparable. No arguments give Collections.emptyMap(), which is immutable, unlike the
         * empty result of newHashMap.
         */
        public static Map newTreeMap(Object... parameterArr) {
            if (parameterArr == null || parameterArr.length == 0) {
                return Collections.emptyMap();
            }
            if (parameterArr.length % TWO == 1) {
                throw new IllegalArgumentException("parameter length is illegal!");
            }
            Map map = new TreeMap();
            for (int i = 0; i < parameterArr.length; i++) {
                Object key = parameterArr[i++];
                Object value = parameterArr[i];
                map.put(key, value);
            }
            return map;
        }
    }

}
