// Stand-in for the Play Billing library (README: stubs/billing), which no registry here serves.
package com.android.billingclient.api;

public class BillingResult
{
    int responseCode;
    String debugMessage = "";

    public int getResponseCode()
    {
        return responseCode;
    }

    public String getDebugMessage()
    {
        return debugMessage;
    }

    static BillingResult of(int responseCode, String debugMessage)
    {
        return newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private final BillingResult mResult = new BillingResult();

        public Builder setResponseCode(int responseCode)
        {
            mResult.responseCode = responseCode;
            return this;
        }

        public Builder setDebugMessage(String debugMessage)
        {
            mResult.debugMessage = debugMessage;
            return this;
        }

        public BillingResult build()
        {
            // Returns one shared object that later setters still change; Play Billing builds a new
            // BillingResult on each call.
            return mResult;
        }
    }
}
