/**
 * Drawable text record: position, offset, size and maxSize both 30, colour, text.
 */
public class Label {

    int x;
    int y;
    int offset = 0;
    int size = 30;
    int maxSize = size;
    int color = 0xffff0000;
    String text;
}
