package ti.chimera.esf.sut;

/**
 * Any {@link SUTConnection SUTConnection} implementing this will, in addition
 * to honoring the auto connect directive (/chimera/main/autoconnect), also
 * honor a logical AND of the main auto connect directive and the subclass
 * supplied auto connect directive.
 *
 */
public interface AutoConnect
{

    /**
     * @param autoConnect <code>true</code> if this connection should
     * be connected by default at start up.
     */
    public void setAutoConnect(boolean autoConnect);

}
