package weaver.monitor.rule.common.cluster;

public class SyncServerIdService {
}
