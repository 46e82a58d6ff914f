package ti.chimera.esf;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JPanel;

import ti.chimera.Main;
import ti.chimera.Service;
import ti.chimera.esf.event.Primitive;
import ti.chimera.registry.Node;
import ti.chimera.registry.RegistryException;
import ti.chimera.service.PrimitiveView;
import ti.exceptions.ProgrammingErrorException;
import ti.series.ElementRef;
import ti.series.Index;
import ti.series.SeriesException;
import ti.swing.series.Row;
import ti.swing.series.SeriesViewComponent;

/**
 * Row factory that paints logged primitives, one per row.
 */
public class PrimitiveRowFactory extends LoggerRowFactory {

	/**
	 * Turns event handler ids into display names. It is fetched once from the registry as the "esf
	 * routing" service.
	 */
	private final ESFRoutingPlugin.ESFRoutingService esf;

	/** Background color of the primitive row */
    private Color primBgColor = null;

	/**
	 * Five columns, indexed 0 to 4. Names and widths are parallel arrays, and paint addresses
	 * columns by these indexes.
	 */
	private String[] columnNames = { "Time Stamp", "Sequence Number", "N1", "Primitve Name", "Receiver"};
	private int[] columnWidth = {70, 70, 80, 300, 80};

    public PrimitiveRowFactory( Main main, SeriesViewComponent viewComponent)
       	throws SeriesException, RegistryException
    {
        super(main, viewComponent);

		esf = (ESFRoutingPlugin.ESFRoutingService) main.getRegistry().getService( "esf routing");
    	createNodes(columnNames, columnWidth);
    }

	public Row createRow( Object element) {
        return new PrimRow( element);
    }

	/**
	 * Set the primitive row background color
	 */
	public void setPrimBgColor(Color $primBgColor) {
      primBgColor = $primBgColor;
    }

    /**
     * Get the primitive row background color
     */
	private Color getPrimBgColor() {
      return primBgColor;
    }

    /**
     *  PrimRow paints itself
     */
    class PrimRow extends LoggerRowFactory.LoggerRow implements Row, MouseListener, MouseMotionListener {

		private final Primitive prim;
		private final boolean DEBUG = false;
		private final int space = 10;
		/** Position of the sequence number column header start (in ratio) */
		private final double seqNumberStartRatio = 0.117;
		/** Position of the sender column header start (in ratio) */
		private final double senderStartRatio = 0.234;
		/** Position of the primitive name column header start (in ratio)*/
		private final double primNameStartRatio = 0.367;
		/** Position of the receiver column header start (in ratio) */
		private final double receiverStartRatio = 0.834;

		/**
		 * For this direction the arrow points right, with the sender in column 2 and the receiver
		 * in column 4. Any other direction swaps the two columns and points the arrow left.
		 */
		private final int REQ_RSP_PRIMITIVES = 0x00;

		/** The position of the 'Sequence Number' column */
		private int seqNumberStart;
		/** The position of the 'Sender' column */
		private int senderStart;
		/** The position of the 'Primitive Name' column */
		private int primNameStart;
		/** The position of the 'Receiver' column */
		private int receiverStart;

		private int lineLength;
		private int lineStart;
		private int polygonStart;

		/** True if the truncated Time Stamp should be shown as
		 * a tooltip */
		private boolean showTimeStamp = false;
		/** True if the truncated Sequence Number should be shown as
		 * a tooltip */
		private boolean showSeqNumber = false;
		/** True if the truncated Sender ID should be shown as
		 * a tooltip */
		private boolean showSender = false;
		/** True if the truncated Primitive Name should be shown as
		 * a tooltip */
		private boolean showPrimName = false;
		/** True if the truncated Receiver ID should be shown as
		 * a tooltip */
		private boolean showReceiver = false;
		private int maxPointsForPrimName;
		private int primType;
		private String sender = "";
		private String receiver = "";

        public PrimRow( Object element) {
        	super();
            prim = (Primitive) element;
        }

