package datamaster.utils;

import com.google.protobuf.nano.MessageNano;

import datamaster.utils.structs.ProtoBytesList;
import datamaster.utils.structs.ProtoBytesPair;
import datamaster.utils.structs.ProtoBytesPairList;
import datamaster.utils.structs.ProtoIntList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

public class DMUtils {
    /**
     * Turns any object into text through assertNull first, so a Double 5.0 becomes "5" and parses
     * to 5, while null becomes "" and yields -1.
     */
    public static int parseIntO(Object str) {
        return parseInt(assertNull(str));
    }

    public static int parseInt(String str) {
        return parseInt(str, -1);
    }

    /**
     * Text containing a dot is parsed as a double and truncated toward zero, so "3.9" gives 3 and
     * "-2.7" gives -2. A plain integer that does not fit an int, such as "99999999999", throws and
     * returns def. The same digits with a decimal part are narrowed by the cast and clamp to
     * Integer.MAX_VALUE.
     */
    public static int parseInt(String str, int def) {
        if (isEmpty(str))
            return def;
        try {
            if (str.contains(".")) {
                double dbl = Double.parseDouble(str);
                return (int) dbl;
            }
            return Integer.parseInt(str);
        } catch (Exception ex) {
            return def;
        }
    }

    /**
     * Unlike the value-returning overload, this one has no decimal handling, so "3.5" skips the
     * callback. Because the try also covers process.accept, an exception thrown by the callback
     * itself is swallowed as well.
     */
    public static void parseInt(String str, Consumer<Integer> process) {
        if (isEmpty(str))
            return;
        try {
            process.accept(Integer.parseInt(str));
        } catch (Exception ignored) {
        }
    }

    /**
     * Boolean.parseBoolean accepts only "true" in any letter case; "yes" or "1" give false.
     */
    public static boolean parseBool(String str) {
        if (isEmpty(str))
            return false;
        try {
            return Boolean.parseBoolean(str);
        } catch (Exception ex) {
            return false;
        }
    }

    public static void parseDouble(String str, Consumer<Double> process) {
        if (isEmpty(str))
            return;
        try {
            process.accept(Double.parseDouble(str));
        } catch (Exception ignored) {
        }
    }

    public static double parseDouble(String str, double def) {
        if (isEmpty(str))
            return def;
        try {
            return Double.parseDouble(str);
        } catch (Exception ex) {
            return def;
        }
    }

    /**
     * As with the int callback overload, the try also wraps the callback, so its exceptions are
     * silently dropped.
     */
    public static void parseLong(String str, Consumer<Long> process) {
        if (isEmpty(str))
            return;
        try {
            process.accept(Long.parseLong(str));
        } catch (Exception ignored) {
        }
    }

    public static long parseLong(String str) {
        return parseLong(str, -1);
    }

    /**
     * Has no dot handling, unlike parseInt, so "12.0" returns def.
     */
    public static long parseLong(String str, long def) {
        if (isEmpty(str))
            return def;
        try {
            return Long.parseLong(str);
        } catch (Exception ex) {
            return def;
        }
    }

    /**
     * DateTimeFormatter instances are immutable and thread-safe, so these shared static formatters
     * can be used from any thread.
     */
    private final static DateTimeFormatter shortFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private final static DateTimeFormatter fullFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
    private final static DateTimeFormatter fullMinFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    private final static DateTimeFormatter licFormatter = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss");

    public static String strDateLic() {
        return strDateLic(LocalDateTime.now());
    }

    /**
     * Orders the fields from year down to second, unlike the day-first formatters below; null
     * yields an empty string.
     */
    public static String strDateLic(LocalDateTime ldt) {
        return ldt == null ? "" : ldt.format(licFormatter);
    }

    public static String strDateShort() {
        return strDateShort(LocalDateTime.now());
    }

    public static String strDateShort(Object ldt) {
        return strDateCore(ldt, shortFormatter);
    }

    public static String strDateFull() {
        return strDateFull(LocalDateTime.now());
    }

    public static String strDateFull(Object ldt) {
        return strDateCore(ldt, fullFormatter);
    }

