/*
 * Operation plug-in for the half-product structure bill (sca_halfprdstructure). It validates each
 * bill before the operation and, after a submit, either regenerates or clears the bills'
 * calculation keys. The validator looks up cost parameters per cost account and checks the org,
 * period, material and auxiliary-property rules. Imported bills also get entry-row and bill-number
 * checks. After submit, bills are grouped by an "orgId@costaccountId" key. Groups with reduction
 * key columns are handed to CalcKeycolHelper for key regeneration; the rest have any existing
 * header and entry keys reset to 0 by direct SQL on the "cal" route.
 */
package kd.macc.sca.opplugin.costreduction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CalcKeycolHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.common.helper.CostReductHelper;

public class HalfPrdStructureSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> list = e.getFieldKeys();
        // 导入标记
        list.add("isimport");
        list.add("billno");
        list.add("entryentity");
        // 核算组织
        list.add("org");
        list.add("costaccount");
        // 期间
        list.add("period");
        // 计算键
        list.add("calckeycol");
        list.add("material");
        list.add("prdorg");
        list.add("materialversion");
        list.add("auxprop");
        list.add("storageorgunit");
        list.add("subcalckeycol");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // InnerValidate runs its checks per bill; any error it adds stops that bill from passing
        // the operation.
        e.getValidators().add(new InnerValidate());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Only the submit operation touches calculation keys; every other operation returns right
        // after the base call.
        if (!e.getOperationKey().equalsIgnoreCase("submit")) {
            return;
        }
        DynamicObject[] dyns = e.getDataEntities();
        // Map<String, String> = KEY("orgId@costaccountId") | VALUE(appnum)
        Map<String, String> costaccountAppnumMap = new HashMap<>(10);
        // Map<String, List<Long>> = KEY("orgId@costaccountId")
        Map<String, List<Long>> costaccountIdMap = new HashMap<>(10);
        // Map<String, Set<String>> = KEY("orgId@costaccountId")
        Map<String, Set<String>> costaccountKeyColMap = new HashMap<>(10);

        List<Long> ids = new ArrayList<>(10);
        List<Long> subids = new ArrayList<>(10);

        for (DynamicObject dyn : dyns) {
            Long orgId = dyn.getLong("org.id");
            Long costaccountId = dyn.getLong("costaccount.id");
            String key = String.format("%s@%s", orgId, costaccountId);
            // putIfAbsent keeps the first appnum stored for a key, so every bill of the same org
            // and account shares that value.
            costaccountAppnumMap.putIfAbsent(key, CalcKeycolHelper.getCostaccountAppnum(costaccountId));
            String appnum = costaccountAppnumMap.get(key);
            Set<String> calcKeys = costaccountKeyColMap.get(key);
            // The key-column set is resolved only when the key has no entry yet. Appnums other
            // than "sca" and "aca" get an empty TreeSet, so all later bills of that key see an
            // empty set and take the clearing branch.
            if (calcKeys == null) {
                if (!"sca".equals(appnum) && !"aca".equals(appnum)) {
                    costaccountKeyColMap.put(key, new TreeSet<>());
                } else {
                    calcKeys = CalcKeycolHelper.getCostaccountReductKeyCols(orgId, costaccountId, appnum);
                    costaccountKeyColMap.put(key, calcKeys);
                }
            }

            // No reduction key columns means the keys cannot be regenerated, so bills that already
            // hold a key are queued for reset. A null set on the first bill of a non-sca/aca key
            // lands here as well.
            if (CadEmptyUtils.isEmpty(calcKeys)) {
                Long calckeycolId = dyn.getLong("calckeycol.id");
                if (CadEmptyUtils.isEmpty(calckeycolId)) {
                    // 计算键为空
                } else {
                    // Entry rows are collected only when the header has a calculation key; rows of
                    // a header without one keep their subcalckeycol.
                    ids.add(dyn.getLong("id"));
                    DynamicObjectCollection entryentity = dyn.getDynamicObjectCollection("entryentity");
                    for (DynamicObject subDyn : entryentity) {
                    	Long subcalckeycol = subDyn.getLong("subcalckeycol.id");
                    	if (!CadEmptyUtils.isEmpty(subcalckeycol)) {
                    		subids.add(subDyn.getLong("id"));
                    	}
                    }
                }
            } else { // 需要重新计算计算键
                // Bill ids are grouped per org and account so each group is regenerated with one
                // helper call.
                costaccountIdMap.computeIfAbsent(key, t -> new ArrayList<>(10)).add(dyn.getLong("id"));
            }
        }

        if (!costaccountIdMap.isEmpty()) {
            for (Map.Entry<String, List<Long>> entry : costaccountIdMap.entrySet()) {
                // The composite key is split back into its two ids; for example "100@200" gives
                // org 100 and account 200.
                String[] arr = entry.getKey().split("@");
                Long orgId = Long.parseLong(arr[0]), costaccountId = Long.parseLong(arr[1]);
                // Regeneration gets the group's bill ids together with the appnum and key-column
                // set cached for that same key.
                CalcKeycolHelper.halfPrdStructGenKeycol(orgId, costaccountId, entry.getValue(),
                        costaccountAppnumMap.get(entry.getKey()), costaccountKeyColMap.get(entry.getKey()));
            }
        }

        if (!ids.isEmpty()) {
            // The header ids are inlined into an IN list; for example ids [5, 9] give "where fid
            // in (5,9)".
            String sql = String.format("update t_sca_halfprdstructure set fcalckeycolid=0 where fid in (%s)", getUpdateInSql(ids));
            DB.execute(DBRoute.of("cal"), sql);
        }
        if (!subids.isEmpty()) {
        	// Entry rows are reset by entry id in the entry table, separately from the header
        	// reset above.
        	String sql = String.format("update t_sca_halfprdstructentry set fsubcalckeycolid=0 where fentryid in (%s)", getUpdateInSql(subids));
            DB.execute(DBRoute.of("cal"), sql);
        }
    }

    /**
     * Joins ids with a leading comma and drops the first character; for example [3, 7, 8] gives
     * ",3,7,8" and then "3,7,8". A null or empty list gives "0", so the SQL still reads "in (0)".
     */
    private String getUpdateInSql(List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return "0";
        }
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            sb.append(",").append(id);
        }
        return sb.substring(1);
    }

    /**
     * 校验单据编号
     *
     * @param data DynamicObject
     * @return boolean
     */
    private boolean validateBillNo(DynamicObject data) {
        // Returns true when a stored bill already uses this bill number. Null data or a blank
        // number returns false, which the validator treats as no conflict.
        if (data == null) {
            return false;
        }
        String billno = data.getString("billno");
        if (CadEmptyUtils.isEmpty(billno)) {
            return false;
        }
        QFilter qFilter = new QFilter("billno", "=", billno);
        boolean exists = QueryServiceHelper.exists("sca_halfprdstructure", qFilter.toArray());
        if (exists) {
            return true;
        }
        return false;
    }


    /**
     * 校验分录中的子项物料信息
     *
     * @param data   sca_halfprdstructure
     * @param msgMap Map<String, String>
     * @return boolean
     */
    private boolean validateSubMaterialInfo(DynamicObject data, Map msgMap) {
        // Returns true and puts "validateMsg" into msgMap at the first failing row. Null data, an
        // empty entry collection or a missing header material all return false, which reports no
        // error.
        if (data == null) {
            return false;
        }
        DynamicObjectCollection entryentity = data.getDynamicObjectCollection("entryentity");
        if (CadEmptyUtils.isEmpty(entryentity)) {
            return false;
        }
        DynamicObject material = data.getDynamicObject("material");
        if (material == null) {
            return false;
        }

        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject row = entryentity.get(i);
            DynamicObject submaterial = row.getDynamicObject("submaterial");
            // 成本要素为物料且子项物料为空
            DynamicObject element = row.getDynamicObject("element");
            if (element != null) {
                // 物料或者物料费用
                String type = element.getString("type");
                // Element types "001" and "002" are the material and material-fee types named in
                // the comment above; only they require a sub-material.
                if ("001".equals(type) || "002".equals(type)) {
                    if (submaterial == null) {
                        msgMap.put("validateMsg", ResManager.loadKDString("保存失败。存在成本要素为物料或物料费用，子项物料却为空的分录行。", "HalfPrdStructureSaveOp_0", "macc-sca-opplugin", new Object[0]));
                        return true;
                    }
                    // A row whose sub-material equals the header material gets isunabsorb set to
                    // "B". This changes the entity being validated, even when a later row fails.
                    if (Objects.equals(material.getPkValue(), submaterial.getPkValue())) {
                        row.set("isunabsorb", "B");
                    }
                }
            }
            // Rows without a sub-material (non-material elements) skip the auxiliary-property
            // check.
            if (submaterial == null) {
                continue;
            }

            // 子项物料启用了辅助属性，并且辅助属性不为空
            String number = submaterial.getString("number");
            // 启用了影响成本的辅助属性
            if (BomRouterHelper.isEnableAuxprop(submaterial)) {
                // A sub-material with cost-affecting auxiliary properties must carry one on the
                // row; the error message names the material number.
                DynamicObject submaterialauxprop = row.getDynamicObject("submaterialauxprop");
                if (submaterialauxprop == null) {
                    msgMap.put("validateMsg", String.format(ResManager.loadKDString("保存失败。物料“%s”启用了影响成本的辅助属性，请录入。", "HalfPrdStructureSaveOp_2", "macc-sca-opplugin", new Object[0]), number));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 校验当前单据的数据是否唯一
     *
     * @param data     DynamicObject 当前数据
     * @param msgMap   Map<String, String>
     * @param costParam 成本参数
     * @param checkRepeat 是否检查重复
     * @return boolean
     */
    private boolean validateDataOnlyOne(DynamicObject data, Map msgMap, DynamicObject costParam, boolean checkRepeat) {
        // Returns true with "validateMsg" set when a rule fails. A missing org, cost account,
        // period or material returns false, so these rules are skipped rather than reported.
        if (data == null) {
            return false;
        }
        DynamicObject org = data.getDynamicObject("org");
        if (org == null) {
            return false;
        }
        DynamicObject costaccount = data.getDynamicObject("costaccount");
        if (costaccount == null) {
            return false;
        }
        DynamicObject period = data.getDynamicObject("period");
        if (period == null) {
            return false;
        }
        DynamicObject material = data.getDynamicObject("material");
        if (material == null) {
            return false;
        }

        // Builds the duplicate filter: same org, account, period and material, excluding this
        // bill's own id when it has one.
        QFilter finalFilter = new QFilter("org", "=", org.getLong("id"));
        if (data.getPkValue() != null) {
            finalFilter.and(new QFilter("id", "!=", data.getPkValue()));
        }
        finalFilter.and(new QFilter("costaccount", "=", costaccount.getLong("id")));
        finalFilter.and(new QFilter("period", "=", period.getLong("id")));
        finalFilter.and(new QFilter("material", "=", material.getLong("id")));

        DynamicObject prdorg = data.getDynamicObject("prdorg");
        DynamicObject storageorgunit = data.getDynamicObject("storageorgunit");
        // 还原维度为B时校验生产组织和库存组织
        if ("B".equals(costParam.getString("restoredimension"))) {
            // 生产组织和库存组织必填一个
            if (prdorg == null && storageorgunit == null) {
                // When the restore dimension is "B", at least one of production org and storage
                // org must be set.
                msgMap.put("validateMsg", ResManager.loadKDString("生产组织和库存组织不能同时为空。", "HalfPrdStructureSaveOp_4", "macc-sca-opplugin", new Object[0]));
                return true;
            }
            // 生产组织为空，计算范围需包含入库或调拨
            if (prdorg == null) {
                // A bill with no production org is accepted only if the restore calculation range
                // contains the purchase-in or transfer value.
                String restoreCalcRange = costParam.getString("restoreCalcRange");
                if (!(restoreCalcRange.contains(SysParamEnum.RESTORECALCRANGE_PURINBILL.getValue()) || restoreCalcRange.contains(SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL.getValue()))) {
                    msgMap.put("validateMsg", ResManager.loadKDString("生产组织为空", "HalfPrdStructureSaveOp_5", "macc-sca-opplugin", new Object[0]));
                    return true;
                }
                /** 生产组织为空时：
                 * 		1） 库存组织需与核算组织有委托核算关系；
                 * 		2） 库存组织不能是核算组织下生产组织的协作库存组织。
                 */
                Long storageorgunitId = storageorgunit.getLong("id");// 库存组织
                // The storage org is non-null here because both-null was rejected above. It must
                // appear in the org list getAllToOrg returns for the accounting org.
                List<Long> stOrgList = OrgUnitServiceHelper.getAllToOrg("10", "05", org.getLong("id"), true);
                if (CadEmptyUtils.isEmpty(stOrgList) || !stOrgList.contains(storageorgunitId)) {
                    msgMap.put("validateMsg", ResManager.loadKDString("引入失败。库存组织与核算组织没有委托核算关系", "HalfPrdStructureSaveOp_13", "macc-sca-opplugin", new Object[0]));
                    return true;
                }
                // Collects the storage orgs linked to each production org of the accounting org; a
                // storage org found among them is rejected.
                Set<Long> prdStorgs = new HashSet<>();
                List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", org.getLong("id"), true);// 核算组织vs生产组织集合
                for (Long porg : productOrgs) {
                    prdStorgs.addAll(OrgUnitServiceHelper.getAllToOrg("04", "05", porg, true));// 核算组织vs生产组织->库存组织
                }
                if (prdStorgs.contains(storageorgunitId)) {
                    msgMap.put("validateMsg", ResManager.loadKDString("引入失败。生产组织为空时，库存组织只能是与生产组织没有协作关系且本身没有生产组织职能组织", "HalfPrdStructureSaveOp_14", "macc-sca-opplugin", new Object[0]));
                    return true;
                }
            } else {
                // 和核算组织存在委托核算关系的生产组织
                List<Long> prdOrgList = OrgUnitServiceHelper.getAllToOrg("10", "04", org.getLong("id"), true);
                // With a production org set, that org must appear in the list returned for the
                // accounting org.
                if (CadEmptyUtils.isEmpty(prdOrgList) || !prdOrgList.contains(prdorg.getLong("id"))) {
                    // 引入失败，生产组织与核算组织没有委托核算关系
                    msgMap.put("validateMsg", ResManager.loadKDString("引入失败。生产组织与核算组织没有委托核算关系", "HalfPrdStructureSaveOp_15", "macc-sca-opplugin", new Object[0]));
                    return true;
                }
            }
        }
        String number = material.getString("number");
        // 是否启用多版本
        boolean isenablematerialversion = material.getBoolean("isenablematerialversion");
        // The material version narrows the duplicate filter only when the material enables
        // versions and the bill has a version.
        if (isenablematerialversion) {
            DynamicObject matVersion = data.getDynamicObject("materialversion");
            if (matVersion != null) {
                finalFilter.and(new QFilter("materialversion", "=", matVersion.getLong("id")));
            }
        }
        // 启用了影响成本的辅助属性 (影响价格的辅助属性)
        if (BomRouterHelper.isEnableAuxprop(material)) {
            // A product with price-affecting auxiliary properties must have one on the bill, and
            // it then narrows the duplicate filter.
            DynamicObject auxprop = data.getDynamicObject("auxprop");
            if (auxprop == null) {
                msgMap.put("validateMsg", String.format(ResManager.loadKDString("保存失败。产品“%s”启用了影响价格的辅助属性，请录入。", "HalfPrdStructureSaveOp_10", "macc-sca-opplugin", new Object[0]), number));
                return true;
            }
            finalFilter.and(new QFilter("auxprop", "=", auxprop.getLong("id")));
        }
        // The only call in this class passes false, so it returns here and the uniqueness queries
        // below do not run; the dimension and auxiliary checks above still apply.
        if (!checkRepeat) {
            return false;
        }

        // With no production org, any stored bill that matches the filter, plus the storage org
        // when one is set, counts as a duplicate.
        if (prdorg == null) {
            if (storageorgunit != null) {
                finalFilter.and(new QFilter("storageorgunit", "=", storageorgunit.getLong("id")));
            }
            boolean exists = QueryServiceHelper.exists("sca_halfprdstructure", finalFilter.toArray());
            if (exists) {
                msgMap.put("validateMsg", ResManager.loadKDString("保存失败。不符合产品唯一性判断。", "HalfPrdStructureSaveOp_11", "macc-sca-opplugin", new Object[0]));
                return true;
            }
        } else {
            // With a production org, matches are read with their storage org. The bill is a
            // duplicate if it has no storage org, or if any match has an empty storage org or the
            // same one.
            finalFilter.and(new QFilter("prdorg", "=", prdorg.getLong("id")));
            DynamicObjectCollection collection = QueryServiceHelper.query("sca_halfprdstructure", "storageorgunit", finalFilter.toArray());
            boolean exists = false;
            if (collection.size() != 0) {
                if (storageorgunit != null) {
                    for (DynamicObject dyn : collection) {
                        Long curStorageorgunit = dyn.getLong("storageorgunit");
                        if (CadEmptyUtils.isEmpty(curStorageorgunit) || curStorageorgunit == storageorgunit.getLong("id")) {
                            exists = true;
                        }
                    }
                } else {
                    exists = true;
                }
            }
            if (exists) {
                msgMap.put("validateMsg", ResManager.loadKDString("保存失败。不符合产品唯一性判断。", "HalfPrdStructureSaveOp_11", "macc-sca-opplugin", new Object[0]));
                return true;
            }
        }
        return false;
    }

    /**
     * 内部校验类
     */
    class InnerValidate extends AbstractValidator {

        @Override
        public void validate() {
            // Returns after checking every bill; each bill receives at most one error because the
            // checks form an else-if chain.
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            // Cost parameters are cached by cost account id within one validate call. A null
            // result is cached too, so containsKey stays true and later bills of that account also
            // get null.
            Map<Long, DynamicObject> costaccountParamMap = new HashMap<>(10);
            for (ExtendedDataEntity ede : dataEntities) {
                DynamicObject data = ede.getDataEntity();
                boolean isimport = data.getBoolean("isimport");
                Map msgMap = new HashMap(1);
                Long orgId = data.getLong("org.id"), costaccountId = data.getLong("costaccount.id");
                DynamicObject costParam = null;
                if (costaccountParamMap.containsKey(costaccountId)) {
                    costParam = costaccountParamMap.get(costaccountId);
                } else {
                    costParam = CostReductHelper.getCostParam(orgId, costaccountId, null);
                    costaccountParamMap.put(costaccountId, costParam);
                }
                // Without cost parameters no other check runs, because validateDataOnlyOne reads
                // the restore dimension from them.
                if (costParam == null) {
                    this.addErrorMessage(ede, ResManager.loadKDString("当前成本账簿没有维护实际成本还原计算维度，请先在“成本参数>成本核算参数”进行维护.", "HalfPrdStructureSaveOp_3", "macc-sca-opplugin", new Object[0]));
                } else if (validateDataOnlyOne(data, msgMap, costParam, false)) {
                    this.addErrorMessage(ede, (String) msgMap.get("validateMsg"));
                } else if (isimport) {
                    if (validateSubMaterialInfo(data, msgMap)) {
                        this.addErrorMessage(ede, (String) msgMap.get("validateMsg"));
                    } else if (validateBillNo(data)) {
                        this.addErrorMessage(ede, ResManager.loadKDString("单据编号已存在。", "HalfPrdStructureSaveOp_12", "macc-sca-opplugin", new Object[0]));
                    }
                }
            }
        }

    }

}
