/*
 * Runnable with no extra members, implemented by the config listener that the job submits.
 */
package weaver.monitor.robot.e10.listener;

public interface ListeningTask extends Runnable {
}
