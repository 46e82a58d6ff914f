package ti.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.Random;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * A simple component that displays a BitRaster from
 * input data using a BufferedImage.
 */
public class BitRasterComponent extends JPanel  {

  /**
   * Used both as the preferred size and as the size of the first image, which paintComponent or
   * addByteArray creates.
   */
  private Dimension defaultSize;
  BufferedImage bitRaster;
  Graphics bitRasterGraphics;
  int currentRow=0;
  private Timer timer;

  public BitRasterComponent( int width, int height ) {
    defaultSize = new Dimension( width, height );
    setPreferredSize( defaultSize );
    addComponentListener(
      new ComponentAdapter() {
        public void componentResized( ComponentEvent evt ) {
          // Waits until the first paint has made the image, and skips zero heights, where the row
          // modulo height in addByteArray would divide by zero.
          if( bitRaster != null && getHeight()!=0 ) {
            // preserve the data contained in the old image
            BufferedImage oldBitRaster = bitRaster;
            bitRaster = (BufferedImage) createImage( getWidth(), getHeight() );
            // copy the information from the old image
            bitRaster.setData( oldBitRaster.getData( 
              new Rectangle( Math.min( bitRaster.getWidth(), oldBitRaster.getWidth() ), 
                             Math.min( bitRaster.getHeight(), oldBitRaster.getHeight())
              ) 
            ) );
            if( currentRow>=bitRaster.getHeight() ) {
              // start at the top
              currentRow = 0;
            }
            // The old Graphics still draws into the old image, so a new one is taken.
            bitRasterGraphics = bitRaster.createGraphics();
          }
        }
      }
    );
    ActionListener taskPerformer = new ActionListener() {
      public void actionPerformed(ActionEvent evt){
        repaint();
      }
    };
    // addByteArray only writes pixels, so this timer is what makes new rows show up, every 100 ms
    // by default.
    timer = new Timer(100,taskPerformer); 
  }

  /**
   * The refresh timer runs only while the component is displayable.
   */
  public void addNotify() {
    timer.start();
    super.addNotify();
  }
  public void removeNotify() {
    timer.stop();
    super.removeNotify();
  }
  public void setTimer( int delayInMs ) {
    timer.setDelay( delayInMs );
  }

  /**
   * Update the picture using the contents of an array
   * of bytes.
   */
  public void addByteArray( byte[] b ) {
    if( bitRaster==null ) {
      // Data can come before the first paint, when createImage has no image to give yet.
      bitRaster = new BufferedImage( defaultSize.width, defaultSize.height,
                                     BufferedImage.TYPE_INT_RGB );
      bitRasterGraphics = bitRaster.createGraphics();
    }
    // Colors are read on each call, so a later foreground or background change affects only rows
    // written after it.
    int fgColor = getForeground().getRGB();
    int bgColor = getBackground().getRGB();
    byte mask = 0x01;
    // Bit j of byte i becomes pixel 8*i+j, least significant bit first. Bytes past the image width
    // are ignored.
    loop1: for( int i=0; i<b.length; i++ ) {
      for( int j=0; j<8; j++ ) {
        if( 8*i+j==bitRaster.getWidth() ) {
          break loop1;
        }
        if( (b[i]>>j & mask)==1 ) {
          bitRaster.setRGB( 8*i+j, currentRow, fgColor );
        }
        else {
          bitRaster.setRGB( 8*i+j, currentRow, bgColor );
        }
      } // for j
    } // for i
    // Twenty bytes fill 160 pixels. On a wider image the remainder is painted the background
    // color.
    if( b.length*8<bitRaster.getWidth() ) {
      // clear the rest of the row to the background color
      bitRasterGraphics.setColor( getBackground() );
      bitRasterGraphics.drawLine( b.length*8, currentRow, bitRaster.getWidth()-1, currentRow );
    }
    // Wraps to the top after the last row. The red line marks the row that will be overwritten
    // next.
    int nextRow=(currentRow+1)%bitRaster.getHeight();
    // draw the scan line
    bitRasterGraphics.setColor( Color.red );
    bitRasterGraphics.drawLine(  0, nextRow, bitRaster.getWidth()-1, nextRow );
    currentRow=nextRow;
  }

  public void paintComponent(Graphics g) {
    super.paintComponent( g );
    if( bitRaster==null ) {
      // Created lazily here, or in addByteArray, because createImage returns null before the
      // component is displayable.
      bitRaster = (BufferedImage) createImage( defaultSize.width, defaultSize.height );
      bitRasterGraphics = bitRaster.createGraphics();
    }
    g.drawImage( bitRaster , 0, 0, this );
  }

  /**
   * A simple test application.
   */
  public static void main(String[] args) {
    JFrame frame = new JFrame("BitRasterView");
    BitRasterComponent bitRasterComponent=new BitRasterComponent( 160, 200 );
    frame.getContentPane().add(bitRasterComponent, BorderLayout.CENTER);
    frame.addWindowListener(
      new WindowAdapter() {
        public void windowClosing( WindowEvent e ) {
          System.exit(0);
        }
      }
    );
    frame.pack();
    frame.setVisible(true);
    // set up test with random data
    byte[] b=new byte[20];
    Random r=new Random();
    // With 10 ms between rows and the 100 ms repaint, about ten rows appear per repaint.
    int delay=10;
    ActionListener taskPerformer = new ActionListener() {
      public void actionPerformed(ActionEvent evt){
        r.nextBytes( b );
        bitRasterComponent.addByteArray( b );
      }
    };
    Timer timer=new Timer(delay,taskPerformer); 
    timer.start();
  }
}
