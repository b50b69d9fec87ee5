/*
 * Queues change logs for another run. A validator screens which selected logs may retry, and the
 * listed fields are loaded with each log. Inside the transaction every log is set to status "3"
 * and saved. After the transaction the retry schedule is dispatched once if any log holds "3";
 * otherwise only an info line is logged.
 */
package kd.hr.hpfs.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hpfs.business.perchg.common.ChgLogHelper;
import kd.hr.hpfs.business.service.schedule.ScheduleExecutor;
import kd.hr.hpfs.opplugin.validators.ChgRetrtValidator;

public class ChgRetryOp extends HRDataBaseOp {

    private static final Log LOGGER = LogFactory.getLog(ChgRetryOp.class);

    //数据重试调度任务ID
    private static final String RETRY_SCHEDULE_ID = "2J/7B32Z0WGS";

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new ChgRetrtValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        evt.getFieldKeys().add("transactionstatus");
        evt.getFieldKeys().add("consumer");
        evt.getFieldKeys().add("params");
        evt.getFieldKeys().add("billid");
        evt.getFieldKeys().add("billsource");
        evt.getFieldKeys().add("appid");
        evt.getFieldKeys().add("chgrecord");
        evt.getFieldKeys().add("event");
        evt.getFieldKeys().add("errorlog");
        evt.getFieldKeys().add("rtparams");
        evt.getFieldKeys().add("transactionstatus");
        evt.getFieldKeys().add("consumeexetime");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs evt) {
        super.beginOperationTransaction(evt);

        DynamicObject[] chgLogs =  evt.getDataEntities();

        // The status "3" written here is the marker that afterExecuteOperationTransaction tests
        // before it dispatches the retry schedule.
        for(DynamicObject chgLog : chgLogs) {
            chgLog.set("transactionstatus", "3");
        }
        ChgLogHelper.save(chgLogs);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs evt) {
        DynamicObject[] chgLogs =  evt.getDataEntities();

        // One dispatch covers all logs: the loop returns on the first log with status "3", so two
        // such logs still start the schedule only once.
        for(DynamicObject chgLog : chgLogs) {
            if(chgLog.getString("transactionstatus").equals("3")) {
                ScheduleExecutor.dispatch(RETRY_SCHEDULE_ID);
                return ;
            }
        }

        LOGGER.info("No-chgLog-need-to-retry.");
    }
}
