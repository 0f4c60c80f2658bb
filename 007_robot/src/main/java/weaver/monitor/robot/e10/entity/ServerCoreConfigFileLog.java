/*
 * Lombok bean for one change to a configuration file on a machine: its id, file name and path,
 * changed lines, change type, contents and time.
 */
package weaver.monitor.robot.e10.entity;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ServerCoreConfigFileLog {
    String id;
    String fileName;
    String machineId;
    String filePath;
    String lineNums;
    String changeType;
    String changeContents;
    Date changeTime;
}
