/*
 * Checks a save of mappings between bill or candidate information groups and person information
 * groups, and adds a fatal error to the entity for each conflict found. validate runs four
 * independent checks in a fixed order. Each check reads the bill entries ("entryentity") and, in
 * two of them, the candidate entries ("entryentity_c") with their sub-rows. It groups them by a
 * target id, tag or name and reports every key seen more than once. The checks share no state and
 * do not stop one another, so a single save can collect several messages.
 */
package kd.hr.hpfs.opplugin.validators;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.common.constants.FileMapManagerConstants;
import kd.sdk.hr.hspm.business.helper.InfoGroupHelper;

/**
 * 保存操作数据校验器
 */
public class FileMapManagerSaveValidator extends AbstractValidator implements FileMapManagerConstants {

    /**
     * Returns early with no messages when there is nothing to save, so the checks below can assume
     * a non-empty array.
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (Objects.isNull(dataEntities) || dataEntities.length == 0) {
            return;
        }

        // 校验同一人员信息组不能被多个单据信息分组映射
        validExtGroup(dataEntities);
        // 校验同一单据字段不能同时加载多个人员信息字段
        validLoadPersonField(dataEntities);
        // 校验人员信息字段能否在两个单据字段中都被回写
        validWritePersonField(dataEntities);
        // 校验人员信息组不能同时与单据和候选人建立回写映射
        wrapWritePersonInfoValid(dataEntities);
    }

    /**
     * Flags each person information group that has write-back enabled from both a bill entry and a
     * candidate entry. A group counts on a side when at least one of its sub-rows has a target
     * field and the write-back flag set. Groups whose target entity is a single-row template are
     * ignored.
     */
    private void wrapWritePersonInfoValid(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObjectCollection entryEntityDys = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
            DynamicObjectCollection hcfEntryEntityDys = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity_c");

            // 排除单行模板的信息组
            List<DynamicObject> wrapEntryEntityDys = entryEntityDys.stream().filter(data -> !InfoGroupHelper.isSingleRowTpl(data.getString("targetentity.number"))).collect(Collectors.toList());
            // Candidate entries are filtered the same way as bill entries, but by their own "_c"
            // target entity number.
            List<DynamicObject> wrapHcfEntryEntityDys = hcfEntryEntityDys.stream().filter(data -> !InfoGroupHelper.isSingleRowTpl(data.getString("targetentity_c.number"))).collect(Collectors.toList());

            // 存在回写人员信息标识的单据信息组
            Set<String> infoGroups = new HashSet<>(10);
            for (DynamicObject wrapEntryEntityDy : wrapEntryEntityDys) {
                DynamicObjectCollection dynamicObjectCollection = wrapEntryEntityDy.getDynamicObjectCollection("subentryentity");
                List<DynamicObject> writePersonInfos = dynamicObjectCollection.stream().filter(data -> Objects.nonNull(data.getDynamicObject("targetfieldnew")) && data.getBoolean("writepersoninfo")).collect(Collectors.toList());
                // An entry with no qualifying write-back rows adds nothing, so its group cannot
                // take part in a conflict.
                if (CollectionUtils.isEmpty(writePersonInfos)) {
                    continue;
                }
                infoGroups.add(wrapEntryEntityDy.getString("targetentity.name"));
            }

            // 存在回写人员信息标识的候选人信息组
            Set<String> hcfInfoGroups = new HashSet<>(10);
            for (DynamicObject wrapEntryEntityDy : wrapHcfEntryEntityDys) {
                DynamicObjectCollection dynamicObjectCollection = wrapEntryEntityDy.getDynamicObjectCollection("subentryentity_c");
                List<DynamicObject> writePersonInfos = dynamicObjectCollection.stream().filter(data -> Objects.nonNull(data.getDynamicObject("targetfieldnew_c")) && data.getBoolean("writepersoninfo_c")).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(writePersonInfos)) {
                    continue;
                }
                hcfInfoGroups.add(wrapEntryEntityDy.getString("targetentity_c.name"));
            }

