/**
 * Translates device key codes into the small values the game switches on. Codes -1 to -7 become
 * the directions, select and the soft keys, digit codes pass through unchanged, and every other
 * code gives -1.
 */
public class KeyMapper {
    /**
     * Maps a key code of the device to the game key the canvas reads: 2 up, 8 down, 4 left,
     * 6 right, 5 select, 10 left soft key, 3 right soft key, digits 48 to 57 unchanged, else -1.
     */
    static int toGameKey(int keyCode) {
        switch (keyCode) {
            case -1:
                return 2;
            case -2:
                return 8;
            case -3:
                return 4;
            case -4:
                return 6;
            case -5:
                return 5;
            case -6:
                return 10;
            case -7:
                return 3;
        }
        if (keyCode >= 48 && keyCode <= 57) {
            return keyCode;
        }
        return -1;
    }
}
