/*
 * Holds three button flags and a touch position, and packs them into an 11-byte little-endian
 * record: one byte per flag, then the IEEE bits of touch_x and touch_y.
 */
package ai.nreal.virtualcontroller;

public class SystemButtonState {
    public boolean buttons[] = new boolean[3];
    public float touch_x, touch_y;

    private byte[] rawData;

    @Override
    public String toString() {
        return String.format("%b_%b_%b_%f_%f", buttons[0], buttons[1], buttons[2], touch_x, touch_y);
    }

    public byte[] getRawData() {
        return serialize();
    }

    private byte[] serialize() {
        // Allocated once and overwritten on every call, so an array returned earlier changes when
        // getRawData runs again.
        if (rawData == null)
            rawData = new byte[1 + 1 + 1 + 4 * 2];

        byte[] res = rawData;

        res[0] = (byte) (buttons[0] ? 1 : 0);
        res[1] = (byte) (buttons[1] ? 1 : 0);
        res[2] = (byte) (buttons[2] ? 1 : 0);

        // Lowest byte first, for example 1.0f has bits 0x3F800000 and is stored as 00 00 80 3F.
        int v = Float.floatToIntBits(touch_x);
        res[3] = (byte) v;
        res[4] = (byte) (v >> 8);
        res[5] = (byte) (v >> 16);
        res[6] = (byte) (v >> 24);

        v = Float.floatToIntBits(touch_y);
        res[7] = (byte) v;
        res[8] = (byte) (v >> 8);
        res[9] = (byte) (v >> 16);
        res[10] = (byte) (v >> 24);

        return res;
    }
}
