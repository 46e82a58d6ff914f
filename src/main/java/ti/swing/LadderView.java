package ti.swing;

import java.awt.AWTEvent;
import java.awt.Adjustable;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.AdjustmentEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

/**
 * An implementation of a ladder diagram component.  This version
 * assumes that the entities do not change but rungs can be
 * added or removed and modified.
 */
public abstract class LadderView extends JPanel {
  
  private String[] entities;
  /**
   * Maps a display column to an entity index. It starts as the identity.
   */
  private int[] emap;
  private HeaderArea headerArea;
  private HScrollBar hScrollBar;
  private VScrollBar vScrollBar;

  private Image buffer;

  /**
   * The buffer holds a bwidth x bheight region of the virtual area, starting at (bx, by).
   */
  private int   bx = 0;     // x of buffer
  private int   by = 0;     // y of buffer
  private int   bheight;    // buffer height
  private int   bwidth;     // buffer width

  private int   vheight;    // virtualized height (rungs)
  private int   vwidth;     // virtualized width (entities)

  private int   sx = 0;     // x coord of viewport
  private int   sy = 0;     // y coord of viewport

  // make sure that these are both related!
  private static final int HSPACE = 100;
  private static final int VSPACE = 20;

  private int   dragX = -1;
  private int   dragY = -1;

  protected Rung[] history;

  private static final long EVENTS_MASK = 
    AWTEvent.COMPONENT_EVENT_MASK |
    AWTEvent.MOUSE_EVENT_MASK |
    AWTEvent.MOUSE_MOTION_EVENT_MASK;

  private static final int ARROW_SIZE_X=8;
  private static final int ARROW_SIZE_Y=8;

  private static final int HEADER_HEIGHT = 15;
  /**
   * The buffer extends this far beyond the view on each side, where the virtual size allows, so
   * short scrolls reuse it.
   */
  private static final int BUFFER_OVERLAP = 210;

  public LadderView() {
    this( null );
  }

  public LadderView( String[] entities ) {
    // Double buffering is turned off because this class keeps its own offscreen buffer.
    super( false );

    // Create and add the child elements.
    headerArea = new HeaderArea( this );
    add( headerArea );

    hScrollBar = new HScrollBar( this );
    add( hScrollBar );

    vScrollBar = new VScrollBar( this );
    add( vScrollBar );

    // Enable listening to events.
    enableEvents( EVENTS_MASK );

    // Set up the entities.
    setEntities( entities );

    // Finalize the shape and size.
    updateActualSize();
  }

  /** The viewer uses the entities to draw the header of the
    * ladder diagram and calculate the X axis position of the rung.
    */
  protected void setEntities( String[] entities ) {
    if( entities==null ) {
      entities=new String[0];
    }
    this.entities = entities;
    emap = new int[entities.length];
    for( int i=0; i<emap.length; i++ ) {
      emap[i]=i;
    }
  }

  /** 
    * Get the index of a rung based (based on a screen index).  If no rung
    * is at the given coordinate -1 is returned. 
    */
  protected int getRungIdx(Point p) {
    int SLOP_FACTOR = ARROW_SIZE_X;
    int x = p.x + sx;
    // Maps the point to slot space so that each rung line falls 8 px into its slot. A click on
    // rung 3's line gives y=68, and 68%20=8, so idx=3. Points up to 8 px above or below the line
    // still match.
    int y = p.y + sy - HEADER_HEIGHT - 16 + SLOP_FACTOR;
    if( y >= 0 && y % VSPACE < 2 * SLOP_FACTOR ) { // in spacewell
      int idx = y / VSPACE;
      if( history!=null && idx >= 0 && idx < history.length && history[idx]!=null ) { // in valid range
        Rung r = history[idx];
        // The x range is the span between the rung's entities, widened by the slop on both ends.
        int rx1 = Math.min( r.getTo(), r.getFrom()) * HSPACE - SLOP_FACTOR;
        int rx2 = Math.max( r.getTo(), r.getFrom()) * HSPACE + SLOP_FACTOR;
        if ( rx1 <= x && x <= rx2) { // X coord is good
          return idx;
        }
      }
    }
    return -1;
  }

