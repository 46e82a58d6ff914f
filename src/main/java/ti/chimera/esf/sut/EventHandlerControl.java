package ti.chimera.esf.sut;

/**
 * Any {@link SUTConnection SUTConnection} that implenments this interface may control Event Handlers
 * within them.
 *
 */
public interface EventHandlerControl
{

    /**
     * Sends a command to enable the event handler for interface ehId on the target.
     *
     * @param ehId the interface id of the event handler to enable
     */
    void sendEnableEventHandler(int ehId);

    /**
     * Sends a command to disable the event handler for interface ehId on the target.
     *
     * @param ehId the interface id of the event handler to disable
     */
    void sendDisableEventHandler(int ehId);

    /**
     * Sends a command to enable all event handlers on the target.
     */
    void sendEnableAllEventHandlers();

    /**
     * Sends a command to disable all event handlers on the target.
     */
    void sendDisableAllEventHandlers();

    /**
     * @return <code>true</code> if a start or a restart command has already been sent to the target
     */
    boolean hasStarted();

    /**
     * Sends a start command to the target.
     */
    void sendStart();

}
