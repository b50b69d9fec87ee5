// Stand-in for the platform's entity type: its name and its property names.
package kd.bos.dataentity.metadata;

import java.util.Map;

public interface IDataEntityType {

    String getName();

    Map<String, String> getProperties();
}
