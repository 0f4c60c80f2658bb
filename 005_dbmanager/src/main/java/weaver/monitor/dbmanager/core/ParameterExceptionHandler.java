/*
 * Handles picocli argument parse errors. It prints the message through ConsoleOutput, then writes
 * the failing command's usage to System.err, and returns 2 as the exit code.
 */
package weaver.monitor.dbmanager.core;

import picocli.CommandLine;

import weaver.monitor.dbmanager.util.log.ConsoleOutput;

public class ParameterExceptionHandler implements CommandLine.IParameterExceptionHandler {

    @Override
    public int handleParseException(CommandLine.ParameterException e, String[] strings) throws Exception {
        CommandLine cmd = e.getCommandLine();

        ConsoleOutput.println("参数错误: " + e.getMessage());
        ConsoleOutput.println("");
        // 输出详细的使用帮助信息
        cmd.usage(System.err);  //全部命令的使用信息

        return 2;
    }
}