  /** Called when the panel is laid out */
  public void doLayout() { 
    updateActualSize();
  }

  /** Recompute the maximum virtual size based on the number of
  * entities and rungs. */ 
  protected void updateVirtualSize() {
    // Compute VWidth and VHeight based on this.Entities and
    // this.History
    if(entities!=null) {
      // Four entities give 301, so the loop in render reaches the last entity line at x=300.
      vwidth = HSPACE * (entities.length-1) + 1;
    }
    if( history!=null ) {
      // Ten slots give 201.
      vheight = VSPACE * history.length + 1;
    }
    headerArea.updateHeader();
    vScrollBar.updateScrollBar();
    hScrollBar.updateScrollBar();

    rerenderOffscreenBuffer();
  }

  /** Based on the virtual size and the actual size of the window
    * determine the size of the components.
    */
  protected void updateActualSize() {
    // Header across the top, vertical bar on the right under the header, horizontal bar along the
    // bottom.
    int h = getHeight();
    int w = getWidth();
    headerArea.setLocation( 0, 0 );
    headerArea.setSize( w-vScrollBar.getPreferredSize().width, HEADER_HEIGHT );
    vScrollBar.setLocation( w-vScrollBar.getPreferredSize().width,
                    headerArea.getPreferredSize().height );
    vScrollBar.setSize( vScrollBar.getPreferredSize().width,
                    h-headerArea.getPreferredSize().height-hScrollBar.getPreferredSize().height );
    hScrollBar.setLocation( 0, h-hScrollBar.getPreferredSize().height );
    hScrollBar.setSize( w-vScrollBar.getPreferredSize().width, hScrollBar.getPreferredSize().height );
    updateVirtualSize();
  }
  /** Get the vertical space between each rung,
    * This method is useful if the space must be non-constant.
    */
  protected int getVSpace() {
    return VSPACE;
  }
  /** Get the horizontal space between each entity,
    * This method is useful if the space must be non-constant.
    */
  protected int getHSpace() {
    return HSPACE;
  }

  /** Scroll to a given rung.  The top of the screen will become the top of
    * the rung.
    */
  public void scrollTo(int idx) {
    // The slot at idx must hold a rung. The view's left edge moves to the rung's leftmost entity.
    if (0 <= idx && idx < history.length) {
      sy = idx * getVSpace();
      sx = Math.min(history[idx].getTo(), history[idx].getFrom()) * getHSpace();
      hScrollBar.updateScrollBar();
      vScrollBar.updateScrollBar();
      repaint();
    }
  }

  /**
    * Re-Rendering the elements of the offscreen buffer.  Call this function
    * after an element has been added or removed.
    */
  protected void rerenderOffscreenBuffer() {
    // Re-draw the offscreen image.
    if (buffer != null) {
      // The next paint rebuilds the buffer from the current rungs.
      buffer.flush();
      buffer = null;
    }

    //-- Paint the offscreen image.
    repaint();
  }

  /** render the History list at the intended scale */
  private void render(Graphics g) {
    render( g, -1, -1 );
  }

  /** render the History list at the intended scale */
  private void render(Graphics g, int y1, int y2) {
    // Draw the entity lines
    for (int x = 0; x < vwidth; x += HSPACE) {
      // Only entity lines inside the buffer's horizontal range are drawn.
      if (bx <= x && x <= bx + bwidth) {
        g.drawLine(x, by, x, by + bheight);
      }
    }

    if( y1==-1 || y2==-1 ) {
      // Draw everything
      for(int i = 0; i< history.length; ++i) {
        if (history[i] != null) {
          history[i].draw(g);
        }
        // Every slot advances the origin, empty or not, so each rung draws relative to its own
        // slot. The Graphics is left translated by history.length*VSPACE.
        g.translate(0, VSPACE);
      }
    } else {
      for(int i = 0, y=0; i<history.length; ++i, y+=VSPACE) {
        // A slot that overlaps y1..y2 is drawn, and the translation still advances for slots
        // that are skipped.
        if (history[i] != null && y1<=y+VSPACE && y<=y2 ) {
          history[i].draw(g);
        }
        g.translate(0,VSPACE);
      }
    }
  }

