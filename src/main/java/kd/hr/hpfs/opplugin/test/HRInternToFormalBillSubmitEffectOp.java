/*
 * Turns each bill in the operation into a person change request and publishes it to a message
 * queue once the operation transaction ends. endOperationTransaction reloads the bills by primary
 * key with a fixed field list, and effect builds a PerChgParam that holds one PerChgBizInfo for
 * that bill. The bizinfo takes its ids from the bill, and its old person, employee and employment
 * ids from the ermanfile record returned by the hspm service. Its dataRow lists the ids of the
 * person's current-version records in several hrpi entities, and sendMQMessage then sends the
 * whole payload as JSON.
 */
package kd.hr.hpfs.opplugin.test;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizInfo;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgParam;

public class HRInternToFormalBillSubmitEffectOp extends HRDataBaseOp {

    private static final String HDM_REG_PERCHG_RESULT_QUEUE = "hdm_reg_perchg_result_queue";

    private static final String HPFS_PERCHG_QUEUE = "hpfs_perchg_queue";

    private static final String HOM_INTERNTOFORMALBILL = "hom_interntoformalbill";

    private static final HRBaseServiceHelper HR_BASE_SERVICE_HELPER = new HRBaseServiceHelper(HOM_INTERNTOFORMALBILL);

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

        DynamicObject[] originBills = e.getDataEntities();
        // Primary keys of all bills in the operation, used as the "in" filter for the reload
        // below.
        List<Object> pkS = Arrays.stream(originBills).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        String fields = "id,billno,effectdate,ermanfile,affaction";
        QFilter qFilter = new QFilter("id", "in", pkS);
        // Reloads only the listed fields, including affaction and ermanfile references, and handles
        // every returned bill.
        DynamicObject[] billObjs = HR_BASE_SERVICE_HELPER.query(fields, new QFilter[]{qFilter});
        for (DynamicObject billObj : billObjs) {
            effect(billObj);
        }
    }

    /**
     * Each call publishes its own message, so three bills produce three messages, each with a
     * single-entry bizInfoList.
     */
    public void effect(DynamicObject billObj) {
        Long billId = billObj.getLong("id");
        PerChgParam perChgParam = new PerChgParam();
        // The app id and the user id 1 are fixed; neither comes from the bill or from the current
        // user.
        perChgParam.setAppId("hprd");
        perChgParam.setUserId(1L);
        List<PerChgBizInfo> bizInfoList = new ArrayList<>();
        PerChgBizInfo perChgBizInfo = new PerChgBizInfo();
        perChgBizInfo.setActionId(billObj.getLong("affaction.id"));
        perChgBizInfo.setBillId(billId);
        perChgBizInfo.setBillNo(billObj.getString("billno"));
        perChgBizInfo.setBillSource(HOM_INTERNTOFORMALBILL);
        // The service result is cast to a map and read by the keys person_id, employee_id,
        // cmpemp_id and depemp_id; each value is cast to Long, so any other numeric type there
        // throws ClassCastException.
        Map<String, Object> erManFile = (Map) HRMServiceHelper.invokeHRService("hspm", "IHSPMService", "getErmanfile", new Object[]{
                billObj.getLong("ermanfile.id")
        });

        perChgBizInfo.setOldPersonId((Long) erManFile.get("person_id"));
        perChgBizInfo.setOldEmployeeId((Long) erManFile.get("employee_id"));
        perChgBizInfo.setOldComempId((Long) erManFile.get("cmpemp_id"));
        perChgBizInfo.setOldDepempId((Long) erManFile.get("depemp_id"));
        perChgBizInfo.setBsed(billObj.getDate("effectdate"));


        // Maps an entity number to the ids of its rows in this change, e.g.
        // {hom_interntoformalbill:[bill id], hrpi_percre:[], hrpi_pereduexp:[id1, id2],
        // hrpi_pernontsprop:[id]}.
        Map<String, List<Long>> dataRow = new HashMap<>();

        // Every hrpi lookup below shares these two filters: rows of the ermanfile's person whose
        // iscurrentversion is "1".
        QFilter personQFilter = new QFilter("person", "=", erManFile.get("person_id"));
        QFilter isCurrentQFilter = new QFilter("iscurrentversion", "=", "1");

        dataRow.put(HOM_INTERNTOFORMALBILL, Collections.singletonList(billObj.getLong("id")));

        DynamicObject manageScope = new HRBaseServiceHelper("hrpi_managingscope").queryOne(new QFilter[]{personQFilter, isCurrentQFilter});

        DynamicObject percre = new HRBaseServiceHelper("hrpi_percre").queryOne(new QFilter[]{personQFilter, isCurrentQFilter});
        // A person with no current percre puts an empty list, as for pereduexp. The same holds for
        // pernontsprop below.
        dataRow.put("hrpi_percre", percre == null ? Collections.emptyList() : Collections.singletonList((Long) percre.get("id")));

        //工作日历资料
        DynamicObject workcalenrel = new HRBaseServiceHelper("hrpi_workcalenrel").queryOne(new QFilter[]{personQFilter, isCurrentQFilter});

        //用工关系
        DynamicObject laborrelrecord = new HRBaseServiceHelper("hrpi_laborrelrecord").queryOne(new QFilter[]{personQFilter, isCurrentQFilter});

        //学历教育经历
        DynamicObject[] perEduExps = new HRBaseServiceHelper("hrpi_pereduexp").query(new QFilter[]{personQFilter, isCurrentQFilter});

        List<Long> perEduExpIds = new ArrayList<>();
        // A person can have several education records, so all current ones are added; if there are
        // none, the list stays empty.
        if (perEduExps.length > 0) {
            for (DynamicObject dy : perEduExps) {
                perEduExpIds.add(dy.getLong("id"));
            }
        }
        dataRow.put("hrpi_pereduexp", perEduExpIds);

        DynamicObject pernontsprop = new HRBaseServiceHelper("hrpi_pernontsprop").queryOne(new QFilter[]{personQFilter, isCurrentQFilter});
        dataRow.put("hrpi_pernontsprop", pernontsprop == null ? Collections.emptyList() : Collections.singletonList((Long) pernontsprop.get("id")));

        perChgBizInfo.setDataRow(dataRow);
        bizInfoList.add(perChgBizInfo);

        perChgParam.setBizInfoList(bizInfoList);
        perChgParam.setResultCallBackQueue("htm_perchg_result_queue");

        // The message body is {"operatetype":1020,"billdata":<PerChgParam>} as one JSON string.
        Map<String, Object> params = new HashMap<>();
        params.put("operatetype", 1020);
        params.put("billdata", perChgParam);
        sendMQMessage(JSONObject.toJSONString(params));
    }

    private void sendMQMessage(String params) {
        // The publisher targets hpfs_perchg_queue under "hr" and is closed in finally, even when
        // publish throws.
        MessagePublisher pub = MQFactory.get().createSimplePublisher("hr", HPFS_PERCHG_QUEUE);
        try {
            pub.publish(params);
        } finally {
            pub.close();
        }
    }
}
