/*
 * Checked exception that carries a numeric return code, kept and appended to its message.
 */
package com.sap.bc.krn.perf;

public class PerfException extends Exception{
    private int ReturnCode;
    public PerfException (String message, int retCode) {
        // For example, ("failed", 4) gives the message "failed 4".
        super (message + " " + retCode);
        ReturnCode = retCode;
    }
    public int getReturnCode() {return ReturnCode; }
}
