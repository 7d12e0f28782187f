/*
 * Wraps an HBase connection with typed reads, scans, writes, deletes and table setup, all scoped
 * to one namespace and mostly to the single column family "f". A client either reuses a Connection
 * it is given or gets one from a static pool keyed by the quorum string, and that pool is shared
 * by every instance until closePools empties it. Each operation opens a Table for the call and
 * closes it with try-with-resources, so no per-table state is kept between calls. Failures are
 * logged and turned into null, false, -1, 0 or a default value, except in the schema and counter
 * methods, which throw.
 */
package datamaster.utils.hbase;

import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.sql.ISqlRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.CompareOperator;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.filter.BinaryComparator;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.FirstKeyOnlyFilter;
import org.apache.hadoop.hbase.filter.KeyOnlyFilter;
import org.apache.hadoop.hbase.filter.RowFilter;
import org.apache.hadoop.hbase.util.Bytes;

public class HBaseClient {

    /**
     * Connection
     */
    private final Connection hbase;
    /**
     * DBNamespace
     */
    public final String ns;
    /**
     * CFamily
     */
    public static final byte[] cfam = DMUtils.toBytes("f");

    /**
     * Constructor
     * @param server Server
     * @param ns_name Namespace
     */
    public HBaseClient(Object server, String ns_name) {
        // Every TableName.valueOf below pairs this namespace with the short table name, so one
        // instance never reaches tables outside ns.
        ns = ns_name;
        // A String is treated as a ZooKeeper quorum and goes through the pooled connect; any other
        // object is cast to Connection, so a different type throws ClassCastException here. If
        // connect fails it returns null, so later calls fail inside their try blocks and are
        // logged.
        if (server instanceof String) hbase = connect((String)server);
        else hbase = (Connection)server;
    }

    /**
     * Pool
     */
    private static final Map<String,Connection> hBasePool = new ConcurrentHashMap<>();

    /**
     * Close pools
     */
    public static synchronized void closePools() {
        // Every pooled connection is closed, with close errors ignored, and the map is then
        // cleared. Instances created earlier still hold their now closed Connection.
        if (!DMUtils.isEmpty(hBasePool)) {
            hBasePool.values().forEach(rp->{ try { rp.close(); } catch (Exception ex) {} });
            hBasePool.clear();
        }
    }

    /**
     * Connect
     * @param server Server
     * @return Connection
     */
    private static synchronized Connection connect(String server) {
        // A cached connection is reused only while it is open, so a closed entry is replaced by a
        // new connection under the same key.
        if (hBasePool.containsKey(server) && !hBasePool.get(server).isClosed()) return hBasePool.get(server);
        try {
            Configuration conf = HBaseConfiguration.create();
            conf.set("hbase.zookeeper.quorum", server);
            // The client port is always 2181, so the server string should hold the quorum hosts
            // only.
            conf.set("hbase.zookeeper.property.clientPort", "2181");
            hBasePool.put(server, ConnectionFactory.createConnection(conf));
            // The instance just stored in the pool is returned, so later calls with the same
            // server string share it.
            return hBasePool.get(server);
        } catch (Exception ex) {
            DMUtils.toLog("ClientHbase.connection",ex);
            // Null here becomes the client's connection, and every later operation on it only
            // logs.
            return null;
        }
    }

    /**
     * HBase connection
     * @return  connection
     */
    public Connection hConnection() { return hbase; }

    /**
     * Bin scalar long
     * @param tbln
     * @param field
     * @param key
     * @return  long
     */
    public long binScalarLong(String tbln, String field, Object key) {
        byte[] bytes = binScalar(tbln, field, key);
        // A missing cell or a failed read gives 0. Otherwise Bytes.toLong reads 8 big-endian
        // bytes, as putLong writes them: putLong(t,k,f,42) stores 8 bytes and this returns 42.
        return DMUtils.isEmpty(bytes)?0:Bytes.toLong(bytes);
    }

