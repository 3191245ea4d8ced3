// Stand-in for the host platform's operation pipeline: runs the plug-ins that opplugins.properties binds to an
// entity and operation around the operation's effect on the store.
package kd.bos.servicehelper.operation;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

/**
 * Loads the plug-in classes that opplugins.properties names under entity.operation, runs their
 * prepare and validator events, and hands only the objects that got no message to the transaction
 * events, skipping them if none passed. The option is ignored and no transaction wraps the events.
 * The effect is chosen by key: delete removes by id, submit and audit set billstatus to B and C
 * and save, enable and disable store nothing, and any other key saves.
 */
public class OperationServiceHelper {

    private static final Properties BINDINGS = new Properties();

    static {
        try (InputStream in = OperationServiceHelper.class.getResourceAsStream("/opplugins.properties")) {
            BINDINGS.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @param option the host's operation options; the stand-in has none
     */
    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] dataEntities, Object option) {
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        String binding = BINDINGS.getProperty(entityName + "." + operationKey);
        for (String className : binding == null ? new String[0] : binding.split(",")) {
            try {
                plugIns.add((AbstractOperationServicePlugIn) Class.forName(className.trim()).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.onPreparePropertys(new PreparePropertysEventArgs());
            plugIn.onAddValidators(validatorArgs);
        }

        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i]);
        }
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            validator.setDataEntities(extended);
            validator.validate();
        }
        OperationResult result = new OperationResult();
        List<DynamicObject> passed = new ArrayList<>();
        for (ExtendedDataEntity entity : extended) {
            entity.messages.forEach(m -> result.getAllErrorOrValidateInfo().add(new OperationResult.OperateInfo(m)));
            if (entity.messages.isEmpty()) {
                passed.add(entity.getDataEntity());
            }
        }
        if (passed.isEmpty()) {
            return result;
        }

        DynamicObject[] batch = passed.toArray(new DynamicObject[0]);
        plugIns.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, batch)));
        for (DynamicObject data : batch) {
            if ("delete".equals(operationKey)) {
                DataStore.delete(entityName, new QFilter("id", "=", data.getPkValue()).toArray());
                continue;
            }
            if ("submit".equals(operationKey) || "audit".equals(operationKey)) {
                data.set("billstatus", "submit".equals(operationKey) ? "B" : "C");
            }
            if (!"enable".equals(operationKey) && !"disable".equals(operationKey)) {
                DataStore.save(entityName, data);
            }
        }
        plugIns.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, batch)));
        return result;
    }
}
