package weaver.monitor.upgrade.domain;

import java.util.List;

import lombok.Data;

/**
 * One service of a version snapshot (data.serviceInfos of the exported version JSON): a single or
 * merged service with its version, and for a merged service the services it includes.
 */
@Data
public class ServiceInfoVO {
    private String serviceName;
    private String serviceType;
    private String projectName;
    private String serviceVersion;
    private List<ServiceInfoVO> includeService;
}
