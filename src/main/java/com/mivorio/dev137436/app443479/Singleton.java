/*
 * Holds one instance, created by the class loader when Holder is first accessed.
 */
package com.mivorio.dev137436.app443479;

public final class Singleton {
    private Singleton() {
    }

    static final class Holder {
        public static final Singleton INSTANCE = new Singleton();
    }
}
