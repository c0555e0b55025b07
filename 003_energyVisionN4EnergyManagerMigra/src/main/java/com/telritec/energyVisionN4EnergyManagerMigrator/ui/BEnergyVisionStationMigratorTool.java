/*
 * Workbench tool registered as a Niagara type whose only action is to open the station migrator
 * view in the invoking shell. Invoking it returns no command artifact, so the framework gets
 * nothing back from the call.
 */
package com.telritec.energyVisionN4EnergyManagerMigrator.ui;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.tool.BWbTool;

@NiagaraType
public class BEnergyVisionStationMigratorTool extends BWbTool {

    ////////////////////////////////////////////////////////////////
    // Type
    ////////////////////////////////////////////////////////////////

    @Override public Type getType() { return TYPE; }
    /**
     * Loaded from this class through Sys.loadType and returned by getType, so the framework can
     * identify instances of the tool.
     */
    public static final Type TYPE = Sys.loadType(BEnergyVisionStationMigratorTool.class);

    ////////////////////////////////////////////////////////////////
    // Construct
    ////////////////////////////////////////////////////////////////

    public BEnergyVisionStationMigratorTool() { }

    ////////////////////////////////////////////////////////////////
    // Tool
    ////////////////////////////////////////////////////////////////

    @Override public CommandArtifact invoke(BWbShell shell)
            throws Exception
    {
        // Opening the view is all the tool does; the migration itself starts from that view.
        BEnergyVisionStationMigratorView.open(shell);
        return null;
    }
}
