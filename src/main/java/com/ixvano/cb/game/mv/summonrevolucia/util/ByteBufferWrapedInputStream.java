/*
 * Adapts a ByteBuffer that has just been written into an InputStream over the bytes written so
 * far. The constructor flips the buffer in place, so the caller's buffer is changed and bytes past
 * its old position can no longer be read.
 */
package com.ixvano.cb.game.mv.summonrevolucia.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteBufferWrapedInputStream extends InputStream {
    ByteBuffer buf;
    public ByteBufferWrapedInputStream(ByteBuffer b) {
        ((Buffer) b).limit(b.position());
        ((Buffer) b).position(0);
        this.buf = b;
    }
    @Override public int available() {
        return this.buf.remaining();
    }
    /**
     * Rewinds to the start and ignores any mark; the limit set in the constructor stays.
     */
    @Override public void reset() {
        ((Buffer) this.buf).position(0);
    }
    @Override public int read() throws IOException {
        if (!this.buf.hasRemaining()) {
            return -1;
        }
        // Masks to 0..255 so that a byte of -1 is returned as 255, not as the end-of-stream value.
        return this.buf.get() & 0xff;
    }
    public int read(byte[] bytes) throws IOException {
        if (!this.buf.hasRemaining()) {
            return -1;
        }
        // Copies at most what is left. For example, 10 remaining bytes and a 16-byte array read
        // 10.
        int read = Math.min(bytes.length, this.buf.remaining());
        this.buf.get(bytes, 0, read);
        return read;
    }
    @Override public int read(byte[] bytes, int offset, int length) throws IOException {
        if (!this.buf.hasRemaining()) {
            return -1;
        }
        int read = Math.min(length, this.buf.remaining());
        this.buf.get(bytes, offset, read);
        return read;
    }
}
