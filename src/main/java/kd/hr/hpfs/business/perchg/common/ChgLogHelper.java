/*
 * Saves person-change log rows through a single helper bound to the hpfs_chglog entity and shared
 * by all callers.
 */
package kd.hr.hpfs.business.perchg.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Stores person-change logs (hpfs_chglog).
 */
public class ChgLogHelper {

    private static final HRBaseServiceHelper CHG_LOG_HELPER = new HRBaseServiceHelper("hpfs_chglog");

    public static void save(DynamicObject[] chgLogs) {
        CHG_LOG_HELPER.save(chgLogs);
    }
}