    public static String strDateFullMin(Object ldt) {
        return strDateCore(ldt, fullMinFormatter);
    }

    /**
     * Accepts several date representations: a Long or Date is read as Java epoch milliseconds, a
     * LocalDate becomes midnight, and a byte[] is read as the eight-byte encoding that toBytes
     * writes. Any other type, and null, yields an empty string.
     */
    private static String strDateCore(Object ldt, DateTimeFormatter formatter) {
        if (ldt == null)
            return "";
        if (ldt instanceof LocalDateTime)
            return ((LocalDateTime) ldt).format(formatter);
        if (ldt instanceof LocalDate)
            return ((LocalDate) ldt).atStartOfDay().format(formatter);
        if (ldt instanceof Long)
            return localDate((Long) ldt).format(formatter);
        if (ldt instanceof Date)
            return localDate(((Date) ldt).getTime()).format(formatter);
        if (ldt instanceof byte[]) {
            // toLocalDate returns the current time for an empty array, so an empty byte[] prints
            // now rather than "".
            LocalDateTime lb = toLocalDate((byte[]) ldt);
            return lb == null ? "" : lb.format(formatter);
        }
        return "";
    }

    /**
     * Non-date values fall through to text. A Double is printed with %f in the default locale and
     * trimmed, so 2.5 gives "2.500000" and then "2.5".
     */
    public static String strDate(Object oVal) {
        if (oVal instanceof Date || oVal instanceof LocalDateTime || oVal instanceof LocalDate) {
            return strDateFull(oVal);
        } else if (oVal instanceof Double) {
            return trimZeros(String.format("%f", oVal));
        }
        return assertNull(oVal);
    }

    /**
     * The two known patterns reuse the shared formatters. Any other pattern builds a
     * Russian-locale formatter on each call, so month and day names come out in Russian. A bad
     * pattern throws inside the try and falls back to assertNull; a Double ignores the format.
     */
    public static String strDate(Object oVal, String format) {
        if (oVal instanceof LocalDateTime || oVal instanceof LocalDate) {
            if ("dd.MM.yyyy".equals(format)) {
                return strDateShort(oVal);
            } else if ("dd.MM.yyyy HH:mm".equals(format)) {
                return strDateFullMin(oVal);
            }
        }
        try {
            // A Date is converted first so the LocalDateTime branch below can format it.
            if (oVal instanceof Date) {
                oVal = localDate(((Date) oVal).getTime());
            }
            if (oVal instanceof LocalDateTime) {
                return ((LocalDateTime) oVal).format(DateTimeFormatter.ofPattern(format, Locale.forLanguageTag("ru")));
            } else if (oVal instanceof LocalDate) {
                return ((LocalDate) oVal).atStartOfDay().format(DateTimeFormatter.ofPattern(format, Locale.forLanguageTag("ru")));
            } else if (oVal instanceof Double) {
                return trimZeros(String.format("%f", oVal));
            }
        } catch (Exception ignored) {
        }
        return assertNull(oVal);
    }

    /**
     * A five-character "HH:mm" string gives today's date at that time. Unreadable digits default
     * to 0, so "14:3x" gives 14:00, and an hour of 25 makes atTime throw, which returns null. Text
     * with a space must match the full pattern including seconds; text without one is read as a
     * day-first date at midnight.
     */
    public static LocalDateTime parseLocalDateTime(String str) {
        if (isEmpty(str)) {
            return null;
        }
        try {
            if (str.length() == 5 && str.charAt(2) == ':') {
                int hour = parseInt(str.substring(0, 2), 0);
                int min = parseInt(str.substring(3, 5), 0);
                return LocalDateTime.now().toLocalDate().atTime(hour, min);
            } else {
                return str.contains(" ") ? LocalDateTime.parse(str, fullFormatter)
                        : LocalDate.parse(str, shortFormatter).atStartOfDay();
            }
        } catch (Exception ex) {
            return null;
        }
    }

    public static LocalDateTime parseLocalDateTime(String str, String format) {
        try {
            return isEmpty(str) ? null
                    : LocalDateTime.parse(str, DateTimeFormatter.ofPattern(format, Locale.forLanguageTag("ru")));
        } catch (Exception ex) {
            return null;
        }
    }

