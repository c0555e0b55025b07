/*
 * Frozen Niagara enum of the three license tiers, core, pro and unlicensed, with ordinals 0 to 2
 * and unlicensed as the default. Shared instances are looked up by ordinal or tag through the enum
 * range, and values() gives an unmodifiable list in ordinal order. BLicenseManager stores one of
 * these in its licenseTier property.
 */
package com.telritec.n4energymanager.license;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * <p>
 * This enumeration describes the possible license tiers available for
 * the Energy module.
 *
 */
@NiagaraType
@NiagaraEnum(
        range = { @Range("core"), @Range("pro"), @Range("unlicensed") },
        defaultValue = "unlicensed"
)
@SuppressWarnings({"unused", "Encav"})
public final class BLicenseTierName extends BFrozenEnum
{
    //region enums

    //region Range

    public static final int CORE = 0;
    public static final int PRO = 1;
    public static final int UNLICENSED = 2;
    
    public static final BLicenseTierName core = new BLicenseTierName(CORE);    
    public static final BLicenseTierName pro = new BLicenseTierName(PRO);
    public static final BLicenseTierName unlicensed = new BLicenseTierName(UNLICENSED);

    // Returns the shared instance for an ordinal through the range lookup, so callers never create
    // new instances.
    public static BLicenseTierName make(int ordinal)
    {
        return (BLicenseTierName)core.getRange().get(ordinal, false);
    }

    // Same lookup by tag; for example "pro" gives pro.
    public static BLicenseTierName make(String tag)
    {
        return (BLicenseTierName)core.getRange().get(tag);
    }

    //endregion

    //region Constructors

    private BLicenseTierName(int ordinal)
    {
        super(ordinal);
    }

    //endregion

    //region Default

    public static final BLicenseTierName DEFAULT = unlicensed;

    @Override public Type getType()
    {
        return TYPE;
    }

    //endregion

    
    //region Type

    public static final Type TYPE = Sys.loadType(BLicenseTierName.class);
    
    
    //endregion
    
    //endregion
    
    //region Utilities
    
    /**
     * Returns all license tiers in ordinal order.
     */
    public static List<BLicenseTierName> values()
    {
        return VALUES;
    }    
    private static final List<BLicenseTierName> VALUES;
    // Runs after TYPE is initialised because static initialisers run in textual order; placed
    // above TYPE, it would pass a null type to BEnumRange.make.
    static
    {
        int[] ordinals = BEnumRange.make(TYPE).getOrdinals();
        VALUES = Collections.unmodifiableList(Arrays.stream(ordinals)
                                                    .mapToObj(BLicenseTierName::make)
                                                    .collect(Collectors.toList()));
    }
    
    //endregion

}
