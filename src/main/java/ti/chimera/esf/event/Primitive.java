package ti.chimera.esf.event;

import ti.chimera.esf.PrimitiveSupport;

/**
 * basic behavior of all event primitives.
 */
public interface Primitive
    extends Event
{
    /**
     * Extends Event, so every primitive also carries node id, time stamp, sequence number and its
     * own read/write format.
     */
    long    getPrimId                ();
    int     getDirection             ();
    int     getLength                ();
    int     getEhNum                 ();
    void    putEhNum                 (int ehNum);
    int     getDestinationEhId       ();
    int     getSourceEhId            ();
    int     getIfNum                 ();
    void    putIfNum                 (int ifNum);
    int     getSendQID               ();
    void    putSendQID               (int sendQID);
    int     getRecvQID               ();
    void    putRecvQID               (int recvQID);
    void    putDestinationNodeId     (int nodeId);
    int     getDestinationNodeId     ();
    boolean getPrimitiveHandled      ();

    /**
     * EventSeries rebuilds events by reflection, so stored implementations also need a public
     * no-arg constructor.
     */
    Primitive copy ();
    PrimitiveSupport.PrimitiveStream serialize (PrimitiveSupport.PrimitiveStream stream);
    String getSignature ();
    String   getName               ();
}
