// Stand-in for the platform's entry rows of a DynamicObject: a plain list.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
