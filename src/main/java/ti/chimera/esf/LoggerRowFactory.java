package ti.chimera.esf;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.JPanel;

import ti.chimera.Main;
import ti.chimera.Registry;
import ti.chimera.registry.Node;
import ti.chimera.registry.PersistentNode;
import ti.chimera.registry.RegistryException;
import ti.chimera.registry.TypeNodeContract;
import ti.swing.series.Row;
import ti.swing.series.RowFactory;
import ti.swing.series.SeriesViewComponent;

/**
 * Lays out log rows as columns whose widths are kept as registry nodes under columnPath.
 * Subclasses call createNodes first; every layout method indexes columnNodes and assumes it is
 * filled.
 */
public abstract class LoggerRowFactory implements RowFactory 
{
    protected final SeriesViewComponent viewComponent;
    protected final Main main;
    protected final Registry registry;

    protected final double marginPoints = 5.0; // margin points interms of pixels for the string
    
    private final int rectHeight = 23; // write Row Height here
    private final int rectYCood = -15; // the Y-coord. for the start of the rectangle
    private final int rowHeight = 7; // points for the row including the rectangle and the margin
    private final boolean DEBUG = false;    
    
    // For column width nodes
    private final String columnPath = "/Preferences/ESF/Logger View/Column Width/";
    /**
     * One node per column, in the order the names were given to createNodes, so a list index is a
     * column index.
     */
    private final Vector columnNodes;

    public LoggerRowFactory(Main main, SeriesViewComponent viewComp) throws RegistryException
    {
        this.viewComponent = viewComp;
        this.main = main;
        this.registry = main.getRegistry();
        columnNodes = new Vector();       
    }

    /**
     * The two arrays are read index by index and must have the same length. An existing node is
     * reused, so a stored width wins over the default. A RegistryException stops the loop, leaving
     * only the columns handled so far.
     */
    public void createNodes(String[] columnNames, int[] columnsWidth)
    {
        try
        {
            // Storing the Column Name and width into preferences 
            for (int i=0; i < columnNames.length; i++)
            {
                Node node = null;
                String path = new StringBuffer().append(columnPath).append(columnNames[i]).toString();

                if (! registry.exists(path))
                {
                    // The width is stored as a Double, and the width getters cast the value to
                    // Double. Any later setValue must also use Double.
                    node = new PersistentNode (new Double ( columnsWidth[i] ), 
                                               new TypeNodeContract(Number.class),
                                               new StringBuffer().append("the number of points (or string width) for ").
                                               append(columnNames[i]).toString());
                    
                    registry.link(node, path);
                    
                }
                else 
                {
                    node = registry.resolve(path);                
                }
                
                columnNodes.add(node);
            }
        }
        catch (RegistryException e)
        {
            System.err.println(e.toString());
        }
    }

    /**
    * Creates the row which represents the given element.
    */
    public abstract Row createRow(Object element);

    public Node getColumnNode(int column)
    {
        return (Node) columnNodes.get(column);
    }

    /**
     * 26 px is the smallest column width, the same floor that mouseDragged uses.
     */
    public void setColumnWidth(Node node, double columnWidth)
    {
        if (columnWidth < 26)
            columnWidth = 26;
        node.setValue(new Double(columnWidth));    
    }

    /**
     * Draws a divider at each column start, including x = 0. It then fills each column inset by 2
     * px on both sides. For widths 70 and 70, column 0 is filled from x = 2 with width 66, and
     * column 1 from x = 72.
     */
    public void paintBorder(Graphics g, Color bgColor)
    {
        int columnStart=0; // the start position and end position of the column

        // Draw the lines of the first row. 
        g.setColor (Color.darkGray);
        for (int i =0; i < columnNodes.size(); i++)
        {
            columnStart = getColumnStartPosition(i);
            g.drawLine(columnStart, rectYCood, columnStart, rowHeight);            
        }

        // Fill in the interior of Row with background color
        g.setColor(bgColor);
        for (int i =0; i < columnNodes.size()-1; i++)
        {
            columnStart = getColumnStartPosition(i)+2;
            g.fillRect(columnStart, rectYCood, getColumnStartPosition(i+1)-2-columnStart, rectHeight);            
        }
        // Fill in the last column
        int rectWidth = viewComponent.getWidth();
        // The last column has no next start, so its fill runs to the view width minus 2.
        columnStart = getColumnStartPosition(columnNodes.size()-1)+2;
        g.fillRect(columnStart, rectYCood, rectWidth-2-columnStart, rectHeight);

        // draw a line to divide the header and Row
        g.setColor(Color.darkGray);
        // The header line is drawn last so the fills, which reach y = 7, do not cover it.
        g.drawLine(0, rowHeight, viewComponent.getWidth(), rowHeight);

    }

