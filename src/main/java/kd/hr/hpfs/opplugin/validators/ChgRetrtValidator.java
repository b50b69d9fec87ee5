/*
 * Checks each selected change log before a retry and adds a row-numbered error for each log that
 * fails. A row must be an hpfs_chglog entity with consumer, transactionstatus and params
 * properties, and its status must be one of the allowed retry values. Rows in status "4" also need
 * a distributed lock, keyed by bill source and bill id, that can be taken at once. If that lock is
 * held, or the key cannot be built, the row is rejected. getDLockKey builds the key from
 * billsource and billid, and falls back to the bill data serialized in params.
 */
package kd.hr.hpfs.opplugin.validators;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizInfo;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgParam;

public class ChgRetrtValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(ChgRetrtValidator.class);

    //允许重试的事务执行状态
    List<String> canBeRetryStatus = Arrays.asList("0", "-1", "3", "4");

    @Override
    public void validate() {
        // Row numbers in the messages are 1-based, so dataEntities[0] is reported as row 1.
        for (int index = 0; index < dataEntities.length; ++index) {
            DynamicObject logDy = dataEntities[index].getDataEntity();
            if (!this.fieldValidate(logDy)) {
                this.addErrorMessage(dataEntities[index], String.format(Locale.ROOT,
                        ResManager.loadKDString("选中的第%s行日志数据异常，请联系管理员处理。", "ChgRetrtValidator_0",
                                "hr-hpfs-opplugin"),
                        index + 1));
                LOGGER.warn(MessageFormat.format("EntityType error or field lost: {0}", logDy.toString()));
            } else if (!canBeRetryStatus.contains(logDy.getString("transactionstatus"))) {
                this.addErrorMessage(dataEntities[index], String.format(Locale.ROOT,
                        ResManager.loadKDString("选中的第%s行日志对应的事务执行状态不允许重试。", "ChgRetrtValidator_1",
                                "hr-hpfs-opplugin"),
                        index + 1));
                LOGGER.warn(MessageFormat.format("The current transaction status does not support retry: {0}", logDy.toString()));
            } else if (HRStringUtils.equals("4", logDy.getString("transactionstatus"))) {
                try {
                    String dlockKey = getDLockKey(logDy);
                    LOGGER.info("ChgRetrtValidator#validate dlockKey is {}", dlockKey);
                    // The lock is closed when this block ends, so tryLock only tests whether
                    // another holder has it right now; an exception while creating or trying the
                    // lock is treated as the lock being held.
                    try (DLock dLock = DLock.create(dlockKey);) {
                        boolean getLock = dLock.tryLock();
                        if (!getLock) {
                            this.addErrorMessage(dataEntities[index], String.format(Locale.ROOT,
                                    ResManager.loadKDString("选中的第%s行事务分布式锁未释放，请稍后再试。", "ChgRetrtValidator_2",
                                            "hr-hpfs-opplugin"),
                                    index + 1));
                        }
                    } catch (Exception lockException) {
                        this.addErrorMessage(dataEntities[index], String.format(Locale.ROOT,
                                ResManager.loadKDString("选中的第%s行事务分布式锁未释放，请稍后再试。", "ChgRetrtValidator_2",
                                        "hr-hpfs-opplugin"),
                                index + 1));
                    }
                } catch (Exception ex) {
                    // Reached only when getDLockKey fails, for example on unreadable params JSON
                    // or an empty bizInfoList, because lock errors are caught by the inner
                    // handler.
                    LOGGER.error("ChgRetrtValidator#getDLockKey exception", ex);
                    this.addErrorMessage(dataEntities[index], String.format(Locale.ROOT,
                            ResManager.loadKDString("选中的第%s行日志数据解析异常，请检查该日志数据的请求参数。", "ChgRetrtValidator_3",
                                    "hr-hpfs-opplugin"),
                            index + 1));
                }
            }
        }
    }

    private boolean fieldValidate(DynamicObject chgLog) {
        IDataEntityType entityType = chgLog.getDataEntityType();
        // Checks the entity name and the three required properties; any other entity type, or a
        // missing property, fails the row.
        if (!entityType.getName().equals("hpfs_chglog") ||
                !entityType.getProperties().containsKey("consumer") ||
                !entityType.getProperties().containsKey("transactionstatus") ||
                !entityType.getProperties().containsKey("params")) {
            return false;
        }
        return true;
    }

    private String getDLockKey(DynamicObject chgLog) throws IOException {
        Object billSourceObj = chgLog.get("billsource");
        String billSource = null;
        // billsource may be a referenced object, whose number is used, or a plain value, used
        // through toString.
        if (Objects.nonNull(billSourceObj)) {
            billSource = billSourceObj instanceof DynamicObject ? ((DynamicObject) billSourceObj).getString("number") : billSourceObj.toString();
        }

        long billId = chgLog.getLong("billid");

        // With source "hom_interntoformalbill" and bill id 1001 the key is
        // "hom_interntoformalbill_1001"; an empty source or a bill id of 0 or less switches to the
        // params fallback.
        if (billSource != null && billSource.length() > 0 && billId > 0) {
            return String.join("_", billSource, String.valueOf(billId));
        } else {
            // params must be JSON with a billdata entry that holds a PerChgParam, and only the
            // first bizinfo supplies the source and id. A parse failure or an empty list throws
            // back to validate.
            Map<String, Object> mqParam = SerializationUtils.fromJsonString(chgLog.getString("params"), Map.class);
            PerChgParam perChgParam = SerializationUtils
                    .fromJsonString(HRJSONUtils.toString(mqParam.get("billdata")), PerChgParam.class);
            PerChgBizInfo bizInfo = perChgParam.getBizInfoList().get(0);
            return String.join("_", bizInfo.getBillSource(), String.valueOf(bizInfo.getBillId()));
        }
    }
}