    /**
     * Result scalar
     * @param tbln  table
     * @param field field
     * @param key   key
     * @return  bytes
     */
    public byte[] binScalar(String tbln, String field, Object key) {
        // The family defaults to the shared "f" family.
        return binScalar(tbln, field, key, cfam);
    }

    /**
     * Result scalar
     * @param tbln  table
     * @param field field
     * @param key   key
     * @return  bytes
     */
    public byte[] binScalar(String tbln, String field, Object key, byte[] family) {
        final TableName tn = TableName.valueOf(ns,tbln);
        try (Table tbl = hbase.getTable(tn)) {
            byte[] bcol = DMUtils.toBytes(field);
            // The Get asks for a single qualifier, so rs.value() is that cell's value, and it is
            // null when the row or column is absent.
            final Result rs = tbl.get(new Get(DMUtils.toBytes(key)).addColumn(family, bcol));
            return rs.value();
        } catch (Exception ex) {
            DMUtils.toLog("HBaseClient.binScalar", ex, tbln, field, key);
            // To the caller a failed read and a missing cell look the same, since both give null.
            return null;
        }
    }

    /**
     * Result scalar
     * @param tbln  table
     * @param field field
     * @param key   key
     * @return  boolean
     */
    public boolean boolScalar(String tbln, String field, Object key) {
        // The boolean, string, long and int scalar readers below all pass the raw bytes, possibly
        // null, to the matching DMUtils converter.
        return DMUtils.toBool(binScalar(tbln, field, key));
    }

    /**
     * Result scalar
     * @param tbln  table
     * @param field field
     * @param key   key
     * @return  string
     */
    public String sscalar(String tbln, String field, Object key) {
        return DMUtils.toStr(binScalar(tbln, field, key));
    }

    /**
     * Result scalar
     * @param tbln  table
     * @param field field
     * @param key   key
     * @return  long
     */
    public long lscalar(String tbln, String field, Object key) {
        // The long is decoded by DMUtils.toLong, unlike binScalarLong, which uses Bytes.toLong.
        return DMUtils.toLong(binScalar(tbln, field, key));
    }

    /**
     * Result scalar
     * @param tbln  table
     * @param field field
     * @param key   key
     * @return integer
     */
    public int iscalar(String tbln, String field, Object key) {
        return DMUtils.toInt(binScalar(tbln, field, key));
    }


    /**
     * Result scalar
     * @param tbln  table
     * @param fields field
     * @param key key
     * @param rowFun  rowFun
     * @param def default
     * @param <T>  value
     * @return  T
     */
    public <T> T scalar(String tbln, Object key, Function<ISqlRow,T> rowFun, T def, String... fields) {
        final TableName tn = TableName.valueOf(ns,tbln);
        try (Table tbl = hbase.getTable(tn)) {
            Get cmd = new Get(DMUtils.toBytes(key));
            // Qualifiers keep the order of fields, and the same list goes to HBaseRow so the row
            // wrapper sees which columns were requested.
            List<byte[]> cols = StreamDM.streamDM(fields).mapList(DMUtils::toBytes);
            cols.forEach(cl -> cmd.addColumn(cfam, cl));
            // Exceptions thrown by rowFun are caught as well, so def is returned both for read
            // errors and for errors in the caller's mapping.
            return rowFun.apply(HBaseRow.of(tbl.get(cmd), cols));
        } catch (Exception ex) {
            DMUtils.toLog("HBaseClient.scalar", ex, tbln, key);
            return def;
        }
    }

    /**
     * Row scalar
     * @param tbln  table
     * @param fields field
     * @param key key
     * @param rowFun  rowFun
     */
    public void rowScalar(String tbln, Object key, Consumer<ISqlRow> rowFun, String... fields) {
        final TableName tn = TableName.valueOf(ns,tbln);
        try (Table tbl = hbase.getTable(tn)) {
            Get cmd = new Get(DMUtils.toBytes(key));
            List<byte[]> cols = StreamDM.streamDM(fields).mapList(DMUtils::toBytes);
            cols.forEach(cl -> cmd.addColumn(cfam, cl));
            // The consumer runs inside the try, so its exceptions are logged under rowScalar and
            // do not reach the caller.
            rowFun.accept(HBaseRow.of(tbl.get(cmd), cols));
        } catch (Exception ex) {
            DMUtils.toLog("HBaseClient.rowScalar", ex, tbln, key);
        }
    }

