/*
 * Plain data holder with a getter and setter per field and no logic; the tests read it from the
 * published JSON under the field names, such as billId, oldPersonId and dataRow.
 */
package kd.sdk.hr.hpfs.business.perchg.bizentity;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * One bill of a person-change request: the bill, the person's ids before the change, the effective
 * date and, per entity number, the ids of the rows that the change carries.
 */
public class PerChgBizInfo {

    /**
     * For the intern-to-formal bill the tests expect the id of the bill's affaction row.
     */
    private Long actionId;

    private Long billId;

    private String billNo;

    private String billSource;

    /**
     * The four old ids come from the person, employee, cmpemp and depemp referenced by the bill's
     * ermanfile.
     */
    private Long oldPersonId;

    private Long oldEmployeeId;

    private Long oldComempId;

    private Long oldDepempId;

    /**
     * The bill's effectdate in the tests.
     */
    private Date bsed;

    /**
     * For the intern-to-formal bill the tests expect the bill's entity mapped to the bill's own
     * id, and each hrpi info entity mapped to its current-version row ids for the person, with an
     * empty list rather than a missing key when there are none.
     */
    private Map<String, List<Long>> dataRow;

    public Long getActionId() {
        return actionId;
    }

    public void setActionId(Long actionId) {
        this.actionId = actionId;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillSource() {
        return billSource;
    }

    public void setBillSource(String billSource) {
        this.billSource = billSource;
    }

    public Long getOldPersonId() {
        return oldPersonId;
    }

    public void setOldPersonId(Long oldPersonId) {
        this.oldPersonId = oldPersonId;
    }

    public Long getOldEmployeeId() {
        return oldEmployeeId;
    }

    public void setOldEmployeeId(Long oldEmployeeId) {
        this.oldEmployeeId = oldEmployeeId;
    }

    public Long getOldComempId() {
        return oldComempId;
    }

    public void setOldComempId(Long oldComempId) {
        this.oldComempId = oldComempId;
    }

    public Long getOldDepempId() {
        return oldDepempId;
    }

    public void setOldDepempId(Long oldDepempId) {
        this.oldDepempId = oldDepempId;
    }

    public Date getBsed() {
        return bsed;
    }

    public void setBsed(Date bsed) {
        this.bsed = bsed;
    }

    public Map<String, List<Long>> getDataRow() {
        return dataRow;
    }

    public void setDataRow(Map<String, List<Long>> dataRow) {
        this.dataRow = dataRow;
    }
}
