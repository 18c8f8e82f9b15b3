package com.ixvano.cb.game.mv.summonrevolucia.util;

/**
 * Decoder of the billing key that SRevoActivity.OnCreateBilling keeps hidden. The key's decoding
 * is not part of this source: decode3 refuses, the key stays empty, and IabHelper's signature
 * check refuses every signed purchase.
 */
public class CryptoMan {

    public void InitMan() {
        // nothing to set up
    }

    /** Reads hex text, two digits a byte. */
    public byte[] string_to_byte(String str) {
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public byte[] decode3(byte[] enc) {
        throw new UnsupportedOperationException("The billing key's decoding is not part of this source.");
    }

    public void Release() {
        // nothing to free
    }
}
