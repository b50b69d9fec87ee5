/*
 * Evicts each saved record's entry from the application cache "hpfs:DevelopParamConfig", keyed by
 * its businesskey field, both before and after the save transaction, so the next read of that key
 * misses the cache.
 */
package kd.hr.hpfs.opplugin.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public class DevParamConfigSaveOp extends HRDataBaseOp {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        IHRAppCache ihrAppCache = HRAppCache.get("hpfs:DevelopParamConfig");
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            //通过key删除缓存
            ihrAppCache.remove(dataEntity.getString("businesskey"));
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        IHRAppCache ihrAppCache = HRAppCache.get("hpfs:DevelopParamConfig");
        DynamicObject[] dataEntities = args.getDataEntities();
        // Removing again after the transaction drops any value cached under the same key while the
        // save was still running, e.g. by a read between the first eviction and the commit.
        for (DynamicObject dataEntity : dataEntities) {
            ihrAppCache.remove(dataEntity.getString("businesskey"));
        }
    }
}
