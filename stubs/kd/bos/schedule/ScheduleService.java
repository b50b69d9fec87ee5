// Stand-in for the platform's scheduler: records and logs each schedule that is asked to run now.
package kd.bos.schedule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ScheduleService {

    private static final Log LOGGER = LogFactory.getLog(ScheduleService.class);

    private static final List<String> DISPATCHED = new ArrayList<>();

    public static void runNow(String scheduleId) {
        DISPATCHED.add(scheduleId);
        LOGGER.info("Schedule {} dispatched.", scheduleId);
    }

    /** The schedule ids dispatched so far, oldest first. */
    public static List<String> getDispatched() {
        return DISPATCHED;
    }
}
