/*
 * Draws each ESF primitive as one row of a ladder diagram. Every event handler gets a vertical
 * line, and the primitive is a red arrow from its source handler's line to its destination
 * handler's line, labelled with the primitive's name. The factory owns a table from handler id to
 * line x and a counter for the rightmost x handed out, and every row it creates reads and extends
 * both while painting, so a handler's column is fixed by the order in which rows are first
 * painted. Painting also widens the view component when the lines near its right edge. Mouse
 * handlers use the sender and receiver x from the row's last paint to change the cursor and to
 * open the clicked primitive in the primitive view service.
 */
package ti.chimera.esf;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JPanel;

import ti.chimera.Main;
import ti.chimera.Service;
import ti.chimera.esf.event.Primitive;
import ti.chimera.registry.RegistryException;
import ti.chimera.service.PrimitiveView;
import ti.exceptions.ProgrammingErrorException;
import ti.series.ElementRef;
import ti.series.Index;
import ti.series.SeriesException;
import ti.swing.series.Row;
import ti.swing.series.RowFactory;
import ti.swing.series.SeriesViewComponent;

public class LadderPrimitiveRowFactory implements RowFactory {
    private final ESFRoutingPlugin.ESFRoutingService esf;
    private final SeriesViewComponent viewComponent;
    private final Main main;
    /**
     * Returned by getPreVerticalLineXCoordValue when the matching line is at position 0 of the
     * table's values.
     */
    private final int FIRST_VERTICAL_LINE = -1;
    /**
     * Maps a handler id (Integer) to the x of its vertical line (Integer). All rows of this
     * factory share it, so an id keeps one column across rows.
     */
    private Hashtable table;
    /**
     * Pixel spacing between neighbouring vertical lines, also used as the right-edge margin and
     * growth step for the view's width.
     */
    private final int distance = 80;
    private int viewComponentHeight;
    private int yCoord;
    /**
     * X of the most recently assigned vertical line; it starts at 25 and only ever grows, by
     * distance for each new handler.
     */
    private int preVerticalLineXCoord = 25;

    public LadderPrimitiveRowFactory(Main main, SeriesViewComponent component) throws SeriesException, RegistryException {
	this.main = main;
	this.viewComponent = component;
	// The routing service turns handler ids into names for labels and tooltips.
	esf = (ESFRoutingPlugin.ESFRoutingService) main.getRegistry().getService("esf routing");
	table = new Hashtable();
    }

    public Row createRow(Object element) {
	return new LadderPrimRow(element);
    }

    class LadderPrimRow implements Row, MouseListener, MouseMotionListener {
	private final Primitive prim;
	private final boolean DEBUG = false;
	private String sender = null; 
	private String receiver = null; 
	/**
	 * senderXCoord and receiverXCoord are set by each paint and read by the mouse handlers, so hit
	 * tests use this row's last painted arrow span.
	 */
	private int senderXCoord;
	private int receiverXCoord;

	public LadderPrimRow(Object element) {
	    this.prim = (Primitive) element;
	}

	// a handler not seen yet gets the next vertical line, one distance right of the last
	private int getXCoord(int ehId) {
	    Object xCoord;
	    xCoord = table.get(new Integer(ehId));
	    if (xCoord == null) {
		// The first handler takes 25 without moving the counter; later unseen ids each advance it,
		// e.g. ids 7 then 9 get 25 and 105.
		if (table.size() == 0) {
		    return preVerticalLineXCoord;
		} else {
		    // The counter moves on every lookup of an unseen id, so the caller must store the
		    // result with putInTable, as paint does, or the next lookup hands out another column.
		    preVerticalLineXCoord = preVerticalLineXCoord + distance;
		    return preVerticalLineXCoord;
		}
	    } else {
		return ((Integer)xCoord).intValue();
	    }
	}

