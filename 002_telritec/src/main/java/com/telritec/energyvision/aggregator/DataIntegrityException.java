/*
 * Checked exception with a message, constructible only within this package.
 */
package com.telritec.energyvision.aggregator;

public class DataIntegrityException extends Exception {
    DataIntegrityException(String message) {
        super(message);
    }
}
