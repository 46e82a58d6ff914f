package ti.swing.series;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import ti.chimera.Main;
import ti.chimera.Registry;
import ti.chimera.registry.Node;
import ti.chimera.registry.NodeSubscriber;
import ti.chimera.registry.RegistryException;
import ti.chimera.registry.TypeNodeContract;
import ti.exceptions.InvalidConnectionStateException;
import ti.exceptions.ProgrammingErrorException;
import ti.series.BasicRegion;
import ti.series.ElementRef;
import ti.series.ElementTransform;
import ti.series.Index;
import ti.series.RegionSpec;
import ti.series.SeriesException;

/**
 * A view of a series. The view follows the most recent elements of the
 * series in realtime until it is scrolled, and can be moved up and down
 * with its scroll bar.
 * <p>
 * The view consists of an integer number of fixed height slots, one row
 * per slot.
 *
 * @see RowFactory
 */
public class SeriesViewComponent extends JPanel {
  /**
   * The row to be resized. This initializes to -1 and when the title of the 
   * named page is drawn, resize columns, if any, are initialized to the title 
   * column indices + 1 for the start column and index for the end column.
   */
  public int resizeCol = -1;
  /**
   * A little bit of margin on the left and right sides - number of margin
   * points, currently 5.
   */
  protected final double marginPoints = 5;
  /**
   * The registry is cached because it is a major code path.
   */
  private final Main main;
  private final Registry registry;

  /**
   * The height of a slot in pixels.
   */
  private final int rowHeight = 25;

  /**
   * The pixel Y coordinate where the first row should start.
   */
  private final int firstLineYCood = 8;

  /**
   * Used for debugging.
   */
  private final boolean DEBUG = false;

  /**
   * A flag to indicate whether we have just received an event from the 
   * scroll bar and should ignore it for property change or else
   * set up the properties to allow scrolling and return.
   */
  private boolean ignoreAdjustEvent = true;
  
  /**
   * The node that stores the value of the first element.
   */
  private Node startElementRefNode = null;

  /**
   * The name path of startElementRefNode.
   */
  private String startElementRefPath = null;

  /**
   * The subscriber to startElementRefNode, removed when another index or none is set.
   */
  private NodeSubscriber startElementRefSubscriber = null;
  
  /**
   * This is the element last resized.
   */
  Row rowMemory;

  /**
   * The index that this view is displaying.
   */
  Index index;

  /**
   * This is a reference to the first element to be displayed.
   */
  private ElementRef first = null;

  /**
   * Stores the index of the element that will have an outline drawn 
   * around it in the view.
   */
  long selectedRowIndex = 0;

  /**
   * Stores the Y coordinate for highlight bar. By default
   * the coordinate is set to the top of the graph panel.
   */
  int selectedRowYCood = firstLineYCood+2;

  /**
   * The region is used because it caches and resolves much of the dirty work.
   */
  BasicRegion region;

  /**
   * The region not being valid just means it ran into an SeriesException.
   */
  private boolean validRegion = false;

  /**
   * This indicates whether to highlight a row.
   */
  boolean needHighLight = false;
  
  /**
   * This is the transform the region uses.
   */
  private ElementTransform seriesElementTransform;

  /**
   * A table from Class to an instance of some Class that implements 
   * RowFactory to create a corrisponding "default" representation of that 
   * Row.
   */
  private Hashtable table;

  /**
   * This panel is where the graphics are painted. The mouse listeners are
   * also attached here.
   */
  JPanel panel;

  /**
   * The scroll bar is the only control for the series view.
   */
  private JScrollBar scrollBar;
  
  /**
   * Flag is true if we are still real time updating.
   */
  private boolean isRealtime = true;
  
  /**
   * Number of rows to display.
   */
  private int numRowsInDisplay;

  /**
   * The events that force a refresh of the region cause this to be set.
   */
  boolean needsUpdateRegionSpec = true;
  
  /**
   * Set to true when scrolling a long distance, so that the next scroll
   * bar adjustment is not ignored.
   */
  private boolean searching = false;
  
  /**
   * This timer regularly causes <code>regionRefresh</code> to update the 
   * values displayed.
   */
  private Timer timer;
  
