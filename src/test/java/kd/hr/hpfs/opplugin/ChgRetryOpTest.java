/*
 * Tests the change-log retry plug-in through OperationExample.run: which statuses and rows it
 * rejects, with messages numbered by row position, what status it stores for retried logs, and
 * that it dispatches one schedule per run. Status-4 logs are also checked against the distributed
 * lock of their bill, named from the bill entity and bill id or, without a bill source, from the
 * log's params.
 */
package kd.hr.hpfs.opplugin;

import static kd.hr.hpfs.example.OperationExample.chgLog;
import static kd.hr.hpfs.example.OperationExample.internToFormalBill;
import static kd.hr.hpfs.example.OperationExample.lastMessage;
import static kd.hr.hpfs.example.OperationExample.row;
import static kd.hr.hpfs.example.OperationExample.run;
import static kd.hr.hpfs.example.OperationExample.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.schedule.ScheduleService;
import kd.hr.hpfs.opplugin.test.HRInternToFormalBillSubmitEffectOp;

class ChgRetryOpTest {

    private static final String BILL = "hom_interntoformalbill";

    /**
     * Row numbers in the messages are the 1-based positions of the rows passed to run.
     */
    private static final String LOCKED = "选中的第%s行事务分布式锁未释放，请稍后再试。";

    private static String status(DynamicObject log) {
        return stored(log).getString("transactionstatus");
    }

    /**
     * Matches the one-message list that run returns for a rejected row.
     */
    private static List<String> message(String text, int row) {
        return Collections.singletonList(String.format(text, row));
    }

    @Test
    void storesRetriedLogsAsThreeAndDispatchesTheScheduleOnce() {
        // The dispatch log is shared across tests, so only entries added after this point are
        // compared.
        List<String> dispatched = ScheduleService.getDispatched();
        int before = dispatched.size();
        DynamicObject zero = chgLog("0", BILL, 1L, null);
        DynamicObject failed = chgLog("-1", BILL, 2L, null);

        // Status 0 and -1 may both be retried: no message, both stored as 3, and a single dispatch
        // of the one expected schedule id for the two rows.
        assertEquals(Collections.emptyMap(), run(new ChgRetryOp(), false, zero, failed));
        assertEquals("3", status(zero));
        assertEquals("3", status(failed));
        assertEquals(Collections.singletonList("2J/7B32Z0WGS"), dispatched.subList(before, dispatched.size()));
    }

    @Test
    void rejectsAStatusThatMayNotBeRetriedAndThenDispatchesNothing() {
        int before = ScheduleService.getDispatched().size();
        DynamicObject running = chgLog("2", BILL, 3L, null);

        // Status 2 is rejected at row 1, its stored status stays 2 and nothing is dispatched.
        assertEquals(message("选中的第%s行日志对应的事务执行状态不允许重试。", 1), run(new ChgRetryOp(), false, running).get(running));
        assertEquals("2", status(running));
        assertEquals(before, ScheduleService.getDispatched().size());
    }

    @Test
    void rejectsRowsOfAnotherEntityOrWithoutAField() {
        // otherEntity has the right fields under another entity name; noParams is an hpfs_chglog
        // row whose type lacks params altogether. They sit at positions 2 and 3, after one valid
        // log.
        DynamicObject otherEntity = row("hpfs_otherlog", "consumer", "hpfs", "transactionstatus", "0", "params", null);
        DynamicObject noParams = row("hpfs_chglog", "consumer", "hpfs", "transactionstatus", "0");

        Map<DynamicObject, List<String>> messages = run(new ChgRetryOp(), false, chgLog("0", BILL, 4L, null), otherEntity, noParams);
        assertEquals(message("选中的第%s行日志数据异常，请联系管理员处理。", 2), messages.get(otherEntity));
        assertEquals(message("选中的第%s行日志数据异常，请联系管理员处理。", 3), messages.get(noParams));
    }

    @Test
    void retriesStatusFourOnlyWhenTheBillLockIsFree() {
        // The lock for bill 5 is held for the whole run; try-with-resources releases it
        // afterwards.
        try (DLock held = DLock.create(BILL + "_5")) {
            held.tryLock();
            DynamicObject locked = chgLog("4", BILL, 5L, null);
            DynamicObject free = chgLog("4", BILL, 6L, null);

            // Only the log whose bill lock is held is rejected and stays 4; the other is stored as
            // 3.
            Map<DynamicObject, List<String>> messages = run(new ChgRetryOp(), false, locked, free);
            assertEquals(message(LOCKED, 1), messages.get(locked));
            assertNull(messages.get(free));
            assertEquals("4", status(locked));
            assertEquals("3", status(free));
        }
    }

    @Test
    void takesTheLockKeyFromTheParamsWithoutABillSource() {
        DynamicObject bill = internToFormalBill(1);
        run(new HRInternToFormalBillSubmitEffectOp(), false, bill);
        // Neither log has a bill source, so the plug-in reads the lock key from params: text that
        // does not parse gives the parse message at row 1, while the published message for this
        // bill resolves to the lock held below and is refused at row 2.
        DynamicObject unparsable = chgLog("4", null, 0L, "not a message");
        DynamicObject published = chgLog("4", null, 0L, lastMessage("hpfs_perchg_queue"));

        try (DLock held = DLock.create(BILL + "_" + bill.getPkValue())) {
            held.tryLock();
            Map<DynamicObject, List<String>> messages = run(new ChgRetryOp(), false, unparsable, published);
            assertEquals(message("选中的第%s行日志数据解析异常，请检查该日志数据的请求参数。", 1), messages.get(unparsable));
            assertEquals(message(LOCKED, 2), messages.get(published));
        }
    }
}
