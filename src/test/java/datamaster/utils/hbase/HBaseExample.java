/*
 * Brings up an in-process HBase with ZooKeeper on port 2181 and space quotas enabled, then drives
 * HBaseClient the way a caller would. startHBase must run before client, because the client
 * connects to localhost and needs the cluster up. client then creates a namespace and calls
 * reconstructDB before any reads or writes. main writes rows to users, reads them back, counts,
 * increments and deletes, printing each result. The finally block closes the client pools and
 * stops the mini cluster whatever happens, and the process exits with 0 only if every step
 * succeeded.
 */
package datamaster.utils.hbase;

import datamaster.utils.DMUtils;

import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.NamespaceDescriptor;

/** HBaseExample: starts the in-process HBase of hbase-testing-util (ZooKeeper on 2181) and uses HBaseClient as a caller would */
public class HBaseExample {

    /** Start the in-process HBase, ZooKeeper on port 2181, space quotas on with short region size chores */
    static HBaseTestingUtility startHBase() throws Exception {
        HBaseTestingUtility util = new HBaseTestingUtility();
        Configuration conf = util.getConfiguration();
        conf.setInt("test.hbase.zookeeper.property.clientPort", 2181);
        conf.setBoolean("hbase.quota.enabled", true);
        for (String chore : List.of("region.size.reporting", "fs.utilization")) {
            // Both chores run every 1000 ms after a 1000 ms start delay, so region size reports
            // arrive within seconds.
            conf.setInt("hbase.regionserver.quotas." + chore + ".chore.period", 1000);
            conf.setInt("hbase.regionserver.quotas." + chore + ".chore.delay", 1000);
        }
        // ZooKeeper starts first, and the HBase cluster started next uses it.
        util.startMiniZKCluster();
        util.startMiniHBaseCluster();
        return util;
    }

    /** Client in its own namespace, with the tables of reconstructDB */
    static HBaseClient client(String ns) throws Exception {
        HBaseClient hc = new HBaseClient("localhost", ns);
        // The namespace must exist before tables can be made in it, and creating one that already
        // exists makes this admin call throw.
        hc.hConnection().getAdmin().createNamespace(NamespaceDescriptor.create(ns).build());
        hc.reconstructDB();
        return hc;
    }

    public static void main(String[] args) throws Exception {
        HBaseTestingUtility util = startHBase();
        // Stays 1 unless the try block runs to its end, so any logged exception gives exit code 1.
        int status = 1;
        try {
            HBaseClient hc = client("example");
            System.out.println("reconstructDB: tables made in namespace " + hc.ns);
            hc.put("users", "u1", "name", "Anna");
            hc.put("users", "u1", "age", 31);
            hc.putLong("users", "u1", "visits", 7L);
            hc.put("users", new PutCmd("u2").add("name", "Boris").add("age", 45));
            hc.putBatch("users", "city", List.of("u1", "u2"), List.of("Kazan", "Omsk"));
            System.out.println("sscalar users u1 name: " + hc.sscalar("users", "name", "u1"));
            System.out.println("iscalar users u2 age: " + hc.iscalar("users", "age", "u2"));
            System.out.println("binScalarLong users u1 visits: " + hc.binScalarLong("users", "visits", "u1"));
            System.out.println("getAll users u1 fields: " + hc.getAll("users", "u1").keySet());
            System.out.println("list users name, age, city: "
                    + hc.list("users", row -> row.getString(0) + " " + row.getInt(1) + " " + row.getString(2), "name", "age", "city"));
            System.out.println("countKeys users: " + hc.countKeys("users"));
            // Concatenation evaluates left to right, so the second inc runs after the first and
            // shows the counter advancing.
            System.out.println("inc events hits e1: " + hc.inc("events", "hits", "e1") + ", then " + hc.inc("events", "hits", "e1"));
            // Left-to-right evaluation means countKeys runs after the delete, so it counts only
            // the rows that remain.
            System.out.println("del users u2: " + hc.del("users", "u2") + ", countKeys users: " + hc.countKeys("users"));
            status = 0;
        } catch (Exception ex) {
            DMUtils.toLog("HBaseExample.main", ex);
        } finally {
            HBaseClient.closePools();
            util.shutdownMiniCluster();
        }
        System.exit(status);
    }
}