        public void paint(Graphics g) {
			// Column positions are recomputed on every paint, so the mouse handlers use the layout
			// from the latest paint.
			int rectWidth = viewComponent.getWidth();
			seqNumberStart = getColumnStartPosition(1);
			senderStart = getColumnStartPosition(2);
			primNameStart = getColumnStartPosition(3);
			lineStart = polygonStart = primNameStart;
			receiverStart = getColumnStartPosition(4);

			// dynamically adjust the size of the primitive attributes
			// to display the primitive on the window if the total
			// width is less than the receiver start position
			if(rectWidth < receiverStart)
			{
				// When the view is narrower than the receiver column start, columns are scaled by
				// fixed ratios and the widths are written back. For a width of 500 the starts are
				// 58, 117, 183 and 417, and the widths are 58, 59, 66, 234 and 83.
				seqNumberStart = (int)(rectWidth * seqNumberStartRatio);
				senderStart = (int)(rectWidth * senderStartRatio);
				lineStart = polygonStart = primNameStart = (int)(rectWidth * primNameStartRatio);
				receiverStart = (int)(rectWidth * receiverStartRatio);

				Node node = getColumnNode(0);
				setColumnWidth(node, seqNumberStart);
				node = getColumnNode(1);
				setColumnWidth(node, senderStart-seqNumberStart);
				node = getColumnNode(2);
				setColumnWidth(node, primNameStart-senderStart);
				node = getColumnNode(3);
				setColumnWidth(node, receiverStart-primNameStart);
				node = getColumnNode(4);
				setColumnWidth(node, rectWidth-receiverStart);
			}

			FontMetrics fontMetrics = g.getFontMetrics();
			paintBorder( g, getPrimBgColor());
			String timeStamp	= String.valueOf(prim.getTimeStamp());
			// wrap time stamp time within column size
			timeStamp = paintCell(0, timeStamp, g);
			// check if time stamp is truncated
			showTimeStamp = isTruncated(timeStamp);
			// wrap seq number within column size
			String seqNumber = String.valueOf(prim.getSequenceNumber());
			seqNumber = paintCell(1, seqNumber, g);
			// check if seqNumber is truncated
			showSeqNumber = isTruncated(seqNumber);
			String primName = prim.getName();
			primType = prim.getDirection();

			// An id with no known name is shown as "Unknown"; the tooltips still show the numeric
			// id.
			String srcIdStr = esf.ehIdToName(prim.getSourceEhId());
			if( srcIdStr != null) {
				sender = srcIdStr;
			}else {
				sender = "Unknown";
			}

			String dstIdStr = esf.ehIdToName(prim.getDestinationEhId());
			if( dstIdStr != null) {
				receiver = dstIdStr;
			}else {
				receiver = "Unknown";
			}

			if(primType == REQ_RSP_PRIMITIVES) {
			// wrap sender within column size, and check if it is truncated; the field keeps the
			// full name for the tooltip
				showSender = isTruncated(paintCell(2, sender, g));
			}
			else
			{
				showReceiver = isTruncated(paintCell(2, receiver, g));
			}

			// gets the maximum points available for printing the primitive name.
			maxPointsForPrimName = getMaxPoints(3);
			// Below 46 pixels only ".." is drawn. The arrow heads and margins take 40 pixels,
			// which would leave under 6 for the name.
			if (maxPointsForPrimName < 46)
		    {
			   // too narrow for the arrows and a readable part of the name
				paintCell(3, "..", g);
			}
			else
			{
				// for the first two polygons and 10 pixels on each side
				maxPointsForPrimName = maxPointsForPrimName - 20 - 20;
				primName = truncateStrFromRight(primName,maxPointsForPrimName, fontMetrics);
				showPrimName = isTruncated(primName);
				// calculate the width of the primitive name
				int strWidth = fontMetrics.stringWidth(primName);
				int pointsLeft = receiverStart - lineStart - strWidth;
				// the remaining points are split between the two lines
				lineLength = (pointsLeft-20-20-20)/2;
				if(lineLength < 0)
				{
					lineLength = 0;
				}
				if(primType == REQ_RSP_PRIMITIVES)
				{
					// Right-pointing layout: shaft, arrow head, name, shaft, arrow head. Each head
					// is 10 pixels wide and 8 high, centred 3 pixels above the baseline.
					lineStart = lineStart + 5;
					g.setColor(Color.black);
					g.drawLine(lineStart+5, -3, lineStart+lineLength, -3);
					int x1 = lineStart + lineLength;
					int []x1Coord = {x1, x1 + 5, x1 + 10, x1 + 5, x1};
					int []y1Coord = {-3 - 4, -3 - 2, -3, -3 + 2, -3 + 4};
					g.setColor(Color.black);
					g.fillPolygon(x1Coord, y1Coord, 5);
					g.setColor(new Color(204, 0, 0));
					g.drawString(primName, x1 + 10 + 10, 0);
					int x2 = strWidth +  x1 + 10 + 10 + 10;
					g.setColor(Color.black);
					g.drawLine(x2, -3, x2+lineLength, -3);
					x2 = lineLength + x2 ;
					int []x2Coord = {x2, x2 + 5, x2 + 10, x2 + 5, x2};
					g.setColor(Color.black);
					g.fillPolygon(x2Coord, y1Coord, 5);

				}
				else
				{
					// Left-pointing layout: arrow head, shaft, name, arrow head, shaft, which
					// mirrors the layout above.
					polygonStart = polygonStart + 5;
					int x1 = polygonStart;
					int []x1Coord = {x1, x1 + 5, x1 + 10, x1 + 10, x1 + 5};
					int []y1Coord = {-3, -3 - 2, -3 - 4, -3 + 4, -3 + 2};
					g.setColor(Color.black);
					g.fillPolygon(x1Coord, y1Coord, 5);

					g.setColor(Color.black);
					g.drawLine(polygonStart+10, -3, polygonStart+10+lineLength, -3);
					g.setColor(new Color(204, 0, 0));
					g.drawString(primName, polygonStart+10+lineLength+10, 0);
					x1 = polygonStart+10+lineLength+10+strWidth+10;
					int []x2Coord = {x1, x1 + 5, x1 + 10, x1 + 10, x1 + 5};
					g.setColor(Color.black);
					g.fillPolygon(x2Coord, y1Coord, 5);
					g.setColor(Color.black);
					g.drawLine(x1+10, -3, x1+10+lineLength, -3);

				}
			}
			if(primType == REQ_RSP_PRIMITIVES)
			{
				showReceiver = isTruncated(paintCell(4, receiver, g));
			}
			else
			{
				showSender = isTruncated(paintCell(4, sender, g));
			}
         }

