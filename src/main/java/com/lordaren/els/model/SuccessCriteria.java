/*
 * Three success options that UDPSocket passes into each upload message it builds.
 */
package com.lordaren.els.model;

public enum SuccessCriteria {

    SENT_TO_SUBSCRIBERS,
    PERSISTED_TO_DATABASE,
    ALL

}
