/*
 * Empty lazily created singleton: the holder class builds the one instance on the first
 * getInstance call.
 */
package weaver.monitor.rule.common.base.helper;

public class ParseNginxConfHelper {

    private ParseNginxConfHelper(){}

    private static class ParseNginxConfHelperHolder{
        private static final ParseNginxConfHelper HOLDER = new ParseNginxConfHelper();
    }

    public static ParseNginxConfHelper getInstance(){
        return ParseNginxConfHelperHolder.HOLDER;
    }


}