		/**
		 * The mouse pointer returns the tooltip text depending on the
		 * location of the pointer.
		 * 1. The first column is the time stamp column.
		 * 2. The second column is the sequence number column.
		 * 3. The third column is the sender column.
		 * 4. The fourth column is the primitive name column.
		 * 5. The fifth column is the receiver column.
		 * @param e MouseEvent
		 * @return String
		 */
		public String getToolTipText(MouseEvent e)
		{
			// Stays null within about 5 pixels of each column boundary, the same band where
			// mouseMoved shows the resize cursor.
			String tip = null;
			String ehId = null;
			Point p = e.getPoint();
			double x = p.getX();
			if( x < seqNumberStart - 5 && x >= 0)
			{
				if(showTimeStamp)
					tip = "Time Stamp: " + String.valueOf(prim.getTimeStamp());
				else
					tip = "Time Stamp";
				// Each truncation flag is cleared once used. The full value appears only in the
				// first tooltip after a paint, and later tooltips show the short form.
				showTimeStamp = false;
			}
			else if( x < senderStart - 5 && x >= seqNumberStart + 5)
			{
				if(showSeqNumber)
					tip = "Sequence Number: " + String.valueOf(prim.getSequenceNumber());
				else
					tip = "Sequence number";
				showSeqNumber = false;
			}
			else if(x < primNameStart - 5 && x >= senderStart + 5)
			{
				// Column 2 follows the same direction rule as paint, so the id shown matches the
				// name drawn there.
				if(primType == REQ_RSP_PRIMITIVES)
				{
					ehId =String.valueOf( prim.getSourceEhId());
					tip = "Sender:EhId (" + ehId + ")";
					if(showSender)
					{
						tip = "Sender: " + sender + "(" + ehId + ")";
						showSender = false;
					}
				}
				else
				{
					ehId =String.valueOf( prim.getDestinationEhId());
					tip = "Receiver:EhId (" + ehId + ")";
					if(showReceiver)
					{
						tip = "Receiver: " + receiver + "(" + ehId + ")";
						showReceiver = false;
					}
				}
			}
			else if(x < receiverStart - 5 && x >= primNameStart + 5)
			{
				if(!showPrimName)
				{
					tip = "Primitive Name";
				}
				else
				{
					tip = "Primitive Name :" + prim.getName();
				}
				showPrimName = false;
			}
			else if(x > receiverStart + 5)
			{
				if(primType == REQ_RSP_PRIMITIVES)
				{
					ehId =String.valueOf( prim.getDestinationEhId());
					tip = "Receiver:EhId (" + ehId + ")";
					if(showReceiver)
					{
						tip = "Receiver: " + receiver + "(" + ehId + ")";
						showReceiver = false;
					}
				}
				else
				{
					ehId =String.valueOf( prim.getSourceEhId());
					tip = "Sender:EhId (" + ehId + ")";
					if(showSender)
					{
						tip = "Sender: " + sender + "(" + ehId + ")";
						showSender = false;
					}
				}
			}
			return tip;
		}

