/*
 * Provides jar-file helpers for rule packages. unzipSource extracts a directory from the jars of a
 * cluster's latest rule version into a target folder, one directory level or the whole tree.
 * editJarFile changes one properties entry inside a jar by calling readJarFile to copy the entry
 * out, PropUtil to edit that copy, and replaceFile to rebuild the jar around it, in that order.
 * traverseURL returns streams for SQL scripts in the jar holding this class that are not yet
 * recorded in a log table, and records each one it returns. The remaining methods compare and
 * deduplicate jar file names by their name without the version.
 */
package weaver.monitor.rule.common.util;

import cn.hutool.core.comparator.VersionComparator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.apache.commons.io.FileUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.zeroturnaround.zip.ZipUtil;

import weaver.monitor.core.RuleClusterInfo;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.log.Logger;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * jar文件处理工具类
 */
public class JarUtils {

  private static final Logger logger = Logger.getLogger(JarUtils.class);
  /**
   * Looked up through SpringContextUtil once, when the class is initialized; only traverseURL uses
   * it.
   */
  private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);


  /**
   * 从最新版本规则的jar包中解压指定目录（递归）到目标目录，一般适用于资源文件目录的解压
   *
   * @param clusterId 集群ID
   * @param sourceDir jar包中的资源文件夹路径
   * @param targetDir 目标文件夹
   * @return true false
   */
  public static boolean unzipSource(String clusterId, String sourceDir, String targetDir) {
    // Defaults to extracting the whole subtree.
    return unzipSource(clusterId, sourceDir, targetDir, true);
  }

  /**
   * @param clusterId 集群ID
   * @param sourceDir jar包中的资源文件夹路径 可以以 / 开头 或者结束
   * @param targetDir 目标文件夹
   * @param recurse 是否递归 false是不递归，true是递归
   * @return true false
   */
  public static boolean unzipSource(String clusterId, String sourceDir, String targetDir,
      boolean recurse) {

    // Blank arguments return false before any lookup or disk access.
    if (org.apache.commons.lang3.StringUtils.isBlank(clusterId)
        || org.apache.commons.lang3.StringUtils.isBlank(sourceDir)
        || org.apache.commons.lang3.StringUtils.isBlank(targetDir)) {
      return false;
    }

    // Only one leading and one trailing slash are stripped, so "/static/" becomes "static" and
    // matches jar entry names, which have no leading slash.
    if (sourceDir.startsWith("/")) {
      sourceDir = sourceDir.substring(1); // 去除第一个/
    }

    if (sourceDir.endsWith("/")) {
      sourceDir = sourceDir.substring(0, sourceDir.length() - 1); // 去除最后一个/
    }

    try {
      RuleClusterInfo info = RuleRecorder.getInstance().getLatestRule(clusterId);

      if (info == null) {
        return false;
      }

      String rulePath = info.getRulePath(); // rulepath

      // Only .jar files directly inside rulePath are scanned, because the last argument turns off
      // recursion into subfolders.
      Collection<File> jars = FileUtils.listFiles(new File(rulePath), new String[]{"jar"}, false);
      if (jars == null || jars.size() == 0) {
        return false;
      }

      // Becomes true once any jar holding sourceDir has been fully walked, and stays false if no
      // jar holds it.
      boolean end = false;

      for (File jarFile : jars) {
        // Jars for which ZipUtil reports no entry named sourceDir are skipped entirely.
        if (ZipUtil.containsEntry(jarFile, sourceDir)) {
          JarFile jar = null;
          File desFile = null;
          JarEntry entry = null;
          try {
            jar = new JarFile(jarFile);
            Enumeration <JarEntry> entrys = jar.entries();
            while(entrys.hasMoreElements()) {
              entry = entrys.nextElement();
              String entryName = entry.getName();
              // The "/" suffix keeps a sibling such as "static2/x" from matching sourceDir
              // "static".
              if (entryName.equals(sourceDir) || entryName.startsWith(sourceDir + "/")) {
                boolean valid = recurse; // 是否递归 如果递归的话 那直接就是true 只有不递归 才需要校验是否在某一层级
                if (!valid) {
                  // With sourceDir "conf", "conf/a.properties" has no "/" from index 5 on and is
                  // accepted, while "conf/sub/b.txt" and "conf/sub/" have one at index 8 and are
                  // rejected.
                  valid = entryName.indexOf("/",sourceDir.length() + 1) == -1; //不是递归的话  看有多少层 如果选中状态的话 后面无 / 可以直接解压出来
                }

                if (valid) {
                  // Canonical paths resolve ".." and links, so an entry that would land outside
                  // targetDir is skipped without error.
                  if (!isInsideDir(new File(targetDir), new File(targetDir, entryName))) {
                    continue;
                  }
                  if (entry.isDirectory()) {
                    desFile = new File(targetDir, entryName);
                    if (!desFile.isDirectory()) {
                      desFile.mkdirs();
                    }
                  } else {
                    desFile = new File(targetDir, entryName);
                    if (!desFile.getParentFile().exists()) {
                      desFile.getParentFile().mkdirs();
                    }

                    // Existing files are overwritten, so a later jar in the loop can replace files
                    // written from an earlier one.
                    FileUtils.copyInputStreamToFile(jar.getInputStream(entry), desFile);
                  }
                }

              }
            }

            end = true;
          } finally {
            if (jar != null) {
              try {
                jar.close();
              } catch (IOException e) {
              }
            }

          }
        }
      }

      return end;
    } catch (Throwable t) {
      // On any failure the method returns false, and files already extracted stay on disk.
      logger.error("unzipSource error", t);
    }

    return false;
  }

  /**
   * 修改jar包中 .properties 文件的配置
   *
   * @param jarFullPath jar包绝对路径
   * @param destPath jar包中 .properties 的文件路径
   * @param paramMap 需要写入的配置项
   */
  public static boolean editJarFile(String jarFullPath, String destPath,
      Map <String, String> paramMap) {
    boolean success = false;
    try {
      // The entry is copied next to the jar, and that copy is what gets edited and written back.
      String sourceFullPath = readJarFile(jarFullPath, destPath);
      success = PropUtil.putSafeProperties(sourceFullPath, paramMap);
      // The jar is left untouched when the properties edit reports failure.
      if (!success) {
        logger.error("修改配置文件失败！");
        return success;
      }
      replaceFile(jarFullPath, sourceFullPath, destPath);
      success = true;
    } catch (Exception e) {
      logger.error("editJarFile error", e);
    }
    return success;
  }

  /**
   * 替换文件
   *
   * @param sourcePath 临时文件绝对路径
   * @param jarPath 文件绝对路径
   * @param destPath jar包中构件 .properties 的文件路径
   *
   */
  public static void replaceFile(String jarPath, String sourcePath, String destPath)
      throws IOException {
    // The result keeps the leading separator: "/opt/lib/app.jar" gives "/app", so the next line
    // builds "/opt/lib/app_cp.jar".
    String jarName = jarPath.substring(jarPath.lastIndexOf(File.separator), jarPath.lastIndexOf("."));

    File file = new File(jarPath);
    File destFile = new File(jarPath.substring(0, jarPath.lastIndexOf(File.separator)) + jarName + "_cp.jar");
    // The original is moved aside and the rebuilt jar is then written at the original path; the
    // result of renameTo is not checked.
    file.renameTo(destFile);

    JarFile jarFile = null;
    InputStream in = null;
    JarOutputStream out = null;
    try {
      jarFile = new JarFile(destFile);
      out = new JarOutputStream(new FileOutputStream(file));
      Enumeration <JarEntry> enumeration = jarFile.entries();
      while (enumeration.hasMoreElements()) {
        JarEntry jarEntry = enumeration.nextElement();
        InputStream in_ = null;
        try {
          String jarEntryName = jarEntry.getName();
          if (jarEntryName.endsWith("application-pro.properties")) {
          }
          // The old copy of destPath is dropped here so that the entry appears only once, appended
          // with the new content after the loop.
          if (destPath.equals(jarEntryName)) {
            continue;
          }
          in_ = jarFile.getInputStream(jarEntry);
          JarEntry outEntry = new JarEntry(jarEntry);
          // The new data is compressed again, so the stored compressed size is cleared to let
          // JarOutputStream compute it instead of checking against the old value.
          outEntry.setCompressedSize(-1);
          out.putNextEntry(outEntry);
          copyFile(in_, out);

        } finally {
          if (in_ != null) {
            try {
              in_.close();
            } catch (IOException e) {
            }
          }
        }
      }
      JarEntry jarEntry = new JarEntry(destPath);
      out.putNextEntry(jarEntry);
      in = new FileInputStream(new File(sourcePath));
      copyFile(in, out);
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
        }
      }
      if (out != null) {
        try {
          out.close();
        } catch (IOException e) {
        }
      }
      if (jarFile != null) {
        try {
          jarFile.close();
        } catch (IOException e) {
        }
      }
    }
    // The "_cp" backup is removed only when no exception was thrown above.
    destFile.delete();
  }

  /**
   * 遍历jar包中的sql文件，返回该sql文件流集合
   *
   * @param path sql文件在jar包中的路径
   *
   * @return 返回该sql文件流集合
   */
  public static List <InputStream> traverseURL(String path) {
    // 查询已经执行过远端升级的脚本
    List <Map <String, Object>> sqlUpgradeLogInfoMaps = jdbcTemplate
        .queryForList("select * from i18n_sqlupgradeloginfo where delete_type = 0");
    // Holds the names of scripts already logged with delete_type 0; the map values are unused.
    Map <String, String> executedScripts = new HashMap <>();
    for (Map <String, Object> map : sqlUpgradeLogInfoMaps) {
      executedScripts.put((String) map.get("scriptname"), "0");
    }
    //升级前准备
    Date date = new Date();
    // Each script logged in this call gets the same day string, such as "yyyy-MM-dd".
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    String create_time = format.format(date);
    List <InputStream> rs = new ArrayList <>();
    JarFile jarFile;
    try {
      // For a class loaded from a jar, getFile() yields text like "file:/x/app.jar!/weaver/...",
      // and the two splits leave "/x/app.jar".
      jarFile = new JarFile(
          JarUtils.class.getResource("").getFile().split("file:")[1].split("!")[0]);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    try {
    Enumeration <JarEntry> entrys = jarFile.entries();
    String dir = path.substring(0, path.lastIndexOf("/") + 1);
    String p = path.replace(dir, "");
    while (entrys.hasMoreElements()) {
      JarEntry jar = entrys.nextElement();
      String name = jar.getName();
      //判断在jar包中的位置和文件名
      if (!executedScripts.containsKey(name)) {
        if (name.startsWith(dir) && StringUtils.isMatch(name.replace(dir, ""), p)) {
          String scriptName = name;
          try {
            // The script is logged as executed before its stream is returned. If the insert fails,
            // the script is skipped.
            jdbcTemplate.update(
                "insert into i18n_sqlupgradeloginfo (create_time,scriptname,delete_type) values(?,?,0) ",
                create_time, scriptName);
          } catch (Exception e) {
            logger.error("traverseURL insert error", e);
            continue;
          }
          // The stream is opened through the class loader by entry name, not from jarFile, so it
          // stays readable after jarFile is closed below; callers must close each stream.
          rs.add(JarUtils.class.getClassLoader().getResourceAsStream(name));
        }
      }
    }
    } finally {
      try {
        jarFile.close();
      } catch (IOException e) {
      }
    }
    return rs;
  }


  /**
   * 将jar包中指定文件复制到jar包所在目录
   *
   * @param jarFullPath 所指定的jar包绝对路径
   * @param destPath jar包中构件 .properties 的文件的路径
   *
   * @return 复制出的文件路径
   */
  public static String readJarFile(String jarFullPath, String destPath) throws IOException {
    File file = new File(destPath);
    String fileName = file.getName();

    File jarFileTmp = new File(jarFullPath);
    // "conf/app.properties" inside "/opt/lib/x.jar" is written to "/opt/lib/app.properties",
    // overwriting any file of that name.
    String tmpFilePath = jarFileTmp.getParent() + File.separator + fileName;
    try (JarFile jarFile = new JarFile(jarFileTmp)) {
      JarEntry jarEntry = jarFile.getJarEntry(destPath);
      try (InputStream input = jarFile.getInputStream(jarEntry);
          FileOutputStream out = new FileOutputStream(tmpFilePath)) {
        copyFile(input, out);
      }
    }
    return tmpFilePath;
  }

  private static boolean isInsideDir(File baseDir, File file) throws IOException {
    String base = baseDir.getCanonicalPath();
    String path = file.getCanonicalPath();
    // The separator suffix keeps "/data/out2" from counting as inside "/data/out".
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    return path.equals(base) || path.startsWith(prefix);
  }

  /**
   * Copies until read returns -1 and closes neither stream; each call allocates a 2 MiB buffer.
   */
  public static void copyFile(InputStream in, OutputStream out) throws IOException {
    int length = 2097152;
    byte buffer[] = new byte[length];
    int len = 0;
    while ((len = in.read(buffer)) > -1) {
      out.write(buffer, 0, len);
    }
  }

  /**
   * 解析jar包简单name. 如：fastjson-1.2.36.jar，那么返回fastjson
   *
   * @param jarName jar文件名称
   */
  public static String parseSimpleName(String jarName) {
    // "fastjson-1.2.36.jar" loses ".jar" to give "fastjson-1.2.36", then everything from the last
    // "-", giving "fastjson"; "spring-core-5.3.jar" gives "spring-core".
    if (!jarName.contains(".")) {
      return jarName;
    }
    final String nameWithoutExtension = jarName.substring(0, jarName.lastIndexOf("."));
    if (!nameWithoutExtension.contains("-")) {
      return nameWithoutExtension;
    }
    return nameWithoutExtension.substring(0, nameWithoutExtension.lastIndexOf("-"));
  }

  /**
   * 判断sdk1是否和sdk2是否是同一个，先判断1和2是否相同，然后比较去掉版本号后的名称
   *
   * @param sdk1 sdk1
   * @param sdk2 sdk2
   *
   * @return 是否相同
   */
  public static boolean isSameSdk(String sdk1, String sdk2) {
    if (sdk1.equals(sdk2)) {
      return true;
    } else {
      // Unequal names without a dot throw instead of returning false.
      if (sdk1.contains(".") && sdk2.contains(".")) {
        String sdkNoVersion1 = parseSimpleName(sdk1);
        String sdkNoVersion2 = parseSimpleName(sdk2);
        // A name such as "-1.0.jar" reduces to "" and throws rather than matching another empty
        // name.
        if (sdkNoVersion1.trim().equals("") || sdkNoVersion2.trim().equals("")) {
          throw new RuntimeException("Jar包版本判断异常2:" + sdk1 + "/" + sdk2);
        }

        return sdkNoVersion1.equals(sdkNoVersion2);
      } else {
        throw new RuntimeException("Jar包版本判断异常1:" + sdk1 + "/" + sdk2);
      }
    }
  }

  /**
   * 去重jar包
   *
   * @param tmpSdkJars jar包列表
   *
   * @return 去重后jar包列表
   */
  public static List <String> removeDuplicateJars(List <String> tmpSdkJars) {
    final Map <String, String> jarVersions = new java.util.HashMap <>();
    tmpSdkJars.forEach(jar -> {
      try {
        final String jarName = JarUtils.parseSimpleName(jar);
        // When the name is already mapped, the full file name that VersionComparator ranks higher
        // is kept; computeIfAbsent then adds first occurrences.
        jarVersions.computeIfPresent(jarName, (name, oldVersion) -> {
          if (VersionComparator.INSTANCE.compare(jar, oldVersion) > 0) {
            return jar;
          }
          return oldVersion;
        });
        jarVersions.computeIfAbsent(jarName, name -> jar);
      } catch (Exception e) {
        // A jar whose processing throws is printed and left out of the result.
        e.printStackTrace();
      }
    });
    // The result follows HashMap iteration order, not the input order.
    return new ArrayList(jarVersions.values());
  }


}
