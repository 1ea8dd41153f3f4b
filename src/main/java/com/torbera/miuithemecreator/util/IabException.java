/*
 * Checked exception carrying a BillingResult. Each constructor leads to the (BillingResult,
 * Exception) one, which takes its message from that result and stores the result for getResult.
 */
package com.torbera.miuithemecreator.util;

public class IabException extends Exception {
    BillingResult result;

    public IabException(BillingResult billingResult) {
        this(billingResult, (Exception)null);
    }

    public BillingResult getResult() {
        return this.result;
    }

    public IabException(int response, String message) {
        this(new BillingResult(response, message));
    }

    public IabException(BillingResult billingResult, Exception cause) {
        super(billingResult.getMessage(), cause);
        this.result = billingResult;
    }

    public IabException(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);
    }
}
