package ti.chimera.esf;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import ti.chimera.Main;
import ti.chimera.esf.event.ObservableEvent;
import ti.chimera.registry.Node;
import ti.chimera.registry.RegistryException;
import ti.series.SeriesException;
import ti.swing.series.Row;
import ti.swing.series.SeriesViewComponent;

// returns row instances for observable events

// IMP: CHANGE ALL THE REFERENCE TO STRINGS LIKE TIME STAMP TO SOME VARIABLES WHICH DEFINE THE SET. AS
// DONE IN LOGGER VIEW

public class ObservableRowFactory extends LoggerRowFactory 
{
    /**
     * Each name is a registry path segment under the column width preferences. Renaming one
     * creates a new node and loses the stored width. Columns 0 and 1 are truncated from the left.
     */
    private String[] columnNames = { "Time Stamp", "Sequence Number", "N1","N2" };
	/**
	 * Defaults used only when no node exists yet. They must match columnNames in length and order.
	 */
	private int[] columnWidth = { 70, 70, 80, 380 };
	
    public ObservableRowFactory(Main main, SeriesViewComponent viewComp)
        throws SeriesException, RegistryException
    {
        super (main,viewComp);
        createNodes(columnNames, columnWidth);
	}

	//------------------- Row Factory methods  -----------------------
	/**
	* RowFactory method.
	* returns Row Instances.
	*
	*/
	public Row createRow(Object element)
	{
		return new ObservableRow(element);
	}

	class ObservableRow extends LoggerRowFactory.LoggerRow implements Row, MouseListener, MouseMotionListener
	{ 
		// column starts as fractions of the view width, used when the view is too narrow
		private final double seqNumberStartRatio=0.117;
		private final double observableNameStartRatio=0.234;
		private final double observationStartRatio=0.367;

		/**
		 * The observable to be represented by this row.
		 */
		private final ObservableEvent observable;

		/** Display flag - corresponds with the time stamp column. */
		private boolean showTimeStamp = false;
		/** Display flag - corresponds with the sequence number column. */
		private boolean showSeqNumber = false;

		/** Display flag - corresponds with the observation column. */
		private boolean showObservation = false;

		/** Display flag - corresponds with the observable name column. */
		private boolean showObservableName = false;

		private int seqNumberStart;
		private int observableNameStart;
		private int observationStart;

		/**
		* Constructor
		*/
		public ObservableRow(Object element)
		{
            super();
			observable = (ObservableEvent) element;
		}

		public void paint(Graphics g)
		{
			Node node;
			/////  Set time stamp start, event id start based on the
			/////  current view component width.
	
			int rectWidth = viewComponent.getWidth();
			
			// The starts are kept in fields so getToolTipText hit-tests against the layout last
			// painted.
			seqNumberStart=getColumnStartPosition(1);
			observableNameStart=getColumnStartPosition(2);
			observationStart=getColumnStartPosition(3);

			// Note: Add in a special variable like update flag, which is to be updated
			// by the caller to let this be updated only when when required. 

			// IMP: It is possible that view component might have to be resized if the size shows 0 to change
			// the column widths
			if (rectWidth < observableNameStart)
			{
				seqNumberStart=(int)(rectWidth*seqNumberStartRatio);
				observableNameStart=(int)(rectWidth*observableNameStartRatio);
				observationStart=(int)(rectWidth*observationStartRatio);
					
					// set the column nodes
					node=ObservableRowFactory.this.getColumnNode(0);
					ObservableRowFactory.this.setColumnWidth(node, seqNumberStart);
					node=ObservableRowFactory.this.getColumnNode(1);
					ObservableRowFactory.this.setColumnWidth(node, observableNameStart-seqNumberStart);
					node=ObservableRowFactory.this.getColumnNode(2);
					ObservableRowFactory.this.setColumnWidth(node, observationStart-observableNameStart);
					node=ObservableRowFactory.this.getColumnNode(3);
					ObservableRowFactory.this.setColumnWidth(node, rectWidth-observationStart);
			}

			///////////////// Set the colors///////////////////////
			// Get the interior color

            ObservableRowFactory.this.paintBorder(g, observable.getBgColor());

			///////////// TIME STAMP //////////////////////
			// Time stamp
			String timeStamp = String.valueOf(observable.getTimeStamp());
			
			timeStamp = ObservableRowFactory.this.paintCell(0, timeStamp, g);
			// Marks whether the full value should go into the tooltip. It holds until the next
			// tooltip request or the next paint.
			showTimeStamp=ObservableRowFactory.this.isTruncated(timeStamp);
			
			///////////////////// SEQUENCE NUMBER ///////////////////////////
			//  Sequence Number
			String seqNumber = String.valueOf(observable.getSequenceNumber());
			seqNumber = ObservableRowFactory.this.paintCell (1, seqNumber, g);
			showSeqNumber=ObservableRowFactory.this.isTruncated(seqNumber);

			/////////////////// OBSEVABLE NAME  /////////////////////////
			String observableName = observable.getObservableName();
			observableName = ObservableRowFactory.this.paintCell (2, observableName, g);
			showObservableName=ObservableRowFactory.this.isTruncated(observableName);
			
			///////////////// OBSERVATION CONTENT /////////////////
			String observableMessage = observable.getObservationContent();
			observableMessage = ObservableRowFactory.this.paintCell (3, observableMessage, g);
			showObservation=ObservableRowFactory.this.isTruncated(observableMessage);
		
		}

		public String getToolTipText(MouseEvent e)
		{
			String tip = null;
			Point p = e.getPoint();
			double x = p.getX();
			
			// What tool tip should be shown here?
			if (x < seqNumberStart -5 && x >= 0)
			{
				if (showTimeStamp)
				tip = new StringBuffer().append("Time Stamp: ").append(String.valueOf(observable.getTimeStamp())).toString();
				else tip = "Time Stamp";
				// Cleared after one use, so the full value shows once per paint.
				showTimeStamp=false;
			}
			else if (x < observableNameStart -5 && x >= seqNumberStart +5)
			{
				if (showSeqNumber) tip=new StringBuffer().append("Sequence Number: ").append(String.valueOf(observable.getSequenceNumber())).toString();
				else tip="Sequence number";
					
				showSeqNumber=false;	
			}
			else if (x < observationStart -5 && x >= observableNameStart +5)
			{
				if (!showObservableName)  tip = "Observable Name";
				else tip=new StringBuffer().append("Observable Name:").append(observable.getObservableName()).toString();
				showObservableName=false;
			}
			else if (x > observationStart + 5)
			{
				if (!showObservation)  tip = "Observation Content";
				else tip=new StringBuffer().append("Observation Content :").append(observable.getObservationContent()).toString();
				showObservation=false;
			}
			else tip=null;
			return tip;
		}

		public void mouseClicked(MouseEvent c)
		{
		}

	    /**
	     * These delegate to LoggerRow, so column resizing works on these rows too.
	     */
	    public void mouseMoved(MouseEvent evt) {super.mouseMoved(evt);}
	    public void mouseEntered(MouseEvent e){}
		public void mouseExited(MouseEvent e){}
	   	public void mouseReleased(MouseEvent evt) { super.mouseReleased(evt);}
	    public void mousePressed(MouseEvent evt) {super.mousePressed(evt);}
	    public void mouseDragged(MouseEvent evt){super.mouseDragged(evt);}

	}

}
