/*
 * Serializable holder of strings describing a host's OS and JDK and the names, paths and command
 * of its download, jar, native library, delete and libstdc files; Lombok generates accessors,
 * constructors and a builder.
 */
package weaver.monitor.rule.common.response;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-args constructor takes all thirteen fields in declaration order, so reordering fields
 * changes its signature.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class SapDriverSysInfo implements Serializable {

    private String name;
    private String osinfo;
    private String jdkInfo;
    private String downloadFileName;
    private String downloadFilePath;
    private String jarName;
    private String jarPath;
    private String dllFileName;
    private String dllPath;
    private String delFileName;
    private String delFilePath;
    private String libstdcFilePath;
    private String libstdcFileCMD;
}
