/*
 * Reads and sets the interface language: hookLanguage.json returns the language type from the
 * shared MutiLanguageService, and hookSetLanguage.json stores the posted lname in the HTTP
 * session.
 */
package weaver.monitor.rule.common.ui.control;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.language.MutiLanguageService;

public class languageControl extends BaseControl {

    private final static MutiLanguageService mutiLanguageService = MutiLanguageService.getInstance();
    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
        if ("hookLanguage.json".equals(operation)) {
            return HttpResponse.createInstance(mutiLanguageService.getLanguageType());
        }
        if ("hookSetLanguage.json".equals(operation)) {
            String lname=(String) requestBody.get("lname");
            // getSession(true) creates a session when none exists; a missing lname stores null,
            // which the servlet API treats as removing the attribute.
            request.getSession(true).setAttribute("lname",lname);
            return HttpResponse.createInstance(true);
        }
        return null;
    }
}
