/*
 * Tests what the intern-to-formal effect plug-in publishes to hpfs_perchg_queue: each message is
 * parsed with fastjson, its operatetype checked, and the first bizInfo of billdata compared with
 * the bill and with the person's stored rows built by OperationExample.internToFormalBill.
 */
package kd.hr.hpfs.opplugin.test;

import static kd.hr.hpfs.example.OperationExample.internToFormalBill;
import static kd.hr.hpfs.example.OperationExample.lastMessage;
import static kd.hr.hpfs.example.OperationExample.run;
import static kd.hr.hpfs.example.OperationExample.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MQFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class HRInternToFormalBillSubmitEffectOpTest {

    /**
     * Runs the plug-in on one bill, takes the newest queue message and returns its first bizInfo
     * after checking that operatetype is 1020.
     */
    private static JSONObject publish(DynamicObject bill) {
        run(new HRInternToFormalBillSubmitEffectOp(), false, bill);
        JSONObject message = JSON.parseObject(lastMessage("hpfs_perchg_queue"));
        assertEquals(1020, message.getIntValue("operatetype"));
        return bizInfo(message);
    }

    private static JSONObject bizInfo(JSONObject message) {
        return message.getJSONObject("billdata").getJSONArray("bizInfoList").getJSONObject(0);
    }

    /**
     * Ids, in query order, of the entity's rows for the bill's person that are marked current,
     * found through the bill's ermanfile.person.id path.
     */
    private static List<Long> currentIds(String entity, DynamicObject bill) {
        return Arrays.stream(new HRBaseServiceHelper(entity).query(new QFilter[]{
                new QFilter("person", "=", bill.get("ermanfile.person.id")), new QFilter("iscurrentversion", "=", "1")}))
                .map(row -> row.getLong("id")).collect(Collectors.toList());
    }

    @Test
    void publishesTheBillWithTheOldIdsAndTheCurrentRowsOfThePerson() {
        DynamicObject bill = internToFormalBill(2);
        // A non-current education row is added; it must not be sent, so the education list still
        // has exactly two ids.
        saved("hrpi_pereduexp", "person", bill.get("ermanfile.person"), "iscurrentversion", "0");

        JSONObject bizInfo = publish(bill);
        assertEquals(bill.getLong("id"), bizInfo.getLongValue("billId"));
        assertEquals(bill.getString("billno"), bizInfo.getString("billNo"));
        assertEquals("hom_interntoformalbill", bizInfo.getString("billSource"));
        assertEquals(bill.getLong("affaction.id"), bizInfo.getLongValue("actionId"));
        assertEquals(bill.getDate("effectdate"), bizInfo.getDate("bsed"));
        // Each pair names the ermanfile reference and the bizInfo field that must carry its id.
        for (String[] old : new String[][]{{"person", "oldPersonId"}, {"employee", "oldEmployeeId"},
                {"cmpemp", "oldComempId"}, {"depemp", "oldDepempId"}}) {
            assertEquals(bill.getLong("ermanfile." + old[0] + ".id"), bizInfo.getLongValue(old[1]));
        }
        JSONObject dataRow = bizInfo.getJSONObject("dataRow");
        // The bill's own entity maps to a one-item list holding the bill's id.
        assertEquals(Collections.singletonList(bill.getLong("id")), dataRow.getJSONArray("hom_interntoformalbill").toJavaList(Long.class));
        for (String entity : new String[]{"hrpi_percre", "hrpi_pereduexp", "hrpi_pernontsprop"}) {
            assertEquals(currentIds(entity, bill), dataRow.getJSONArray(entity).toJavaList(Long.class));
        }
        assertEquals(2, dataRow.getJSONArray("hrpi_pereduexp").size());
    }

    @Test
    void publishesEveryBillOfOneOperation() {
        DynamicObject first = internToFormalBill(1);
        DynamicObject second = internToFormalBill(1);
        List<Object> queue = MQFactory.get().getQueue("hpfs_perchg_queue");
        // The queue is shared across tests, so only messages added by this run are read; they must
        // come one per bill, in the order of the bills.
        int before = queue.size();
        run(new HRInternToFormalBillSubmitEffectOp(), false, first, second);
        assertEquals(Arrays.asList(first.getLong("id"), second.getLong("id")), queue.subList(before, queue.size()).stream()
                .map(message -> bizInfo(JSON.parseObject((String) message)).getLong("billId")).collect(Collectors.toList()));
    }

    @Test
    void sendsAnEmptyEducationListForAPersonWithoutEducation() {
        JSONObject bizInfo = publish(internToFormalBill(0));
        // The education key must be present with an empty list; a missing key would give null and
        // fail.
        assertEquals(Collections.emptyList(), bizInfo.getJSONObject("dataRow").getJSONArray("hrpi_pereduexp"));
    }
}
