/*
 * Deletes automatic execution schemes along with the data linked to them. A validator rejects any
 * scheme flagged as preset. After the delete has committed, the log rows of the deleted schemes
 * are removed. Then the job ids are read from the linked schedule records, and those schedules and
 * jobs are deleted together inside one transaction handle.
 */
package kd.macc.sca.opplugin.autoexec;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 自动执行方案删除
 */
public class AutoExectSchemeDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        //是否预置方案
        e.getFieldKeys().add("ispreset");
        //方案关联的计划id
        e.getFieldKeys().add("sheduleplanid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Each preset scheme gets its own error, so in a batch only the flagged records are
        // reported.
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                //预置方案不能删除
                for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                    boolean ispreset = dataEntity.getBoolean("ispreset");
                    if (ispreset){
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("系统预置数据不能删除。", "AutoExectSchemeDeleteOp_0", "macc-sca-opplugin"));
                    }
                }
            }
        });
    }
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Long> schemeIds = new ArrayList<>(16);
        List<String> schedulePlanIds = new ArrayList<>(16);
        for (DynamicObject dataEntity : dataEntities) {
            schemeIds.add(dataEntity.getLong("id"));
            schedulePlanIds.add(dataEntity.getString("sheduleplanid"));
        }
        // The log is keyed by the scheme id, so it is cleared whether or not the scheme has a
        // plan.
        if(!schemeIds.isEmpty()){    //删除方案日志
            DeleteServiceHelper.delete("sca_schemelog", new QFilter[]{new QFilter("scheme", "in", schemeIds)});
        }
        if(schedulePlanIds.isEmpty()){
            return ;
        }
        // The job ids must be read from the schedule rows before those rows are deleted, because
        // after that step nothing links a plan to its job.
        DynamicObjectCollection schedules = QueryServiceHelper.query("sch_schedule", "job", new QFilter[]{new QFilter("id", "in", schedulePlanIds)});
        List<Object> jobIds = schedules.stream().map(sch -> sch.get("job")).collect(Collectors.toList());
        // 删除计划， sch_schedule
        // 删除作业， sch_job
        try(TXHandle h = TX.required("AutoExectSchemeDeleteOp")){
            try{
                DeleteServiceHelper.delete("sch_schedule", new QFilter[]{new QFilter("id", "in", schedulePlanIds)});
                DeleteServiceHelper.delete("sch_job", new QFilter[]{new QFilter("id","in",jobIds)});
            }catch (Exception e1) {
                h.markRollback();
                throw e1;
            }
        }
    }
}