    /**
     * List column
     * @param tbln  table
     * @param fields field
     * @param rowFun rowFun
     * @param <T> value
     * @return List
     */
    public <T> List<T> list(String tbln, Function<ISqlRow,T> rowFun, String... fields) {
        List<T> lst = new ArrayList<>();
        // rows only logs on failure, so this list may hold only the rows mapped before the error.
        rows(tbln, row->lst.add(rowFun.apply(row)), fields);
        return lst;
    }

    /**
     * Rows column
     * @param tbln  table
     * @param fields field
     * @param rowFun rowFun
     */
    public void rows(String tbln, Consumer<ISqlRow> rowFun, String... fields) {
        final TableName tn = TableName.valueOf(ns,tbln);
        try (Table tbl = hbase.getTable(tn)) {
            List<byte[]> cols = StreamDM.streamDM(fields).mapList(DMUtils::toBytes);
            Scan scan = new Scan();
            // Only the named qualifiers in "f" are fetched. With no fields, no column is added and
            // the scan returns whole rows.
            cols.forEach(cl -> scan.addColumn(cfam, cl));
            try (ResultScanner rs = tbl.getScanner(scan)) {
                // Every row of the table is streamed to the consumer in row-key order, with no
                // start or stop row.
                rs.forEach(row -> rowFun.accept(HBaseRow.of(row, cols)));
            }
        } catch (Exception ex) {
            DMUtils.toLog("HBaseClient.rows", ex, tbln, fields);
        }
    }

    /**
     * List column
     * @param tbln  table
     * @param fields field
     * @param rowFun rowFun
     */
    public void rowsFind(String tbln, Function<ISqlRow,Boolean> rowFun, String... fields) {
        final TableName tn = TableName.valueOf(ns,tbln);
        try (Table tbl = hbase.getTable(tn)) {
            List<byte[]> cols = StreamDM.streamDM(fields).mapList(DMUtils::toBytes);
            Scan scan = new Scan();
            cols.forEach(cl -> scan.addColumn(cfam, cl));
            try (ResultScanner rs = tbl.getScanner(scan)) {
                Result row;
                // The scan goes on while rowFun returns true and stops at the first false. A null
                // answer fails on unboxing, which ends the scan through the catch.
                while ((row = rs.next()) != null)
                    if (!rowFun.apply(HBaseRow.of(row, cols))) break;
            }
        } catch (Exception ex) {
            DMUtils.toLog("HBaseClient.rowsFind", ex, tbln, fields);
        }
    }

    /**
     * Scan
     * @param tbln  table
     * @param field field
     * @param bytes  BiConsumer
     */
    public void scan(String tbln, String field, BiConsumer<byte[],byte[]> bytes) {
        final TableName tn = TableName.valueOf(ns,tbln);
        try (Table tbl = hbase.getTable(tn)) {
            byte[] bcol = DMUtils.toBytes(field);
            // The scanner is limited to the single column family f and qualifier field, and the
            // callback gets the row key and that cell's value.
            try (ResultScanner rs = tbl.getScanner(cfam, bcol))  {
                rs.forEach(row -> bytes.accept(row.getRow(), row.getValue(cfam, bcol)));
            }
        } catch (Exception ex) {
            DMUtils.toLog("HBaseClient.scan", ex, tbln, field);
        }
    }

    /**
     * FillCells
     * @param rs Result
     * @return Map
     */
    private Map<String,byte[]> fillCells(Result rs) {
        // An empty Result gives an empty map, never null, so callers can tell an absent row from a
        // failed read, which returns null.
        Map<String,byte[]> mpCard = new HashMap();
        if (rs.isEmpty()) return mpCard;
        List<Cell> cells = rs.listCells();
        StreamDM.streamDM(cells).forEach(cell -> {
            String col = DMUtils.toStr(CellUtil.cloneQualifier(cell));
            // Keys are qualifier names only and values are copies of each cell's value. Cells with
            // an empty qualifier are skipped, and a later cell with the same qualifier replaces an
            // earlier one.
            if (DMUtils.isNotEmpty(col)) mpCard.put(col, CellUtil.cloneValue(cell));
        });
        return mpCard;
    }