    /**
    * @type     int     column index(duh)
    * @type     String  the string to paint in the cell
    * @type     Graphics  graphics used for the cell painting.
    * @returns  the string as painted, possibly truncated
    */
    public String paintCell (int column, String stringToPaint, Graphics g)
    {
        // Columns 0 and 1 keep the tail of their text and the others keep the head. The baseline
        // is at y = 0, with the text 5 px right of the column start.
        FontMetrics fontMetrics = g.getFontMetrics();
        // update the strings to paint in the row
        if (column == 0 || column == 1)
            // Truncate the strings which are long from left for Time stamp and sequence
            stringToPaint = truncateStrFromLeft (stringToPaint, getMaxPoints (column), fontMetrics);
        else
            // Truncate the strings which are long from right
        	stringToPaint = truncateStrFromRight (stringToPaint, getMaxPoints (column), fontMetrics);

        g.setColor(Color.black);
        g.drawString(stringToPaint, getColumnStartPosition(column)+5, 0);
        
        return stringToPaint;
    }

    /**
    * returns the maximum points(pixels) for a particular column.
    */
    public int getMaxPoints(int column)
    {
        // Gives the column width minus 20 px; the last column gets what is left of the view. The
        // result can be zero or negative, and the truncate methods then return "..".
        int points = 0;
        // For last column, return the rest of the space.
        if ( column == columnNodes.size()-1 )
            points = viewComponent.getWidth() - getColumnStartPosition(column) - 20;
        else
            points = getColumnStartPosition(column+1) - getColumnStartPosition(column) - 20;
        
        return points;
    }

    private double getColumnWidthDoubleValue(int column)
    {
        Node node = (Node) columnNodes.get(column);
        return ((Double) node.getValue()).doubleValue();
    }

    /**
    * @returns  the X coord in the viewComponent space for the column.
    */
    public int getColumnStartPosition(int column)
    {
        // Adds the int-truncated widths of the earlier columns, so column 0 starts at 0. Widths
        // 70, 70, 80 put column 3 at 220.
        int preColumnWidth = 0;
        for (int i=0; i<column; i++)
            preColumnWidth += getColumnWidthIntValue(i);
        return preColumnWidth;
    }

    private int getColumnWidthIntValue(int column)
    {
        Node node = (Node) columnNodes.get(column);
        return ((Double) node.getValue()).intValue();
    }

    /**return the truncated string which is cut from right. where distance is interms of no. of points
    * truncateStrFromRight may not give a perfec solution. at times. 
    * Note: Add in parameter font instead of Font Metrics..
    */
    public String truncateStrFromRight (String stringToDraw, int distance, FontMetrics fontMetrics)
    {
        // Text up to distance + 2 px wide is returned unchanged. Because strWidth then exceeds
        // distance, factor is at least 1 in the branch below.
        int strWidth = fontMetrics.stringWidth (stringToDraw);
        int factor = 1;

        // If available area is less than margin required
        if (distance <= 0)
            return new String(".." );
        factor = strWidth / distance;

        String retString = "";
        if (strWidth > distance + 2)
        {
            String preString = stringToDraw;
            int length = preString.length();
            // Example: 40 characters, 200 px wide, distance 50. Then factor is 4, so the search
            // starts at index 5 and grows one character at a time.
            int index = length/(2*factor); // The shortest possible starting string

            retString = stringToDraw.substring(0,index) + "..";
            strWidth=fontMetrics.stringWidth(retString);
            // Stops once the cut text is at least distance + 2 px wide, or once the whole string
            // is kept.
            while ( strWidth-2 < distance  && index <= length-1 )
            {
                index++;
                retString = preString.substring(0,index) + "..";     
                strWidth = fontMetrics.stringWidth(retString);
            }
        }
        else
            retString = stringToDraw;
        return retString;
    }

    /**return the truncated string which is cut from left. where distance is interms of no. of points
    * truncateStrFromLeft may not give a perfec solution. at times. 
    * Note: Add in parameter font instead of Font Metrics..
    */
    public String truncateStrFromLeft (String stringToDraw, int distance, FontMetrics fontMetrics)
    {
        int strWidth = fontMetrics.stringWidth (stringToDraw);
        int factor = 1;

        // If available area is less than margin required
        if (distance <= 0)
            return new String(".." );
        factor = strWidth / distance;

        String retString = "";
        if (strWidth > distance + 2)
        {
            String preString = stringToDraw;
            int length = preString.length();
            // The shortest possible starting string
            int index = length/(1-1/(2*factor)); 

            retString = stringToDraw.substring(index, length) + "..";
            strWidth=fontMetrics.stringWidth(retString);
            // Moves left one character at a time, with ".." in front, until the tail is at least
            // distance + 2 px wide or the whole string is kept.
            while ( strWidth-2 < distance  && index > 0 )
            {
                index--;
                retString = ".." +  preString.substring(index, length);    
                strWidth = fontMetrics.stringWidth(retString);
            }
        }
        else
            retString = stringToDraw;
        return retString;
    }

    /**is the string truncated or not??
    */
    public boolean isTruncated (String str)
    {
        // Any string that contains "..", truncated or not, counts as truncated.
        return (str.indexOf("..") != -1 );
    }

    /**
    * This inner class contains logic to associate mouse events to the 
    * rows. The logic is same for different rows. rows can extend this class. 
    */
    abstract class LoggerRow implements MouseListener, MouseMotionListener
    {
        /**
         * Written by mousePressed and read by mouseDragged.
         */
        private double lastMousePressed;

