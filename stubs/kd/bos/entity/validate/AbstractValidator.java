// Stand-in for the host platform's validator base.
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;

/**
 * Both message methods only append to the entity's messages, so any message fails the entity in
 * this stub.
 */
public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        dataEntity.messages.add(message);
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        dataEntity.messages.add(message);
    }
}
