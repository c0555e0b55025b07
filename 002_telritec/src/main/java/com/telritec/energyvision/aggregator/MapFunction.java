/*
 * Transforms one series value into another, as map applies it.
 */
package com.telritec.energyvision.aggregator;

public interface MapFunction {
    Double apply(Double value);
}
