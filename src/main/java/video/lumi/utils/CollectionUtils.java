/*
 * List helpers: concat joins collections in argument order into a new ArrayList, and filter copies
 * the elements a Predicate accepts, keeping their order.
 */
package video.lumi.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class CollectionUtils {

    /**
     * Sums the sizes first so the result is allocated once; duplicates are kept, and no arguments
     * give an empty list.
     */
    @SafeVarargs
    public static <T> List<T> concat(Collection<? extends T>... collections) {
        int totalSize = 0;
        for (Collection<? extends T> list : collections) {
            totalSize += list.size();
        }

        List<T> result = new ArrayList<>(totalSize);
        for (Collection<? extends T> list : collections) {
            result.addAll(list);
        }

        return result;
    }

    /**
     * The result is presized to the input size.
     */
    public static <T> List<T> filter(List<? extends T> list, Predicate<T> predicate) {
        List<T> result = new ArrayList<>(list.size());
        for (T el : list) {
            if (predicate.apply(el)) {
                result.add(el);
            }
        }
        return result;
    }

    public static interface Predicate<T> {
        boolean apply(T t);
    }
}
