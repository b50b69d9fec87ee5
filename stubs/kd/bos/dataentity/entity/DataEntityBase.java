// Stand-in for the platform's data entity base: only what the plug-ins call.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
