// Stand-in for the host platform's string helper.
package kd.bos.login.utils;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