	/**
	 * Shortens a label to about givenDistance pixels by cutting its tail and adding "..". factor
	 * is how many times the label is wider than the distance, and length/(2*factor) gives a rough
	 * first cut; characters are then added back one at a time until the width minus 2 reaches the
	 * distance, so the result can end slightly wider. E.g. a 20-character name 100 px wide at
	 * distance 40 gives factor 2 and a first cut of 5 characters.
	 */
	private String truncateEhName(String stringToDraw, int givenDistance, FontMetrics fontMetrics) {
	    int strWidth = fontMetrics.stringWidth(stringToDraw);
	    int length;
	    int index;
	    int factor = 1;
	    
	    // A zero or negative distance, as when sender and receiver share one line, yields only
	    // "..", and this also prevents a division by zero below.
	    if (givenDistance <= 0) {
		return "..";
	    } else {
		factor = strWidth/givenDistance;
	    }

	    String retString = "";
	    // Labels up to 2 px wider than the distance are kept whole.
	    if(strWidth > givenDistance + 2) {
		String preString = stringToDraw;
		length = preString.length();
		index = length/(2*factor);
		retString = stringToDraw.substring(0,index) + "..";
		strWidth = fontMetrics.stringWidth(retString);

		while((strWidth - 2 < givenDistance) && index <= length - 1) {
		    index++;
		    retString = preString.substring(0, index) + "..";
		    strWidth = fontMetrics.stringWidth(retString);
		}
	    } else {
		retString = stringToDraw;
	    }
	    return retString;
	}

	/**
	 * Any label containing "..", whether added by truncateEhName or not, counts as truncated.
	 */
	private boolean isTruncated(String str) {
	    return !(str.indexOf("..") == -1);
	}

	private boolean isEhIdInTable(int ehId) {
	    if(table.get(new Integer(ehId)) == null){
		return false;
	    }
	    return true;
	}

	private void putInTable(int ehId, int xCoord) {
	    table.put(new Integer(ehId), new Integer(xCoord));
	}
	
