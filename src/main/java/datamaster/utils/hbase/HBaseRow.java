package datamaster.utils.hbase;

import datamaster.utils.sql.ISqlRow;

import java.util.List;

import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.client.Result;

/** HBaseRow: an HBase Result read by position of the requested fields, or of its cells when none were requested */
public class HBaseRow implements ISqlRow {
    private final Result rs;
    private final List<byte[]> cols;

    private HBaseRow(Result rs, List<byte[]> cols) {
        this.rs = rs;
        this.cols = cols;
    }

    /** Of */
    public static HBaseRow of(Result rs, List<byte[]> cols) {
        return new HBaseRow(rs, cols);
    }

    @Override
    public byte[] getBytes(int idx) {
        if (!cols.isEmpty())
            return rs.getValue(HBaseClient.cfam, cols.get(idx));
        return idx < rs.size() ? CellUtil.cloneValue(rs.rawCells()[idx]) : null;
    }
}
