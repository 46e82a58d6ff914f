package ti.chimera.registry;

/**
 * Told the value of a node when it subscribes, and again each time the value is set.
 */
public interface NodeSubscriber {

    /**
     * @param node the node whose value is published
     * @param value the node's value
     */
    public void publish(Node node, Object value);
}
