/*
 * Wraps one java.util.stream.Stream so callers can build it from an array or a collection, map it,
 * and end it as a list, a LongStream, a joined string or a loop. Each instance holds a single
 * stream, so it can be ended only once. map hands that stream on to a new wrapper, and a second
 * terminal call on the same wrapper makes the stream throw IllegalStateException. The static
 * helpers cycleDM, arrayToList and intRange each run a whole pass in one call.
 */
package datamaster.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/** StreamDM: a small wrapper over java.util.stream.Stream */
public class StreamDM<T> {
    /**
     * Consumed by the first terminal method and never replaced, so a wrapper is single-use.
     */
    private final Stream<T> stream;

    private StreamDM(Stream<T> stream) {
        this.stream = stream;
    }

    /** Stream of array */
    public static <T> StreamDM<T> streamDM(T[] array) {
        return new StreamDM<>(Arrays.stream(array));
    }

    /** Stream of collection */
    public static <T> StreamDM<T> streamDM(Collection<T> collection) {
        return new StreamDM<>(collection.stream());
    }

    /** Cycle array */
    public static <T> void cycleDM(T[] array, Consumer<T> process) {
        streamDM(array).forEach(process);
    }

    /** Array to list */
    public static List<Integer> arrayToList(int[] array) {
        // boxed turns each int into an Integer so the stream can be collected into a List.
        return IntStream.of(array).boxed().collect(Collectors.toList());
    }

    /** Int range */
    public static void intRange(int from, int to, IntConsumer process) {
        IntStream.range(from, to).forEach(process);
    }

    /** Map */
    public <R> StreamDM<R> map(Function<? super T, ? extends R> fn) {
        return new StreamDM<>(stream.map(fn));
    }

    /** Map to list */
    public <R> List<R> mapList(Function<? super T, ? extends R> fn) {
        return stream.<R>map(fn).collect(Collectors.toList());
    }

    /** Map to long */
    public LongStream mapToLong(ToLongFunction<? super T> fn) {
        return stream.mapToLong(fn);
    }

    /** Join */
    public String join(String delimiter) {
        // String.valueOf turns a null element into the text null instead of failing: a and null
        // joined by a comma give a,null.
        return stream.map(String::valueOf).collect(Collectors.joining(delimiter));
    }

    /** For each */
    public void forEach(Consumer<? super T> process) {
        stream.forEach(process);
    }
}