  /**
    * Provide an opportunity to paint in the viewable port of the
    * LadderView after the data has been rendered.  The graphics object 
    * should be translated by the current scroll bar location.
    * This should be used judiciously, If possible an element should be rendered
    * into the back buffer.  This method should be reserved for situations
    * where animation is required.
    */
  protected void paintInLadderView(Graphics g) {
    // No special functionality here.
  }

  /** Get this component's height */ 
  public int getHeight() {
    return getSize().height;
  }
 
  /** Get this component's width */
  public int getWidth() {
    return getSize().width;
  }

  public Dimension getMaximumSize() {
    Dimension d = super.getPreferredSize();
    d = (d == null) ? new Dimension(1, 1) : d;
    d.width = Math.max(d.width, HSPACE * (entities.length - 1) + vScrollBar.getWidth());
    d.height = Math.max(d.height, VSPACE * history.length + headerArea.getHeight() + hScrollBar.getHeight());
    return d;
  }

  public void paint(Graphics g) {
    // First fill the background.
    super.paint( g );
    // Don't try to paint if the component isn't visible.
    if(isShowing()) {
      // Determine if the buffer needs to be re-rendered.
      boolean needToRedraw = false;
      int h = getViewHeight();
      int w = getViewWidth();

      // Re-render when the view rectangle leaves the buffered region. Math.max covers a buffer
      // smaller than the view.
      if( (sx < bx || sx+w   > bx+Math.max(w,bwidth)
        || sy < by || sy+h   > by+Math.max(h,bheight))
        &&buffer!= null){
          needToRedraw = true;
      }
      if( needToRedraw || buffer==null ) {
        // A 400x300 view over a 1001x2001 virtual area gives an 820x720 buffer.
        int newBwidth = Math.min( w + BUFFER_OVERLAP * 2, vwidth );
        int newBheight = Math.min( h + BUFFER_OVERLAP * 2, vheight );
        if (newBwidth != bwidth || newBheight != bheight) {
          if (buffer != null) {
            buffer.flush();
            buffer = null;
          }
          // width/height changed, create a new buffer of that size
          bwidth = newBwidth;
          bheight = newBheight;
        }
        // Buffer a few screens worth around the view if it's possible.
        int bby = Math.max(0, (bheight - h) / 2);
        int bbx = Math.max(0, (bwidth - w) / 2);
        by = Math.max(0, sy - bby);
        bx = Math.max(0, sx - bbx);
        if( buffer==null ) {
          // no saved buffer, create a new one
          buffer = createImage( bwidth, bheight );
        } else {
          // clear the existing buffer
          Graphics cg = buffer.getGraphics();
          cg.clearRect(0, 0, bwidth, bheight);
          cg.dispose();
        }
        // createImage returns null if the component is not displayable.
        if( buffer!=null ) {
          // paint the buffer from the data
          Graphics bg = buffer.getGraphics();
          // since the buffer is smaller than the whole window
          // translate the starts in the buffer to zero by adding
          // these values
          bg.translate(-bx, -by); // translate start to 0, 0

          render( bg, by, by+bheight );
          bg.dispose();
        }
      } // repaint the buffer
      if( buffer!= null ) {
        // Drawing starts below the header. The w x h slice at (dx, dy) is copied, then the origin
        // moves so the overlay uses virtual coordinates.
        Graphics lg=g.create( 0, headerArea.getHeight(), w, h );
        // clip the Graphics to the view
        int dx = sx - bx;
        int dy = sy - by;
        lg.drawImage( buffer, 0, 0, w, h, dx, dy, dx+w, dy+h, this );
        lg.translate( -sx, -sy );
        // do the painting in the ladder view
        paintInLadderView( lg );
        lg.dispose();
      }
    } // if showing
  } // paint

  /** 
   * Do everything in paint.
   */
  public void update(Graphics g) {
    // super.paint already fills the background, so update does not clear first.
    paint(g);
  }

