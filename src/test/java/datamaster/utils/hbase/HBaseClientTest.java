/*
 * Integration tests of HBaseClient against an in-process HBase cluster started once for the class,
 * using namespace dmtest. The static client hc is shared by every test and may be replaced by
 * connectsThroughThePool. stop closes the connection pools before shutting down the cluster. Each
 * test writes its own rows before reading them, mostly in tables no other test uses. The tests
 * check both results and the defaults returned for missing keys, fields and tables.
 */
package datamaster.utils.hbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Put;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HBaseClientTest {
    private static final String NS = "dmtest";
    private static HBaseTestingUtility util;
    private static HBaseClient hc;

    @BeforeClass
    public static void start() throws Exception {
        util = HBaseExample.startHBase();
        hc = HBaseExample.client(NS);
    }

    @AfterClass
    public static void stop() throws Exception {
        HBaseClient.closePools();
        util.shutdownMiniCluster();
    }

    /**
     * Builds a raw Put for any family and field, since PutCmd writes only HBaseClient.cfam.
     */
    private static Put put(String key, String family, String field, Object val) {
        return new Put(DMUtils.toBytes(key)).addColumn(DMUtils.toBytes(family), DMUtils.toBytes(field), DMUtils.toBytes(val));
    }

    /** Connect through the pool or a given Connection */
    @Test
    public void connectsThroughThePool() throws Exception {
        // Two clients for the same host and namespace share one pooled Connection. Once that
        // connection is closed, the pool hands out a new one.
        Connection first = hc.hConnection();
        assertSame(first, new HBaseClient("localhost", NS).hConnection());
        first.close();
        hc = new HBaseClient("localhost", NS);
        assertNotSame(first, hc.hConnection());
        assertTrue(hc.put("options", "o1", "name", "v"));
        // A client can also wrap an existing Connection, and it reads what the pooled client
        // wrote.
        assertEquals("v", new HBaseClient(hc.hConnection(), NS).sscalar("options", "name", "o1"));
        Connection second = hc.hConnection();
        // closePools closes every pooled connection, and a client made afterwards gets a fresh
        // open one. hc is reassigned so later tests do not use a closed connection.
        HBaseClient.closePools();
        assertTrue(second.isClosed());
        hc = new HBaseClient("localhost", NS);
        assertFalse(hc.hConnection().isClosed());
    }

    /** Set up the schema */
    @Test
    public void reconstructsTheSchema() throws Exception {
        // A row is written first so the test can see that reconstructDB leaves forms empty.
        hc.put("forms", "k", "name", "v");
        hc.reconstructDB();
        hc.reconstructConf();
        Admin admin = hc.hConnection().getAdmin();
        // After reconstruction the namespace holds 19 tables, and node has families b, d and f in
        // name order.
        assertEquals(19, admin.listTableNamesByNamespace(NS).length);
        assertEquals(List.of("b", "d", "f"), StreamDM.streamDM(
                admin.getDescriptor(TableName.valueOf(NS, "node")).getColumnFamilyNames()).mapList(DMUtils::toStr));
        assertEquals(0, hc.countKeys("forms"));
        assertEquals(0, hc.countKeys("styles"));
    }

    /** Write cells */
    @Test
    public void writesCells() {
        assertTrue(hc.put("attrs", "a1", "name", "one"));
        hc.putLong("attrs", "a1", "size", 5L);
        // putBatch pairs keys with values by position. The overload taking one byte array writes
        // that value to every key.
        assertTrue(hc.putBatch("attrs", "kind", List.of("a1", "a2"), List.of("x", "y")));
        hc.putBatch("attrs", "flag", List.of("a1", "a2"), DMUtils.toBytes(true));
        hc.putBatch("attrs", List.of(put("a3", "f", "name", "three")));
        assertTrue(hc.put("attrs", new PutCmd("a4").add("name", "four").add("kind", "z")));
        assertEquals("one", hc.sscalar("attrs", "name", "a1"));
        assertEquals(5L, hc.binScalarLong("attrs", "size", "a1"));
        assertEquals("y", hc.sscalar("attrs", "kind", "a2"));
        assertTrue(hc.boolScalar("attrs", "flag", "a2"));
        assertEquals("three", hc.sscalar("attrs", "name", "a3"));
        assertEquals("z", hc.sscalar("attrs", "kind", "a4"));
        // With two keys and one value, putBatch returns false and writes nothing, so a5 does not
        // exist.
        assertFalse(hc.putBatch("attrs", "kind", List.of("a5", "a6"), List.of("only one")));
        assertFalse(hc.existsKey("attrs", "a5"));
    }

    /** Read one cell */
    @Test
    public void readsOneCell() {
        // Each type is written through PutCmd and read back with its own scalar getter.
        hc.put("types", new PutCmd("t1").add("i", 42).add("l", 1L << 40).add("s", "str").add("b", true));
        assertEquals(42, hc.iscalar("types", "i", "t1"));
        assertEquals(1L << 40, hc.lscalar("types", "l", "t1"));
        assertEquals("str", hc.sscalar("types", "s", "t1"));
        assertTrue(hc.boolScalar("types", "b", "t1"));
        assertArrayEquals(DMUtils.toBytes("str"), hc.binScalar("types", "s", "t1"));
        hc.putBatch("node", List.of(put("n1", "b", "data", "blob")));
        // binScalar reads HBaseClient.cfam unless a family is given, so the cell in family b is
        // found only when b is passed, and the plain call gives null.
        assertEquals("blob", DMUtils.toStr(hc.binScalar("node", "data", "n1", DMUtils.toBytes("b"))));
        assertNull(hc.binScalar("node", "data", "n1"));
    }

    /** Read named fields of one row */
    @Test
    public void readsNamedFieldsOfOneRow() {
        hc.put("users", new PutCmd("u1").add("name", "Anna").add("age", 31).add("rate", 4.5).add("admin", true));
        // scalar passes the requested fields to the lambda by position: 0 is name, 1 is age and 2
        // is rate. It returns the lambda's result.
        assertEquals("Anna 31 4.5", hc.scalar("users", "u1",
                row -> row.getString(0) + " " + row.getInt(1) + " " + row.getDouble(2), "?", "name", "age", "rate"));
        // An exception from the lambda is caught and the given default is returned.
        assertEquals("?", hc.scalar("users", "u1", row -> { throw new IllegalStateException(); }, "?", "name"));
        List<Object> got = new ArrayList<>();
        // A field the row lacks reads as null bytes.
        hc.rowScalar("users", "u1", row -> { got.add(row.getBool(0)); got.add(row.getBytes(1)); }, "admin", "none");
        assertEquals(Arrays.asList(true, null), got);
    }

    /** Scan a table through ISqlRow */
    @Test
    public void scansRows() {
        hc.putBatch("groups", "name", List.of("g1", "g2", "g3"), List.of("a", "b", "c"));
        hc.put("groups", "g1", "size", 1L);
        assertEquals(List.of("a", "b", "c"), hc.list("groups", row -> row.getString(0), "name"));
        List<String> whole = new ArrayList<>();
        // Without field names, HBaseRow reads cells by position in qualifier order. For g1, index
        // 1 is size and gives 1. g2 and g3 hold only one cell, so getLong on the absent index
        // gives -1.
        hc.rows("groups", row -> whole.add(row.getString(0) + row.getLong(1)));
        assertEquals(List.of("a1", "b-1", "c-1"), whole);
        List<String> found = new ArrayList<>();
        // rowsFind stops at the first row for which the callback returns false. a passes, b is
        // added and then stops the scan, and c is never seen.
        hc.rowsFind("groups", row -> found.add(row.getString(0)) && !"b".equals(row.getString(0)), "name");
        assertEquals(List.of("a", "b"), found);
    }

    /** Scan one column */
    @Test
    public void scansOneColumn() {
        hc.putBatch("roles", "title", List.of("r1", "r2"), List.of("x", "y"));
        hc.put("roles", "r3", "other", "z");
        Map<String, String> got = new HashMap<>();
        // scan visits only rows holding the named field, so r3, which holds only other, is
        // skipped.
        hc.scan("roles", "title", (key, val) -> got.put(DMUtils.toStr(key), DMUtils.toStr(val)));
        assertEquals(Map.of("r1", "x", "r2", "y"), got);
    }

    /** Read whole rows as qualifier maps */
    @Test
    public void readsWholeRows() {
        hc.put("charts", new PutCmd("c1").add("a", "1").add("b", "2"));
        hc.put("charts", "c2", "a", "3");
        hc.putBatch("node", List.of(put("n2", "d", "x", "dx")));
        // getAll returns one row's qualifiers as map keys, and an empty map for a missing row in
        // an existing table.
        assertEquals(Set.of("a", "b"), hc.getAll("charts", "c1").keySet());
        assertTrue(hc.getAll("charts", "none").isEmpty());
        Map<String, Set<String>> all = new HashMap<>();
        hc.scanAll("charts", (key, cells) -> all.put(DMUtils.toStr(key), cells.keySet()));
        assertEquals(Map.of("c1", Set.of("a", "b"), "c2", Set.of("a")), all);
        Map<String, String> node = new HashMap<>();
        // The family argument makes scanAll read node's d family instead of the default one.
        hc.scanAll("node", (key, cells) -> node.put(DMUtils.toStr(key), DMUtils.toStr(cells.get("x"))), DMUtils.toBytes("d"));
        assertEquals(Map.of("n2", "dx"), node);
        List<String> keys = new ArrayList<>();
        // scanAllKeys skips keys with no row, and an empty key list visits nothing.
        hc.scanAllKeys("charts", List.of("c2", "none"), (key, cells) -> keys.add(DMUtils.toStr(key)));
        assertEquals(List.of("c2"), keys);
        hc.scanAllKeys("charts", List.of(), (key, cells) -> keys.add(DMUtils.toStr(key)));
        assertEquals(List.of("c2"), keys);
    }

    /** Read named fields of several rows by key */
    @Test
    public void readsFieldsOfSeveralRows() {
        hc.putBatch("reports", "title", List.of("p1", "p2"), List.of("x", "y"));
        List<String> got = new ArrayList<>();
        // scanKeys keeps the order of the given keys and still calls back for a missing row, whose
        // string field reads as the empty string.
        hc.scanKeys("reports", List.of("p2", "none", "p1"), row -> got.add(row.getString(0)), "title");
        assertEquals(List.of("y", "", "x"), got);
    }

    /** Keys */
    @Test
    public void listsAndChecksKeys() {
        hc.putBatch("tasks", "name", List.of("t1", "t2"), List.of("a", "b"));
        hc.put("tasks", "t2", "more", "c");
        // allKeys lists each key once, in sorted byte order, even when a row has two fields.
        assertEquals(List.of("t1", "t2"), StreamDM.streamDM(hc.allKeys("tasks")).mapList(DMUtils::toStr));
        assertEquals(2, hc.countKeys("tasks"));
        assertTrue(hc.existsKey("tasks", "t1"));
        assertFalse(hc.existsKey("tasks", "t9"));
        // timestamp gives the write time in milliseconds, no later than now, and -1 for a missing
        // key.
        long ts = hc.timestamp("tasks", "t1");
        assertTrue(ts > 0 && ts <= System.currentTimeMillis());
        assertEquals(-1, hc.timestamp("tasks", "t9"));
    }

    /** Delete rows */
    @Test
    public void deletesRows() {
        hc.putBatch("clients", "name", List.of("c1", "c2", "c3"), List.of("a", "b", "c"));
        // del removes one key or a list of keys, and countKeys reflects each removal.
        assertTrue(hc.del("clients", "c1"));
        assertEquals(2, hc.countKeys("clients"));
        hc.del("clients", List.of("c2", "c3"));
        assertEquals(0, hc.countKeys("clients"));
    }

    /** Count */
    @Test
    public void countsAtomically() throws Exception {
        // inc starts from a missing cell, returns the counter after adding one, and the stored
        // cell decodes as a long.
        assertEquals(Long.valueOf(1), hc.inc("tokens", "hits", "k"));
        assertEquals(Long.valueOf(2), hc.inc("tokens", "hits", "k"));
        assertEquals(2, hc.binScalarLong("tokens", "hits", "k"));
    }

    /** Measure */
    @Test
    public void measuresTheDatabase() throws Exception {
        hc.put("fileattrs", "f1", "data", "x".repeat(1000));
        // The flush writes the row to a store file. sizeDB may still read 0 for a while, so the
        // loop polls every 200 ms for up to 30 seconds before the final check.
        hc.hConnection().getAdmin().flush(TableName.valueOf(NS, "fileattrs"));
        long deadline = System.currentTimeMillis() + 30000;
        while (hc.sizeDB() == 0 && System.currentTimeMillis() < deadline)
            Thread.sleep(200);
        assertTrue(hc.sizeDB() > 0);
    }

    /** Reads of a missing table give the defaults; rows with no fields only logs */
    @Test
    public void missingTableGivesDefaults() {
        // Every read from a table that does not exist gives a default instead of throwing: null,
        // 0, -1, the empty string, false, or the given default.
        assertNull(hc.binScalar("missing", "f", "k"));
        assertEquals(0, hc.binScalarLong("missing", "f", "k"));
        assertEquals(-1, hc.iscalar("missing", "f", "k"));
        assertEquals(-1L, hc.lscalar("missing", "f", "k"));
        assertEquals("", hc.sscalar("missing", "f", "k"));
        assertFalse(hc.boolScalar("missing", "f", "k"));
        assertEquals("def", hc.scalar("missing", "k", row -> row.getString(0), "def", "f"));
        assertNull(hc.getAll("missing", "k"));
        assertNull(hc.allKeys("missing"));
        assertEquals(0, hc.countKeys("missing"));
        assertFalse(hc.existsKey("missing", "k"));
        assertEquals(-1, hc.timestamp("missing", "k"));
        // Writes and deletes on a missing table return false.
        assertFalse(hc.put("missing", "k", "f", "v"));
        assertFalse(hc.del("missing", "k"));
        assertTrue(hc.list("missing", row -> row.getString(0)).isEmpty());
        // rowsFind and scanKeys return nothing, so these calls only need to finish without an
        // exception.
        hc.rowsFind("missing", row -> true);
        hc.scanKeys("missing", List.of("k"), row -> { });
    }
}
