// Stand-in for the host platform's service factory: hands out the scheduler.
package kd.bos.service;

import kd.bos.schedule.api.ScheduleManager;

public class ServiceFactory {

    public static Object getService(Class<?> type) {
        return type == ScheduleManager.class ? new ScheduleManager() : null;
    }
}
