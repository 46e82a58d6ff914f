package ti.swing;

/**
 * LadderDiagram extends off LadderView to implements a ladder diagram
 * where the entities are fixed when the diagram is created.
 */
public class LadderDiagram extends LadderView {

  public LadderDiagram( String[] entities, int historySize ) {
    super( entities );
    // Fixed number of slots. historySize must be at least 1, or addRung indexes slot -1.
    history=new Rung[historySize];
    // Finalize the setup.
    updateVirtualSize();
  }

  /** 
   * Add a rung to the ladder.  The rung is added to the
   * bottom of the ladder, other rungs are moved up.
   */ 
  public void addRung( int to, int from, String label ) {
    addRung( to, from, label, true );
  }

  /** 
   * Add a rung to the ladder.  The rung is added to the
   * bottom of the ladder, other rungs are moved up.
   */ 
  public void addRung( int to, int from, String label, boolean redraw ) {
    // first move all the rungs up
    for( int i=0; i<history.length-1; i++ ) {
      // Slot 0, the oldest rung, is dropped.
      history[i]=history[i+1];
    }
    // now add the new rung
    Rung rung = new Rung( to, from, label );
    history[history.length-1]=rung;
    // Passing false lets callers add several rungs and then re-render once.
    if( redraw ) {
      rerenderOffscreenBuffer();
    }
  }
}
