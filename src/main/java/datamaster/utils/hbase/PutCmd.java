package datamaster.utils.hbase;

import datamaster.utils.DMUtils;

import org.apache.hadoop.hbase.client.Put;

/** PutCmd: several fields of one row in family f, written by HBaseClient.put(tbln, PutCmd) */
public class PutCmd {
    private final Put put;

    public PutCmd(Object key) {
        put = new Put(DMUtils.toBytes(key));
    }

    /** Add field */
    public PutCmd add(String field, Object val) {
        put.addColumn(HBaseClient.cfam, DMUtils.toBytes(field), DMUtils.toBytes(val));
        return this;
    }

    /** Result */
    public Put result() {
        return put;
    }
}
