/*
 * Loads PNG images from the application's resources by base name and turns any failure into null.
 */
import javax.microedition.lcdui.Image;

public class ResourceLoader {
    /**
     * The image "/" + name + ".png", or null when there is none.
     */
    public Image load(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            return null;
        }
    }
}