    /**
     * Result all cells
     * @param tbln  table
     * @param key key
     * @return  Map
     */
    public Map<String,byte[]> getAll(String tbln, Object key) {
        final TableName tn = TableName.valueOf(ns,tbln);
        try (Table tbl = hbase.getTable(tn)) {
            // The whole "f" family of one row is fetched. A missing row gives an empty map and a
            // failure gives null.
            Result rs = tbl.get(new Get(DMUtils.toBytes(key)).addFamily(cfam));
            return fillCells(rs);
        } catch (Exception ex) {
            DMUtils.toLog("HBaseClient.getAll", ex, tbln, key);
            return null;
        }
    }

    /**
     * List keys
     * @param tbln table
     * @return list
     */
    public List<byte[]> allKeys(String tbln) {
        final TableName tn = TableName.valueOf(ns,tbln);
        List<byte[]> lst = new ArrayList<>();
        try (Table tbl = hbase.getTable(tn)) {
            // keysScanFilter makes the server send one value-stripped cell per row, so each key is
            // added once and no values are moved.
            try (ResultScanner rs = tbl.getScanner(keysScanFilter())) {
                rs.forEach(row -> lst.add(row.getRow()));
            }
            return lst;
        } catch (Exception ex) {
            DMUtils.toLog("HBaseClient.allKeys", ex, tbln);
            // Null on failure, as opposed to an empty list for an empty table.
            return null;
        }
    }

    /**
     * Scan
     * @param tbln  table
     * @param bcard card
     */
    public void scanAll(String tbln, BiConsumer<byte[],Map<String,byte[]>> bcard) {
        // Scans the default "f" family.
        scanAll(tbln, bcard, cfam);
    }

    /**
     * Scan
     * @param tbln  table
     * @param bcard card
     * @param family column family
     */
    public void scanAll(String tbln, BiConsumer<byte[],Map<String,byte[]>> bcard, byte[] family) {
        final TableName tn = TableName.valueOf(ns,tbln);
        try (Table tbl = hbase.getTable(tn);
             ResultScanner rs = tbl.getScanner(family)) {
            rs.forEach(row -> {
                // Rows with no cells are skipped. Each remaining row reaches the callback as its
                // key plus a qualifier-to-value map.
                if (!row.isEmpty()) bcard.accept(row.getRow(), fillCells(row));
            });
        } catch (Exception ex) {
            DMUtils.toLog("HBaseClient.scanAll", ex, tbln);
        }
    }

    /**
     * Scan
     * @param tbln  table
     * @param keys keys
     * @param bcard card
     */
    public void scanAllKeys(String tbln, List<?> keys, BiConsumer<byte[],Map<String,byte[]>> bcard) {
        // An empty OR list would let every row through, so no keys means no rows.
        if (DMUtils.isEmpty(keys)) return;
        final TableName tn = TableName.valueOf(ns,tbln);
        try (Table tbl = hbase.getTable(tn)) {
            Scan scan = new Scan();
            scan.addFamily(cfam);
            // MUST_PASS_ONE lets a row through if any RowFilter matches, so the scan keeps every
            // row whose key equals one of the given keys. The whole table is still scanned, with
            // the filtering done on the server.
            FilterList allFilters = new FilterList(FilterList.Operator.MUST_PASS_ONE); // OR operator
            StreamDM.streamDM(keys).forEach(key ->
                allFilters.addFilter(new RowFilter(CompareOperator.EQUAL, new BinaryComparator(DMUtils.toBytes(key)))));
             scan.setFilter(allFilters);
             try (ResultScanner rs = tbl.getScanner(scan)) {
                rs.forEach(row -> {
                    if (!row.isEmpty()) bcard.accept(row.getRow(), fillCells(row));
                });
            }
        } catch (Exception ex) {
            DMUtils.toLog("HBaseClient.scanAllKeys", ex, tbln);
        }
    }

