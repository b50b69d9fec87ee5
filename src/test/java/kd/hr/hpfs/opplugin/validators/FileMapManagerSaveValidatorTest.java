/*
 * Tests the save validator of field-mapping configs by building mappings whose bill groups and
 * candidate groups map to person info groups and fields, saving them through OperationExample.run
 * and comparing the messages. Each case covers one conflict: an info group used by two bill
 * groups, a source field loaded in two groups, a person field written from both sides, or an info
 * group mapped from both sides unless one side is a single-row template.
 */
package kd.hr.hpfs.opplugin.validators;

import static kd.hr.hpfs.example.OperationExample.row;
import static kd.hr.hpfs.example.OperationExample.rows;
import static kd.hr.hpfs.example.OperationExample.run;
import static kd.hr.hpfs.example.OperationExample.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hpfs.opplugin.fieldmap.FileMapManagerSaveOp;
import kd.sdk.hr.hspm.business.helper.InfoGroupHelper;

class FileMapManagerSaveValidatorTest {

    /**
     * Constant entity objects and fields; their names appear in the expected messages.
     */
    private static final DynamicObject EDUCATION = row("entityobject", "id", 11L, "name", "教育信息", "number", "hrpi_pereduexp");

    private static final DynamicObject WORK = row("entityobject", "id", 12L, "name", "工作经历", "number", "hrpi_perwork");

    private static final DynamicObject NAME = row("field", "id", 21L, "name", "姓名");

    private static final DynamicObject DATE = row("field", "id", 22L, "name", "日期");

    /**
     * A bill-side group with source n_extinfo_fields, its person info group and its field rows.
     */
    private static DynamicObject billGroup(String group, DynamicObject target, DynamicObject... fields) {
        return row("entryentity", "sourceentry", "n_extinfo_fields", "billinfogroup", group, "targetentity", target,
                "subentryentity", rows(fields));
    }

    /**
     * The source field's name is the text 字段 followed by the tag, the form the messages show, as
     * in 字段t1(t1).
     */
    private static DynamicObject billField(String tag, DynamicObject target, boolean load, boolean write) {
        return row("subentryentity", "sourcefield", "字段" + tag, "sourcefieldtag", tag, "targetfieldnew", target,
                "loadpersoninfo", load, "writepersoninfo", write);
    }

    /**
     * A candidate-side group with one field row whose write flag is always set.
     */
    private static DynamicObject candidateGroup(String source, DynamicObject target, DynamicObject field) {
        return row("entryentity_c", "sourceentity_c", row("entityobject", "name", source), "targetentity_c", target,
                "subentryentity_c", rows(row("subentryentity_c", "targetfieldnew_c", field, "writepersoninfo_c", true)));
    }

    /**
     * Saves one mapping and returns its messages, or an empty list when it passed and was stored.
     */
    private static List<String> save(DynamicObjectCollection billGroups, DynamicObjectCollection candidateGroups) {
        DynamicObject mapping = row("hpfs_filemapmanager", "entryentity", billGroups, "entryentity_c", candidateGroups);
        return run(new FileMapManagerSaveOp(), true, mapping).getOrDefault(mapping, Collections.emptyList());
    }

    @Test
    void savesACleanMappingWithNoMessage() {
        // Loading and writing NAME into EDUCATION on the bill side and writing DATE into WORK on
        // the candidate side share nothing, so the mapping passes and is stored with its one bill
        // group.
        DynamicObject mapping = row("hpfs_filemapmanager", "entryentity", rows(billGroup("A", EDUCATION, billField("t1", NAME, true, true))),
                "entryentity_c", rows(candidateGroup("候选人", WORK, DATE)));

        assertTrue(run(new FileMapManagerSaveOp(), true, mapping).isEmpty());
        assertEquals(1, stored(mapping).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void rejectsOneInfoGroupMappedFromTwoBillGroups() {
        // Only one message, naming the first group A and the shared info group's name.
        assertEquals(Collections.singletonList("单据信息分组“A”，人员信息组“教育信息”不能相同，请调整后再试。"),
                save(rows(billGroup("A", EDUCATION), billGroup("B", EDUCATION)), rows()));
    }

    @Test
    void rejectsASourceFieldLoadedInTwoGroupsButNotTwiceInOne() {
        // Tag t1 is loaded in group A and in group B, which gives the one message; tag t2 loaded
        // twice inside group A gives none, and only the start of the message is checked.
        List<String> messages = save(rows(billGroup("A", EDUCATION, billField("t1", NAME, true, false),
                        billField("t2", NAME, true, false), billField("t2", DATE, true, false)),
                billGroup("B", WORK, billField("t1", DATE, true, false))), rows());

        assertEquals(1, messages.size());
        assertTrue(messages.get(0).startsWith("单据字段“字段t1(t1)”不能同时加载两个人员信息字段，该字段已在人员信息组“"), messages.get(0));
    }

    @Test
    void rejectsAPersonFieldWrittenFromTheBillAndTheCandidate() {
        // NAME is written by bill field t1 and by the candidate group, so the message names that
        // candidate group.
        assertEquals(Collections.singletonList("人员信息字段“姓名”已在单据信息组/候选人信息组“候选人”中启用了“回写人员信息”，无法同时由两个不同的单据字段回写，请调整后再试。"),
                save(rows(billGroup("A", EDUCATION, billField("t1", NAME, false, true))), rows(candidateGroup("候选人", WORK, NAME))));
    }

    @Test
    void rejectsAnInfoGroupWrittenFromBothSidesUnlessItIsASingleRowTemplate() {
        // Both sides map EDUCATION with writing on while the written fields differ, so only the
        // info-group check fires.
        assertEquals(Collections.singletonList("人员信息组“教育信息”不能同时与单据和候选人建立映射关系，请修改后再试。"),
                save(rows(billGroup("A", EDUCATION, billField("t1", NAME, false, true))), rows(candidateGroup("候选人", EDUCATION, DATE))));

        // The same name on the other side, but a single-row template on one side is left out.
        DynamicObject singleRow = row("entityobject", "id", 13L, "name", "证件信息", "number", "hrpi_singlerow");
        DynamicObject sameName = row("entityobject", "id", 14L, "name", "证件信息", "number", "hrpi_percard");
        // hrpi_singlerow is registered as a single-row template; each save then pairs it with the
        // same-named hrpi_percard, once on each side, and both pass.
        InfoGroupHelper.addSingleRowTpl("hrpi_singlerow");
        assertEquals(Collections.emptyList(),
                save(rows(billGroup("A", singleRow, billField("t1", NAME, false, true))), rows(candidateGroup("候选人", sameName, DATE))));
        assertEquals(Collections.emptyList(),
                save(rows(billGroup("A", sameName, billField("t1", NAME, false, true))), rows(candidateGroup("候选人", singleRow, DATE))));
    }
}
