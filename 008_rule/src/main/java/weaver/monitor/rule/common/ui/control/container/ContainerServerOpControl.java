/*
 * Serves two POST operations on container servers through the ContainerServerOpService singleton:
 * one changes the port of a named server, and the other lists all container servers. Each result
 * is wrapped with HttpResponse.createInstance, and unmatched operations return null.
 */
package weaver.monitor.rule.common.ui.control.container;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.container.ContainerServerOpService;

public class ContainerServerOpControl extends BaseControl{

	private ContainerServerOpService containerServerOpService = ContainerServerOpService.getInstance();

	@Override
	public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
		if ("updateServerContainerPort.json".equals(operation)) {
			String serverName = (String) requestBody.get("serverName");
			// port is cast straight to String, so the client must send it as text; a JSON number
			// here fails the cast with ClassCastException.
			String port = (String) requestBody.get("port");
			return HttpResponse.createInstance(containerServerOpService.updateContainerPort(serverName, port));
		}

		else if ("getALlContainerServer.json".equals(operation)) {
			return HttpResponse.createInstance(containerServerOpService.getALlContainerServer());
		}

		return null;
	}
}
