// Stand-in for the field-mapping constants of another application; the validator uses none of them.
package kd.sdk.hr.common.constants;

public interface FileMapManagerConstants {
}
