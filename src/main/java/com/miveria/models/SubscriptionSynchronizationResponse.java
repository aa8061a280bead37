package com.miveria.models;

/**
 * Result of syncing subscriptions with the server.
 */
public class SubscriptionSynchronizationResponse {
    /** True if the secure call number on the server, associated with this device changed, false otherwise. */
    public boolean NumberChanged;
}
