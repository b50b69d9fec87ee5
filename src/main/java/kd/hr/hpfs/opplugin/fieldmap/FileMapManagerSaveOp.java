/*
 * Adds FileMapManagerSaveValidator to the save operation after the validators the base class
 * registers, so both run before saving.
 */
package kd.hr.hpfs.opplugin.fieldmap;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hpfs.opplugin.validators.FileMapManagerSaveValidator;

/**
 * @Description 字段映射管理表 -保存事件            OP
 */
public class FileMapManagerSaveOp extends HRDataBaseOp {

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		super.onAddValidators(args);
		args.addValidator(new FileMapManagerSaveValidator());
	}

}
