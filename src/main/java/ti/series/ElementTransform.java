package ti.series;

/**
 * ElementTransform allows client objects to be transformed to an internal form
 * before being stored, and then to transform back to client form when fetched.
 */
public interface ElementTransform {
    /**
     * Returns the transformed form of obj. A RegionSpec holds one of these.
     */
    public Object transform(Object obj);
}
