/*
 * Immutable pair of integer width and height, readable either through the public final fields or
 * through the getters.
 */
package sk.drareto.commons.image;

public class Dimension2i {

    public final int width;
    public final int height;

    public Dimension2i(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
