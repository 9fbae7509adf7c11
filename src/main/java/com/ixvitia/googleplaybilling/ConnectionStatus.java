package com.ixvitia.googleplaybilling;

/// State of GooglePlayBilling's connection to the billing service
public enum ConnectionStatus
{
    DISCONNECTED,
    CONNECTING,
    CONNECTED
}
