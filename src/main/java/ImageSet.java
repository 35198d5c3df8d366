/*
 * Holds a growable array of images addressed by index, reports each image's size, and draws one
 * plainly at its top-left corner, through Draw with a transform, or clipped to a screen rectangle.
 * Indexes are not checked, so an out-of-range index throws.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSet {
    public Image[] images;

    public ImageSet() {
        reset();
    }

    public final int getImageWidth(int index) {
        return images[index].getWidth();
    }

    public final int getImageHeight(int index) {
        return images[index].getHeight();
    }

    private void reset() {
        images = new Image[0];
    }

    public final void add(Image img) {
        int len = images.length;
        Image old[] = images;
        // Grows by exactly one slot per call and copies the old entries, so the new image always
        // takes index len and earlier indexes stay valid.
        images = new Image[len + 1];
        System.arraycopy(old, 0, images, 0, len);
        images[len] = img;
    }

    public final void drawImage(Graphics g, int index, int x, int y) {
        g.drawImage(images[index], x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawImageAt(Graphics g, int index, int x, int y, int transform) {
        Draw.drawTransformed(g, images[index], x, y, transform);
    }

    public final void drawImageRegion(Graphics g, int index, int scrX, int scrY,
            int scrLeft, int scrTop, int scrRight, int scrBottom) {
        Draw.drawClipped(g, images[index], scrX, scrY, scrLeft, scrTop, scrRight, scrBottom);
    }
}
