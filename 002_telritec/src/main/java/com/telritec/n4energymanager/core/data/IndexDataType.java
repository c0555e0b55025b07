/*
 * Tags an index with the kind of values it covers, numeric or boolean.
 */
package com.telritec.n4energymanager.core.data;

public enum IndexDataType {
    NUMBER,
    BOOLEAN;
}