  private int getViewHeight() {
    int retVal =
      getHeight() - (hScrollBar != null ? hScrollBar.getHeight() + headerArea.getHeight() : 25);
    // Never returns 0. Before the scroll bars exist, fixed allowances are subtracted instead.
    return (retVal != 0) ? retVal : 1;
  }

  private int getViewWidth() {
    int retVal = getWidth() - (vScrollBar != null ? vScrollBar.getWidth() : 10);
    return (retVal != 0) ? retVal : 1;
  }

  protected void processComponentEvent(ComponentEvent e) {
    switch (e.getID()) {
      case ComponentEvent.COMPONENT_RESIZED:
        updateActualSize();
        break;
    }

    // Allow the superclass to process the event.
    super.processComponentEvent(e);
  }

  protected void processMouseEvent(MouseEvent e) {
    switch (e.getID()) {
      case MouseEvent.MOUSE_CLICKED:
        if(e.getClickCount()>=2) {
          processMouseDoubleClickEvent(e);
        }
        break;
      case MouseEvent.MOUSE_PRESSED:
        dragX = e.getX();
        dragY = e.getY();
        break;
      case MouseEvent.MOUSE_RELEASED:
        dragX = -1;
        dragY = -1;
        break;
      // Content follows the mouse. Clamping keeps the view inside the virtual area, or at 0 when
      // that area is smaller than the view.
      case MouseEvent.MOUSE_DRAGGED:
        if (dragX != -1 && dragY != -1) {
          sx -= e.getX() - dragX;
          sy -= e.getY() - dragY;
          sx = Math.max(0, Math.min(vwidth - getViewWidth(), sx));
          sy = Math.max(0, Math.min(vheight - getViewHeight(), sy));

          vScrollBar.updateScrollBar();
          hScrollBar.updateScrollBar();
          headerArea.updateHeader();
          repaint();
        }
        // The anchor moves on every event, so each drag step applies only its own delta.
        dragX = e.getX();
        dragY = e.getY();
        break;
    }
    // Registered mouse listeners get the event too.
    super.processMouseEvent(e);
  }

  protected void processMouseDoubleClickEvent(MouseEvent e) {
  }

  protected void processMouseMotionEvent(MouseEvent e) {
    // Drags arrive as motion events and are handled together with presses and releases.
    processMouseEvent(e);
    super.processMouseMotionEvent(e);
  }

  /** Define a the rungs in the ladder diagram.  The rung extends
    * from one entity to another with a label in the middle.  The
    * rungs can have different colors.
    */
  public class Rung {

    private int to;
    private int from;
    private String label;
    private Color color;
    private boolean emphasized;
    /**
     * The label width is measured once, with the font of the first Graphics used to draw.
     */
    private int swidth=-1;
    /**
     * Reused on every draw to avoid allocating per rung.
     */
    private int[] xps=new int[3];
    private int[] yps=new int[3];

    /** Construct a rung between To and From with a Label */
    public Rung(int to, int from, String label) {
      this( to, from, label, Color.black, false );
    }

    public Rung( int to, int from, String label, Color color, boolean emphasized ) {
      this.to=to;
      this.from=from;
      this.label=label;
      this.color=color;
      this.emphasized=emphasized;
    }

    public void setColor( Color c ) {
      color = c;
    }

    public void setEmphasized( boolean em ) {
      emphasized = em;
    }

    /** The "to" entity of the rung */
    public int getTo() {
      return to;
    }
    /** The "from" entity of the rung */
    public int getFrom() {
      return from;
    }