	public void paint(Graphics g) {
	    FontMetrics fontMetrics = g.getFontMetrics();
	    Rectangle rect = g.getClipBounds();
	    viewComponentHeight = viewComponent.getHeight();
	    // Labels sit 8 px below the top of the clip area, and the lines run from there down to the
	    // component's bottom.
	    yCoord = rect.y + 8;

	    //sets the start point for the component
 	    int senderEhId = prim.getSourceEhId();
	    
	    String srcIdStr = esf.ehIdToName(senderEhId);
	    if(srcIdStr != null) {
		sender = srcIdStr;
	    } else {
		sender = "Unknown";
	    }
	    // Handler labels are cut to 40 px and drawn 20 px left of their line, which centres them
	    // on it.
	    sender = truncateEhName(sender, 40, fontMetrics);

	    senderXCoord = getXCoord(senderEhId);
	    g.setColor(Color.black);
	    g.drawString(sender, senderXCoord - 20, yCoord);
	    g.drawLine(senderXCoord, yCoord , senderXCoord, viewComponentHeight);
	    
	    // Storing the x here fixes the column. The sender is stored before the receiver is looked
	    // up, so a source and a destination that are the same new handler share one line.
	    if(!isEhIdInTable(senderEhId)) {
		putInTable(senderEhId, senderXCoord);
	    }
	   
	    int receiverEhId = prim.getDestinationEhId();
	    String dstIdStr = esf.ehIdToName(receiverEhId);
	    if(dstIdStr != null) {
		receiver = dstIdStr;
	    } else {
		receiver = "Unknown";
	    }
	    receiver = truncateEhName(receiver, 40, fontMetrics);
	
	    receiverXCoord = getXCoord(receiverEhId);
	    g.setColor(Color.black);
	    g.drawString(receiver,receiverXCoord-20, yCoord);
	    g.drawLine(receiverXCoord, yCoord , receiverXCoord, viewComponentHeight);

	    if(!isEhIdInTable(receiverEhId)) {
		putInTable(receiverEhId,receiverXCoord);
	    }
	    
	    // The distance between the two lines is also the width budget for the primitive's name; it
	    // is 0 when both ends are the same handler.
	    int lineLength = Math.abs(receiverXCoord - senderXCoord);

	    int spaceForArrow;
	    int[] xPoints;
	    int[] yPoints;
	    // Right to left: the head's tip is at (receiverXCoord, -4) and its back edge is 10 px to
	    // the right. spaceForArrow -10 ends the shaft at that back edge.
	    if (senderXCoord > receiverXCoord) {
		spaceForArrow = -10;
		int arrowStart = receiverXCoord;
		int[] arrowXs = {arrowStart, arrowStart + 5, arrowStart + 10, arrowStart + 10, arrowStart + 5};
		xPoints = arrowXs;
		
		int[] arrowYs = {-4, -6, -8, 0, -2};
		yPoints = arrowYs;
	    } else {
		spaceForArrow = 10;
		// This equals receiverXCoord - 10, so the head's tip sits on the receiver's line at y -4
		// and the shaft stops 10 px short of it.
		int arrowStart = senderXCoord + lineLength - 10;
		int[] arrowXs = {arrowStart, arrowStart + 5, arrowStart + 10, arrowStart + 5, arrowStart};
		xPoints = arrowXs;

		int[] arrowYs = {-8, -6, -4, -2, 0};
		yPoints = arrowYs;
	    }
	    g.setColor(Color.red);
	    // The shaft and the head share y -4, and the name is drawn above them at y -9.
	    g.drawLine(senderXCoord,-4, receiverXCoord - spaceForArrow, -4);
	    g.setColor(Color.red);
	    g.fillPolygon(xPoints, yPoints, 5);
	    String primName = prim.getName();
	    primName = truncateEhName(primName, lineLength, fontMetrics);
	    int strWidth = fontMetrics.stringWidth(primName);
	    
	    g.setColor(Color.black);
	    // A truncated name starts at the arrow's left end, and a whole name is centred. E.g. ends
	    // at 25 and 185 with a 40 px name give 25 + (160 - 40) / 2 = 85.
	    if(senderXCoord > receiverXCoord) { //right to left
		if(isTruncated(primName)) {
		    g.drawString(primName, receiverXCoord, -9);
		} else {
		    int startXCoord = receiverXCoord + ((senderXCoord - receiverXCoord - strWidth) / 2);
		    g.drawString(primName, startXCoord, -9);
		}
	    } else {//left to right
		if(isTruncated(primName)) {
		    g.drawString(primName, senderXCoord, -9);
		} else {
		    //getting the suitable offset for centering the primitive's name 
		    int startXCoord = senderXCoord + ((receiverXCoord - senderXCoord - strWidth) / 2);
		    g.drawString(primName, startXCoord, -9);
		}
	    }
	    
	    int viewComponentWidth = viewComponent.getWidth();
	    // When the rightmost line is within distance of the right edge, the preferred width grows
	    // by distance. E.g. width 300 with the last line at 265 leaves 35, so the width becomes
	    // 380; revalidate and repaint let the layout apply it.
	    if(viewComponent.getWidth() - preVerticalLineXCoord <= distance) {
		viewComponentWidth += distance;
	    
		viewComponent.setPreferredSize(new Dimension(viewComponentWidth, viewComponentHeight));
		viewComponent.revalidate();
		viewComponent.repaint();
	    }
	}

	/**
	 * Returns "name(id)" for the first stored line within 5 px of the mouse, or null when no line
	 * is near. Handlers without a name show as "Unknown".
	 */
	public String getToolTipText(MouseEvent e) {
	    String tip=null;
 	    int x = e.getX();

	    Enumeration keys = table.keys();
	    while(keys.hasMoreElements()) {
		Integer key = (Integer)keys.nextElement();// key
		int xCoord = ((Integer)table.get(key)).intValue();
		if((x <= xCoord + 5) && (x >= xCoord - 5)) {
		    int ehId = key.intValue();

		    String srcIdStr = esf.ehIdToName(ehId);
		    if( srcIdStr != null) {
			tip = srcIdStr;
		    } else {
			tip = "Unknown";
		    }
		  
		    tip += "(" + ehId + ")"; 
		    break;
		}
	    }
	    return tip;
	}



