/*
 * Tests the save, delete, disable and enable operations of sca_autoexecscheme as the host runs
 * them, checking both the returned messages and what the store holds afterwards. Each test starts
 * from an emptied store seeded with two bos_operation records, two orgs and one cost account.
 * scheme builds an unsaved scheme from these. scheduledScheme saves one tied to a plan, two jobs
 * and a log, so delete, disable and enable can be checked against records outside the scheme.
 */
package kd.macc.sca.opplugin.autoexec;

import static kd.macc.sca.opplugin.OpTestSupport.messages;
import static kd.macc.sca.opplugin.OpTestSupport.object;
import static kd.macc.sca.opplugin.OpTestSupport.record;
import static kd.macc.sca.opplugin.OpTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AutoExecSchemeOpTest {

    private static final String SCHEME = "sca_autoexecscheme";

    private DynamicObject save, audit, org1, org2, costaccount;

    @BeforeEach
    void seed() {
        // Clearing first keeps records from earlier tests out of the counts asserted below.
        DataStore.clear();
        save = record("bos_operation", "number", "save");
        audit = record("bos_operation", "number", "audit");
        org1 = record("bos_org");
        org2 = record("bos_org");
        costaccount = record("bd_costaccount");
    }

    /**
     * fields is read as key, value pairs set on a new row of the named entry.
     */
    private static void addRow(DynamicObject scheme, String entry, Object... fields) {
        DynamicObject row = scheme.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < fields.length; i += 2) {
            row.set((String) fields[i], fields[i + 1]);
        }
    }

    /**
     * The two execution rows share a business type but differ in operation, so they do not repeat.
     * Each argument adds one org row with the shared cost account, and a null argument adds a row
     * without an org.
     */
    private DynamicObject scheme(DynamicObject... orgs) {
        DynamicObject scheme = object(SCHEME);
        addRow(scheme, "entryentity", "businesstype", "sca_calc", "autoexecoper", save);
        addRow(scheme, "entryentity", "businesstype", "sca_calc", "autoexecoper", audit);
        for (DynamicObject org : orgs) {
            addRow(scheme, "orgentry", "org", org, "costaccount", costaccount);
        }
        return scheme;
    }

    @Test
    void saveStoresTheSchemeWithoutOrgRowsThatHaveNoOrg() {
        DynamicObject scheme = scheme(org1, null, org2);
        // The assertions expect one stored scheme and the passed object's org entry cut from three
        // rows to two, so the row without an org is removed from the object itself.
        assertTrue(run("save", SCHEME, scheme).isSuccess());
        assertEquals(1, DataStore.select(SCHEME, null).size());
        assertEquals(2, scheme.getDynamicObjectCollection("orgentry").size());
    }

    @Test
    void saveRefusesMissingAndRepeatedRows() {
        DynamicObject empty = object(SCHEME);
        // Only the missing execution rows are reported; the empty org entry brings no message of
        // its own.
        assertEquals(List.of("请添加执行信息。"), messages(run("save", SCHEME, empty)));

        DynamicObject repeatedOperation = scheme(org1);
        addRow(repeatedOperation, "entryentity", "businesstype", "sca_calc", "autoexecoper", save);
        // The added third row repeats the first row's business type and operation, so the message
        // names row 3.
        assertEquals(List.of("“执行信息”第3行业务类型、执行操作组合重复。"), messages(run("save", SCHEME, repeatedOperation)));

        // The row without an org is dropped first, so the repeated org is the user's second row.
        DynamicObject repeatedOrg = scheme(null, org1, org1);
        assertEquals(List.of("“适用组织”第2行中组织、成本账簿组合重复。"), messages(run("save", SCHEME, repeatedOrg)));
        // None of the three refused saves left a scheme in the store.
        assertTrue(DataStore.select(SCHEME, null).isEmpty());
    }

    private DynamicObject scheduledScheme() {
        // job1 is also set as the plan's job field, while both jobs are reached through the plan's
        // entry rows; all start with status "1".
        DynamicObject job1 = record("sch_job", "status", "1"), job2 = record("sch_job", "status", "1");
        DynamicObject plan = object("sch_schedule", "job", job1.getPkValue(), "status", "1");
        plan.getDynamicObjectCollection("entryentity").addNew().set("jobnumber", job1);
        plan.getDynamicObjectCollection("entryentity").addNew().set("jobnumber", job2);
        run("save", "sch_schedule", plan);
        DynamicObject scheme = scheme(org1);
        // The plan's id is read after its save, since object never sets an id and getPkValue reads
        // the id field.
        scheme.set("sheduleplanid", plan.getPkValue());
        run("save", SCHEME, scheme);
        record("sca_schemelog", "scheme", scheme.getPkValue());
        return scheme;
    }

    @Test
    void deleteRemovesTheLogsPlanAndJobOfTheScheme() {
        // A second scheme with its own plan, jobs and log shows that delete removes only what
        // belongs to the scheme passed.
        DynamicObject scheme = scheduledScheme(), other = scheduledScheme();
        Object plan = scheme.get("sheduleplanid");
        // The plan's job is looked up before the delete, since the plan row it is read from is
        // removed.
        Object job = DataStore.select("sch_schedule", new QFilter("id", "=", plan).toArray()).get(0).get("job");

        assertTrue(run("delete", SCHEME, scheme).isSuccess());
        assertEquals(List.of(other), DataStore.select(SCHEME, null));
        assertTrue(DataStore.select("sca_schemelog", new QFilter("scheme", "=", scheme.getPkValue()).toArray()).isEmpty());
        assertEquals(1, DataStore.select("sca_schemelog", null).size());
        assertTrue(DataStore.select("sch_schedule", new QFilter("id", "=", plan).toArray()).isEmpty());
        assertEquals(1, DataStore.select("sch_schedule", null).size());
        // Only job1 is checked here, the job the plan's job field named.
        assertTrue(DataStore.select("sch_job", new QFilter("id", "=", job).toArray()).isEmpty());
    }

    @Test
    void deleteRefusesAPresetScheme() {
        DynamicObject scheme = scheduledScheme();
        // ispreset is set on the object passed to delete without being saved, and the refusal
        // follows it.
        scheme.set("ispreset", true);
        assertEquals(List.of("系统预置数据不能删除。"), messages(run("delete", SCHEME, scheme)));
        assertEquals(1, DataStore.select(SCHEME, null).size());
        // The refusal also leaves the scheme's log in place.
        assertEquals(1, DataStore.select("sca_schemelog", null).size());
    }

    @Test
    void disableAndEnableTurnThePlanAndItsJobsOffAndOn() {
        DynamicObject scheme = scheduledScheme();
        // disable runs before enable, so the enable pass shows the status going back from "0" to
        // "1".
        for (String[] operationAndStatus : new String[][]{{"disable", "0"}, {"enable", "1"}}) {
            assertTrue(run(operationAndStatus[0], SCHEME, scheme).isSuccess());
            List<DynamicObject> plans = DataStore.select("sch_schedule", null);
            assertEquals(operationAndStatus[1], plans.get(0).getString("status"));
            List<DynamicObject> jobs = DataStore.select("sch_job", null);
            // Neither operation removes jobs. Both jobs take the new status, including job2, which
            // is reached only through a plan entry row.
            assertEquals(2, jobs.size());
            jobs.forEach(job -> assertEquals(operationAndStatus[1], job.getString("status")));
        }
    }
}
