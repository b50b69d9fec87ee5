package kd.hr.hpfs.business.service.schedule;

import kd.bos.schedule.ScheduleService;

/**
 * Asks the platform's scheduler to run a schedule now.
 */
public class ScheduleExecutor {

    public static void dispatch(String scheduleId) {
        ScheduleService.runNow(scheduleId);
    }
}
