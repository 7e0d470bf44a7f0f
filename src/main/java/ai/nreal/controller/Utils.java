/*
 * Byte helpers for controller data: packs an int low byte first and formats bytes as uppercase
 * hex.
 */
package ai.nreal.controller;

final class Utils {
    private Utils() {
    }

    /**
     * Four bytes, low byte first.
     */
    static byte[] getBytes(int value) {
        // For example, 87 gives {0x57, 0, 0, 0}, the layout OreoTest expects for the battery in
        // each 3DoF event.
        return new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // The formatter prints a byte as two digits even when it is negative, so -1 gives
            // "FF"; an empty array gives "".
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
