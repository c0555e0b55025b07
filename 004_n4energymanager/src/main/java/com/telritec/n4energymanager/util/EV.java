package com.telritec.n4energymanager.util;

import java.util.logging.Logger;

public final class EV
{
    private EV() {}
    public static final Logger LOG = Logger.getLogger("n4em.wb");
}
