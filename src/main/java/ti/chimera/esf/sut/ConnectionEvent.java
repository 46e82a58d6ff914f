package ti.chimera.esf.sut;

import java.util.EventObject;

/**
 * An event signalling a connecton has changed state.
 *
 */
public class ConnectionEvent extends EventObject
{

    /**
     * Package-private, so the source is always a SUTConnection and the cast in getSUTConnection
     * holds.
     */
    ConnectionEvent(SUTConnection source)
    {
        super(source);
    }

    /**
     * @return the associated SUTConnection
     */
    public SUTConnection getSUTConnection()
    {
        return (SUTConnection) getSource();
    }

}