            List<String> allInfoGroups = Lists.newArrayListWithCapacity(10);
            allInfoGroups.addAll(infoGroups);
            allInfoGroups.addAll(hcfInfoGroups);
            // Empty names are dropped before grouping, so entries whose target entity has no name
            // are never reported.
            List<String> results = allInfoGroups.stream().filter(HRStringUtils::isNotEmpty)
                    .collect(Collectors.groupingBy(data -> data))
                    .entrySet().stream().filter(row -> row.getValue().size() > 1)
                    .map(Map.Entry::getKey).collect(Collectors.toList());

            for (String result : results) {
                String msg = String.format(Locale.ROOT, ResManager.loadKDString("人员信息组“%s”不能同时与单据和候选人建立映射关系，请修改后再试。", "FieldRelationEdit_3", "hr-hpfs-formplugin"), result);
                this.addFatalErrorMessage(dataEntity, msg);
            }
        }
    }


    /**
     * 校验人员信息字段能否在两个单据字段中都被回写
     */
    private void validWritePersonField(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObjectCollection entryEntityDys = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
            DynamicObjectCollection hcfEntryEntityDys = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity_c");

            // Maps a person field id to one name per entry, bill or candidate, that writes back to
            // it. More than one name means two different entries write the same field.
            Map<Long, List<String>> allTargetFieldIdAndNames = Maps.newHashMapWithExpectedSize(16);
            for (DynamicObject entryEntityDy : entryEntityDys) {
                DynamicObjectCollection subEntryEntityDys = entryEntityDy.getDynamicObjectCollection("subentryentity");
                // The merge function keeps the first row, so repeated rows inside one entry
                // collapse to one. Only conflicts across entries are counted. Example: field 7
                // written in bill entry X and candidate entry Y gives a list of two names and one
                // error.
                Map<Long, String> targetFieldIdAndName = subEntryEntityDys.stream().filter(data -> Objects.nonNull(data.getDynamicObject("targetfieldnew")) && data.getBoolean("writepersoninfo")).collect(Collectors.toMap(data -> data.getLong("targetfieldnew.id"), data -> data.getString("targetfieldnew.name"), (o1, o2) -> o1));
                for (Map.Entry<Long, String> targetFieldEntry : targetFieldIdAndName.entrySet()) {
                    // A missing key gets a fresh list, which is then stored, so the put is needed
                    // for the first occurrence.
                    List<String> targetFieldNames = allTargetFieldIdAndNames.getOrDefault(targetFieldEntry.getKey(), new ArrayList<>());
                    targetFieldNames.add(targetFieldEntry.getValue());
                    allTargetFieldIdAndNames.put(targetFieldEntry.getKey(), targetFieldNames);
                }
            }

            for (DynamicObject entryEntityDy : hcfEntryEntityDys) {
                DynamicObjectCollection subEntryEntityDys = entryEntityDy.getDynamicObjectCollection("subentryentity_c");
                Map<Long, String> targetFieldIdAndName = subEntryEntityDys.stream().filter(data -> Objects.nonNull(data.getDynamicObject("targetfieldnew_c")) && data.getBoolean("writepersoninfo_c")).collect(Collectors.toMap(data -> data.getLong("targetfieldnew_c.id"), data -> data.getString("targetfieldnew_c.name"), (o1, o2) -> o1));
                for (Map.Entry<Long, String> targetFieldEntry : targetFieldIdAndName.entrySet()) {
                    List<String> targetFieldNames = allTargetFieldIdAndNames.getOrDefault(targetFieldEntry.getKey(), new ArrayList<>());
                    targetFieldNames.add(targetFieldEntry.getValue());
                    allTargetFieldIdAndNames.put(targetFieldEntry.getKey(), targetFieldNames);
                }
            }

            // Covers every sub-row, whether or not it writes back, and is used only to find a
            // group name for the message. When group keys repeat, the first entry wins.
            Map<String, List<Long>> billEntityAndPersonField = entryEntityDys.stream().collect(Collectors.toMap(data -> data.getString("billinfogroup"), data -> {
                DynamicObjectCollection dynamicObjectCollection = data.getDynamicObjectCollection("subentryentity");
                return dynamicObjectCollection.stream().map(row -> row.getLong("targetfieldnew.id")).collect(Collectors.toList());
            }, (o1, o2) -> o1));
            // Candidate groups are keyed by source entity name, not by a bill group field.
            Map<String, List<Long>> hcfEntityAndPersonField = hcfEntryEntityDys.stream().collect(Collectors.toMap(data -> data.getString("sourceentity_c.name"), data -> {
                DynamicObjectCollection dynamicObjectCollection = data.getDynamicObjectCollection("subentryentity_c");
                return dynamicObjectCollection.stream().map(row -> row.getLong("targetfieldnew_c.id")).collect(Collectors.toList());
            }, (o1, o2) -> o1));

            for (Map.Entry<Long, List<String>> longListEntry : allTargetFieldIdAndNames.entrySet()) {
                if (longListEntry.getValue().size() > 1) {
                    String infoGroup = "";
                    for (Map.Entry<String, List<Long>> stringListEntry : billEntityAndPersonField.entrySet()) {
                        if (stringListEntry.getValue().contains(longListEntry.getKey())) {
                            infoGroup = stringListEntry.getKey();
                            break;
                        }
                    }

                    // Runs after the bill search and overwrites its result. When the field appears
                    // on both sides, the candidate group name is shown. When it is found on
                    // neither side, the name stays empty.
                    for (Map.Entry<String, List<Long>> stringListEntry : hcfEntityAndPersonField.entrySet()) {
                        if (stringListEntry.getValue().contains(longListEntry.getKey())) {
                            infoGroup = stringListEntry.getKey();
                            break;
                        }
                    }

                    // Only the first collected field name is shown, even when more than two
                    // entries conflict.
                    String msg = String.format(Locale.ROOT, ResManager.loadKDString("人员信息字段“%1$s”已在单据信息组/候选人信息组“%2$s”中启用了“回写人员信息”，无法同时由两个不同的单据字段回写，请调整后再试。", "FieldRelationEdit_4", "hr-hpfs-formplugin"), longListEntry.getValue().get(0), infoGroup);
                    this.addFatalErrorMessage(dataEntity, msg);
                }
            }
        }
    }

    /**
     * 校验人员信息子实体下是否存在多个【加载】的源数据实体的源字段源标识一样的
     */
    private void validLoadPersonField(ExtendedDataEntity[] dataEntities) {
        // Flags a source field tag that loads person information in two or more bill entries. Only
        // entries whose sourceentry is "n_extinfo_fields" and that have a target entity are
        // considered.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObjectCollection entryEntityDys = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
            List<DynamicObject> nExtInfoFieldsDys = entryEntityDys.stream().filter(data -> "n_extinfo_fields".equals(data.getString("sourceentry"))).filter(data -> Objects.nonNull(data.getDynamicObject("targetentity"))).collect(Collectors.toList());
            Map<String, List<DynamicObject>> allSourceFieldTagAndDy = Maps.newHashMapWithExpectedSize(16);
            for (DynamicObject nExtInfoFieldsDy : nExtInfoFieldsDys) {
                DynamicObjectCollection subEntryEntityDys = nExtInfoFieldsDy.getDynamicObjectCollection("subentryentity");
                // Rows count only with a target field and the load flag set. Duplicate tags within
                // one entry keep the first row, so a clash must come from different entries.
                Map<String, DynamicObject> sourceFieldTagAndDy = subEntryEntityDys.stream().filter(data -> Objects.nonNull(data.getDynamicObject("targetfieldnew")) && data.getBoolean("loadpersoninfo")).collect(Collectors.toMap(data -> data.getString("sourcefieldtag"), data -> data, (o1, o2) -> o1));
                for (Map.Entry<String, DynamicObject> stringDynamicObjectEntry : sourceFieldTagAndDy.entrySet()) {
                    // Same append pattern as the write-back check: take the list or a new one, add
                    // the row, and store it back.
                    List<DynamicObject> sourceFieldTagDys = allSourceFieldTagAndDy.getOrDefault(stringDynamicObjectEntry.getKey(), new ArrayList<>());
                    sourceFieldTagDys.add(stringDynamicObjectEntry.getValue());
                    allSourceFieldTagAndDy.put(stringDynamicObjectEntry.getKey(), sourceFieldTagDys);
                }
            }

            // Maps target entity names to the tags of all their sub-rows, for the message only.
            // The group shown is the first match in HashMap iteration order, which the code does
            // not fix.
            Map<String, List<String>> targetEntityAndPersonField = nExtInfoFieldsDys.stream().collect(Collectors.toMap(data -> data.getString("targetentity.name"), data -> {
                DynamicObjectCollection dynamicObjectCollection = data.getDynamicObjectCollection("subentryentity");
                return dynamicObjectCollection.stream().map(row -> row.getString("sourcefieldtag")).collect(Collectors.toList());
            }, (o1, o2) -> o1));
            for (Map.Entry<String, List<DynamicObject>> entry : allSourceFieldTagAndDy.entrySet()) {
                if (entry.getValue().size() > 1) {
                    String targetEntityName = "";
                    for (Map.Entry<String, List<String>> stringListEntry : targetEntityAndPersonField.entrySet()) {
                        if (stringListEntry.getValue().contains(entry.getKey())) {
                            targetEntityName = stringListEntry.getKey();
                            break;
                        }
                    }

                    // The message shows the first row's source field followed by its tag in
                    // parentheses, for example "name(tag)".
                    String sourceField = entry.getValue().get(0).getString("sourcefield");
                    // 单据字段"人员信息1(喵呜)"不能同时加载两个人员信息字段，该字段已在人员信息组"教育信息(实体)"中启用了"加载人员信息"，请调整后再试。
                    String msg = String.format(Locale.ROOT, ResManager.loadKDString("单据字段“%1$s”不能同时加载两个人员信息字段，该字段已在人员信息组“%2$s”中启用了“加载人员信息”，请调整后再试。", "FieldRelationEdit_0", "hr-hpfs-formplugin"), sourceField + "(" + entry.getKey() + ")", targetEntityName);
                    this.addFatalErrorMessage(dataEntity, msg);
                }
            }
        }
    }

    /**
     * 校验同一人员信息组不能被多个单据信息分组映射
     */
    private void validExtGroup(ExtendedDataEntity[] dataEntities) {
        // Reports each target person group that more than one "n_extinfo_fields" bill entry with a
        // set target entity maps to. Entries are grouped by target entity id. Example: two entries
        // that both target id 100 form a list of size two and produce one message.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObjectCollection entryEntityDys = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
            Map<String, List<DynamicObject>> targetEntityAndDysMap = entryEntityDys.stream().filter(data -> "n_extinfo_fields".equals(data.getString("sourceentry"))).filter(data -> Objects.nonNull(data.getDynamicObject("targetentity"))).collect(Collectors.groupingBy(data -> data.getString("targetentity.id")));

            for (Map.Entry<String, List<DynamicObject>> entry : targetEntityAndDysMap.entrySet()) {
                if (entry.getValue().size() > 1) {
                    // The bill group and entity name come from the first entry of the duplicate
                    // group. The other entries are not named.
                    String billInfoGroup = entry.getValue().get(0).getString("billinfogroup");
                    String targetEntityName = entry.getValue().get(0).getString("targetentity.name");
                    // 单据信息分组"来源信息分组（实体1）"，人员信息组"教育信息（实体）"不能相同，请调整后再试
                    String msg = String.format(Locale.ROOT, ResManager.loadKDString("单据信息分组“%1$s”，人员信息组“%2$s”不能相同，请调整后再试。", "FileMapManagerEdit_9", "hr-hpfs-formplugin"), billInfoGroup, targetEntityName);
                    this.addFatalErrorMessage(dataEntity, msg);
                }
            }
        }
    }
}
