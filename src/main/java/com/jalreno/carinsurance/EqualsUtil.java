/*
 * Compares two references for equality, treating two nulls as equal.
 */
package com.jalreno.carinsurance;

/**
 * Null-safe equality.
 */
final class EqualsUtil {
    private EqualsUtil() {
    }

    static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
