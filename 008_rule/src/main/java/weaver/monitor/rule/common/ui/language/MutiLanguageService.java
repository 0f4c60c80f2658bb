package weaver.monitor.rule.common.ui.language;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen languages: the ones MutiLanguage can load (a /language/&lt;lname&gt;.properties on the
 * class path), in the order cn, tw, en.
 */
public class MutiLanguageService {

    private static final String[] LANGUAGES = {"cn", "tw", "en"};

    private static class Holder {
        private static final MutiLanguageService INSTANCE = new MutiLanguageService();
    }

    public static MutiLanguageService getInstance() {
        return Holder.INSTANCE;
    }

    private MutiLanguageService() {
    }

    public List<String> getLanguageType() {
        List<String> types = new ArrayList<>();
        for (String lname : LANGUAGES) {
            if (MutiLanguageService.class.getResource("/language/" + lname + ".properties") != null) {
                types.add(lname);
            }
        }
        return types;
    }
}
