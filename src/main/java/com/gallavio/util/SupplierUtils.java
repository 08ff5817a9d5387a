/*
 * Supplier helpers: run a supplier that may throw with a fallback default, and pick the first
 * non-null result from several suppliers.
 */
package com.gallavio.util;

import functional.Supplier;

import java.util.Objects;

public class SupplierUtils {
    public static <T> T getOrDefault(ThrowingSupplier<T> supplier, T defaultValue){
        T t = defaultValue;
        try {
            // On any Exception the debug log records it and defaultValue is kept. A null result is
            // returned as is.
            t  = supplier.get();
        } catch (Exception ignored) {
            LogUtils.debug("JavaUtils", SupplierUtils::errorMessage, ignored);
        }
        return t;
    }

    private static String errorMessage(){
        return "Error while retrieving from supplier";
    }

    public static void requireNonNull(Object obj, String errorMsg) {
        Objects.requireNonNull(obj,errorMsg);
    }

    public interface ThrowingSupplier<T> {
        T get() throws Exception;
    }

    public static Object firstNonNull(Supplier... list) {
        // Suppliers run in order and stop at the first non-null result. Returns null for an empty
        // list or when all give null.
        for (Supplier obj : list) {
            Object t = obj.get();
            if (t != null) {
                return t;
            }
        }
        return null;
    }

}
