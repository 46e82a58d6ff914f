package ti.observable;

/**
 * Marker interface.
 */
public interface CleanEntry {
}
