/*
 * Runs each command array as a new process through the JVM's Runtime, with no shell parsing.
 */
package com.telritec.n4energymanager.report;

import java.io.IOException;

/**
 * EvRuntime over the JVM's Runtime.
 */
public class EvRuntimeImpl
        implements EvRuntime
{
    @Override
    public Process exec(String[] command) throws IOException
    {
        return Runtime.getRuntime().exec(command);
    }
}
