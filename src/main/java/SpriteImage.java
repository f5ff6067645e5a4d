/*
 * Represents a rectangle of a shared Image: the path constructor loads a whole PNG, and the other
 * describes a sub-rectangle inside another sprite's image without loading anything. drawClipped
 * clips to that rectangle so only it is drawn, then restores the caller's clip.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteImage {

    private int offsetX;
    private int offsetY;
    public int width;
    public int height;
    private Image image;

    public SpriteImage(final String str) throws IOException {
        this.image = Image.createImage(str + ".png");
        this.width = this.image.getWidth();
        this.height = this.image.getHeight();
    }

    /**
     * Offsets are measured in the shared image, not relative to the parent sprite's own offset.
     */
    public SpriteImage(final int offsetX, final int offsetY, final int width, final int height, final SpriteImage spriteImage) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.width = width;
        this.height = height;
        this.image = spriteImage.image;
    }

    /**
     * visibleHeight is the clip height, and -1 means the full sprite height.
     */
    public final void drawClipped(final Graphics graphics, final int x, final int y, final int visibleHeight) {
        if (x < GameView.width && x + this.width > 0) {
            final int clipX = graphics.getClipX();
            final int clipY = graphics.getClipY();
            final int clipWidth = graphics.getClipWidth();
            final int clipHeight = graphics.getClipHeight();
            int left = x;
            int visibleWidth = this.width;
            // The clip is trimmed to the screen, e.g. x -10 and width 30 give left 0 and width 20;
            // the offsets shift the image so the sub-rectangle lands at x, y.
            if (left < 0) {
                visibleWidth += left;
                left = 0;
            }
            if (left + visibleWidth > GameView.width && left < GameView.width) {
                visibleWidth = GameView.width - left;
            }
            if (visibleHeight != -1) {
                graphics.clipRect(left, y, visibleWidth, visibleHeight);
            } else {
                graphics.clipRect(left, y, visibleWidth, this.height);
            }
            graphics.drawImage(this.image, x - this.offsetX, y - this.offsetY, 0);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }
}
