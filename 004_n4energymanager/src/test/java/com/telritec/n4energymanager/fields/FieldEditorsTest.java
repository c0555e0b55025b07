package com.telritec.n4energymanager.fields;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.ui.BTextField;

import org.junit.jupiter.api.Test;

class FieldEditorsTest {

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