    /**
     * Rows column
     * @param tbln  table
     * @param fields field
     * @param crow row
     */
    public void scanKeys(String tbln, List<?> keys, Consumer<ISqlRow> crow, String... fields) {
        final TableName tn = TableName.valueOf(ns,tbln);
        try (Table tbl = hbase.getTable(tn)) {
            List<byte[]> cols = StreamDM.streamDM(fields).mapList(DMUtils::toBytes);
            // Builds one Get per key in list order, each limited to the requested qualifiers in
            // "f".
            List<Get> cmds = StreamDM.streamDM(keys).mapList(bk-> {
                Get cmd = new Get(DMUtils.toBytes(bk));
                cols.forEach(cl -> cmd.addColumn(cfam, cl));
                return cmd;
            });
            // The batch get returns Results in the order of the Gets, and a key with no row still
            // gives an empty Result that is passed to crow.
            StreamDM.streamDM(tbl.get(cmds)).forEach(r->crow.accept(HBaseRow.of(r, cols)));
        } catch (Exception ex) {
            DMUtils.toLog("HBaseClient.scanKeys", ex, tbln, fields);
        }
    }

    /**
     * Put
     * @param tbln table
     * @param key  key
     * @param field field
     * @param val value
     */
    public void putLong(String tbln, Object key, String field, long val) {
        // Bytes.toBytes(long) gives the 8-byte big-endian form that binScalarLong decodes with
        // Bytes.toLong.
        put(tbln, key, field, Bytes.toBytes(val));
    }

    /**
     * Put
     * @param tbln table
     * @param key key
     * @param field field
     * @param val value
     * @return boolean
     */
    public boolean put(String tbln, Object key, String field, Object val) {
        try (Table tbl = hbase.getTable(TableName.valueOf(ns, tbln))) {
            // Writes one cell in family "f". The method returns true only if no exception was
            // thrown.
            tbl.put(new Put(DMUtils.toBytes(key)).addColumn(cfam, DMUtils.toBytes(field), DMUtils.toBytes(val)));
        } catch (Exception ex) {
            DMUtils.toLog("HBaseClient.put",ex,tbln,key,field);
            return false;
        }
        return true;
    }

    /**
     * Put
     * @param tbln table
     * @param field field
     * @param keys  keys
     * @param vals vals
     * @return boolean
     */
    public boolean putBatch(String tbln, String field, List<?> keys, List<?> vals) {
        try (Table tbl = hbase.getTable(TableName.valueOf(ns, tbln))) {
            List<Put> cmds = new ArrayList();
            byte[] bfield = DMUtils.toBytes(field);
            // Keys and values are paired by index: keys [a,b] and vals [1,2] make two Puts, a=1
            // and b=2. If vals is shorter, indexing throws before tbl.put runs, so nothing is
            // written and false is returned. Extra values are ignored.
            StreamDM.intRange(0,keys.size(), i ->
                cmds.add(new Put(DMUtils.toBytes(keys.get(i))).addColumn(cfam, bfield, DMUtils.toBytes(vals.get(i)))));
            // All Puts are sent in one batched call.
            tbl.put(cmds);
        } catch (Exception ex) {
            DMUtils.toLog("HBaseClient.putBatch",ex,tbln,keys,field);
            return false;
        }
        return true;
    }

    /**
     * Put
     * @param tbln table
     * @param field field
     * @param keys  keys
     * @param val byte array
     */
    public void putBatch(String tbln, String field, List<?> keys, byte[] val) {
        try (Table tbl = hbase.getTable(TableName.valueOf(ns, tbln))) {
            List<Put> cmds = new ArrayList();
            byte[] bfield = DMUtils.toBytes(field);
            // The same value array goes into every Put, so every key gets identical bytes.
            StreamDM.intRange(0,keys.size(), i ->
                    cmds.add(new Put(DMUtils.toBytes(keys.get(i))).addColumn(cfam, bfield, val)));
            tbl.put(cmds);
        } catch (Exception ex) {
            DMUtils.toLog("HBaseClient.putBatch", ex,tbln,keys,field);
        }
    }

