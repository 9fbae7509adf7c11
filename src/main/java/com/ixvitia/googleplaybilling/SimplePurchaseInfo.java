package com.ixvitia.googleplaybilling;

import java.util.ArrayList;
import java.util.List;

/// Simplified struct to hold purchase data
public class SimplePurchaseInfo
{
    /////////////////////////////////////////////////////////////////////
    //// PUBLIC VARIABLES ////////////////////////////////////////////////
    public String purchaseToken = "";
    /**
     * Defaults keep both fields non-null until assigned from a purchase record.
     */
    public List<String> products = new ArrayList<>();
}
