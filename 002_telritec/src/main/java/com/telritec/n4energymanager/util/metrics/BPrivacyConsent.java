package com.telritec.n4energymanager.util.metrics;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;

/**
 * Mix-in on a user recording whether the user consented to usage analytics.
 */
@NiagaraType
@NiagaraProperty(
  name = "consent",
  type = "boolean",
  defaultValue = "false"
)
public final class BPrivacyConsent extends BComponent {

  public static final Property consent = newProperty(0, false, null);

  public boolean getConsent() { return getBoolean(consent); }

  public void setConsent(boolean v) { setBoolean(consent, v, null); }

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BPrivacyConsent.class);

  /**
   * Records the user's consent in its privacy consent mix-in, adding the mix-in if the user has none.
   */
  public static void updateConsentForUser(BUser user, boolean consent) {
    BPrivacyConsent[] mixIns = user.getChildren(BPrivacyConsent.class);
    BPrivacyConsent mixIn = mixIns.length > 0 ? mixIns[0] : null;
    if (mixIn == null) {
      mixIn = new BPrivacyConsent();
      user.add(MIX_IN_NAME, mixIn);
      mixIn = (BPrivacyConsent) user.get(MIX_IN_NAME);
    }
    mixIn.setConsent(consent);
  }

  private static final String MIX_IN_NAME = "n4EnergyManager_PrivacyConsent";
}