		/**
		 * Method for handling the mouse events when the mouse moves
		 * @param evt mouse event
		 */
		public void mouseMoved(MouseEvent evt)
		{
			super.mouseMoved(evt);
			double x = evt.getX();
			JPanel panel = (JPanel)evt.getComponent();
			int currentCursor = (panel.getCursor()).getType();
			// Within 5 pixels of any column start the cursor becomes a resize cursor.
			if((x <= seqNumberStart + 5 && x >= seqNumberStart - 5) ||
			   (x <= senderStart + 5 && x >= senderStart - 5)||
			   (x <= primNameStart + 5 && x >= primNameStart - 5)||
			   (x <= receiverStart + 5 && x >= receiverStart - 5))
			{
				if(currentCursor != Cursor.E_RESIZE_CURSOR)
				{
					panel.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
				}
			}
			else if(x < receiverStart - 10 && x >= primNameStart + 10)
			{
				// The hand cursor replaces only the default cursor, so a resize cursor stays while
				// the pointer remains in the name column's inner area.
				if(currentCursor == Cursor.DEFAULT_CURSOR)
				{
					panel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				}
			}
			else
			{
				panel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		}

		/**
		 * Method for handling the mouse events when the mouse is
		 * clicked
		 * @param evt mouse event
		 */
		public void mouseClicked(MouseEvent evt)
		{
			Index index = viewComponent.getIndex();
			try {
				// Nothing can be opened when the view has no elements.
				if(index == null || index.getCount() == 0)
				{
					return;
				}
			} catch (SeriesException e) {}
			if(evt.getClickCount() == 1)
			{
				double x = evt.getX();
				// Only a single click inside the primitive name column opens the primitive,
				// through the "primitive view" service.
				if(x < receiverStart - 5 && x >= primNameStart + 5)
				{
					try
					{
						Point point = evt.getPoint();
						ElementRef ref = viewComponent.getElementRef(point);
						if(ref != null)
						{
							Primitive prim = (Primitive) index.getElement(ref);
							Service s = main.getRegistry().getService("primitive view");
							((PrimitiveView)s).displayPrimitive(prim);
						}
					}
					catch(SeriesException se)
					{
						// A series failure after the index was found non-empty is treated as a
						// programming error.
						throw new ProgrammingErrorException( se);
					}
				}
         	}
		}
		public void mouseEntered(MouseEvent e)
		{
		}
		public void mouseExited(MouseEvent e)
		{
		}
		public void mousePressed(MouseEvent evt)
		{
			super.mousePressed(evt);
		}
		public void mouseReleased(MouseEvent e)
		{
			super.mouseReleased(e);
		}
		public void mouseDragged(MouseEvent evt)
		{
			super.mouseDragged(evt);
		}

	}

}
