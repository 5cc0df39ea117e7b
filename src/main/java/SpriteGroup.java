/*
 * Holds the loaded sheets for a list of sprite ids, index for index, so Sprite.setGroup can find a
 * sheet by its id. init must run before that lookup, and release empties both arrays.
 */
import javax.microedition.lcdui.Image;

/**
 * The sheets of a set of sprite ids, each loaded from the image "sprite" + id.
 */
public class SpriteGroup {
    private ResourceLoader loader;
    short[] ids;
    Image[] sheets;

    /**
     * A null loader means GameCanvas.resources.
     */
    public SpriteGroup(ResourceLoader loader) {
        if (loader == null) {
            loader = GameCanvas.resources;
        }
        this.loader = loader;
    }

    /**
     * Loads the sheets of the first count ids.
     */
    public void init(int count, short[] ids) {
        this.ids = ids;
        sheets = new Image[count];
        for (int i = 0; i < count; i++) {
            sheets[i] = loader.load("sprite" + ids[i]);
        }
    }

    public void release() {
        ids = null;
        sheets = null;
    }
}
