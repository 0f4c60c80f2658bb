package weaver.monitor.rule.bus;

/**
 * State of an application server as a bus rule reports it (OperatorService.getCurrentState).
 */
public class BusResponse {
}
