// Stand-in for the host platform's wrapper of a data object under validation.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;

    /**
     * The messages that validators gave; any one of them fails the entity.
     */
    public final List<String> messages = new ArrayList<>();

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
