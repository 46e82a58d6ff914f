package ti.chimera.registry;

import java.util.Vector;

/**
 * A value in the {@link ti.chimera.Registry}, checked by its contract, with a comment that
 * tells the user what it is for.  Subscribers are told of every value that is set.
 */
public class Node {

    private Object value;
    private NodeContract contract;
    private String comment;

    // pairs of subscriber and the contract it asked for (or null)
    private Vector subscribers = new Vector();

    /**
     * The initial value is not checked, so a node may start out <code>null</code>.
     *
     * @param value the initial value
     * @param contract the values the node accepts
     * @param comment what the value is for (may hold HTML)
     */
    public Node(Object value, NodeContract contract, String comment) {
        this.value = value;
        this.contract = contract;
        this.comment = comment;
    }

    public synchronized Object getValue() {
        return value;
    }

    /**
     * Sets the value and publishes it to each subscriber, on the calling thread.
     *
     * @throws IllegalArgumentException if the contract refuses the value
     */
    public void setValue(Object value) {
        Object[] subs;
        synchronized (this) {
            if (contract != null && !contract.accepts(value))
                throw new IllegalArgumentException("value " + value + " refused by " + contract);
            this.value = value;
            subs = subscribers.toArray();
        }
        for (int i = 0; i < subs.length; i++)
            publishTo((Object[]) subs[i], value);
    }

    public NodeContract getContract() {
        return contract;
    }

    public String getComment() {
        return comment;
    }

    /**
     * Adds a subscriber and publishes the current value to it at once.  Called by the
     * Registry's <code>subscribeToValue</code>.
     */
    public void subscribe(NodeSubscriber subscriber, NodeContract wanted) {
        Object[] sub = new Object[] { subscriber, wanted };
        Object v;
        synchronized (this) {
            subscribers.add(sub);
            v = value;
        }
        publishTo(sub, v);
    }

    /**
     * Removes a subscriber, if it is one.
     */
    public synchronized void unsubscribe(NodeSubscriber subscriber) {
        for (int i = subscribers.size() - 1; i >= 0; i--)
            if (((Object[]) subscribers.get(i))[0] == subscriber)
                subscribers.remove(i);
    }

    // a value the subscriber's contract refuses is not published to it
    private void publishTo(Object[] sub, Object v) {
        NodeContract wanted = (NodeContract) sub[1];
        if (wanted == null || wanted.accepts(v))
            ((NodeSubscriber) sub[0]).publish(this, v);
    }

}