    /**
     * PutBatch
     * @param tbln table
     * @param cmds commands
     */
    public void putBatch(String tbln, List<Put> cmds) {
        try (Table tbl = hbase.getTable(TableName.valueOf(ns, tbln))) {
            // Puts built by the caller are written unchanged. Failure is only logged, since this
            // overload returns nothing.
            tbl.put(cmds);
        } catch (Exception ex) {
            DMUtils.toLog("HBaseClient.putBatch", ex, tbln, cmds.size());
        }
    }

    /**
     * Put
     * @param tbln table
     * @param cmd  cmd
     * @return boolean
     */
    public boolean put(String tbln, PutCmd cmd){
        try (Table tbl = hbase.getTable(TableName.valueOf(ns, tbln))) {
            // Writes whatever Put cmd.result() yields, and gives false only when building or
            // writing it throws.
            tbl.put(cmd.result());
        } catch (Exception ex) {
            DMUtils.toLog("HBaseClient.put", ex, tbln);
            return false;
        }
        return true;
    }

    /**
     * Delete
     * @param tbln  table
     * @param keys key
     */
    public void del(String tbln, List<?> keys) {
        final TableName tn = TableName.valueOf(ns,tbln);
        try (Table tbl = hbase.getTable(tn)) {
            // Each Delete has only a row key, so whole rows are removed in every family.
            tbl.delete(StreamDM.streamDM(keys).mapList(s -> new Delete(DMUtils.toBytes(s))));
        } catch (Exception ex) {
            DMUtils.toLog("HBaseClient.del", ex, tbln, keys);
        }
    }

    /**
     * Delete
     * @param tbln table
     * @param key key
     */
    public boolean del(String tbln, Object key) {
        final TableName tn = TableName.valueOf(ns,tbln);
        try (Table tbl = hbase.getTable(tn)) {
            // Removes the whole row. True means the call did not throw, not that a row existed.
            tbl.delete(new Delete(DMUtils.toBytes(key)));
        } catch (Exception ex) {
            DMUtils.toLog("HBaseClient.del", ex, tbln, key);
            return false;
        }
        return true;
    }

    /**
     * TimeStamp
     * @param tbln table
     * @param key key
     * @return long
     */
    public long timestamp(String tbln, Object key) {
        final TableName tn = TableName.valueOf(ns,tbln);
        try (Table tbl = hbase.getTable(tn)) {
            Result rs = tbl.get(new Get(DMUtils.toBytes(key)));
            // Reads the full row and returns the timestamp of its first cell in the Result's
            // sorted order. A row with no cells fails here and, like any error, gives -1.
            return rs.rawCells()[0].getTimestamp();
        } catch (Exception ex) {
            DMUtils.toLog("HBaseClient.timestamp", ex, tbln, key+"): "+ex);
            return -1;
        }
    }

    /**
     * existsKey
     * @param tbln table
     * @param key key
     */
    public boolean existsKey(String tbln, Object key) {
        final TableName tn = TableName.valueOf(ns,tbln);
        try (Table tbl = hbase.getTable(tn)) {
            // exists asks the server whether the row is there without sending its data back.
            return tbl.exists(new Get(DMUtils.toBytes(key)));
        } catch (Exception ex) {
            DMUtils.toLog("HBaseClient.existsKey", ex, tbln, key);
            return false;
        }
    }

    /**
     * countKeys
     * @param tbln table
     * @return countKeys
     */
    public int countKeys(String tbln) {
        // An AtomicInteger lets the lambda increment a counter that is captured as effectively
        // final.
        AtomicInteger cnt = new AtomicInteger(0);
        try (Table tbl = hbase.getTable(TableName.valueOf(ns, tbln));
             ResultScanner rs = tbl.getScanner(keysScanFilter())) {
                // keysScanFilter yields one cell per row, so the count is the number of rows.
                // After an error the count reached so far is returned.
                rs.forEach(row-> cnt.getAndIncrement());
        } catch (Exception ex) {
            DMUtils.toLog("HBaseClient.countKeys", ex, tbln);
        }
        return cnt.get();
    }

