/*
 * Switches the background schedules and jobs linked to each scheme on or off after an enable or
 * disable operation has committed. The plan id is read from each scheme, and the matching schedule
 * records are loaded together with the job reference on each of their entry rows. Each schedule is
 * then switched first, followed by each of its jobs, through the platform ScheduleManager service.
 * Any operation key other than "enable" or "disable" collects the ids but changes nothing.
 */
package kd.macc.sca.opplugin.autoexec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class AutoExecSchemeEnableOp  extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Without this key the plan id is not loaded onto the data entities, so the later
        // getString("sheduleplanid") would find no value.
        e.getFieldKeys().add("sheduleplanid");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        List<String> schedulePlanIds=new ArrayList<>(16);
        for (DynamicObject dataEntity : dataEntities) {
            String schedulePlanId = dataEntity.getString("sheduleplanid");
            schedulePlanIds.add(schedulePlanId);
        }
        // Returns early only when nothing was collected, so the "in" filter below is never built
        // from an empty list.
        if(CadEmptyUtils.isEmpty(schedulePlanIds)){
            return;
        }
        // Loads only the id and each entry row's jobnumber reference; jobnumber.id is read as the
        // job id to switch.
        DynamicObject[] schedules = BusinessDataServiceHelper.load("sch_schedule", "id,entryentity.jobnumber", new QFilter[]{new QFilter("id", "in", schedulePlanIds)});
        List<String> scheduleIds = new ArrayList<>(10);
        List<String> jobIds = new ArrayList<>(16);
        Arrays.stream(schedules).forEach(sche -> {
            scheduleIds.add(sche.getString("id"));
            DynamicObjectCollection jobs = sche.getDynamicObjectCollection("entryentity");
            jobs.forEach(p -> {
                jobIds.add(p.getString("jobnumber.id"));
            });
        });
        ScheduleManager scheduleManager = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
        for (String scheduleId : scheduleIds) {
            if ("disable".equals(operationKey)) {
                scheduleManager.disableSchedule(scheduleId);
            } else if ("enable".equals(operationKey)) {
                scheduleManager.enableSchedule(scheduleId);
            }
        }
        for (String jobId : jobIds) {
            if ("disable".equals(operationKey)) {
                scheduleManager.disableJob(jobId);
                // afterUpdateJob runs after every single job change, in both branches, so each
                // job's change is handled before the next job is switched.
                scheduleManager.afterUpdateJob(jobId);
            } else if ("enable".equals(operationKey)) {
                scheduleManager.enableJob(jobId);
                scheduleManager.afterUpdateJob(jobId);
            }
        }
    }
}
