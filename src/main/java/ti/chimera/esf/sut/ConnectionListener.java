package ti.chimera.esf.sut;

/**
 * A listener for event-based notification of {@link SUTConnection SUTConnection} events.
 *
 */
public interface ConnectionListener
{

    /**
     * Invoked when a connection is made.
     *
     * @param ce the event holding the appropriate SUTConnection
     */
    void connectionMade(ConnectionEvent ce);

    /**
     * Invoked when a connection is lost or destroyed.
     *
     * @param ce the event holding the appropriate SUTConnection
     */
    void connectionLost(ConnectionEvent ce);

}
