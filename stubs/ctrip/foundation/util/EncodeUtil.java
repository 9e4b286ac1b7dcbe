/** Stand-in for the host app's body encoding: a reversible XOR with a rolling key (its own scheme). */
package ctrip.foundation.util;

public class EncodeUtil {
    private static final byte[] KEY = {0x5a, 0x13, 0x77, 0x2c, 0x61, 0x0e, 0x3d, 0x48};

    public static byte[] Encode(byte[] data) {
        return xor(data);
    }

    public static byte[] Decode(byte[] data) {
        return xor(data);
    }

    // XOR is its own inverse, so the same pass encodes and decodes
    private static byte[] xor(byte[] data) {
        if (data == null)
            return null;
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ KEY[i % KEY.length] ^ (i * 31));
        }
        return out;
    }
}
