/*
 * Holds a static list of uppercase SQL words, filled when the class is first initialised. The list
 * is public and mutable, and each call to loadPage replaces it with a new list, so references
 * taken earlier keep the old one.
 */
package com.sd.wyx.constants;

import java.util.ArrayList;
import java.util.List;

public class SqlWordConstant {

    /**
     * Entries are stored uppercase, so a plain contains check matches only uppercase input.
     */
    public static List<String> SQL_WORD;

    static {
        loadPage();
    }

    public static void loadPage(){
        // An anonymous ArrayList subclass whose instance initialiser adds the 54 words below, none
        // of them repeated.
        SQL_WORD = new ArrayList<String>(){{
            add("RANK");
            add("ASC");
            add("COMMENT");
            add("USER");
            add("ORDER");
            add("CHECK");
            add("DATE");
            add("DESC");
            add("FROM");
            add("INCREMENT");
            add("INDEX");
            add("LEVEL");
            add("MODE");
            add("NUMBER");
            add("ONLINE");
            add("OPTION");
            add("RESOURCE");
            add("ROWID");
            add("ROW");
            add("SIZE");
            add("START");
            add("TABLE");
            add("TOTAL");
            add("TO");
            add("UID");
            add("VIEW");
            add("CURRENT_TIMESTAMP");
            add("EXTERNAL");
            add("FUNCTION");
            add("KEY");
            add("LEFT");
            add("MERGE");
            add("OPEN");
            add("OUTER");
            add("PERCENT");
            add("PRECISION");
            add("READ");
            add("RIGHT");
            add("SCHEMA");
            add("TOP");
            add("PLAN");
            add("RULE");
            add("LINK");
            add("ARRAY");
            add("LIST");
            add("RN");
            add("CONTEXT");
            add("INTERVAL");
            add("REPEAT");
            add("ADMIN");
            add("CALL");
            add("VERIFY");
            add("END");
            add("DOMAIN");
        }};
    }



}
