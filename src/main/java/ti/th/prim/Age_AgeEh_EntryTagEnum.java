/*
 * Typesafe set of the two entry tags, OBSERVATION as 1 and OBSERVABLE_SET_CHANGE as 2; the private
 * constructor keeps these the only instances, and longValue gives the number to compare with a
 * decoded entry tag.
 */
package ti.th.prim;

/**
 * The tags of the entries carried by an Age_AgeEh_AggregateEntryInd.
 */
public final class Age_AgeEh_EntryTagEnum {

    public static final Age_AgeEh_EntryTagEnum OBSERVATION =
        new Age_AgeEh_EntryTagEnum(1, "OBSERVATION");

    public static final Age_AgeEh_EntryTagEnum OBSERVABLE_SET_CHANGE =
        new Age_AgeEh_EntryTagEnum(2, "OBSERVABLE_SET_CHANGE");


    private Age_AgeEh_EntryTagEnum(long value, String name) {
        this.value = value;
        this.name = name;
    }


    public long longValue() { return value; }


    public String toString() { return name; }


    private final long value;
    private final String name;
}