    /**
     * Scan only key's filter
     * @return  Scan
     */
    private Scan keysScanFilter() {
        Scan scan = new Scan();
        // MUST_PASS_ALL combines both filters: FirstKeyOnlyFilter keeps only each row's first
        // cell, and KeyOnlyFilter removes its value, leaving just the key.
        FilterList allFilters = new FilterList(FilterList.Operator.MUST_PASS_ALL);
        allFilters.addFilter(new KeyOnlyFilter());
        allFilters.addFilter(new FirstKeyOnlyFilter());
        scan.setFilter(allFilters);
        return scan;
    }

    /**
     * Reconstruct DB
     * @throws Exception Exception
     */
    public void reconstructDB() throws Exception {
        try (Admin admin = hbase.getAdmin()) {
            List<String> lst = List.of("options", "attrs", "types", "bpmn", "bpmn_run", "users",
                    "groups", "roles", "charts", "events", "reports", "tasks", "clients", "tokens", "fileattrs", "forms");
            // Each listed table is dropped if present and recreated empty with only the "f" family, so
            // all of its data is lost.
            for (String tbn : lst) createTable(admin, tbn, "f");
            // The node table gets three families, f, b and d, while every other table has only f.
            createTable(admin, "node", "f", "b", "d");
        }
    }

    /**
     * Create table
     * @param admin Admin
     * @param name tbl name
     * @param family Family
     * @throws Exception Exception
     */
    private void createTable(Admin admin, String name, String... family) throws Exception {
        final TableName tbn = TableName.valueOf(ns, name);
        if (admin.tableExists(tbn)) {
            // HBase deletes a table only after it is disabled, so the disable must come first.
            admin.disableTable(tbn);
            admin.deleteTable(tbn);
        }
        TableDescriptorBuilder tableDescBuilder = TableDescriptorBuilder.newBuilder(tbn);
        // Each family name becomes a column family with default settings.
        tableDescBuilder.setColumnFamilies(StreamDM.streamDM(family).mapList(val->
                ColumnFamilyDescriptorBuilder.newBuilder(DMUtils.toBytes(val)).build()));
        TableDescriptor desc = tableDescBuilder.build();
        admin.createTable(desc);
    }

    /**
     * Reconstruct conf
     * @throws Exception Exception
     */
    public void reconstructConf() throws Exception {
        try (Admin admin = hbase.getAdmin()) {
            List<String> lst = List.of("styles", "rest");
            // Same drop-and-recreate as reconstructDB, for the two config tables only.
            for (String tbn : lst)  createTable(admin, tbn, "f");
        }
    }

    /**
     * Increment counter cell by one
     * @param name table
     * @param col column
     * @param row row key
     * @return new value
     * @throws Exception Exception
     */
    public Long inc(String name, String col, Object row) throws Exception {
        try (Table tbl = hbase.getTable(TableName.valueOf(ns, name))) {
            // The increment is atomic on the server. A missing cell counts as 0, so the first call
            // returns 1, and the stored 8-byte long can be read with binScalarLong. Unlike most
            // methods here, errors are thrown to the caller.
            return tbl.incrementColumnValue(DMUtils.toBytes(row), cfam, DMUtils.toBytes(col), 1);
        }
    }

    /**
     * Size DB
     * @return  long
     */
    public long sizeDB() {
        try (Admin admin = hConnection().getAdmin()) {
            // The per-table sizes from Admin are summed into one total.
            Map<TableName,Long> mp = admin.getSpaceQuotaTableSizes();
            if (DMUtils.isEmpty(mp)) return 0;
            return StreamDM.streamDM(mp.values()).mapToLong(l->l).sum();
        } catch (Exception ex) {
            // Any failure, like an empty or null map, gives 0, so 0 cannot be told apart from an
            // error.
            return 0;
        }
    }

}
