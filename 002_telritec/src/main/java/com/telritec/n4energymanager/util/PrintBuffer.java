/*
 * Collects what PrintStreams write into one in-memory buffer, which can be read back as text.
 */
package com.telritec.n4energymanager.util;

import java.io.PrintStream;

import javax.baja.nre.util.ByteBuffer;

public class PrintBuffer
{


  public PrintStream printStream()
  {
    return new PrintStream(store.getOutputStream() );
  }

  @Override
  public String toString()
  {
    // Decodes the bytes with the platform default charset.
    return new String( store.toByteArray() );
  }

  private ByteBuffer store = new ByteBuffer();



}