	/**
	 * is XCoord in Table
	 * @param x the x coord of the point that the mouse pointer is pointing
	 * @return is the given XCoord is a point where a verticalLine is drawn
	 */
	private boolean isXCoordInTable(int x) {
	    // Uses the same ±5 px tolerance as the tooltip.
	    Enumeration values = table.elements();
	    while (values.hasMoreElements()) {
		int xCoord = ((Integer)values.nextElement()).intValue();
		if((x <= xCoord +5) && (x >= xCoord -5)) {
		    return true;
		}
	    }
	    return false;
	}

	/**
	 * Finds the stored line within 5 px of xCoord and returns the x of the entry just before it in
	 * the table's values array, or FIRST_VERTICAL_LINE when the match is first. The array follows
	 * Hashtable iteration order.
	 */
	private int getPreVerticalLineXCoordValue(int xCoord) {
	    Object[] values = table.values().toArray();
	    int index= -1;
	    for(int i = 0; i < values.length; i++) {
		int workingXCoord = ((Integer)values[i]).intValue();
		if((xCoord <= workingXCoord + 5) && (xCoord >= workingXCoord - 5)) {
		    index = i;
		    break;
		}
	    }
	    
	    if( index == 0 ) {
		return FIRST_VERTICAL_LINE;
	    }

	    return ((Integer)values[index-1]).intValue();
	}

	public void mouseMoved(MouseEvent evt) {
	    // The event source must be a JPanel, or the cast throws.
	    JPanel panel = (JPanel)evt.getComponent();
	    int x = evt.getX();
	    int currentCursor = panel.getCursor().getType();
	    if (
		    ((x >= senderXCoord) && (x <= receiverXCoord)) ||
		    ((x >= receiverXCoord) && (x <= senderXCoord))
		    ) {
		// The hand replaces only the default cursor, so any other cursor already on the panel
		// stays while the mouse is over the arrow span.
		if(currentCursor == Cursor.DEFAULT_CURSOR) {
		    panel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}
	    } else {
		panel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	    }
	}

	public void mouseClicked(MouseEvent evt) {
	    Index index = viewComponent.getIndex();
	    try {
		// Nothing happens when the index is missing or empty. A SeriesException from getCount is
		// ignored, and the click is still handled.
		if (index == null || index.getCount() == 0) {
		    return;
		}
	    } catch (SeriesException ee) {}

	    // Only single clicks inside this row's arrow span open a primitive.
	    if (evt.getClickCount() == 1) {
		int x = evt.getX();
		if (
			((x >= senderXCoord) && (x <= receiverXCoord)) ||
			((x >= receiverXCoord) && (x <= senderXCoord))
			) {
		    try {
			//finding the primitive index that corresponds to x,y
			Point point = evt.getPoint();
			ElementRef ref = viewComponent.getElementRef(point);
			// ref is not null when the mouse is clicked within the
			// width of the view component.
			// when the mouse is clicked outside, ref returned is null
			if (ref != null) {
			    // The primitive shown is the element the index holds at the clicked point, not
			    // this row's prim field.
			    Primitive prim = (Primitive) index.getElement(ref);
			    Service s = main.getRegistry().getService("primitive view");
			    ((PrimitiveView)s).displayPrimitive(prim);
			}
		    } catch (SeriesException ee) {
			// Series failures here are rethrown unchecked.
			throw new ProgrammingErrorException(ee);
		    }
		}
	    }
	}

	/**
	 * The remaining listener methods do nothing.
	 */
	public void mousePressed(MouseEvent evt){
	    return;
	}
	public void mouseReleased(MouseEvent evt) { return;}
	public void mouseEntered(MouseEvent evt) { return;}
	public void mouseExited(MouseEvent evt) { return;}
	public void mouseDragged(MouseEvent evt) { return;}
    }
}
