/*
 * Groups what a client reports about itself: one environment description and a list of per-service
 * descriptions, each held by reference with no copying or null checks.
 */
package weaver.monitor.upgrade.domain;

import java.util.List;

/**
 * 客户端收集到的信息
 */
public class CustomerInfoVO {
	private EnvInfoVO envInfo;
	private List<ServiceInfoVO> serviceInfos;

	public EnvInfoVO getEnvInfo() {
		return envInfo;
	}

	public void setEnvInfo(EnvInfoVO envInfo) {
		this.envInfo = envInfo;
	}

	public List<ServiceInfoVO> getServiceInfos() {
		return serviceInfos;
	}

	public void setServiceInfos(List<ServiceInfoVO> serviceInfos) {
		this.serviceInfos = serviceInfos;
	}
}
