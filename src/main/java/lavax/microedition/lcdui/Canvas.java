package lavax.microedition.lcdui;

import javax.microedition.lcdui.Graphics;

/**
 * The app's own base canvas: subclasses draw in PAINT, which paint calls.
 */
public abstract class Canvas extends javax.microedition.lcdui.Canvas {

    protected abstract void PAINT(Graphics g);

    protected void paint(Graphics g) {
        PAINT(g);
    }
}
