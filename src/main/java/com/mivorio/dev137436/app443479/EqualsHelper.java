/*
 * Null-safe equality: two nulls are equal, otherwise a.equals(b) decides.
 */
package com.mivorio.dev137436.app443479;

final class EqualsHelper {
    private EqualsHelper() {
    }

    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
