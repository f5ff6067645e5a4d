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
        this.image = Image.createImage(new StringBuffer().append(str).append(".png").toString());
        this.width = this.image.getWidth();
        this.height = this.image.getHeight();
    }

    /**
     * A sub-sprite shares its parent's image; offsetX/offsetY locate it within that image.
     */
    public SpriteImage(final int offsetX, final int offsetY, final int width, final int height, final SpriteImage spriteImage) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.width = width;
        this.height = height;
        this.image = spriteImage.image;
    }

    /**
     * n3 is the clip height, and -1 means the full sprite height.
     */
    public final void drawClipped(final Graphics graphics, final int n, final int n2, final int n3) {
        if (n < GameView.width && n + this.width > 0) {
            final int clipX = graphics.getClipX();
            final int clipY = graphics.getClipY();
            final int clipWidth = graphics.getClipWidth();
            final int clipHeight = graphics.getClipHeight();
            int n4 = n;
            int n5 = this.width;
            // The clip is trimmed to the screen's horizontal bounds.
            if (n4 < 0) {
                n5 += n4;
                n4 = 0;
            }
            if (n4 + n5 > GameView.width && n4 < GameView.width) {
                n5 = GameView.width - n4;
            }
            if (n3 != -1) {
                graphics.clipRect(n4, n2, n5, n3);
            } else {
                graphics.clipRect(n4, n2, n5, this.height);
            }
            // The whole image is drawn shifted so only the sub-rectangle shows through the clip.
            graphics.drawImage(this.image, n - this.offsetX, n2 - this.offsetY, 0);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }
}
