/*
 * Base for time-series encoders that write into a bit buffer. The constructor writes the
 * subclass's 16-bit version first, and subclasses then append their data and close. Only after
 * close can getBytes and hash read the result.
 */
package com.telritec.n4energymanager.core.compression;

import com.telritec.n4energymanager.util.EvLog;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import javax.baja.nre.util.ByteArrayUtil;

public abstract class TSV {
    protected boolean isClosed = false;

    protected abstract int getVersion();

    protected abstract void close();

    protected ByteBufferBitOutput store;

    /**
     * getVersion runs here before any subclass field is initialised, so an override must not
     * depend on instance state.
     */
    TSV() {
        store = new ByteBufferBitOutput();
        store.writeBits(getVersion(), 16);
    }

    public String hash() {
        byte[] bytes = getBytes();
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(bytes);
            return ByteArrayUtil.toHexString(digest);
        } catch (Exception e) {
            EvLog.error("FAILED TO GET HASH FOR A BYTE ARRAY OF LENGTH: " + bytes.length, e);
            return "";
        }
    }

    /**
     * Throws until close has run. flip turns the buffer from writing to reading, so everything
     * written so far is copied out.
     */
    public byte[] getBytes() {
        if (!isClosed) {
            //force people to close the TS before they use it
            throw new RuntimeException("Cannot get bytes until the encoder is closed");
        }
        ByteBuffer buffer = store.getByteBuffer();
        buffer.flip();
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        return data;
    }
}
