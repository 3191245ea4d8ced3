/*
 * Checks a scheme before it is saved, loading the organization rows and the execution rows so that
 * they can be checked. One inline validator runs over each scheme. It reports a scheme that has no
 * execution rows. It reports any execution row that repeats a business type and operation pair,
 * and any organization row that repeats an organization and cost book pair. Organization rows with
 * no organization are removed from the scheme during this check.
 */
package kd.macc.sca.opplugin.autoexec;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;

/**
 * 自动执行方案保存校验
 */
public class AutoExecSchemeSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        //适用组织信息
        e.getFieldKeys().add("orgentry");
        e.getFieldKeys().add("orgentry.org");
        e.getFieldKeys().add("orgentry.costaccount");
        //执行信息
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("entryentity.businesstype");
        e.getFieldKeys().add("entryentity.autoexecoper");
        // The operation number, not its id, is what forms part of the duplicate key built in the
        // validator.
        e.getFieldKeys().add("entryentity.autoexecoper.number");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject scheme = dataEntity.getDataEntity();
                    DynamicObjectCollection operationentry = scheme.getDynamicObjectCollection("entryentity");
                    // The error is recorded, but the loop still goes on to check the organization
                    // rows of the same scheme.
                    if (CollectionUtils.isEmpty(operationentry)) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("请添加执行信息。", "AutoExecSchemeSaveOp_0", "macc-sca-opplugin"));
                    }
                    Set<String> verifyDuplicateSet = new HashSet<>(operationentry.size());
                    for (int i = 0; i < operationentry.size(); i++) {
                        String entity = operationentry.get(i).getString("businesstype");
                        String oper = operationentry.get(i).getString("autoexecoper.number");
                        // Builds the key from business type and operation number joined by "_". If
                        // rows 1 and 3 carry the same pair, only the add for row 3 returns false,
                        // so the message names row 3.
                        boolean isSuccess = verifyDuplicateSet.add(entity + "_" + oper);
                        if (!isSuccess) {
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("“执行信息”第%s行业务类型、执行操作组合重复。", "AutoExecSchemeSaveOp_1", "macc-sca-opplugin"), i + 1));
                        }
                    }

                    DynamicObjectCollection orgentry = scheme.getDynamicObjectCollection("orgentry");
                    // Reuses the same set for the organization check; clearing it keeps execution
                    // keys from colliding with organization keys.
                    verifyDuplicateSet.clear();
                    Iterator<DynamicObject> iterator = orgentry.iterator();
                    int i = 1;
                    while (iterator.hasNext()) {
                        DynamicObject entry = iterator.next();
                        DynamicObject org = entry.getDynamicObject("org");
                        if(org==null){
                            // Removes rows with no organization from the scheme's own collection,
                            // so the record that is saved no longer has them.
                            iterator.remove();
                            continue;
                        }
                        // Rows without a cost book use an empty string, so two rows with the same
                        // organization and no cost book still count as duplicates.
                        Object costAccountId = "";
                        DynamicObject costaccount = entry.getDynamicObject("costaccount");
                        if (costaccount != null) {
                            costAccountId = costaccount.getPkValue();
                        }

                        boolean isSuccess = verifyDuplicateSet.add(org.getPkValue() + "_" + costAccountId);
                        if (!isSuccess) {
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("“适用组织”第%s行中组织、成本账簿组合重复。", "AutoExecSchemeSaveOp_2", "macc-sca-opplugin"), i));
                        }
                        // i only counts rows that are kept. For rows [no org, org 7 without a
                        // book, org 7 without a book], the first row is removed and the duplicate
                        // is reported as row 2.
                        i++;
                    }
                }
            }
        });
    }
}
