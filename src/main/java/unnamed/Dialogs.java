/*
 * Holds the shared user settings and passes confirm and alert calls to MessageDialog. It also
 * converts player names to and from the 20-byte, zero-padded UTF-8 form used in packets.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

// 对话框和名字编码
public final class Dialogs {

    // 用户设置
    public static final class Settings {
        public boolean autoDouble;      // 允许旁观者看牌
    }

    public static Settings settings = new Settings();

    private Dialogs() {
    }

    public static void ask(String title, String text, GameCanvas canvas, int id) {
        new MessageDialog().confirm(title, text, canvas, id);
    }

    public static void alert(String title, String text) {
        new MessageDialog().showAlert(title, text);
    }

    // 名字编码为20字节, 不足补0
    public static byte[] encodeString(String str) {
        byte[] name = new byte[20];
        try {
            byte[] data = str.getBytes("UTF-8");
            // Characters are dropped from the end rather than bytes, so a multibyte character is
            // never cut in half; e.g. seven three-byte characters (21 bytes) shrink to six (18
            // bytes) followed by two zero bytes.
            while (data.length > name.length) {
                str = str.substring(0, str.length() - 1);
                data = str.getBytes("UTF-8");
            }
            System.arraycopy(data, 0, name, 0, data.length);
        } catch (UnsupportedEncodingException e) {
            System.out.println("encodeString " + e);
        }
        return name;
    }

    // 从offset开始解码到0字节为止
    public static String decodeString(byte[] data, int offset) {
        // Reading stops at the first zero byte or at the end of the array, so a full 20-byte name
        // with no terminator still decodes.
        int end = offset;
        while (end < data.length && data[end] != 0) {
            end++;
        }
        try {
            return new String(data, offset, end - offset, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform's default encoding.
            return new String(data, offset, end - offset);
        }
    }
}
