/*
 * Adds an audit-time check that rejects half-finished product structure bills duplicating a
 * product already on an audited bill or on an earlier bill in the same batch. onPreparePropertys
 * loads the fields the check reads. The validator groups status-B bills by org, cost account and
 * period. For each group it queries status-C bills with the group's materials into a map keyed by
 * material, aux property, material version and calc key. Each bill is then tested against that map
 * in batch order: a match records an error, otherwise the bill joins the map so that later bills
 * are compared with it.
 */
package kd.macc.sca.opplugin.costreduction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 半成品结构 审核
 * 校验 按照物料+生产组织+库存组织，先来后到的原则进行判断，后续重复的单据回写异常说明
 */
public class HalfPrdStructureAuditOp extends AbstractOperationServicePlugIn {

    /**
     * Requests these fields so the loaded bill entities carry them when the validator reads them.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> list = e.getFieldKeys();
        list.add("isimport");
        list.add("billno");
        list.add("entryentity");
        list.add("org");
        list.add("costaccount");
        list.add("period");
        list.add("calckeycol");
        list.add("material");
        list.add("prdorg");
        list.add("materialversion");
        list.add("auxprop");
        list.add("storageorgunit");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator runs once per audit batch and reports problems per entity through
        // addErrorMessage.
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                // 根据 核算组织 + 成本账簿 + 期间，先把单据分组
                Map<String, List<ExtendedDataEntity>> costaccountBillMap = new HashMap<>(10);
                // Bills in any other status never enter the map, so they are neither checked nor
                // used as a reference for later bills.
                for (ExtendedDataEntity ede : dataEntities) {
                    DynamicObject data = ede.getDataEntity();
                    Long orgId = data.getLong("org.id");
                    Long costaccountId = data.getLong("costaccount.id");
                    Long periodId = data.getLong("period.id");
                    // The group key is org@costaccount@period. It is split back into three longs
                    // below, so the field order must match.
                    String key = String.format("%s@%s@%s", orgId,costaccountId,periodId);
                    // 只校验单据状态为 B 的单据
                    if("B".equals(data.getString("billstatus")))
                    costaccountBillMap.computeIfAbsent(key, t -> new ArrayList<>()).add(ede);
                }
                // 用分组后的 核算组织 + 成本账簿 + 期间 + 物料进行二次过滤，找出是否存在相同的产品
                for (Map.Entry<String, List<ExtendedDataEntity>> entry : costaccountBillMap.entrySet()) {
                    // Every group holds at least one bill, so the IN list below is never empty;
                    // repeated material ids only repeat values in the list.
                    List<Long> materialIds = new ArrayList<>(10);
                    for (ExtendedDataEntity ede : entry.getValue()) {
                        materialIds.add(ede.getDataEntity().getLong("material.id"));
                    }
                    String[] keys = entry.getKey().split("@");
                    Long orgId = Long.parseLong(keys[0]);
                    Long costaccountId = Long.parseLong(keys[1]);
                    Long periodId = Long.parseLong(keys[2]);
                    // Limits the reference set to audited bills in the same org, cost account and
                    // period that share a material with the group.
                    QFilter finalFilter = new QFilter("org","=",orgId);
                    finalFilter.and("costaccount","=",costaccountId);
                    finalFilter.and("period","=",periodId);
                    finalFilter.and("material","in",materialIds);
                    finalFilter.and("billstatus","=","C");
                    // The data set is read once by the loop below and then closed.
                    DataSet hdDs = QueryServiceHelper.queryDataSet("halfprdstructure","sca_halfprdstructure","id,billno,materialversion,material,auxprop,prdorg,calckeycol,storageorgunit",finalFilter.toArray(),null);
                    // 把查询出来的数据，按照 物料+辅助属性+物料版本+计算关键字 分组，记录单号、生产组织、库存组织
                    Map<String,List<ThreeTuple<String,Long,Long>>> keyMap = new HashMap<>(10);
                    for(Row row:hdDs){
                        // This key must be built in the same field order as each bill's key below,
                        // or no match is ever found.
                        String key = String.format("%s@%s@%s@%s",row.getLong("material"),row.getLong("auxprop"),row.getLong("materialversion"),row.getLong("calckeycol"));
                        // Each tuple holds billno, prdorg and storageorgunit; the checks below
                        // compare only billno and storageorgunit.
                        keyMap.computeIfAbsent(key,t->new ArrayList<>(10)).add(new ThreeTuple<>(row.getString("billno"),row.getLong("prdorg"),row.getLong("storageorgunit")));
                    }
                    // Closed after iteration, because reading the rows needs the data set to stay
                    // open.
                    hdDs.close();
                    // Batch order decides the winner: if bills A and B share a key and neither
                    // matches an audited bill, A passes and is added, then B fails and reports A's
                    // number.
                    for(ExtendedDataEntity ede:entry.getValue()){
                        DynamicObject data = ede.getDataEntity();
                        Long materialId = data.getLong("material.id");
                        String srcbillno = data.getString("billno");
                        Long auxpropId = data.getLong("auxprop.id");
                        Long materialversionId = data.getLong("materialversion.id");
                        Long calckeycolId = data.getLong("calckeycol.id");
                        String key = String.format("%s@%s@%s@%s",materialId,auxpropId,materialversionId,calckeycolId);
                        // 判断当前数据生产组织和库存组织，如果上面数据中有重复的，则进行单子回写异常信息
                        long prdorgId = data.getLong("prdorg.id");
                        long storageorgunitId =data.getLong("storageorgunit.id");
                        if(keyMap.containsKey(key)){
                            boolean exists = false;
                            String billno = "";
                            // 生产组织和库存组织都为空
                            if(CadEmptyUtils.isEmpty(prdorgId) && CadEmptyUtils.isEmpty(storageorgunitId)){
                                List<ThreeTuple<String, Long, Long>> stList = keyMap.get(key);
                                billno = stList.get(0).item1;
                                exists = true;
                            // 生产组织为空，库存组织不为空时，存在库存组织相同的记录即判定重复
                            }else if(!CadEmptyUtils.isEmpty(storageorgunitId) && CadEmptyUtils.isEmpty(prdorgId)){
                                List<ThreeTuple<String, Long, Long>> stList = keyMap.get(key);
                                for (ThreeTuple<String, Long, Long> tuple : stList) {
                                    if(tuple.item3 == storageorgunitId){
                                        exists = true;
                                        billno = tuple.item1;
                                        break;
                                    }
                                }
                            // 生产组织不为空时，任一库存组织为空或库存组织相同即判定重复
                            }else if(!CadEmptyUtils.isEmpty(prdorgId)){
                                List<ThreeTuple<String, Long, Long>> stList = keyMap.get(key);
                                for (ThreeTuple<String, Long, Long> tuple : stList) {
                                    // 已有记录或当前单据的库存组织为空
                                    if(CadEmptyUtils.isEmpty(tuple.item3 ) || CadEmptyUtils.isEmpty(storageorgunitId)){
                                        exists = true;
                                        billno = tuple.item1;
                                        break;
                                    }
                                    // 库存组织都不为空，判定是否库存组织相同即可
                                    if(tuple.item3 == storageorgunitId){
                                        exists = true;
                                        billno = tuple.item1;
                                        break;
                                    }
                                }
                            }
                            // A rejected bill is not added to the map, so later bills are compared
                            // only against audited bills and accepted batch bills.
                            if(exists){
                                addErrorMessage(ede,String.format(ResManager.loadKDString("保存失败。不符合产品唯一性判断，对应单号：%s。","HalfPrdStructureAuditOp_0", "macc-sca-opplugin", new Object[0]),billno));
                            }else{
                                // Adds the accepted bill so that later bills in this batch with
                                // the same key are checked against it.
                                keyMap.computeIfAbsent(key,t->new ArrayList<>(10)).add(new ThreeTuple<>(srcbillno,prdorgId,storageorgunitId));
                            }
                        }else{
                            // No audited or earlier bill has this key, so the bill passes and
                            // starts the list for that key.
                            keyMap.computeIfAbsent(key,t->new ArrayList<>(10)).add(new ThreeTuple<>(srcbillno,prdorgId,storageorgunitId));
                        }
                    }
                }
            }
        });
    }

}
