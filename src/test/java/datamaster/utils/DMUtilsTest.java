/*
 * JUnit checks of the DMUtils helpers. They cover number, flag and date parsing, date formatting,
 * and conversion between Java milliseconds and tick counts. They also cover byte encoding of
 * single values, lists, maps and protobuf messages, plus text and null helpers, hashing, Base64,
 * the rights mask, logging and background threads. Each test pins exact outputs, so the suite
 * records what the helpers return on bad or empty input as well as good input. The tests share
 * only the LDT constant and need no order.
 */
package datamaster.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import datamaster.utils.structs.ProtoBytesPair;
import datamaster.utils.structs.ProtoIntList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DMUtilsTest {
    /**
     * Every date and time part except the year is a single digit, so each expected string shows
     * where a format pads with a leading zero.
     */
    private static final LocalDateTime LDT = LocalDateTime.of(2024, 3, 5, 7, 8, 9);

    /** Parse numbers and flags */
    @Test
    public void parsesNumbersAndFlags() {
        assertEquals(2, DMUtils.parseIntO(2.0));
        // A decimal string is truncated, not rejected: 3.7 gives 3. The empty string gives the
        // default -1, and the two-argument form gives its own fallback.
        assertEquals(3, DMUtils.parseInt("3.7"));
        assertEquals(-1, DMUtils.parseInt(""));
        assertEquals(9, DMUtils.parseInt("x", 9));
        List<Object> got = new ArrayList<>();
        // The callback forms pass the value boxed in its own type, so the list holds Integer 5,
        // Long 6 and Double 1.5, and List.equals checks those types too.
        DMUtils.parseInt("5", got::add);
        DMUtils.parseLong("6", got::add);
        DMUtils.parseDouble("1.5", got::add);
        assertEquals(List.of(5, 6L, 1.5), got);
        assertEquals(12L, DMUtils.parseLong("12"));
        assertEquals(2.5, DMUtils.parseDouble("2.5", 0), 0);
        assertTrue(DMUtils.parseBool("true"));
        // isTrue accepts true in any case, the text 1.0 and the number 1. is1 and is0 work on both
        // text and numbers, and 2 counts as neither true nor 1.
        assertTrue(DMUtils.isTrue("TRUE") && DMUtils.isTrue("1.0") && DMUtils.isTrue(1));
        assertTrue(DMUtils.is1("1") && DMUtils.is0(0));
        assertFalse(DMUtils.isTrue("no") || DMUtils.is1(2));
    }

    /** Format dates and numbers */
    @Test
    public void formatsDatesAndNumbers() {
        // Each strDate variant fixes its own field order and separators. A LocalDate is shown at
        // midnight, and a Double 2.0 is printed as 2.
        assertEquals("2024.03.05 07:08:09", DMUtils.strDateLic(LDT));
        assertEquals("05.03.2024", DMUtils.strDateShort(LDT));
        assertEquals("05.03.2024 07:08:09", DMUtils.strDateFull(LDT));
        assertEquals("05.03.2024 07:08", DMUtils.strDateFullMin(LDT));
        assertEquals("05.03.2024 00:00:00", DMUtils.strDate(LDT.toLocalDate()));
        assertEquals("2", DMUtils.strDate(2.0));
        assertEquals("05.03.2024", DMUtils.strDate(LDT, "dd.MM.yyyy"));
        assertEquals("2024/03/05", DMUtils.strDate(LDT, "yyyy/MM/dd"));
        // trimZeros drops trailing zeros and then a bare separator, treating a comma like a point,
        // so 3,000 becomes 3.
        assertEquals("1.5", DMUtils.trimZeros("1.500"));
        assertEquals("3", DMUtils.trimZeros("3,000"));
        // formatInt00 pads to three digits and leaves a three-digit number unchanged.
        assertEquals("005 042 123", DMUtils.formatInt00(5) + " " + DMUtils.formatInt00(42) + " " + DMUtils.formatInt00(123));
    }

    /** A java.util.Date goes through strDateCore */
    @Test
    public void formatsJavaUtilDate() {
        // The Date is built from LDT in the system default zone, and the expected strings are
        // LDT's own wall-clock fields.
        Date date = Date.from(LDT.atZone(ZoneId.systemDefault()).toInstant());
        assertEquals("05.03.2024 07:08:09", DMUtils.strDate(date));
        assertEquals("05.03.2024", DMUtils.strDateShort(date));
        assertEquals("05.03.2024", DMUtils.strDate(date, "dd.MM.yyyy"));
    }

    /** Parse dates */
    @Test
    public void parsesDates() {
        // A date-only string parses to the start of that day.
        assertEquals(LocalDateTime.of(2024, 3, 5, 0, 0), DMUtils.parseLocalDateTime("05.03.2024"));
        assertEquals(LDT, DMUtils.parseLocalDateTime("05.03.2024 07:08:09"));
        // A time-only string is placed on today's date, so the expectation is built from
        // LocalDate.now().
        assertEquals(LocalDate.now().atTime(7, 8), DMUtils.parseLocalDateTime("07:08"));
        assertEquals(LocalDateTime.of(2024, 3, 5, 7, 8), DMUtils.parseLocalDateTime("2024-03-05 07:08", "yyyy-MM-dd HH:mm"));
        assertEquals(LocalDate.of(2024, 3, 5), DMUtils.parseLocalDate("2024-03-05", "yyyy-MM-dd"));
    }

    /** Bad text gives the default or null */
    @Test
    public void parsersRefuseBadText() {
        // Null, fractional text for a long, and non-numeric text all give the default: -1, or the
        // given fallback 7.
        assertEquals(-1, DMUtils.parseIntO(null));
        assertEquals(-1L, DMUtils.parseLong("1.5"));
        assertEquals(7.0, DMUtils.parseDouble("x", 7), 0);
        assertFalse(DMUtils.parseBool(""));
        // On a failed parse the consumer is not called, or the throwing lambda would fail the
        // test.
        DMUtils.parseInt("x", v -> { throw new AssertionError(); });
        // An out-of-range day and month, empty text, and text that does not fit the pattern all
        // give null instead of throwing.
        assertNull(DMUtils.parseLocalDateTime("32.13.2024"));
        assertNull(DMUtils.parseLocalDateTime(""));
        assertNull(DMUtils.parseLocalDateTime("x", "yyyy"));
        assertNull(DMUtils.parseLocalDate("2024-03-05", "dd.MM.yyyy"));
    }

    /** Java and .NET tick times */
    @Test
    public void convertsNetTicks() {
        // Java millisecond 0 maps to the tick count shown and back to 0. The following lines check
        // the same round trip through LocalDateTime and Date.
        assertEquals(621355968000000000L, DMUtils.timeWinLong(0));
        assertEquals(0, DMUtils.timeJavaLong(621355968000000000L));
        assertEquals(DMUtils.timeWinLong(DMUtils.time(LDT)), DMUtils.timeWin(LDT));
        assertEquals(LDT, DMUtils.localDateWin(DMUtils.timeWin(LDT)));
        assertEquals(1234567L, DMUtils.dateWin(DMUtils.timeWinLong(1234567L)).getTime());
        assertEquals(DMUtils.time(LDT.toLocalDate().atStartOfDay()), DMUtils.time(LDT.toLocalDate()));
        assertEquals(LDT, DMUtils.localDate(DMUtils.time(LDT)));
        // timeNow and timeWinNow are read between two System.currentTimeMillis calls, so each must
        // fall inside that window, with the tick value compared against both bounds converted.
        long before = System.currentTimeMillis();
        long now = DMUtils.timeNow();
        long win = DMUtils.timeWinNow();
        long after = System.currentTimeMillis();
        assertTrue(before <= now && now <= after);
        assertTrue(DMUtils.timeWinLong(before) <= win && win <= DMUtils.timeWinLong(after));
    }

    /** Encode and decode one value */
    @Test
    public void encodesOneValue() {
        // Each value goes through toBytes and back through the decoder for its type. A LocalDate
        // comes back as a LocalDateTime at the start of that day.
        assertEquals(42, DMUtils.toInt(DMUtils.toBytes(42)));
        assertTrue(DMUtils.toBool(DMUtils.toBytes(true)));
        assertEquals("тест", DMUtils.toStr(DMUtils.toBytes("тест")));
        assertArrayEquals(new byte[]{1, 2}, DMUtils.toBytes(new byte[]{1, 2}));
        assertEquals(1L << 40, DMUtils.toLong(DMUtils.toBytes(1L << 40)));
        assertEquals(1234567L, DMUtils.toDate(DMUtils.toBytes(new Date(1234567L))).getTime());
        assertEquals(LDT.toLocalDate().atStartOfDay(), DMUtils.toLocalDate(DMUtils.toBytes(LDT.toLocalDate())));
        assertEquals(LDT, DMUtils.toLocalDate(DMUtils.toBytes(LDT)));
        assertEquals(2.25, DMUtils.toDouble(DMUtils.toBytes(2.25)), 0);
        ProtoBytesPair pair = new ProtoBytesPair();
        pair.key = DMUtils.toBytes("k");
        // toClass decodes a protobuf message, a Serializable and a boxed Long by the requested
        // class.
        assertEquals("k", DMUtils.toStr(DMUtils.toClass(ProtoBytesPair.class, DMUtils.toBytes(pair)).key));
        assertEquals(BigInteger.TEN, DMUtils.toClass(BigInteger.class, DMUtils.toBytes(BigInteger.TEN)));
        assertEquals(Long.valueOf(5), DMUtils.toClass(Long.class, DMUtils.toBytes(5L)));
    }

    /** toClass refuses a Serializable of another class */
    @Test
    public void toClassRefusesAnotherSerializable() {
        // toClass gives null for a class that does not match the encoded value, and also for
        // Object.class, even though a String is an Object.
        assertNull(DMUtils.toClass(StringBuilder.class, DMUtils.toBytes(BigInteger.TEN)));
        assertNull(DMUtils.toClass(Object.class, DMUtils.toBytes("x")));
    }

    /** Encode and decode lists and maps */
    @Test
    public void encodesListsAndMaps() {
        // Lists of strings, integers and byte arrays, nested lists and a HashMap round-trip with
        // their element classes given explicitly.
        assertEquals(List.of("a", "b"), DMUtils.toListStr(DMUtils.toBytes(List.of("a", "b"))));
        assertEquals(List.of(1, 2), DMUtils.toList(Integer.class, DMUtils.toBytes(List.of(1, 2))));
        assertArrayEquals(new byte[]{3}, DMUtils.toListBytes(DMUtils.toBytes(List.of(new byte[]{3}))).get(0));
        assertEquals(List.of(List.of("a", "b"), List.of("c")),
                DMUtils.toDList(String.class, DMUtils.toBytes(List.of(List.of("a", "b"), List.of("c")))));
        assertEquals(Map.of("a", 1L, "b", 2L),
                DMUtils.toMap(String.class, Long.class, DMUtils.toBytes(new HashMap<>(Map.of("a", 1L, "b", 2L)))));
        // An empty list encodes to null, not to an empty array.
        assertNull(DMUtils.toBytes(List.of()));
    }

    /** An int list written as a ProtoIntList is read by toList(Integer.class, ...) */
    @Test
    public void toListFallsBackToProtoIntList() {
        ProtoIntList ints = new ProtoIntList();
        ints.list = new int[]{1, 300, -2};
        // 300 needs two varint bytes and -2 needs ten, so the list covers single-byte, multi-byte
        // and negative values.
        assertEquals(List.of(1, 300, -2), DMUtils.toList(Integer.class, DMUtils.toBytes(ints)));
    }

    /** Text and null helpers */
    @Test
    public void textAndNullHelpers() {
        // isEmpty and isNotEmpty cover strings, byte arrays, lists, maps, and both object and int
        // arrays. emptyObject counts the empty string as empty but not the number 0.
        assertTrue(DMUtils.isEmpty("") && DMUtils.isEmpty(new byte[0]) && DMUtils.isEmpty(List.of())
                && DMUtils.isEmpty(Map.of()) && DMUtils.isEmpty(new String[0]) && DMUtils.isEmpty(new int[0]));
        assertTrue(DMUtils.isNotEmpty("a") && DMUtils.isNotEmpty(List.of(1))
                && DMUtils.isNotEmpty(new String[]{"a"}) && DMUtils.isNotEmpty(new int[]{1}));
        assertTrue(DMUtils.emptyObject("") && !DMUtils.emptyObject(0));
        // assertNull on an array joins the elements with a comma and a space, printing 2.0 as 2.
        // On null it gives the empty string, or the given default.
        assertEquals("a, 1, 2", DMUtils.assertNull(new Object[]{"a", 1, 2.0}));
        assertEquals("", DMUtils.assertNull(null));
        assertEquals("d", DMUtils.assertNull(null, "d"));
        assertTrue(DMUtils.assertNullList(null).isEmpty());
        assertEquals("ab AB <x> (x)", DMUtils.lower("aB") + " " + DMUtils.upper("aB") + " "
                + DMUtils.wrapAngle("x") + " " + DMUtils.wrapRnd("x"));
        // wrapped is false for the empty string, and checkContains ignores case.
        assertTrue(DMUtils.wrapped("(x)", "(", ")") && !DMUtils.wrapped("", "(", ")"));
        assertTrue(DMUtils.checkContains("Hello", "ELL"));
        // lastLong reads only the final element and gives -1 when that element is not a number.
        assertEquals(7L, DMUtils.lastLong(new Object[]{"a", 7}));
        assertEquals(-1L, DMUtils.lastLong(new Object[]{7, "a"}));
        assertEquals("v", DMUtils.entry("k", "v").getValue());
        StringBuilder sb = new StringBuilder("a-b-c");
        // replaceSb replaces every occurrence in place without rescanning the inserted text, so
        // each dash becomes exactly two.
        DMUtils.replaceSb(sb, "-", "--");
        assertEquals("a--b--c", sb.toString());
        assertEquals(36, DMUtils.randomUUID().length());
    }

    /** Encode and hash */
    @Test
    public void encodesAndHashes() {
        // urlEncode uses form encoding, turning a space into + and & into %26.
        assertEquals("a+b%26c", DMUtils.urlEncode("a b&c"));
        assertEquals("AQI=", DMUtils.toBase64(new byte[]{1, 2}));
        assertArrayEquals(new byte[]{1, 2}, DMUtils.fromBase64("AQI="));
        assertEquals("data:image/png;base64,AQI=", DMUtils.toBase64Img(new byte[]{1, 2}));
        // md5Base64 of the bytes and md5 of the text in UTF-8 give the same digest, while md5Pwd
        // gives a different one for the same input.
        assertEquals("kAFQmDzST7DWlj99KOF/cg==", DMUtils.md5Base64(DMUtils.toBytes("abc")));
        assertEquals("zhRzz4DGs/2o49/ABq3DFQ==", DMUtils.toBase64(DMUtils.md5Pwd("abc")));
        assertEquals("kAFQmDzST7DWlj99KOF/cg==", DMUtils.toBase64(DMUtils.md5("abc", "UTF-8")));
    }

    /** Rights mask */
    @Test
    public void checksRights() {
        // A mask of -1 has every bit set and grants any right. Otherwise every bit of the right
        // must be in the mask. 5 is 101, so 4 (100) passes and 6 (110) fails.
        assertTrue(DMUtils.checkRight(-1, 8));
        assertTrue(DMUtils.checkRight(5, 4));
        assertFalse(DMUtils.checkRight(5, 6));
    }

    /** Log and background work */
    @Test
    public void logsAndRunsInBackground() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // System.out is swapped for a buffer to capture toLog's line, and finally restores it even
        // if toLog throws.
        System.setOut(new PrintStream(buf, true));
        try {
            DMUtils.toLog("A.b", new IOException("x"), 1, "y");
        } finally {
            System.setOut(out);
        }
        // The line is the method name, then the arguments in parentheses separated by a comma and
        // a space, a colon, and the exception's toString.
        assertEquals("A.b(1, y):java.io.IOException: x", buf.toString().trim());
        CountDownLatch done = new CountDownLatch(1);
        // The latch shows the runnable ran. await returns false after five seconds, which fails
        // the test.
        DMUtils.thread(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }
}
