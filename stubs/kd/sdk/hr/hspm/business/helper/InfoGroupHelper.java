// Stand-in for the person-file application's info group helper: answers from the templates put into it.
package kd.sdk.hr.hspm.business.helper;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class InfoGroupHelper {

    private static final Set<String> SINGLE_ROW_TPLS = ConcurrentHashMap.newKeySet();

    public static void addSingleRowTpl(String entityNumber) {
        SINGLE_ROW_TPLS.add(entityNumber);
    }

    public static boolean isSingleRowTpl(String entityNumber) {
        return SINGLE_ROW_TPLS.contains(entityNumber);
    }
}
