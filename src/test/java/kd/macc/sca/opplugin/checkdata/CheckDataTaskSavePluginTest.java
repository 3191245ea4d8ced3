/*
 * Tests the save of sca_checkdatatask. Each distinct check cycle in the task's rows should yield
 * one sch_job and one sch_schedule, both numbered number@appnum@cycle, with the plan's job field
 * holding the job's id. Tasks are built unsaved by task and setItems from cycle, check item pairs,
 * and the store is cleared before each test. The tests also cover refused tasks, a batch of tasks,
 * a re-save that replaces the jobs and plans of an earlier save, and a re-save that throws
 * partway.
 */
package kd.macc.sca.opplugin.checkdata;

import static kd.macc.sca.opplugin.OpTestSupport.messages;
import static kd.macc.sca.opplugin.OpTestSupport.object;
import static kd.macc.sca.opplugin.OpTestSupport.record;
import static kd.macc.sca.opplugin.OpTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.DataStore;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CheckDataTaskSavePluginTest {

    private static final String TASK = "sca_checkdatatask";

    @BeforeEach
    void clearStore() {
        DataStore.clear();
    }

    private static DynamicObject task(String number, String appnum, Object... cycleAndItems) {
        return setItems(object(TASK, "number", number, "name", "Check", "appnum", appnum, "status", true), cycleAndItems);
    }

    /**
     * Clearing the rows first makes setItems replace the task's items, which the re-save tests
     * rely on.
     */
    private static DynamicObject setItems(DynamicObject task, Object... cycleAndItems) {
        task.getDynamicObjectCollection("entryentity").clear();
        for (int i = 0; i < cycleAndItems.length; i += 2) {
            DynamicObject row = task.getDynamicObjectCollection("entryentity").addNew();
            row.set("opcycle", cycleAndItems[i]);
            row.set("checkitem", cycleAndItems[i + 1]);
        }
        return task;
    }

    @Test
    void saveMakesOneJobAndOnePlanForEachCycle() {
        DynamicObject item1 = record("sca_checkitem"), item2 = record("sca_checkitem"), item3 = record("sca_checkitem");
        // Cycle A holds item1 and cycle B holds item2 and item3, so two cycles and two job, plan
        // pairs are expected.
        assertTrue(run("save", TASK, task("T01", "sca", "A", item1, "B", item2, "B", item3)).isSuccess());

        List<DynamicObject> jobs = DataStore.select("sch_job", null);
        List<DynamicObject> plans = DataStore.select("sch_schedule", null);
        assertEquals(2, jobs.size());
        assertEquals(2, plans.size());
        for (DynamicObject plan : plans) {
            // A job and its plan are paired by their equal numbers.
            DynamicObject job = jobs.stream().filter(j -> j.getString("number").equals(plan.getString("number"))).findFirst().get();
            assertEquals(job.getString("id"), plan.getString("job"));
            assertEquals("1", plan.getString("status"));
            // Cycles A and B both expect this same class name, compared as written.
            assertEquals("0XEI354RX9JS", job.getString("taskclassname"));
            if (job.getString("number").equals("T01@sca@B")) {
                // The job's params carry the ids of cycle B's items, joined by "@" in row order.
                assertTrue(job.getString("params").contains("\"checkitem\":\"" + item2.getPkValue() + "@" + item3.getPkValue() + "\""));
                // The cycle B plan is a cron expression that fires every day at midnight.
                assertEquals("0 0 0 * * ?", plan.getString("plan"));
            } else {
                assertEquals("T01@sca@A", job.getString("number"));
                // For cycle A the test checks cyclenum, expecting 12, instead of a cron
                // expression.
                assertEquals(12, plan.get("cyclenum"));
            }
        }
    }

    @Test
    void taskWithoutNumberOrItemsIsRefused() {
        OperationResult noNumber = run("save", TASK, task(null, "sca", "A", record("sca_checkitem")));
        // The number check alone is reported when the task does have rows.
        assertEquals(List.of("请填写“编号”"), messages(noNumber));
        OperationResult noItems = run("save", TASK, task("T02", "sca"));
        assertEquals(List.of("“检查项”分录不能为空。"), messages(noItems));
        // Neither refused save stored a task or a job.
        assertTrue(DataStore.select("sch_job", null).isEmpty());
        assertTrue(DataStore.select(TASK, null).isEmpty());
    }

    @Test
    void reSaveReplacesTheJobsAndPlansOfEveryCycle() {
        DynamicObject item = record("sca_checkitem");
        DynamicObject task = task("T03", "aca", "A", item, "B", item);
        run("save", TASK, task);
        // The second save keeps only a cycle C row, so the A and B jobs and plans of the first
        // save must be gone.
        assertTrue(run("save", TASK, setItems(task, "C", item)).isSuccess());

        List<DynamicObject> jobs = DataStore.select("sch_job", null);
        assertEquals(1, jobs.size());
        assertEquals("T03@aca@C", jobs.get(0).getString("number"));
        // Cycle C's job is expected to use a class name other than the one for cycles A and B.
        assertFalse("0XEI354RX9JS".equals(jobs.get(0).getString("taskclassname")));
        List<DynamicObject> plans = DataStore.select("sch_schedule", null);
        assertEquals(1, plans.size());
        assertEquals(jobs.get(0).getString("id"), plans.get(0).getString("job"));
        // The weekly plan uses today's Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to 7 for
        // Saturday; a run on a Wednesday expects "0 0 0 ? * 4".
        assertEquals("0 0 0 ? * " + Calendar.getInstance().get(Calendar.DAY_OF_WEEK), plans.get(0).getString("plan"));
    }

    @Test
    void batchSaveMakesTheJobsOfEveryTask() {
        DynamicObject item = record("sca_checkitem");
        assertTrue(run("save", TASK, task("T04", "sca", "A", item), task("T05", "sca", "B", item)).isSuccess());
        // Sorting the numbers keeps the check free of the store's order.
        assertEquals(List.of("T04@sca@A", "T05@sca@B"), DataStore.select("sch_job", null).stream().map(j -> j.getString("number")).sorted().collect(Collectors.toList()));
        assertEquals(2, DataStore.select("sch_schedule", null).size());
    }

    @Test
    void failedRebuildKeepsTheOldJobsAndPlans() {
        DynamicObject item = record("sca_checkitem");
        DynamicObject task = task("T06", "sca", "B", item);
        run("save", TASK, task);
        // A row with a null cycle makes the save throw NullPointerException out of run.
        assertThrows(NullPointerException.class, () -> run("save", TASK, setItems(task, null, item)));
        // Joining with no separator matches the single number only when exactly one job remains,
        // so this also shows that no extra job was left.
        assertEquals("T06@sca@B", DataStore.select("sch_job", null).stream().map(j -> j.getString("number")).collect(Collectors.joining()));
        assertEquals("T06@sca@B", DataStore.select("sch_schedule", null).stream().map(j -> j.getString("number")).collect(Collectors.joining()));
    }
}