  /**
   * This constructor creates a new, empty view.
   *
   * @param main the application whose registry is used
   */
  public SeriesViewComponent(Main main) throws SeriesException {
    super();

    // cache the registry
    this.main = main;
    this.registry = main.getRegistry();

    // make up an empty region - when setting the index, we do the
    // changes that initialise the panel object
    region = new BasicRegion();
    // The region starts with no elements, so paint, getRow and getElementRef see zero rows until
    // an index is set.
    region.init(
      new ArrayList(100),
      new ArrayList(100));

    // build the table - row factories for each type get registered here
    table = new Hashtable();

    // This transform will be attached to the region spec so that 
    // it constructs Rows instead of raw data elements in the Region
    seriesElementTransform = new ElementTransform() {
      public Object transform (Object seriesElement) {

        Row row = null;
        RowFactory rf = null;
        Class elementClass = seriesElement.getClass();
        
        // The lookup walks interfaces and superclasses. With no factory the region holds null for
        // this element, and paint, getRow and the mouse handlers skip it.
        rf = getRowFactory(elementClass);
        if (rf != null) {
         row = rf.createRow(seriesElement);
        } 
        return row;      
      }
    };

    // the panel is the place where the graphical display is put - create it
    // first
    panel = new JPanel() {
      public void paint (Graphics g) {
        int compXCood = super.getX();
        int compYCood = super.getY();
        int compWidth = super.getWidth();
        int compHeight = super.getHeight();
        g.setColor(Color.darkGray);
        // draw a short line in the area not occupied by rows
        g.drawLine(
          0,
          firstLineYCood,
          compWidth,
          firstLineYCood);
        g.setFont(getFont());
        //create a row indicator
        if(needHighLight){
          g.setColor(Color.yellow);
          // The bar is rowHeight + 2 pixels tall, so it reaches one pixel past the slot at each
          // edge.
          g.fillRect(0,selectedRowYCood,compWidth,rowHeight + 2);
        }
        
        int i;
        List list = region.getElementList();
        for (i = 0; i < list.size(); i++) {
          Row row = (Row)list.get(i);
          // The translate adds up over the loop, so each row sits one rowHeight below the
          // previous one; a null row leaves its slot empty, as getRow and the clicks count it.
          g.translate(0, rowHeight);
          if (row != null) {
            row.paint(g);
          }
        }
        // if the list was empty, we blank the panel
        if (list.size() == 0) g.clearRect(
          compXCood, compYCood, compWidth, compHeight);
      }

      /**
       * The minimum size is 400 pixels by 200 pixels.
       */
      public Dimension getMinimumSize () {
        return new Dimension(400, 200);
      }

      public String getToolTipText (MouseEvent me) {
        
        Row row = getRow(me.getPoint());
        if (row != null) {
          // This shifts the shared event in place so the row sees coordinates relative to its own
          // top left corner.
          translateMouseEvent(me);
          return row.getToolTipText(me);
        } else {
          return "";
        }
      }
    };

    // fix up the panel for the default configuration
    panel.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    // A non-null tool tip text registers the panel with Swing's tool tip manager; without it the
    // getToolTipText override is never asked.
    panel.setToolTipText("");

    // an event is fired for every normal mouse action, but may have no effect
    // if the underlying row does not wish to respond to that event
    panel.addMouseListener(new MouseAdapter() {
      public void mouseClicked (MouseEvent me) {
        Point point = me.getPoint();
        // call the underlying row responder with the event
        try {
          // first, access the element ref object pointed to
          ElementRef elementRef = getElementRef(point);
          ElementRef firstElement = null;
          
          if(index!=null){
            firstElement = index.getFirst();
          }
          // update local attributes
          if(index != null && firstElement != null && elementRef!=null){
              // The selection is stored as a distance from the start of the index, not from the
              // top of the view, so it stays put while the view scrolls.
              selectedRowIndex = index.getDistance(firstElement,elementRef);
              // This is the top of the clicked slot: the slot number times rowHeight, below the
              // first line and offset by the panel's Y.
              selectedRowYCood = panel.getY()+firstLineYCood + getRowIndex(point.getY())*rowHeight;
              needHighLight = true;
              repaint();
          }
        } catch(SeriesException e){
          throw new ProgrammingErrorException(e);
        }
        
        // then go on to let the underlying row process the mouse event
        Row row = getRow(point);
        if (row != null) {
          if (row instanceof MouseListener)
            ((MouseListener)row).mouseClicked(me);
        }
      }
      public void mousePressed (MouseEvent me) {
        Row row = getRow(me.getPoint());
        if (row != null) {
          if (row instanceof MouseListener)
            ((MouseListener)row).mousePressed(me);

          // if a column is being resized, remember the row that had
          // the mouse so that drags go to it
          if(resizeCol != -1)
            rowMemory=row;
        }
      }
      public void mouseReleased (MouseEvent me) {
        // Resizing ends on release before the row sees the event, so later drags go back to the
        // row under the pointer.
        resizeCol = -1;
        Row row = getRow(me.getPoint());
        if (row != null) {
          if (row instanceof MouseListener)
            ((MouseListener)row).mouseReleased(me);
        }
      }
    });
    // this is the same pattern as above, but for mouse motion events
    panel.addMouseMotionListener(new MouseMotionAdapter() {
      public void mouseMoved (MouseEvent evt) {
        Row row = getRow(evt.getPoint());
        if (row != null) {
          if (row instanceof MouseMotionListener)
            ((MouseMotionListener)row).mouseMoved(evt);
        } else {
          panel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
      }

      public void mouseDragged (MouseEvent evt) {

        // while resizing, drags go to the row that was pressed last
        if (resizeCol != -1 && rowMemory != null) {
          // While a column is being resized, drags go to the row pressed last even after the
          // pointer has left it.
          if (rowMemory instanceof MouseMotionListener){
            ((MouseMotionListener)rowMemory).mouseDragged(evt);
          }
          repaint();
        } else {
          Row row = getRow(evt.getPoint());
          if (row != null) {
            if (row instanceof MouseMotionListener) {
              ((MouseMotionListener)row).mouseDragged(evt);
            }
           repaint();
          }
        }
      }
    });

    scrollBar = new JScrollBar();
    scrollBar.setEnabled(true);
    scrollBar.addAdjustmentListener(new AdjustmentListener() {
      public void adjustmentValueChanged (AdjustmentEvent event) {
        // isRealtime will be turned false only if the scroll bar is moved
        // away from the end
        if(event.getValue()< scrollBar.getMaximum()-scrollBar.getVisibleAmount()){
          isRealtime = false;
          ignoreAdjustEvent = false;
        }
        jumpTo(event.getValue());
      }
    });
    // The index is still null here, so this returns at once; the first real extents are set from
    // setIndex.
    setScrollBarExtents();

    // add each widget as an item in the box layout
    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    add(panel);
    add(scrollBar);
    addComponentListener(new ComponentAdapter() {
      public void componentResized (ComponentEvent event) {
        setScrollBarExtents();
        // A new height changes how many rows fit, so the next timer tick rebuilds the region spec.
        needsUpdateRegionSpec = true;
      }
    });

    // The timer is the way we do our updates - the parameter here
    // is the milliseconds between events
    timer = new Timer(200, new ActionListener() {
      public void actionPerformed (ActionEvent event) {
        regionRefresh();
      }
    });
  }

  // Creates the starting ref node for the index's series if it does not
  // exist yet, and subscribes to its value
  private void createAndSubcribeElementRefNode(Index index){
    int hashCode;
    if(startElementRefSubscriber != null)
      registry.unsubscribeFromValue(startElementRefSubscriber);
    if(index==null)
      return;
    try{
      hashCode = index.getSeries().hashCode();
      // The path is keyed by the series hash code, so views on one series share one starting ref
      // node.
      startElementRefPath = "/ESF/Series/"+hashCode+"/starting ref";
      if (!registry.exists(startElementRefPath)){
        // The node is made only once; later views on the same series resolve and reuse it.
        startElementRefNode = new Node(
          null,
          new TypeNodeContract(ElementRef.class),
          "the position that this series is scrolled to, or <code>null</code> if in realtime mode");
        registry.link(startElementRefNode, startElementRefPath);
      } else {
        startElementRefNode = (Node)registry.resolve(startElementRefPath);
      }
      // Subscribe to any changes of the starting ref
      registry.subscribeToValue(startElementRefPath, null,
        startElementRefSubscriber = new NodeSubscriber(){
        public void publish(Node node, Object ref) {
          // A null value means realtime mode and is ignored. A non-null value moves this view and
          // leaves realtime until the slider is brought back to the end.
          if(ref!=null && first() != null){
            first = (ElementRef)ref;
            isRealtime = false;
            needsUpdateRegionSpec = true;
          }
        }
      });
    }catch(RegistryException e){
      e.printStackTrace();
    }
  }
  
  /**
   * Returns the number of rows in the current view.
   */
   private int getNumRowsInDisplay() {
    int panelHeight = panel.getHeight();
    // One slot is held back. A 200 pixel panel gives 200 / 25 - 1 = 7 rows, and a 30 pixel panel
    // gives 0, raised to 1.
    int rows = panelHeight / rowHeight - 1;
    if (rows < 1) rows = 1;
    return rows;
   }
   
  // If the registry does not have the current node value,
  // or if its current value is different than the element has, 
  // then update the node 
  private void setElementRefNodeValue(Object val){
    // The node is written only when the value changes, so subscribers get no repeated publish for
    // the same position. The node must have been set by a non-null index first.
    ElementRef oldValue = (ElementRef)startElementRefNode.getValue();
    if(oldValue == null){
      startElementRefNode.setValue(val);
    } else if(!oldValue.equals(val)){
        startElementRefNode.setValue(val);
      }
  }
  
  /**
   * Register an instance of a row factory that will be used to construct
   * a row representation of the given type.
   */
  public void registerRowFactory (Class c, RowFactory rf) {
    table.put(c, rf);
  }

  /**
  * Do a lookup to find a RowFactory corresponding to the given element
  * class. The superclass and interfaces of the element class are also
  * visited until a row factory is found, or <code>null</code> is found.
  *
  * @param c class of element parameter we wish to look up
  * @return factory instance that can create appropriate Rows, or
  * <code>null</code> if none was found.
  */
  private RowFactory getRowFactory (Class c) {
    RowFactory rf = null;
    if (c == null) return rf;

    // try and look for the factory
    rf = (RowFactory)table.get(c);

    // if there is none yet, then look at the super class and
    // the interfaces and search on those
    try {
      // none found yet? focus on interfaces of this class
      if (rf == null) {
        // Interfaces are searched depth first, so a factory on a superinterface is found before
        // the superclass is tried.
        Class list[] = c.getInterfaces();
        for (int i = 0; i < list.length; i++) {
          rf = getRowFactory(list[i]);
          if (rf != null) break;
        }
      }
    } catch (Exception ee) {}

    // if there is STILL none found yet, then
    // look at the super class
    if (rf == null) {
      // getSuperclass gives null for Object and for interfaces, which ends the recursion with
      // null.
      Class sc = c.getSuperclass();
      rf = getRowFactory(sc);
    }
    return rf;
  }

  /**
   * Get the currently selected row ie the row that was last clicked.
   */
  public long getSelectedRowIndex () {
    return selectedRowIndex;
  }

  /**
   * Given a point in panel coordinates, find out which row this maps
   * to and return it. Return null if there is no element row at that
   * location.
   */
  final synchronized Row getRow (Point point) {

    // Points above the first slot map to -1 and points past the last row map beyond the list; both
    // give null.
    int row = getRowIndex(point.getY());
    if (validRowIndex(row)) {
      return (Row)region.getElementList().get(row);
    }
    return null;
  }

  /**
   * Translate the mouse event so that its position is relative to the
   * row it is over.
   */
  final void translateMouseEvent (MouseEvent evt) {
    int rowEntries = getRowIndex(evt.getY());
    // A Y of 60 lies in slot 2, so the event moves up by 50 pixels to Y 10.
    evt.translatePoint(0,-rowEntries * rowHeight);
  }
  
  /**
   * Return the ElementRef pointer of the first element of this Region.
   */
  private ElementRef first(){
    try{
      // The first element is fetched lazily; a SeriesException leaves it null, and callers treat
      // null as nothing to show yet.
      if(first==null && index != null)
        first = index.getFirst();
    } catch (SeriesException e){}
    return first;
  }
  
  /**
   * Dispose the panel - currently just sets the underlying Index to null,
   * which is necessary for the view to be garbage collected.
   */
  public void dispose() {
    try {
      // Setting a null index also stops the timer and removes the registry subscription.
      setIndex(null);
    } catch (SeriesException se) {
      throw new ProgrammingErrorException(se);
    }
  }

  /**
   * Sets the font of this view and of its panel.
   */
  public void setFont (Font font) {
    super.setFont(font);
    if (panel != null) panel.setFont(font);
    repaint();
  }

  /**
   * Set the size of the view.
   */
  public void setSize (int width, int height) {
    super.setSize(width, height);
    validate();
  }

  /**
   * Returns the index that this view is displaying.
   */
  public Index getIndex () {
    return index;
  }

  /**
   * Given a point in panel coordinates, find out which element ref this
   * maps to and returns it. The region caches the element refs so the 
   * underlying Index of the region should not get bombarded with getRelative 
   * calls. Returns null if there is no element ref at that location.
   */
  public synchronized ElementRef getElementRef (Point point) {
    int row = getRowIndex(point.getY());
    if (validRowIndex(row)) {
      return (ElementRef)region.getElementRefList().get(row);
    }
    return null;
  }

  /**
   * Given the exact Y pixel coordinate, what slot number does it correspond to.
   * No exception is thrown for invalid cooridnates.
   *
   * @param y pixel Y coordinate
   * @return zero offset row index
   */
  final int getRowIndex (double y) {
    // ceil(y / 25) - 1 maps y 1 to 25 to slot 0 and y 26 to 50 to slot 1. A y of 0 or less gives
    // -1.
    return (int)(Math.ceil(y / (double)rowHeight))-1;
  }

  /**
   * Determines whether the given row index is within the rows of the region.
   */
  private boolean validRowIndex (int index) {
    return index < region.getElementList().size() && index >= 0;
  }

  /**
   * Set the index that this object currently displays. This also sets the
   * index for the BasicRegion the component consults for its update
   * materials.
   */
  public synchronized void setIndex (Index newIndex) throws SeriesException {

    // A new index starts in realtime, unless the starting ref node of its series, published on
    // subscribing below, holds a scrolled position.
    first = null;
    isRealtime = true;
    // Since the index has changed, watch the starting ref node of the
    // new index in the registry
    createAndSubcribeElementRefNode(newIndex);
    // The timer is stopped so no refresh runs against the region while the index is being swapped.
    timer.stop();
    index = newIndex;
    
    // Update the region with the index
    region.setIndex(index);
    updateRegionSpec();

    try {
      // region must have an index set to refresh it!
      if (index != null) region.refresh();
    } catch (SeriesException se) {
    } catch (InvalidConnectionStateException icse) {
    }

    // there is never a highlight when a new index set
    needHighLight = false;

    // prepare the view to go live
    if(index != null){
      timer.start();
      first = index.getFirst();
      // The spec is rebuilt on the next tick now that a first element exists.
      needsUpdateRegionSpec = true;
    }
    // An invalid region makes the next regionRefresh refresh the region even when it is not stale.
    validRegion = false;

    // Use invokeLater to set the scroll bar limits after the series
    // index has been set and the region initialized
    SwingUtilities.invokeLater(new Runnable(){
      public void run() {
        setScrollBarExtents();
        repaint();
      }
    });
  }

  // Do the work to make a new region spec or update existing region spec.
  // When it is in realtime, we make the region with a N-most-recent policy.
  // when it is scrolling, we make a N-starting-with policy.
  private synchronized void updateRegionSpec(){
    // With no first element this does nothing and the flag stays set, so the timer tries again
    // each tick.
    if (needsUpdateRegionSpec && first() != null){
      numRowsInDisplay = getNumRowsInDisplay();
      RegionSpec regionSpec = new RegionSpec();
      regionSpec.setElementTransform(seriesElementTransform);
      // Realtime follows the newest rows; otherwise the window is pinned to start at first.
      if(isRealtime)
        regionSpec.setPolicyNMostRecent(numRowsInDisplay);
      else
        regionSpec.setPolicyNStartingWith(
          numRowsInDisplay, first());
      region.setRegionSpec(regionSpec);
      needsUpdateRegionSpec = false;
    }
  }

  // this is the event invoked regularly by the timer - if the region
  // is stale, then redo the data set
  private synchronized void regionRefresh () {
    // A spec rebuild can fail to happen (no first element yet); the refresh below then waits for a
    // later tick.
    if (needsUpdateRegionSpec) {
      updateRegionSpec();
    }

    // refresh the region
    if (!needsUpdateRegionSpec) {
      try {
        // An empty refresh marks the region invalid, so every tick refreshes it again until rows
        // appear.
        if (region.isStale() || !isValidRegion()) {
          region.refresh();
          if (region.getElementRefList().isEmpty())
              validRegion = false;
          else {
              validRegion = true;
              // The top displayed ref becomes first, so in realtime the slider position follows
              // the newest rows.
              first = (ElementRef)region.getElementRefList().get(0);
          }

          setScrollBarExtents();
          repaint();
        }
      } catch(SeriesException se) {
        validRegion = false;
        throw new ProgrammingErrorException(se);
      }
    }
  }

  /**
   * Updates the extents of <code>scrollBar</code> when the region or
   * <code>panel</code> changes. This call can change the position of the
   * slider for <code>scrollBar</code>.
   */
  final synchronized void setScrollBarExtents () {
    if (index == null) return; // if the index is not set, we have problems
    try {
      int panelHeight = panel.getHeight();
      int requiredHeight = region.getCount() * rowHeight;
      int extent = 0;
      // With 10 rows in the region and a 200 pixel panel, 250 pixels are needed, so the extent is
      // 200 / 25 = 8.
      if (panelHeight > requiredHeight) extent = region.getCount();
      else extent = panelHeight / rowHeight;
      int max = (int)index.getCount();
      int oldExtent = scrollBar.getVisibleAmount();

      // To set the value, the isRealtime flag must be false AND
      // the region must not be empty.
      if(!isRealtime && isValidRegion()){
        // The slider is placed at the distance from the start of the index to the first displayed
        // element.
        int newValue = (int)index.getDistance(index.getFirst(), first());
        scrollBar.setValues(newValue, extent, 0, max);
        // setValues can itself fire an adjustment event; the flag makes jumpTo skip the next one
        // unless searching is set.
        ignoreAdjustEvent = true;
        // scrolled back to the end: go back to realtime
        if (oldExtent == scrollBar.getVisibleAmount()
          && scrollBar.getValue() != 0
          && scrollBar.getValue() == index.getCount() - scrollBar.getVisibleAmount()){
          // The slider is at the very end with an unchanged extent, so the view goes back to
          // following the newest rows.
          isRealtime = true;
          needsUpdateRegionSpec = true;
        }
      } else {
        // In realtime or with an empty region the slider is held at the end: a count of 100 and an
        // extent of 8 gives a value of 92.
        int value = max-extent;
        scrollBar.setValues(value, extent, 0, max);
        ignoreAdjustEvent = true;
      }
    } catch (SeriesException se) {
      throw new ProgrammingErrorException(se);
    }
  }

  /**
   * This is the routine actually invoked by the scroll bar when it makes
   * an adjustment event. We are passed an integer "position" which is in
   * terms of the length of the scroll bar, and we assume that the units of
   * "position" are slots.
   */
  public synchronized void jumpTo (int newIndex) {
    try {
      // An empty or missing index has no element to jump to.
      if (index == null || index.getCount() == 0) return;

      // we want to ignore this event sometimes because we setValues
      // on the series scroll bar
      if((!searching) && ignoreAdjustEvent){
        ignoreAdjustEvent = false;
        return;
      }
      // protect against too big an "index" because we only have an
      // integer value (as opposed to long)
      newIndex = Math.min(newIndex, (int)(index.getCount() - 1));
      // ask the index for that position relative to its first position
      ElementRef newFirst = index.getRelative(index.getFirst(), newIndex);
      // newIndex was clamped to count - 1 above, since the slider works in int: with a count of
      // 50, a request for 60 becomes 49.
      if (newFirst == null) {
        long indexCount = index.getCount();
        throw new Error(" This should be impossible: the index should have element " +
          newIndex + " since its count is " + indexCount);
      } else {
        isRealtime = false;
        first = newFirst;
        // After a jump the highlight moves to the top slot, and the new position is written to the
        // shared registry node.
        selectedRowYCood = firstLineYCood+2;
        needHighLight = true;
        setElementRefNodeValue(newFirst);
        needsUpdateRegionSpec = true;
      }
      // A searching jump clears the flag, so later adjustment events are filtered again.
      searching = false;
    } catch (SeriesException se) {
      throw new ProgrammingErrorException(se);
    }
  }

  /**
   * Return the position of this series view, that is, the difference between
   * the first index element and the first displayed element, or
   * -1 if the series view or the index are empty.
   */
  public int getPosition () {
    try {
      if (index == null || index.getFirst() == null || first() == null)
        return -1;
      // The long distance is cast to int, matching the int range of the scroll bar.
      return (int)index.getDistance(index.getFirst(), first());
    } catch (SeriesException se) {
      throw new ProgrammingErrorException(se);
    }
  }

  /**
   * Set the searching flag for scrolling long distances.
   */
  public synchronized void setSearching (boolean searching){
    this.searching = searching;
  }
  
  /**
   * Returns flag indicating whether region contents are valid, that is
   * the last refresh gave a non empty region.
   */
  private boolean isValidRegion () {
    return validRegion;
  }
}
