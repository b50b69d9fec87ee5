// Stand-in for the platform's call into other HR applications: serves only hspm's getErmanfile.
package kd.hr.hbp.business.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class HRMServiceHelper {

    /** The person files that getErmanfile reads. */
    public static final String ERMANFILE = "hspm_ermanfile";

    /**
     * Any other application, service or method throws here, while the platform's helper calls
     * whichever named service of the named application it is given.
     */
    public static Object invokeHRService(String appId, String serviceName, String methodName, Object[] args) {
        if (!"hspm".equals(appId) || !"IHSPMService".equals(serviceName) || !"getErmanfile".equals(methodName)) {
            throw new UnsupportedOperationException(appId + "." + serviceName + "." + methodName);
        }
        DynamicObject file = new HRBaseServiceHelper(ERMANFILE).queryOne(new QFilter[]{new QFilter("id", "=", args[0])});
        Map<String, Object> result = new HashMap<>();
        for (String reference : new String[]{"person", "employee", "cmpemp", "depemp"}) {
            result.put(reference + "_id", file.get(reference + ".id"));
        }
        return result;
    }
}
