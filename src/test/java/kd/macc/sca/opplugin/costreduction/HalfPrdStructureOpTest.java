/*
 * Tests the save, submit and audit operations of sca_halfprdstructure. seed builds an accounting
 * org with a cost account, whose key columns are material and prdorg, and that account's cost
 * parameters. It also builds materials with and without an auxiliary property, and orgs tied to
 * the accounting org, or to none, through bos_orgrelation records of given views. structure builds
 * unsaved bills from these defaults, each with two entry rows. The tests check which bills the
 * operations store, refuse or change: org and cost parameter rules and imported bills on save,
 * calculation keys on submit, in the objects and in the database tables, and the uniqueness check
 * on audit.
 */
package kd.macc.sca.opplugin.costreduction;

import static kd.macc.sca.opplugin.OpTestSupport.messages;
import static kd.macc.sca.opplugin.OpTestSupport.object;
import static kd.macc.sca.opplugin.OpTestSupport.record;
import static kd.macc.sca.opplugin.OpTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.DataStore;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HalfPrdStructureOpTest {

    private static final String HPS = "sca_halfprdstructure";

    private DynamicObject org, costaccount, costParam, period, material, auxMaterial, element;
    private DynamicObject prdorg, storageorg, otherStorageorg, storageorgWithout, storageorgOfPrdorg;

    @BeforeEach
    void seed() {
        DataStore.clear();
        org = record("bos_org");
        // The submit test expects bills with equal material and prdorg to share one calculation
        // key.
        costaccount = record("bd_costaccount", "appnum", "sca", "reductkeycols", "material,prdorg");
        // restoreCalcRange names both purinbill and other; one test narrows it to other to reach
        // the refusal for an empty prdorg.
        costParam = record("sca_costparam", "org", org, "costaccount", costaccount, "restoredimension", "B", "restoreCalcRange", "purinbill,other");
        period = record("bd_period");
        material = record("bd_material", "number", "M01");
        auxMaterial = record("bd_material", "number", "M02", "isenableauxprop", true);
        element = record("cad_elementtype", "type", "001");
        // prdorg and the three view 05 orgs are tied from the accounting org; storageorgWithout
        // has no relation at all.
        prdorg = relatedOrg(org, "04");
        storageorg = relatedOrg(org, "05");
        otherStorageorg = relatedOrg(org, "05");
        storageorgWithout = record("bos_org");
        storageorgOfPrdorg = relatedOrg(org, "05");
        // storageorgOfPrdorg is also tied from prdorg, from view 04 to view 05, and save refuses
        // it as a storage org.
        record("bos_orgrelation", "fromview", "04", "toview", "05", "fromorg", prdorg, "toorg", storageorgOfPrdorg);
    }

    /**
     * Saves a new org and a relation from view 10 of accountingOrg to the given view of that org,
     * and returns the new org.
     */
    private static DynamicObject relatedOrg(DynamicObject accountingOrg, String view) {
        DynamicObject to = record("bos_org");
        record("bos_orgrelation", "fromview", "10", "toview", view, "fromorg", accountingOrg, "toorg", to);
        return to;
    }

    /**
     * A structure with two material rows, made of the default header and the given fields.
     */
    private DynamicObject structure(Object... fields) {
        // DataStore.newId makes each bill number distinct unless a test overrides billno.
        DynamicObject data = object(HPS, "billno", "HPS-" + DataStore.newId(), "org", org, "costaccount", costaccount,
                "period", period, "material", material);
        // The given fields are set after the defaults, so they can replace org, costaccount,
        // material or billno.
        for (int i = 0; i < fields.length; i += 2) {
            data.set((String) fields[i], fields[i + 1]);
        }
        for (int i = 0; i < 2; i++) {
            DynamicObject row = data.getDynamicObjectCollection("entryentity").addNew();
            row.set("element", element);
            // Each call saves two new bd_material records, S00 and S01, one per row.
            row.set("submaterial", record("bd_material", "number", "S0" + i));
        }
        return data;
    }

    /**
     * Saves the bill, insists on exactly one message and returns that message.
     */
    private static String refusal(DynamicObject data) {
        List<String> messages = messages(run("save", HPS, data));
        assertEquals(1, messages.size());
        return messages.get(0);
    }

    @Test
    void saveStoresAStructureThatMeetsTheOrgRules() {
        DynamicObject withPrdorg = structure("prdorg", prdorg);
        DynamicObject withStorageorg = structure("storageorgunit", storageorg, "isimport", true);
        assertTrue(run("save", HPS, withPrdorg, withStorageorg).isSuccess());
        // Both bills are stored, in the order passed.
        assertEquals(List.of(withPrdorg, withStorageorg), DataStore.select(HPS, null));
    }

    @Test
    void saveRefusesWhatBreaksTheCostParameterAndOrgRules() {
        // A new cost account has no sca_costparam for the org, so the missing parameters are the
        // one message.
        assertTrue(refusal(structure("costaccount", record("bd_costaccount"), "prdorg", prdorg)).startsWith("当前成本账簿没有维护"));
        // With neither prdorg nor storageorgunit set, the save names both.
        assertEquals("生产组织和库存组织不能同时为空。", refusal(structure()));
        assertTrue(refusal(structure("storageorgunit", storageorgWithout)).contains("没有委托核算关系"));
        // Unlike storageorgWithout, this org is tied from the accounting org, yet it is refused
        // with a different message.
        assertTrue(refusal(structure("storageorgunit", storageorgOfPrdorg)).contains("没有协作关系"));
        // storageorg is tied from the accounting org only with view 05, so it is refused as
        // prdorg.
        assertTrue(refusal(structure("prdorg", storageorg)).contains("生产组织与核算组织没有委托核算关系"));
        // The header material M02 has isenableauxprop set, which save refuses.
        assertTrue(refusal(structure("prdorg", prdorg, "material", auxMaterial)).contains("产品“M02”启用了影响价格的辅助属性"));
        // costParam is changed in memory without a new save, and the next refusal follows the
        // change.
        costParam.set("restoreCalcRange", "other");
        assertEquals("生产组织为空", refusal(structure("storageorgunit", storageorg)));
        // None of the refused bills was stored.
        assertTrue(DataStore.select(HPS, null).isEmpty());
    }

    @Test
    void importedStructureNeedsSubMaterialsTheirAuxPropertyAndANewBillNumber() {
        DynamicObject noSubMaterial = structure("prdorg", prdorg, "isimport", true);
        // The second row loses its submaterial, which an imported bill may not do.
        noSubMaterial.getDynamicObjectCollection("entryentity").get(1).set("submaterial", null);
        assertTrue(refusal(noSubMaterial).contains("子项物料却为空"));

        DynamicObject auxRow = structure("prdorg", prdorg, "isimport", true);
        auxRow.getDynamicObjectCollection("entryentity").get(1).set("submaterial", auxMaterial);
        // Setting submaterialauxprop on the same row is what lets the same bill pass on the next
        // save.
        assertTrue(refusal(auxRow).contains("物料“M02”启用了影响成本的辅助属性"));
        auxRow.getDynamicObjectCollection("entryentity").get(1).set("submaterialauxprop", record("bd_auxprop"));
        assertTrue(run("save", HPS, auxRow).isSuccess());

        // An imported bill reusing a stored billno is refused.
        DynamicObject sameBillno = structure("prdorg", prdorg, "isimport", true, "billno", auxRow.getString("billno"));
        assertEquals("单据编号已存在。", refusal(sameBillno));
    }

    @Test
    void submitSetsTheCalculationKeyOfTheKeyColumnValues() {
        DynamicObject first = structure("prdorg", prdorg), second = structure("prdorg", prdorg);
        DynamicObject third = structure("storageorgunit", storageorg);
        assertTrue(run("submit", HPS, first, second, third).isSuccess());
        // Submit moves billstatus to B on the object passed.
        assertEquals("B", first.getString("billstatus"));
        assertNotNull(first.getDynamicObject("calckeycol"));
        // DynamicObject keeps Object equality, so the two bills must hold the very same key
        // object.
        assertEquals(first.getDynamicObject("calckeycol"), second.getDynamicObject("calckeycol"));
        assertNotEquals(first.getLong("calckeycol.id"), third.getLong("calckeycol.id"));
        // Two distinct key column values give two cad_calckeycol records.
        assertEquals(2, DataStore.select("cad_calckeycol", null).size());
    }

    @Test
    void submitWithoutKeyColumnsClearsTheKeysInTheTables() throws SQLException {
        // With appnum no longer sca, submit is expected to clear keys rather than set them.
        costaccount.set("appnum", "other");
        // keyed holds a header key and a key on its first row; unkeyed has only a key on its first
        // row.
        DynamicObject keyed = structure("prdorg", prdorg, "calckeycol", record("cad_calckeycol"));
        DynamicObject unkeyed = structure("storageorgunit", storageorg);
        DynamicObject keyedRow = keyed.getDynamicObjectCollection("entryentity").get(0);
        keyedRow.set("subcalckeycol", record("cad_calckeycol"));
        unkeyed.getDynamicObjectCollection("entryentity").get(0).set("subcalckeycol", record("cad_calckeycol"));
        run("save", HPS, keyed, unkeyed);
        try (Connection connection = DB.connect(DBRoute.of("cal"))) {
            for (DynamicObject data : List.of(keyed, unkeyed)) {
                // Rows with key 9 are written straight into the tables after the save, so a
                // cleared key reads 0 and an untouched one still reads 9.
                insert(connection, "insert into t_sca_halfprdstructure (fid, fcalckeycolid) values (?, 9)", data);
                for (DynamicObject row : data.getDynamicObjectCollection("entryentity")) {
                    insert(connection, "insert into t_sca_halfprdstructentry (fentryid, fsubcalckeycolid) values (?, 9)", row);
                }
            }

            assertTrue(run("submit", HPS, keyed, unkeyed).isSuccess());
            // keyed had a header key, so its header and its first row, which held a key, are
            // cleared.
            assertEquals(0, key(connection, "select fcalckeycolid from t_sca_halfprdstructure where fid = ?", keyed));
            assertEquals(0, key(connection, "select fsubcalckeycolid from t_sca_halfprdstructentry where fentryid = ?", keyedRow));
            DynamicObject rowWithoutKey = keyed.getDynamicObjectCollection("entryentity").get(1);
            // keyed's second row had no key and is left at 9.
            assertEquals(9, key(connection, "select fsubcalckeycolid from t_sca_halfprdstructentry where fentryid = ?", rowWithoutKey));
            assertEquals(9, key(connection, "select fcalckeycolid from t_sca_halfprdstructure where fid = ?", unkeyed));
            DynamicObject unkeyedRow = unkeyed.getDynamicObjectCollection("entryentity").get(0);
            // unkeyed had no header key, so even its row that held a key keeps 9.
            assertEquals(9, key(connection, "select fsubcalckeycolid from t_sca_halfprdstructentry where fentryid = ?", unkeyedRow));
        }
    }

    private static void insert(Connection connection, String sql, DynamicObject data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // getLong reads a missing id as 0.
            statement.setLong(1, data.getLong("id"));
            statement.executeUpdate();
        }
    }

    private static long key(Connection connection, String sql, DynamicObject data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, data.getLong("id"));
            try (ResultSet resultSet = statement.executeQuery()) {
                resultSet.next();
                // JDBC getLong returns 0 for a NULL column, so a key set to NULL and one set to 0
                // both read 0.
                return resultSet.getLong(1);
            }
        }
    }

    @Test
    void auditRefusesAStructureThatAnAuditedOneAlreadyHolds() {
        DynamicObject audited = structure("storageorgunit", storageorg);
        DynamicObject same = structure("storageorgunit", storageorg);
        DynamicObject otherStorage = structure("storageorgunit", otherStorageorg);
        // All three bills reach status B before any audit.
        run("submit", HPS, audited, same, otherStorage);
        assertTrue(run("audit", HPS, audited).isSuccess());

        // same has the same header values as the audited bill, so its audit is refused, the
        // message names that bill, and same stays at B.
        assertEquals(List.of("保存失败。不符合产品唯一性判断，对应单号：" + audited.getString("billno") + "。"), messages(run("audit", HPS, same)));
        assertEquals("B", same.getString("billstatus"));
        // A different storage org passes the same check.
        assertTrue(run("audit", HPS, otherStorage).isSuccess());
        assertEquals("C", otherStorage.getString("billstatus"));
    }

    @Test
    void auditRefusesTheLaterOfTwoSameStructuresInABatch() {
        DynamicObject first = structure("prdorg", prdorg), second = structure("prdorg", prdorg);
        run("submit", HPS, first, second);
        // Within one batch the first bill is audited and the second is refused, the message naming
        // the first.
        assertEquals(List.of("保存失败。不符合产品唯一性判断，对应单号：" + first.getString("billno") + "。"), messages(run("audit", HPS, first, second)));
        assertEquals("C", first.getString("billstatus"));
        assertEquals("B", second.getString("billstatus"));
    }
}