        public void mouseMoved(MouseEvent evt)
        {
            double x=evt.getX();
            JPanel panel = (JPanel)evt.getComponent();
            Cursor cursor=panel.getCursor();
            int currentCursor=cursor.getType();

            double columnWidth = 0;
            // The hit zone is ±5 px around each column's right edge. The last column's right edge
            // is excluded, so it cannot be picked up here. Away from every edge the cursor goes
            // back to the default.
            for (int i=0; i< columnNodes.size()-1; i++)
            {
                columnWidth += getColumnWidthDoubleValue(i);
                if ( x <= columnWidth + 5.0 && x >= columnWidth - 5.0 )
                {
                    // Only change the cursor if it is not already the resize cursor.
                    if(currentCursor != Cursor.E_RESIZE_CURSOR)
                        panel.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
                    return;
                }
            }
            if (currentCursor == Cursor.E_RESIZE_CURSOR)
            {
                panel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        }

        public void mousePressed(MouseEvent evt)
        {
            lastMousePressed = evt.getX();

            JPanel panel = (JPanel)evt.getComponent();
            Cursor cursor = panel.getCursor();
            int currentCursor = cursor.getType();
            if (currentCursor == Cursor.E_RESIZE_CURSOR)
            {
                if ( lastMousePressed < 0.0)
                    lastMousePressed = 0.0;
                double columnWidth = 0.0;
                // -1 means no column is being resized, and mouseDragged then does nothing.
                viewComponent.resizeCol=-1;
                // Unlike mouseMoved, this also checks the last column's right edge. The first
                // boundary within 5 px wins.
                for (int i=0; i<columnNodes.size(); i++)
                {
                    columnWidth += getColumnWidthDoubleValue(i);
                    if ( lastMousePressed <= columnWidth + 5.0 && lastMousePressed >= columnWidth - 5.0 )
                    {
                        viewComponent.resizeCol=i;
                        return;
                    }
                }
            }
        }

        public void mouseReleased(MouseEvent evt)
        {
            double lastMouseReleased = evt.getX();
        }

        public void mouseDragged(MouseEvent evt)
        {
            Rectangle rect = viewComponent.getBounds();
            if ( lastMousePressed < 0.0)
                lastMousePressed = 0.0;

            // The new width is written to the node on every drag event, so mouseReleased has
            // nothing to store.
            if (viewComponent.resizeCol != -1)
            {
                ti.chimera.registry.Node resizingCol=null;

                // To resize a particular column
                if ((viewComponent.resizeCol>-1) && (viewComponent.resizeCol<columnNodes.size()))
                {
                    resizingCol = (Node) columnNodes.get(viewComponent.resizeCol);
                }

                double x = evt.getX();                         
                int columnStart=0;
                if ((viewComponent.resizeCol>-1) && (viewComponent.resizeCol<columnNodes.size()-2)) 
                    columnStart = getColumnStartPosition (viewComponent.resizeCol);

                // if the last but one column is being dragged, dont change the column start. flush it to the start
                // of the column
                if (viewComponent.resizeCol == columnNodes.size()-2) // last but one column
                    columnStart = getColumnStartPosition (viewComponent.resizeCol);

                // 26 pointer width for the column
                if (x < (columnStart + 26) )
                    x = columnStart+26;  

                double newWidth=0;
                // when the user is moving the last column the column does not resize itself
                if ((viewComponent.resizeCol!=-1) && viewComponent.resizeCol < columnNodes.size())
                    newWidth = x-getColumnStartPosition(viewComponent.resizeCol); 

                if (resizingCol!=null)
                    resizingCol.setValue(new Double (newWidth));

                // Expanding a column would result in the last column not being visible
                // To EXPAND/REDUCE ALL COLUMNS such that LAST COLUMN is always visible
                // OR otherwise, USER will have NO last Scrollbar. for the Last grid ruler. 
                int columnStartPlus = getColumnStartPosition(columnNodes.size()-1);
                columnStart=getColumnStartPosition (columnNodes.size()-2);
                double Remaining = columnStartPlus+26 - rect.width;
                int CurrentColumn = columnNodes.size()-2;
                while (Remaining >0 && CurrentColumn >= 0)
                {
                    double columnWidth = getColumnWidthDoubleValue(CurrentColumn);
                    Node node = ((Node) columnNodes.get(CurrentColumn));
                    // Accessible is the amount of Column Width, one column can expand..
                    double Accessible = columnWidth -26.0;
                    // A column already at 26 px has nothing to give and is skipped.
                    if (Accessible>0) // condition required
                    {
                        if (Accessible > Remaining)
                        {
                            columnWidth -= Remaining; 
                            setColumnWidth(node, columnWidth);
                        }
                        else 
                        {
                            columnWidth -= Accessible;
                            setColumnWidth(node, columnWidth);
                        }
                        Remaining = Remaining - Accessible;
                    }
                    CurrentColumn--;
                }

            }
        }

    }

}
