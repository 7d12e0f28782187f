package datamaster.utils.sql;

import datamaster.utils.DMUtils;

/** ISqlRow: one row read by position, values decoded as DMUtils decodes them */
public interface ISqlRow {
    /** Bytes at idx, null when absent */
    byte[] getBytes(int idx);

    /** String */
    default String getString(int idx) {
        return DMUtils.toStr(getBytes(idx));
    }

    /** Integer */
    default int getInt(int idx) {
        return DMUtils.toInt(getBytes(idx));
    }

    /** Long */
    default long getLong(int idx) {
        return DMUtils.toLong(getBytes(idx));
    }

    /** Double */
    default double getDouble(int idx) {
        return DMUtils.toDouble(getBytes(idx));
    }

    /** Boolean */
    default boolean getBool(int idx) {
        return DMUtils.toBool(getBytes(idx));
    }
}
