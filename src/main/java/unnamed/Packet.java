/*
 * Wraps a fixed-size byte array and reads and writes big-endian ints and shorts, single bytes and
 * byte runs at given offsets; only getString checks the bounds.
 */
package unnamed;

// 网络消息, 字段为大端序
public final class Packet {

    public byte[] buffer;

    public Packet(int size) {
        buffer = new byte[size];
    }

    public final void putInt(int offset, int value) {
        // For example, 0x01020304 becomes the bytes 01 02 03 04.
        buffer[offset] = (byte) (value >> 24);
        buffer[offset + 1] = (byte) (value >> 16);
        buffer[offset + 2] = (byte) (value >> 8);
        buffer[offset + 3] = (byte) value;
    }

    public final void putShort(int offset, short value) {
        buffer[offset] = (byte) (value >> 8);
        buffer[offset + 1] = (byte) value;
    }

    public final void putBytes(int offset, byte[] data, int length) {
        System.arraycopy(data, 0, buffer, offset, length);
    }

    public final int getInt(int offset) {
        // Masking each byte with 0xFF stops sign extension; without it, a byte 0x80 would set all
        // the upper bits.
        return ((buffer[offset] & 0xFF) << 24) | ((buffer[offset + 1] & 0xFF) << 16)
                | ((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF);
    }

    public final short getShort(int offset) {
        return (short) (((buffer[offset] & 0xFF) << 8) | (buffer[offset + 1] & 0xFF));
    }

    public final byte getByte(int offset) {
        return buffer[offset];
    }

    public final short getUnsignedByte(int offset) {
        return (short) (buffer[offset] & 0xFF);
    }

    public final void getBytes(int offset, byte[] data, int length) {
        System.arraycopy(buffer, offset, data, 0, length);
    }

    public final String getString(int offset, int length) {
        // A field that runs past the end gives null instead of an exception.
        if (offset + length > buffer.length) {
            return null;
        }
        byte[] data = new byte[length];
        getBytes(offset, data, length);
        return Dialogs.decodeString(data, 0);
    }
}
