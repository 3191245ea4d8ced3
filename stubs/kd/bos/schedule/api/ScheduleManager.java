// Stand-in for the host platform's scheduler: turns stored plans (sch_schedule) and jobs (sch_job) on and off.
package kd.bos.schedule.api;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

/**
 * Sets the status field of the stored plan or job with that id to 1 or 0; afterUpdateJob does
 * nothing here.
 */
public class ScheduleManager {

    public void enableSchedule(String scheduleId) {
        setStatus("sch_schedule", scheduleId, "1");
    }

    public void disableSchedule(String scheduleId) {
        setStatus("sch_schedule", scheduleId, "0");
    }

    public void enableJob(String jobId) {
        setStatus("sch_job", jobId, "1");
    }

    public void disableJob(String jobId) {
        setStatus("sch_job", jobId, "0");
    }

    public void afterUpdateJob(String jobId) {
    }

    private void setStatus(String entity, String id, String status) {
        DataStore.select(entity, new QFilter("id", "=", id).toArray()).forEach(d -> d.set("status", status));
    }
}
