// Stand-in for the host platform's org service: answers from the org relation records (bos_orgrelation) in the store.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

public class OrgUnitServiceHelper {

    /**
     * The orgs of view toViewType that org orgId, in view fromViewType, delegates to.
     *
     * @param includeDisabled the store keeps no disabled relations, so this changes nothing
     */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, boolean includeDisabled) {
        QFilter filter = new QFilter("fromview", "=", fromViewType);
        filter.and("toview", "=", toViewType).and("fromorg", "=", orgId);
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject relation : DataStore.select("bos_orgrelation", filter.toArray())) {
            orgIds.add(relation.getLong("toorg.id"));
        }
        return orgIds;
    }
}
