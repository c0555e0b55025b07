/*
 * A Niagara component type whose static getVersion RPC, reachable over the box transport, reports
 * the running Baja version as a JSON number.
 */
package com.telritec.n4energymanager.rest;

import com.tridium.json.JSONObject;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Version;

@NiagaraType
public class BNiagaraVersion extends BComponent {


    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BNiagaraVersion.class);

    @NiagaraRpc(transports = {@Transport(type = TransportType.box)}, permissions = "unrestricted")
    public static JSONObject getVersion(Context cx) throws Exception {
        Version niagaraVersion = Sys.getBajaVersion();
        JSONObject jsonResult = new JSONObject();
        // Joins major and minor with a dot and parses the result as a double, so major 4 with
        // minor 10 gives 4.1, the same number as minor 1.
        jsonResult.put("version", Double.parseDouble(niagaraVersion.major() + "." + niagaraVersion.minor()));
        return jsonResult;
    }
}
