/*
 * Contract for objects that draw themselves onto a given canvas and graphics context.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract interface Paintable
{
  public abstract void paintOn(Canvas canvas, Graphics g);
}
