/*
 * Holds fixed console text: banner lines framed by equals signs for states such as success, exit,
 * running, a missing or an already existing configuration and the start of a configuration check,
 * plus label prefixes for the system, the Ecology Resin path, the EM7 path and the Resin
 * configuration file names.
 */
package weaver.monitor.robot.e10.action.conf;

public class Console {


    /**
     * The constants have package-private access, so only classes in this conf package can read
     * them; none of them carries a line terminator.
     */
    final static String WRITE_SUCCESS = "===========================SUCCESS============================";
    final static String NOCONF        = "========================NOT FOUND CONF=========================";
    final static String RUNNING       = "========================RUNNING=========================";
    final static String START         = "==============================================================";
    final static String EXIT          = "============================EXIT==============================";
    final static String CONF_CHECK_START = "=======================CONF CHECK START=======================";
    final static String RESIN_CONF       = "Resin Conf : resin.conf";
    final static String SYSTEM           = "SYSTEM : ";
    final static String ECOLOGY_RESIN_PATH = "Ecology Resin Path : ";
    final static String EM7_PATH             = "EM7 Path : ";
    final static String ECOLOGY_RUNNING      = "Ecology Resin Is RUNNING...";
    final static String EM7_RUNNING          = "EM7 Is RUNNING...";
    final static String RESIN_PROPERTIES     = "Resin Conf : resin.properties";
    final static String CONF_ALREADY_EXISTS = "======================CONF ALREADY EXISTS=====================";
    final static String WRITE_CONF = "WRITING CONF...";
}
