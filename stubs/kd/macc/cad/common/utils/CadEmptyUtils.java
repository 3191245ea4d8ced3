// Small working replacement for a class of another application's library, which no registry serves.
package kd.macc.cad.common.utils;

import java.util.Collection;

public class CadEmptyUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * An id of null or 0 is empty.
     */
    public static boolean isEmpty(Long id) {
        return id == null || id == 0L;
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
