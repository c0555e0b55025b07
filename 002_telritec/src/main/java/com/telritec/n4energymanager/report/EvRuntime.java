package com.telritec.n4energymanager.report;

import java.io.IOException;

/**
 * Launches operating system processes for the report manager.
 */
public interface EvRuntime
{
    Process exec(String[] command) throws IOException;
}
