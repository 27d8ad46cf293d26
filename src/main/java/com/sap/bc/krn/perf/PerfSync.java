package com.sap.bc.krn.perf;

/**
 * Shared lock object, so that only one thread at a
 * time accesses the connection.
 *
 */
public class PerfSync {
    /**
     * All threads must synchronize on this same instance; reassigning it would break mutual
     * exclusion.
     */
    public static Object o = new Object();
}