    public static LocalDate parseLocalDate(String str, String format) {
        try {
            return isEmpty(str) ? null
                    : LocalDate.parse(str, DateTimeFormatter.ofPattern(format, Locale.forLanguageTag("ru")));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * ByteBuffer defaults to big-endian. Every multi-byte encoding and decoding here goes through
     * this method, so writers and readers agree on little-endian order.
     */
    private static ByteBuffer bbInit(ByteBuffer bb) {
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb;
    }

    private static ByteBuffer wrap(byte[] buf) {
        return bbInit(ByteBuffer.wrap(buf));
    }

    private static byte[] longBytes(long ldata) {
        var b = bbInit(ByteBuffer.allocate(8));
        b.putLong(ldata);
        return b.array();
    }

    /**
     * The order of the checks matters: MessageNano and List are tested before Serializable, so an
     * ArrayList is written as a ProtoBytesList and not by Java serialization. The map branch only
     * matches HashMap and its subclasses, so other Map types fall through to Serializable. Empty
     * lists and maps, null, unsupported types and failures all return null.
     */
    public static byte[] toBytes(Object val) {
        if (val == null)
            return null;
        try {
            if (val instanceof Integer) {
                var b = bbInit(ByteBuffer.allocate(4));
                b.putInt((Integer) val);
                return b.array();
            } else if (val instanceof Boolean) {
                // A single byte has no byte order, so the buffer is not passed through bbInit.
                var b = ByteBuffer.allocate(1);
                b.put((byte) ((Boolean) val ? 1 : 0));
                return b.array();
            } else if (val instanceof String)
                return ((String) val).getBytes(StandardCharsets.UTF_8);
            else if (val instanceof byte[])
                return (byte[]) val;
            else if (val instanceof Long)
                return longBytes((long) val);
            else if (val instanceof Date)
                return longBytes(timeWinLong(((Date) val).getTime()));
            else if (val instanceof LocalDate)
                return longBytes(timeWin(((LocalDate) val).atStartOfDay()));
            else if (val instanceof LocalDateTime)
                return longBytes(timeWin((LocalDateTime) val));
            else if (val instanceof Double) {
                var b = bbInit(ByteBuffer.allocate(8));
                b.putDouble((Double) val);
                return b.array();
            } else if (val instanceof MessageNano) {
                return MessageNano.toByteArray((MessageNano) val);
            } else if (val instanceof List) {
                var al = (List<?>) val;
                if (al.isEmpty())
                    return null;
                var bld = new ProtoBytesList();
                var blst = new ArrayList<byte[]>();
                // Each element is encoded recursively. A null or unencodable element becomes an
                // empty array, so list positions are kept.
                al.forEach(ob -> blst.add(toBytesCheck(ob)));
                bld.list = blst.toArray(new byte[0][]);
                return ProtoBytesList.toByteArray(bld);
            } else if (val instanceof HashMap) {
                var hm = (HashMap<?, ?>) val;
                if (hm.isEmpty())
                    return null;
                var bld = new ProtoBytesPairList();
                var blst = new ArrayList<ProtoBytesPair>();
                hm.forEach((key, kval) -> {
                    var mbld = new ProtoBytesPair();
                    mbld.key = toBytesCheck(key);
                    mbld.value = toBytesCheck(kval);
                    blst.add(mbld);
                });
                bld.list = blst.toArray(new ProtoBytesPair[0]);
                return ProtoBytesPairList.toByteArray(bld);
            } else if (val instanceof Serializable) {
                var bos = new ByteArrayOutputStream();
                try (var oos = new ObjectOutputStream(bos)) {
                    oos.writeObject(val);
                    oos.flush();
                }
                return bos.toByteArray();
            }
        } catch (Exception ex) {
            toLog("DMUtils.toBytes", ex, val);
        }
        return null;
    }

    /**
     * Replaces null or empty results with a zero-length array so that nested list and map entries
     * are never null.
     */
    private static byte[] toBytesCheck(Object val) {
        byte[] bres = toBytes(val);
        return isEmpty(bres) ? new byte[0] : bres;
    }

    /**
     * Four bytes are read as a little-endian int. Eight bytes are read as a double and truncated,
     * so an encoded Double 7.9 gives 7. Every other length, and null, gives -1.
     */
    public static int toInt(byte[] val) {
        if (val != null && val.length == 4) {
            try {
                return wrap(val).getInt();
            } catch (Exception ex) {
                toLog("DMUtils.toInt", ex, val.length);
                return -1;
            }
        }
        return (val != null && val.length == 8) ? Double.valueOf(toDouble(val)).intValue() : -1;
    }

    public static String toStr(byte[] val) {
        if (isEmpty(val))
            return "";
        try {
            return new String(val, StandardCharsets.UTF_8);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * A four-byte value is taken as an encoded Integer and widened, so ints written by toBytes
     * also decode here.
     */
    public static double toDouble(byte[] val) {
        if (val == null)
            return -1;
        try {
            if (val.length == 4)
                return wrap(val).getInt();
            if (val.length != 8)
                return -1;
            return wrap(val).getDouble();
        } catch (Exception ex) {
            toLog("DMUtils.toDouble", ex, val.length);
            return -1;
        }
    }

    /**
     * Null or a length other than eight returns the current date rather than null; only an
     * exception while decoding returns null.
     */
    public static Date toDate(byte[] val) {
        if (val == null || val.length != 8)
            return new Date();
        try {
            return dateWin(wrap(val).getLong());
        } catch (Exception ex) {
            toLog("DMUtils.toDate", ex, val.length);
            return null;
        }
    }

    /**
     * Only the first byte is checked, so any non-zero first byte means true.
     */
    public static boolean toBool(byte[] val) {
        return val != null && val.length != 0 && val[0] != 0;
    }

    public static long toLong(byte[] val) {
        if (isEmpty(val))
            return -1L;
        try {
            if (val.length == 4)
                return wrap(val).getInt();
            if (val.length != 8)
                return -1L;
            return wrap(val).getLong();
        } catch (Exception ex) {
            toLog("DMUtils.toLong", ex, val.length);
            return -1L;
        }
    }

    /**
     * An empty array gives the current time. Otherwise getLong needs at least eight bytes and
     * throws BufferUnderflowException for fewer, which is not caught here.
     */
    public static LocalDateTime toLocalDate(byte[] val) {
        return isEmpty(val) ? LocalDateTime.now() : localDateWin(wrap(val).getLong());
    }

    public static LocalDateTime localDateWin(long time) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(timeJavaLong(time)), ZoneId.systemDefault());
    }

    /**
     * Null maps to Long.MIN_VALUE instead of throwing.
     */
    public static long timeWin(LocalDateTime date) {
        return date == null ? Long.MIN_VALUE : timeWinLong(date.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }

    /**
     * Adds a fixed offset to milliseconds scaled by 10000: time 0 gives the offset itself and 1 ms
     * gives the offset plus 10000. timeJavaLong subtracts the same offset and divides by 10000, so
     * the two round-trip for whole milliseconds.
     */
    public static long timeWinLong(long time) {
        return 621355968000000000L + time * 10000;
    }

    /**
     * Null yields 0, which is also the epoch itself, so callers cannot tell the two apart.
     */
    public static long time(LocalDateTime ldt) {
        return ldt == null ? 0 : (ldt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }

    public static long time(LocalDate ldt) {
        return ldt == null ? 0 : (ldt.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }

    public static LocalDateTime localDate(long logdate) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(logdate), ZoneId.systemDefault());
    }

    public static Date dateWin(long logdate) {
        try {
            return new Date(timeJavaLong(logdate));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Integer division truncates toward zero, so any sub-millisecond remainder in time is dropped.
     */
    public static long timeJavaLong(long time) {
        return (time - 621355968000000000L) / 10000;
    }

    public static long timeNow() {
        return LocalDateTime.now().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    public static long timeWinNow() {
        return timeWinLong(LocalDateTime.now().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }

    /**
     * Each entry of the outer ProtoBytesList is itself an encoded list and is decoded with toList.
     * Any failure is logged and gives null.
     */
    public static <T> List<List<T>> toDList(Class<T> type, byte[] val) {
        if (isEmpty(val))
            return null;
        try {
            return StreamDM.streamDM(ProtoBytesList.parseFrom(val).list)
                    .mapList(bs -> toList(type, bs));
        } catch (Exception ex) {
            toLog("DMUtils.toDList", ex, type);
        }
        return null;
    }

    /**
     * Keys and values are decoded with toClass. A duplicate key keeps the value of the later pair,
     * and an empty input returns null, not an empty map.
     */
    public static <T, K> Map<T, K> toMap(Class<T> typeKey, Class<K> typeValue, byte[] val) {
        try {
            if (isEmpty(val))
                return null;
            Map<T, K> resultMap = new HashMap<>();
            ProtoBytesPairList bdict = ProtoBytesPairList.parseFrom(val);
            StreamDM.cycleDM(bdict.list, bl ->
                    resultMap.put(toClass(typeKey, bl.key), toClass(typeValue, bl.value)));
            return resultMap;
        } catch (Exception ex) {
            toLog("DMUtils.toMap", ex);
        }
        return null;
    }

    public static List<String> toListStr(byte[] res) {
        return toList(String.class, res);
    }

    public static List<byte[]> toListBytes(byte[] res) {
        return toList(byte[].class, res);
    }

    /**
     * When the bytes parse as a ProtoBytesList with no entries and Integer is requested, the same
     * bytes are parsed again as a ProtoIntList. This decodes integer lists that were stored in
     * that message instead. The cast to List<T> is unchecked.
     */
    public static <T> List<T> toList(Class<T> type, byte[] val) {
        if (isEmpty(val))
            return null;
        try {
            ProtoBytesList blis = ProtoBytesList.parseFrom(val);
            if (blis.list.length == 0 && type == Integer.class)
                return (List<T>) StreamDM.arrayToList(ProtoIntList.parseFrom(val).list);
            return StreamDM.streamDM(blis.list).mapList(bs -> toClass(type, bs));
        } catch (Exception ex) {
            toLog("DMUtils.toList", ex, type);
        }
        return null;
    }

    /**
     * The wrapper and String types are decoded before the emptiness check because their decoders
     * handle null and empty input themselves: an empty array gives "", -1, false or, for dates,
     * the current time. Other types return null for empty input. A MessageNano type must extend
     * MessageNano directly and have a public no-argument constructor. Any other type must be
     * Serializable.
     */
    public static <T> T toClass(Class<T> type, byte[] val) {
        try {
            if (type == String.class)
                return (T) toStr(val);
            if (type == byte[].class)
                return (T) val;
            if (type == Integer.class)
                return (T) Integer.valueOf(toInt(val));
            if (type == Date.class)
                return (T) toDate(val);
            if (type == LocalDateTime.class)
                return (T) toLocalDate(val);
            if (type == Double.class)
                return (T) Double.valueOf(toDouble(val));
            if (type == Long.class)
                return (T) Long.valueOf(toLong(val));
            if (type == Boolean.class)
                return (T) Boolean.valueOf(toBool(val));

            if (isEmpty(val))
                return null;

            if (type.getSuperclass() == MessageNano.class) {
                return (T) MessageNano.mergeFrom((MessageNano) type.getConstructor().newInstance(), val);
            }

            if (!Serializable.class.isAssignableFrom(type))
                return null;

            try {
                try (var bis = new ByteArrayInputStream(val)) {
                    // Only the first class the stream resolves is checked against type. A mismatch
                    // throws InvalidClassException, which the catch below turns into null. Classes
                    // resolved after that first one are not checked.
                    var oin = new ObjectInputStream(bis) {
                        private boolean rootChecked;

                        @Override
                        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                            return checkRoot(super.resolveClass(desc));
                        }

                        @Override
                        protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                            return checkRoot(super.resolveProxyClass(interfaces));
                        }

                        private Class<?> checkRoot(Class<?> cls) throws InvalidClassException {
                            if (!rootChecked) {
                                rootChecked = true;
                                if (!type.isAssignableFrom(cls))
                                    throw new InvalidClassException(cls.getName(), "unexpected class");
                            }
                            return cls;
                        }
                    };
                    return (T) oin.readObject();
                }
            } catch (Exception ignored) {
            }
            return null;
        } catch (Exception ex) {
            toLog("DMUtils.toClass", ex, type);
        }
        return null;
    }

    /**
     * Matches "1", a Double 1.0 (assertNull prints it as "1"), the string "1.0" and "true" in any
     * case.
     */
    public static boolean isTrue(Object val) {
        return is1(val) || "1.0".equals(val) || "true".equalsIgnoreCase(assertNull(val));
    }

    public static <T, V> Map.Entry<T, V> entry(T k, V v) {
        return Map.entry(k, v);
    }

    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    public static boolean isEmpty(byte[] bytes) {
        return bytes == null || bytes.length == 0;
    }

    public static boolean isEmpty(Collection<?> st) {
        return st == null || st.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> mp) {
        return mp == null || mp.isEmpty();
    }

    public static <T> boolean isEmpty(T[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(int[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(CharSequence cs) {
        return !isEmpty(cs);
    }

    public static boolean isNotEmpty(Collection<?> st) {
        return !isEmpty(st);
    }

    public static <T> boolean isNotEmpty(T[] array) {
        return !isEmpty(array);
    }

    public static boolean isNotEmpty(int[] array) {
        return !isEmpty(array);
    }

    /**
     * Both case helpers use the default locale and throw NullPointerException on null.
     */
    public static String lower(String val) {
        return val.toLowerCase();
    }

    public static String upper(String val) {
        return val.toUpperCase();
    }

    public static String wrapAngle(Object val) {
        return "<" + val + ">";
    }

    public static String wrapRnd(Object val) {
        return "(" + val + ")";
    }

    public static boolean wrapped(String val, String start, String end) {
        return isNotEmpty(val) && val.startsWith(start) && val.endsWith(end);
    }

    public static boolean emptyObject(Object obj) {
        return obj == null || obj.toString().isEmpty();
    }

    /**
     * Object arrays are flattened recursively and joined with ", ". A Double whose text ends in
     * ".0" loses that suffix, so 5.0 gives "5", while 1.0E10 stays as is because it ends in "10".
     * Primitive arrays are not Object[] and print with their default toString.
     */
    public static String assertNull(Object val) {
        if (val instanceof Object[])
            return StreamDM.streamDM((Object[]) val).map(DMUtils::assertNull).join(", ");
        if (val instanceof Double && val.toString().endsWith(".0"))
            return val.toString().substring(0, val.toString().length() - 2);
        return val == null ? "" : val.toString();
    }

    /**
     * Unlike the one-argument form, this does not trim Doubles or join arrays.
     */
    public static String assertNull(Object val, String def) {
        return val == null ? def : val.toString();
    }

    public static <T> List<T> assertNullList(List<T> lst) {
        return lst == null ? new ArrayList<>() : lst;
    }

    /**
     * Only a trailing Long or Integer is read; any other last element, or an empty or null array,
     * gives -1.
     */
    public static long lastLong(Object[] array) {
        if (isEmpty(array))
            return -1L;
        if (array[array.length - 1] instanceof Long)
            return (Long) array[array.length - 1];
        if (array[array.length - 1] instanceof Integer)
            return (Integer) array[array.length - 1];
        return -1L;
    }

    public static boolean is1(Object str) {
        return "1".equals(assertNull(str));
    }

    public static boolean is0(Object str) {
        return "0".equals(assertNull(str));
    }

    /**
     * Case-insensitive substring test; either argument being null throws through lower.
     */
    public static boolean checkContains(String field, String filter) {
        return DMUtils.lower(field).contains(DMUtils.lower(filter));
    }

    /**
     * Writes funct, then the arguments in parentheses, then ":" and the exception, all to standard
     * output. For example, toLog("f", ex, 3, null) prints "f(3, ):" followed by the exception
     * text. With no arguments the parentheses are omitted.
     */
    public static void toLog(String funct, Object ex, Object... args) {
        String params = StreamDM.streamDM(args).map(DMUtils::assertNull).join(", ");
        if (isNotEmpty(params))
            params = wrapRnd(params);
        String exept = ex == null ? "" : ":" + ex;
        System.out.println(funct + params + exept);
    }

    /**
     * Uses form encoding, so a space becomes '+' rather than "%20"; null gives "".
     */
    public static String urlEncode(String val) {
        try {
            return val == null ? "" : URLEncoder.encode(val, StandardCharsets.UTF_8);
        } catch (Exception ex) {
            toLog("DMUtils.urlEncode", ex);
        }
        return "";
    }

    /**
     * Always labels the data as PNG whatever the bytes actually hold.
     */
    public static String toBase64Img(byte[] bytes) {
        return isEmpty(bytes) ? "" : "data:image/png;base64," + toBase64(bytes);
    }

    public static String toBase64(byte[] bytes) {
        if (isEmpty(bytes))
            return "";
        try {
            return Base64.getEncoder().encodeToString(bytes);
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Null or malformed Base64 gives null, while an empty string decodes to an empty array.
     */
    public static byte[] fromBase64(String str) {
        if (str == null)
            return null;
        try {
            return Base64.getDecoder().decode(str);
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Strips trailing zeros and then a dangling separator: "2.500000" becomes "2.5" and
     * "100.000000" becomes "100". Text without a dot or comma is left alone, so "100" keeps its
     * zeros. The comma branch covers %f output in locales that use a comma as the decimal
     * separator.
     */
    public static String trimZeros(String number) {
        if (number.contains(".")) {
            return number.replaceAll("\\.?0*$", "");
        } else if (number.contains(",")) {
            return number.replaceAll("\\,?0*$", "");
        }
        return number;
    }

    /**
     * Left-pads to three digits: 7 gives "007", 42 gives "042", and 123 or more is returned
     * unchanged.
     */
    public static String formatInt00(int ival) {
        if (ival >= 100)
            return assertNull(ival);
        return ival < 10 ? "00" + ival : "0" + ival;
    }

    /**
     * A null array makes digest throw, which is caught and returns "".
     */
    public static String md5Base64(byte[] data) {
        try {
            return toBase64(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Hashes the UTF-16LE bytes of the text, so the same text gives a different digest than its
     * UTF-8 form.
     */
    public static byte[] md5Pwd(String data) {
        return md5(data, "UTF-16LE");
    }

    /**
     * Empty or null text gives an empty array, while an unknown charset name makes getBytes throw
     * and returns null.
     */
    public static byte[] md5(String data, String charset) {
        if (isEmpty(data))
            return new byte[0];
        try {
            return MessageDigest.getInstance("MD5").digest(data.getBytes(charset));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * A negative rights value sets the sign bit and grants every flag. Otherwise every bit of
     * rightFlag must be present: with rights 0b0110, flag 0b0100 passes and flag 0b0101 fails. A
     * flag of 0 always passes.
     */
    public static boolean checkRight(long rights, long rightFlag) {
        return rights < 0 || (rights & rightFlag) == rightFlag;
    }

    /**
     * Starts a new thread for each call. Exceptions from cmd are logged instead of reaching the
     * thread's uncaught-exception handler, but Errors are not caught.
     */
    public static void thread(Runnable cmd) {
        class WorkThread extends Thread {
            @Override
            public void run() {
                try {
                    cmd.run();
                } catch (Exception ex) {
                    toLog("DMUtils.thread", ex);
                }
            }
        }
        new WorkThread().start();
    }

    /**
     * Returning early when pattern equals val skips pointless work. Each search resumes after the
     * inserted text, so a val that contains pattern, such as replacing "a" with "aa", is not
     * rescanned and the loop ends.
     */
    public static void replaceSb(StringBuilder sb, String pattern, String val) {
        if (pattern.equals(val)) {
            return;
        }
        for (int idx = sb.indexOf(pattern); idx != -1; idx = sb.indexOf(pattern, idx + val.length())) {
            sb.replace(idx, idx + pattern.length(), val);
        }
    }

    public static String randomUUID() {
        return UUID.randomUUID().toString();
    }

}
