package com.miveria.common;

public class ByteArrayHelper {
    /**
     * Returns a copy of the array shifted right by a positive offset (zero bytes are
     * prepended) or left by a negative offset (leading bytes are dropped).
     */
    public static byte[] ShiftArray(byte[] array, int offset) {
        byte[] result;

        // A zero offset still returns a copy, so callers may always modify the result without
        // touching the input.
        if (offset == 0) {
            result = array.clone();
        } else {
            int length = array.length + offset;

            // An offset that drops every byte, for example a length of 4 with an offset of -4 or
            // less, yields an empty array.
            if (length > 0) {
                byte[] buffer = new byte[length];
                int dstIndex = 0;
                int srcIndex = 0;
                int srcLength = array.length;

                if (offset > 0) {
                    dstIndex = offset;
                } else {
                    srcIndex = -offset;
                    // For a length of 5 with an offset of -2, bytes 2 to 4 are copied into a
                    // 3-byte buffer.
                    srcLength += offset;
                }

                CopyArray(buffer, dstIndex, array, srcIndex, srcLength);
                result = buffer;
            } else {
                result = new byte[0];
            }
        }

        return result;
    }

    public static void CopyArray(
            byte[] dstBuffer, int dstOffset,
            byte[] srcBuffer, int srcOffset, int srcLength) {

        // When source and destination are the same array, copying backwards keeps a right shift
        // from overwriting bytes before they are read; a left shift copies forwards.
        if (srcBuffer == dstBuffer && dstOffset > srcOffset) {
            for (int i = srcLength - 1; i >=0; i--) {
                dstBuffer[dstOffset + i] = srcBuffer[srcOffset + i];
            }
        } else {
            for (int i = 0; i < srcLength; i++) {
                dstBuffer[dstOffset + i] = srcBuffer[srcOffset + i];
            }
        }
    }
}
