/*
 * Draws one animated sprite from a horizontal strip image shared through a SpriteGroup. setGroup
 * must run before move or draw, since both read the sheet. setAnimation chooses between holding
 * and looping, move advances one frame per call, and draw clips to one square cell.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One sprite drawn from its group's sheet: a strip of square frames, side = the sheet's height.
 * The callers move it themselves through posX, posY and speed; the game passed in is not used.
 */
public class Sprite {
    private short id;
    private Image sheet;
    private int frame;
    private int animation;
    /** 0 hidden, 1 shown. */
    public int state;
    /** The centre, in screen px. */
    public int posX;
    public int posY;
    /** px a frame. */
    public byte speed;

    public Sprite(short id, GameLogic game) {
        this.id = id;
    }

    /**
     * Takes the sheet of this sprite's id from the group.
     */
    public void setGroup(SpriteGroup group) {
        for (int i = 0; i < group.sheets.length; i++) {
            // An id missing from the group leaves sheet unchanged, which is null on a new sprite.
            if (group.ids[i] == id) {
                sheet = group.sheets[i];
            }
        }
    }

    /**
     * 0 holds frame 0, 1 loops all frames; both start from frame 0.
     */
    public void setAnimation(int a) {
        animation = a;
        frame = 0;
    }

    /**
     * One animation step.
     */
    public void move() {
        if (animation == 1) {
            // The frame count is width / height. A 96 x 24 sheet has four frames, and the frame
            // cycles 0 to 3.
            frame = (frame + 1) % (sheet.getWidth() / sheet.getHeight());
        }
    }

    /**
     * The frame centred on posX - x, posY - y, when the sprite is shown.
     */
    public void draw(Graphics g, int x, int y) {
        if (state != 0) {
            int side = sheet.getHeight();
            int left = posX - x - side / 2;
            int top = posY - y - side / 2;
            g.setClip(left, top, side, side);
            // The strip is shifted left by frame * side, so only the current cell falls inside the
            // clip.
            g.drawImage(sheet, left - frame * side, top, 0);
        }
    }
}