    /** Draw yourself to the graphics object at the current
        * location. */
    void draw(Graphics g) {
      Color initialColor=g.getColor();
      g.setColor(color);
      if( swidth==-1 ) {
        swidth=g.getFontMetrics().stringWidth(label);
      }
      int fromx = emap[from]*HSPACE;
      int tox = emap[to]*HSPACE;
      // The line sits 16 px into the 20 px slot, with the label just above it.
      int y = VSPACE-4;
      // draw the line
      g.drawLine(fromx, y, tox, y);
      if( emphasized ) {
        g.drawLine(fromx, y+1, tox, y+1);
      }
      // draw the text label
      int txtx=(tox+fromx)/2-swidth/2;
      if(txtx+swidth>vwidth) {
        txtx=vwidth-swidth;
      }
      if(txtx<0) {
        txtx=0;
      }
      g.drawString(label, txtx, y-2);
      // draw the arrows
      int    x1,x2,y1,y2;
      // The arrowhead points at the "to" entity. With tox=200 and fromx=0 the base is at x=192, y
      // 12..20, and the tip is at (200,16).
      x1=tox<fromx?tox+ARROW_SIZE_X:tox-ARROW_SIZE_X;
      x2=tox;
      y1=y-ARROW_SIZE_Y/2;
      y2=y+ARROW_SIZE_Y/2;
      xps[0]=x1;
      xps[1]=x1;
      xps[2]=x2;
      yps[0]=y1;
      yps[1]=y2;
      yps[2]=(y1+y2)/2;
      g.fillPolygon(xps,yps,3);
      g.setColor(initialColor);
    }
  }

  private static class HeaderArea extends JComponent {

    private final LadderView owner;

    HeaderArea(LadderView owner) {
      this.owner=owner;
    }

    /** update the header, called when the scrolling may have changed */ 
    void updateHeader() {
      repaint();
    }

    public void paint (Graphics g) {
      // Only horizontal scroll shifts the names. The baseline sits above the font descent.
      g.translate( -owner.sx, 0 );
      int y=getHeight()-g.getFontMetrics().getDescent();
      for( int i=0; i<owner.entities.length; i++ ) {
        int swidth=g.getFontMetrics().stringWidth(owner.entities[owner.emap[i]]);
        int txtx=i*HSPACE-swidth/2;
        if(txtx+swidth>owner.vwidth) {
          txtx=owner.vwidth-swidth;
        }
        if(txtx<0) {
          txtx=0;
        }
        g.drawString(owner.entities[owner.emap[i]],txtx,y-2);
      }
    }

    public int getHeight() {
      return super.getSize().height;
    }

    public int getWidth() {
      return super.getSize().width;
    }
  }

  private static class HScrollBar extends JScrollBar {
   
    private final LadderView owner;

    HScrollBar(LadderView owner) {
      super(Adjustable.HORIZONTAL);
      this.owner=owner;
      enableEvents(AWTEvent.ADJUSTMENT_EVENT_MASK);
      setUnitIncrement(5);
    }

    void updateScrollBar() {
      int vw = owner.getViewWidth();
      setValues( owner.sx, vw, 0, owner.vwidth );
      setBlockIncrement( vw );
    }

    /**
     * Applies the scroll straight to the owner and handles only value changes.
     */
    protected void fireAdjustmentValueChanged(int id, int type, int value) {
      switch(id) {
        case AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED:
          // The check skips a repaint when updateScrollBar sets the value the owner already holds.
          if(value!=owner.sx) {
            owner.sx=value;
            owner.repaint();
            owner.headerArea.updateHeader();
          }
          break;
      }
    }

    public int getHeight() {
      return super.getSize().height;
    }

    public int getWidth() {
      return super.getSize().width;
    }
  }

  private static class VScrollBar extends JScrollBar {

    private final LadderView owner;

    VScrollBar( LadderView owner) {
      super(Adjustable.VERTICAL);
      this.owner=owner;
      enableEvents(AWTEvent.ADJUSTMENT_EVENT_MASK);
      setUnitIncrement(5);
    }

    void updateScrollBar() {
      int vh = owner.getViewHeight();
      // Arguments are value, extent, min and max. The extent is the visible height.
      setValues(owner.sy, vh, 0, owner.vheight);
      setBlockIncrement(vh);
    }

    protected void fireAdjustmentValueChanged(int id, int type, int value) {
      switch(id) {
        case AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED:
          // The header does not scroll vertically, so only the view is repainted.
          if(value!=owner.sy) {
            owner.sy=value;
            owner.repaint();
          }
          break;
      }
    }

    public int getHeight() {
      return super.getSize().height;
    }

    public int getWidth() {
      return super.getSize().width;
    }
  }
}
