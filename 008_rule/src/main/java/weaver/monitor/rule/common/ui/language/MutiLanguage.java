/*
 * Loads the cn, tw and en text tables and an examine table from classpath properties files, once,
 * when the singleton is first requested, and then serves lookups from them. Each language file
 * maps numeric keys to text, and the cn text is also indexed back to its number. A cn string is
 * translated by finding its number and reading the same number from another language's table. All
 * three maps are static and are filled only by the constructor.
 */
package weaver.monitor.rule.common.ui.language;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import weaver.monitor.log.Logger;

/**
 * 加载语言的配置
 *
 */
public class MutiLanguage {
    protected final Logger logger = Logger.getLogger(this.getClass());
    /**
     * Language name to a map of number to text.
     */
    private static Map<String, Map<Integer, String>> mutiLanguageContainer = new HashMap<String, Map<Integer, String>>();
    /**
     * Id to a map of text to number, built from the examine file.
     */
    private static Map<String, Map<String, Integer>> examineContainer = new HashMap<String, Map<String, Integer>>();
    /**
     * Cn text to its number; if two keys share the same cn text, the last one visited wins.
     */
    private static Map<String, Integer> mutiLanguageIndexContainer = new HashMap<String, Integer>();

    /**
     * The JVM initializes the holder class on the first getInstance call, so construction happens
     * once and lazily.
     */
    private static class MutiLanguageHolder{
        private static final MutiLanguage instance = new MutiLanguage();
    }

    public static MutiLanguage getInstance(){
        return MutiLanguageHolder.instance;
    }

    private MutiLanguage(){
        this.init();
    }

    private void init(){
        String[] lnames = new String[]{"cn","tw","en"};
        for(String lname:lnames){
            // Only the cn pass fills the reverse index.
            boolean flag = "cn".equals(lname);
            InputStream in = this.getClass().getResourceAsStream("/language/"+lname+".properties");
            Properties properties = new Properties();
            try {
                properties.load(new InputStreamReader(in, "utf-8"));
            } catch (IOException e) {
                this.logger.error("load MutiLanguage properties error", e);
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    this.logger.error("close MutiLanguage properties error", e);
                }
            }
            Set<Object> set = properties.keySet();
            Map<Integer,String> mutiLanguage = new HashMap<Integer,String>();
            for(Object obj : set){
                String key = (String)obj;
                String value = properties.getProperty(key);
                // Every key must be a plain integer, otherwise parseInt throws
                // NumberFormatException and construction fails.
                int index = Integer.parseInt(key);
                mutiLanguage.put(index, value);
                if(flag)
                    mutiLanguageIndexContainer.put(value, index);
            }
            mutiLanguageContainer.put(lname, mutiLanguage);
        }

        InputStream in = this.getClass().getResourceAsStream("/language/examination/examine.properties");
        Properties properties = new Properties();
        try {
            properties.load(new InputStreamReader(in, "utf-8"));
        } catch (IOException e) {
            this.logger.error("load examine properties error", e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                this.logger.error("close examine properties error", e);
            }
        }
        Set<Object> set = properties.keySet();
        for(Object obj : set){
            String key = (String)obj;
            String value = properties.getProperty(key);
            // A key "a_3" gives id "a" and index 3; any parts after the second are ignored.
            String[] keys = key.split("_");
            String id = keys[0];
            int index = Integer.parseInt(keys[1]);

            Map<String,Integer> examineMap = examineContainer.get(id);
            if(examineMap==null){
                examineMap = new HashMap<String,Integer>();
                examineContainer.put(id, examineMap);
            }
            examineMap.put(value, index);
        }
    }

    public String get(String lname,int index){
        // The lname must be one of cn, tw or en; a missing number yields null.
        return mutiLanguageContainer.get(lname).get(index);
    }

    public String get(String lname, String cnValue){
    	if(lname == "cn") return cnValue;
		if(mutiLanguageIndexContainer==null || mutiLanguageIndexContainer.isEmpty())
			return cnValue;
		// If cn has 12=X, get("en","X") returns en entry 12; unknown text is returned unchanged.
		Integer index = mutiLanguageIndexContainer.get(cnValue);
		if(index==null)
			return cnValue;
		return get(lname,index);
    }

    /**
     * Returns the stored map itself, or null for an unknown id.
     */
    public Map<String, Integer> getExamineMap(String id){
        return examineContainer.get(id);
    }
}
