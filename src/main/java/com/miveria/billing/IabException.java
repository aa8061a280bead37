package com.miveria.billing;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has an associated IabResult (an error).
 * To get the IAB result that caused this exception to be thrown,
 * call {@link #getResult()}.
 */
public class IabException extends Exception {
    /**
     * Holds the result that the message passed to the superclass was built from.
     */
    IabResult mResult;

    public IabException(IabResult result) { this(result, null); }
    public IabException(int response, String message) { this(new IabResult(response, message)); }
    /**
     * All other constructors delegate here, so the message always comes from the result.
     */
    public IabException(IabResult r, Exception cause) { super(r.getMessage(), cause); mResult = r; }
    public IabException(int response, String message, Exception cause) { this(new IabResult(response, message), cause); }

    /** Returns the IAB result (error) that this exception signals. */
    public IabResult getResult() { return mResult; }
}
