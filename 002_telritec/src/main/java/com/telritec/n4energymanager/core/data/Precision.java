/*
 * Two timestamp precision levels, whole seconds or milliseconds.
 */
package com.telritec.n4energymanager.core.data;

public enum Precision {
    SECONDS,
    MILLI_SECOND
}
