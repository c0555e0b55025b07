/*
 * Checks two field editors: the multiline string editor's validation against its facets, and the
 * label of the read-only user period editor.
 */
package com.telritec.n4energymanager.fields;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telritec.n4energymanager.meteraggregator.period.BCustomPeriod;
import com.tridium.bql.util.BDynamicTimeRange;

import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;

import org.junit.jupiter.api.Test;

class FieldEditorsTest {

  @Test
  void multilineEditorRefusesAnInvalidSlotNameAndTooLongText() throws Exception {
    BMultilineStringFE fe = new BMultilineStringFE();
    fe.loadValue(BString.make("meter1"), BFacets.make("mustBeSlotName", BBoolean.TRUE, "max", BInteger.make(8), "fieldWidth", BInteger.make(20)));
    BTextField field = (BTextField) fe.getContent();
    // meter 1 fails as a slot name because of its space, meterMain1 fails the max of 8 at 10
    // characters, and meter2 passes at 6.
    field.type("meter 1");
    assertThrows(Exception.class, fe::saveValue);
    field.type("meterMain1");
    assertThrows(Exception.class, fe::saveValue);
    field.type("meter2");
    assertEquals(BString.make("meter2"), fe.saveValue());
  }

  @Test
  void readOnlyUserPeriodEditorShowsTheEventPeriodAndValue() throws Exception {
    BCustomPeriod period = new BCustomPeriod();
    period.setEvent(BDynamicEnum.make(1, BEnumRange.make(new int[] { 0, 1 }, new String[] { "offPeak", "peak" })));
    period.setPeriod(BDynamicTimeRange.MONTH_TO_DATE);
    period.setValue(new BStatusNumeric(12.5));
    BUserPeriodFE fe = new BUserPeriodFE();
    fe.setReadonly(true);
    fe.loadValue(period);
    // Ordinal 1 maps to the tag peak, followed by the period, the value and its status.
    assertEquals("peak monthToDate 12.5 {ok}", ((BLabel) fe.getContent().get("period")).getText());
  }
}
