// Stand-in for the platform's validator base: takes the rows in and keeps each row's messages.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;

    private final Map<ExtendedDataEntity, List<String>> messages = new HashMap<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        messages.computeIfAbsent(dataEntity, key -> new ArrayList<>()).add(message);
    }

    /**
     * In this stub a fatal message is stored like an ordinary error, unlike the platform, which
     * records it at the fatal level.
     */
    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addErrorMessage(dataEntity, message);
    }

    public List<String> getMessages(ExtendedDataEntity dataEntity) {
        return messages.getOrDefault(dataEntity, Collections.emptyList());
    }
}
