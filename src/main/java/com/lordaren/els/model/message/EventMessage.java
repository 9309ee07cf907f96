package com.lordaren.els.model.message;

/**
 * Messages which specify events in the Service instance
 */
public enum EventMessage {

    SUBSCRIBE("subscribe"),
    UNSUBSCRIBE("unsubscribe"),
    ERROR("error");

    /**
     * Lower-case text form of the event.
     */
    public final String key;

    EventMessage(final String key) {
        this.key = key;
    }
}
