// Stand-in for the platform's JSON helper: hands on to fastjson.
package kd.hr.hbp.common.util;

import com.alibaba.fastjson.JSON;

public class HRJSONUtils {

    public static String toString(Object value) {
        return JSON.toJSONString(value);
    }
}
