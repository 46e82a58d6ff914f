package ti.swing.series;

import java.awt.Graphics;
import java.awt.event.MouseEvent;

/**
 * A Row represents a way of painting a single element from a region on a 
 * single line in a display. It provides one method to paint itself "response" 
 * to default mouse actions, and one to override if it wants to return a 
 * tool tip text, which will get displayed only if it overrides the 
 * <code>getToolTipText</code> method.
 * <p>
 * A Row can also optionally override any compatiable mouse events, but make 
 * sure it checks <code>isEnabled()</code>every time.
 */
public interface Row {
  /**
   * Override with a painter into the graphics context to display the row.
   * The basic row has to be painted in a local 0,0 translated context (that
   * is, the top left corner of the row (well, just below the top line of the
   * row slot) is 0,0). Fonts and dimensions should in use by the graphics
   * context should be kept whatever was set previously by the caller.
   *
   * @param gc graphics context in which to paint the row
   */
  public void paint (Graphics gc);

  /**
   * Override with a method to return some tool tip text to display
   * if the mouse hovers over this row.
   * <p>
   * The mouse event's position is relative to the top left corner of the row.
   *
   * @return string text to tool tip display
   */
  public String getToolTipText (MouseEvent me);
}
