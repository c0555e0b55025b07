package com.telritec.n4energymanager.fields;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telritec.n4energymanager.util.BTimeInterval;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.BasicContext;
import javax.baja.ui.BTextField;
import javax.baja.ui.list.BListDropDown;
import javax.baja.user.BUser;

import org.junit.jupiter.api.Test;

class FieldEditorsTest {

  @Test
  void limitedEnumEditorOffersOnlyTheRangeFacetAndReturnsTheChosenInterval() throws Exception {
    BEnumRange range = BEnumRange.make(new int[] { 4, 5, 6 }, new String[] { "1$20day", "1$20week", "1$20month" });
    BLimitedFrozenEnumFE fe = new BLimitedFrozenEnumFE();
    fe.loadValue(BTimeInterval.day, new BasicContext((BUser) null, BFacets.make("range", range)));
    BListDropDown list = (BListDropDown) fe.getContent();
    assertEquals("3 1 month 0", list.getItemCount() + " " + list.getItem(2) + " " + list.getSelectedIndex());
    list.choose(2);
    assertTrue(fe.isModified());
    assertEquals(BTimeInterval.month, fe.saveValue());
  }

  @Test
  void multilineEditorRefusesAnInvalidSlotNameAndTooLongText() throws Exception {
    BMultilineStringFE fe = new BMultilineStringFE();
    fe.loadValue(BString.make("meter1"), BFacets.make("mustBeSlotName", BBoolean.TRUE, "max", BInteger.make(8), "fieldWidth", BInteger.make(20)));
    BTextField field = (BTextField) fe.getContent();
    field.type("meter 1");
    assertThrows(Exception.class, fe::saveValue);
    field.type("meterMain1");
    assertThrows(Exception.class, fe::saveValue);
    field.type("meter2");
    assertEquals(BString.make("meter2"), fe.saveValue());
  }
}
