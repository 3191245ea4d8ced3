package kd.macc.sca.opplugin;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Records and operations as the host makes and runs them.
 */
public class OpTestSupport {

    /**
     * A new object with the given field and value pairs, not stored.
     */
    public static DynamicObject object(String entity, Object... fields) {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fields.length; i += 2) {
            data.set((String) fields[i], fields[i + 1]);
        }
        return data;
    }

    /**
     * A stored object, saved as the host saves it.
     */
    public static DynamicObject record(String entity, Object... fields) {
        DynamicObject data = object(entity, fields);
        run("save", entity, data);
        return data;
    }

    public static OperationResult run(String operation, String entity, DynamicObject... data) {
        return OperationServiceHelper.executeOperate(operation, entity, data, null);
    }

    public static List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(OperationResult.OperateInfo::getMessage).collect(Collectors.toList());
    }
}
