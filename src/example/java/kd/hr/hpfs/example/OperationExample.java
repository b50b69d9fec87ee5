/*
 * Drives an HR operation plug-in outside the platform: run collects the plug-in's validators,
 * checks every row, then fires the transaction events with only the rows that drew no message,
 * saving those rows when asked. The row helpers build in-memory rows whose entity type is made
 * from the given property names, and saved, chgLog and internToFormalBill also store them so they
 * carry ids for later lookups. main and the tests share one store, message queue, lock service,
 * dispatch log and app cache, so data left by one step, such as a published bill message, is read
 * back by a later one.
 */
package kd.hr.hpfs.example;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.DynamicObjectType;
import kd.bos.dlock.DLock;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.mq.MQFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.ScheduleService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hpfs.opplugin.ChgRetryOp;
import kd.hr.hpfs.opplugin.config.DevParamConfigSaveOp;
import kd.hr.hpfs.opplugin.fieldmap.FileMapManagerSaveOp;
import kd.hr.hpfs.opplugin.test.HRInternToFormalBillSubmitEffectOp;

/**
 * Does the platform's part: fires an operation plug-in's events in the platform's order on some
 * rows. main makes its own data, runs the four operations and prints what they produced.
 */
public class OperationExample {

    /**
     * Writes UTF-8 straight to standard output with auto-flush, so the Chinese validator messages
     * print intact whatever the default charset is and appear as soon as println returns.
     */
    private static final PrintWriter OUT = new PrintWriter(
            new OutputStreamWriter(new FileOutputStream(FileDescriptor.out), StandardCharsets.UTF_8), true);

