package kd.macc.sca.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 成本还原公共方法
 */
public class CostReductHelper {

    private static final String DEFAULT_FIELDS = "restoredimension,restoreCalcRange";

    /**
     * Reads the cost accounting parameters (sca_costparam) of an org and cost account.
     *
     * @param selectFields the fields to read; null reads restoredimension and restoreCalcRange
     * @return the parameters, or null where none are kept
     */
    public static DynamicObject getCostParam(Long orgId, Long costaccountId, String selectFields) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costaccountId);
        DynamicObject[] params = BusinessDataServiceHelper.load("sca_costparam",
                selectFields == null ? DEFAULT_FIELDS : selectFields, filter.toArray());
        return params.length == 0 ? null : params[0];
    }
}
