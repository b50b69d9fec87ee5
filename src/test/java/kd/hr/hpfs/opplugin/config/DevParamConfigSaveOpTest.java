/*
 * Checks that saving developer parameter configs evicts from the hpfs:DevelopParamConfig app cache
 * the entries named by the saved rows' businesskey and leaves other keys in place.
 */
package kd.hr.hpfs.opplugin.config;

import static kd.hr.hpfs.example.OperationExample.row;
import static kd.hr.hpfs.example.OperationExample.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;

class DevParamConfigSaveOpTest {

    @Test
    void evictsTheSavedBusinessKeysOnly() {
        IHRAppCache cache = HRAppCache.get("hpfs:DevelopParamConfig");
        cache.put("test.first", "1");
        cache.put("test.second", "2");
        cache.put("test.other", "3");

        // Two rows are saved, so two keys go; test.other belongs to no saved row and keeps its
        // value 3.
        run(new DevParamConfigSaveOp(), true, row("hpfs_devparamconfig", "businesskey", "test.first"),
                row("hpfs_devparamconfig", "businesskey", "test.second"));
        assertNull(cache.get("test.first", String.class));
        assertNull(cache.get("test.second", String.class));
        assertEquals("3", cache.get("test.other", String.class));
    }
}