    /**
     * Runs the operation on the rows and returns each rejected row's messages. Rows with a message
     * are left out of the events after validation; the rows are stored only for a save.
     */
    public static Map<DynamicObject, List<String>> run(HRDataBaseOp op, boolean save, DynamicObject... rows) {
        op.onPreparePropertys(new PreparePropertysEventArgs());
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
        // The plug-in adds its validators to this args object, and the loop below runs them in the
        // order they were added.
        op.onAddValidators(addValidators);
        // One wrapper per row, in the order of rows; every validator gets this same array, and its
        // messages are read back per wrapper and keyed by the row it wraps.
        ExtendedDataEntity[] dataEntities = Arrays.stream(rows).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        // Keyed by the row object; a row enters when it first draws a message, and a row rejected
        // by several validators collects all their messages in validator order.
        Map<DynamicObject, List<String>> messages = new LinkedHashMap<>();
        for (AbstractValidator validator : addValidators.getValidators()) {
            validator.setDataEntities(dataEntities);
            validator.validate();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                for (String message : validator.getMessages(dataEntity)) {
                    // Each message is printed as it is found, followed by the row's values on an
                    // indented line.
                    OUT.println(message + "\n    row: " + dataEntity.getDataEntity());
                    messages.computeIfAbsent(dataEntity.getDataEntity(), key -> new ArrayList<>()).add(message);
                }
            }
        }
        // Rows with at least one message are dropped and the rest keep their order: for rows a, b,
        // c with only b rejected, the events get {a, c}. If every row is rejected the events still
        // fire, with an empty array.
        DynamicObject[] passed = Arrays.stream(rows).filter(row -> !messages.containsKey(row)).toArray(DynamicObject[]::new);
        op.beforeExecuteOperationTransaction(new BeforeOperationArgs(passed));
        op.beginOperationTransaction(new BeginOperationTransactionArgs(passed));
        // Saving happens between the begin and end events, with one save call per row and a helper
        // for that row's own entity name, so rows of different entities can be passed together.
        if (save) {
            for (DynamicObject row : passed) {
                new HRBaseServiceHelper(row.getDataEntityType().getName()).save(new DynamicObject[]{row});
            }
        }
        op.endOperationTransaction(new EndOperationTransactionArgs(passed));
        op.afterExecuteOperationTransaction(new AfterOperationArgs(passed));
        // An empty map means every row passed; rows that passed never appear as keys.
        return messages;
    }

    /** A row of the entity whose properties are the names given, each followed by its value. */
    public static DynamicObject row(String entity, Object... namesAndValues) {
        Map<String, Object> values = new LinkedHashMap<>();
        // Names sit at even indexes and values at odd ones: row("e", "a", 1, "b", 2) gives an e
        // row with a = 1 and b = 2. An odd-length argument list throws
        // ArrayIndexOutOfBoundsException when reading the last value, and a repeated name keeps
        // its last value.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            values.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        // The type declares exactly the given names, so a property left out is absent from the
        // row, which ChgRetryOpTest uses to build a log without params.
        DynamicObject row = new DynamicObject(new DynamicObjectType(entity, values.keySet()));
        values.forEach(row::set);
        return row;
    }

    /** A row as {@link #row}, saved to the store, so that it has an id. */
    public static DynamicObject saved(String entity, Object... namesAndValues) {
        // Built first, then stored as a one-row array under its own entity name.
        DynamicObject row = row(entity, namesAndValues);
        new HRBaseServiceHelper(entity).save(new DynamicObject[]{row});
        return row;
    }

    /**
     * Keeps the given order; with no rows it is an empty collection.
     */
    public static DynamicObjectCollection rows(DynamicObject... rows) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.addAll(Arrays.asList(rows));
        return collection;
    }

    /**
     * A null bill source with bill id 0 is how main and the tests make a log whose lock key must
     * come from its params.
     */
    public static DynamicObject chgLog(String status, String billSource, long billId, String params) {
        return saved("hpfs_chglog", "consumer", "hpfs", "transactionstatus", status, "billsource", billSource,
                "billid", billId, "params", params);
    }

    /**
     * Reads the row back by primary key, so callers see what the operation stored, not only the
     * in-memory values.
     */
    public static DynamicObject stored(DynamicObject row) {
        return new HRBaseServiceHelper(row.getDataEntityType().getName())
                .queryOne(new QFilter[]{new QFilter("id", "=", row.getPkValue())});
    }

    /** A person file, its person with a current percre and pernontsprop, and the given education rows. */
    public static DynamicObject internToFormalBill(int educationRows) {
        // The person is shared by the file and by each info row below, all marked as current
        // versions, so the plug-in can find them by person.
        DynamicObject person = saved("hrpi_person", "name", "张三");
        DynamicObject file = saved(HRMServiceHelper.ERMANFILE, "person", person, "employee", saved("hrpi_employee"),
                "cmpemp", saved("hrpi_cmpemp"), "depemp", saved("hrpi_depemp"));
        saved("hrpi_percre", "person", person, "iscurrentversion", "1");
        // educationRows may be 0, which leaves the person with no education rows at all.
        for (int i = 0; i < educationRows; i++) {
            saved("hrpi_pereduexp", "person", person, "iscurrentversion", "1");
        }
        saved("hrpi_pernontsprop", "person", person, "iscurrentversion", "1");
        // The bill number is built from the person's id, so each call yields a distinct number;
        // the bill refers to the file and to a newly stored action row.
        return saved("hom_interntoformalbill", "billno", "ITF-" + person.getPkValue(), "effectdate", new Date(),
                "ermanfile", file, "affaction", saved("affaction", "name", "实习转正"));
    }

    /**
     * Takes the newest message of the named queue as a String; an empty queue makes get(-1) throw.
     */
    public static String lastMessage(String queue) {
        List<Object> messages = MQFactory.get().getQueue(queue);
        return (String) messages.get(messages.size() - 1);
    }

    public static void main(String[] args) {
        OUT.println("== 1. Intern-to-formal bill effect (HRInternToFormalBillSubmitEffectOp)");
        // The plug-in publishes to hpfs_perchg_queue; the message is kept and reused as the params
        // of the fourth log in step 2.
        run(new HRInternToFormalBillSubmitEffectOp(), false, internToFormalBill(2));
        String message = lastMessage("hpfs_perchg_queue");
        OUT.println("hpfs_perchg_queue received: " + message);

        OUT.println("\n== 2. Change-log retry (ChgRetryOp)");
        // Holds the lock named after the bill entity and bill id 4711 during the retry, so the
        // status-4 log for that bill is refused.
        DLock heldElsewhere = DLock.create("hom_interntoformalbill_4711");
        heldElsewhere.tryLock();
        // Four cases: a failed log (-1), a status-4 log whose bill lock is held, a status-2 log
        // that may not be retried, and a status-4 log with no bill source whose params are the
        // message published in step 1.
        DynamicObject[] logs = {chgLog("-1", "hom_interntoformalbill", 4710L, null),
                chgLog("4", "hom_interntoformalbill", 4711L, null), chgLog("2", "hom_interntoformalbill", 4712L, null),
                chgLog("4", null, 0L, message)};
        run(new ChgRetryOp(), false, logs);
        // Released only after run returns, so the lock was held through validation.
        heldElsewhere.close();
        for (DynamicObject log : logs) {
            OUT.println("log " + log.getPkValue() + " stored status: " + stored(log).getString("transactionstatus"));
        }
        OUT.println("schedules dispatched: " + ScheduleService.getDispatched());

        OUT.println("\n== 3. Developer parameter config save (DevParamConfigSaveOp)");
        // Three keys are cached but only the first two are saved, so the output should show two
        // evicted and the third still cached.
        IHRAppCache cache = HRAppCache.get("hpfs:DevelopParamConfig");
        List<String> keys = Arrays.asList("hpfs.retry.count", "hpfs.retry.interval", "hpfs.mq.region");
        keys.forEach(key -> cache.put(key, "cached"));
        run(new DevParamConfigSaveOp(), true, row("hpfs_devparamconfig", "businesskey", keys.get(0)),
                row("hpfs_devparamconfig", "businesskey", keys.get(1)));
        keys.forEach(key -> OUT.println(key + (cache.get(key, String.class) == null ? " evicted" : " still cached")));

        OUT.println("\n== 4. Field-mapping save (FileMapManagerSaveOp)");
        // Both entry rows of broken map to this same info group, which the validator rejects,
        // while clean maps it once; with save true only clean is stored.
        DynamicObject education = row("entityobject", "id", 1L, "name", "教育信息", "number", "hrpi_pereduexp");
        DynamicObject broken = row("hpfs_filemapmanager", "number", "broken", "entryentity", rows(
                row("entry", "sourceentry", "n_extinfo_fields", "billinfogroup", "来源信息分组1", "targetentity", education),
                row("entry", "sourceentry", "n_extinfo_fields", "billinfogroup", "来源信息分组2", "targetentity", education)));
        DynamicObject clean = row("hpfs_filemapmanager", "number", "clean", "entryentity", rows(
                row("entry", "sourceentry", "n_extinfo_fields", "billinfogroup", "来源信息分组1", "targetentity", education)));
        run(new FileMapManagerSaveOp(), true, broken, clean);
        // Lists every stored mapping; in a fresh run only clean appears.
        for (DynamicObject mapping : new HRBaseServiceHelper("hpfs_filemapmanager").query(new QFilter[0])) {
            OUT.println("saved mapping: " + mapping.getString("number"));
        }
    }
}
