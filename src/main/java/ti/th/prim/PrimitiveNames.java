package ti.th.prim;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *  Reads primitives.properties beside this class: the registered primitive names and the
 *  event handler name=id pairs.
 */
public final class PrimitiveNames {

    private static Properties props;

    private PrimitiveNames() {}

    private static synchronized Properties props() {
        if (props == null) {
            props = new Properties();
            try {
                InputStream in = PrimitiveNames.class.getResourceAsStream("primitives.properties");
                props.load(in);
                in.close();
            } catch (Exception e) {
                throw new RuntimeException("cannot read primitives.properties: " + e);
            }
        }
        return props;
    }


    public static String[] getPrimNames() {
        StringTokenizer st = new StringTokenizer(props().getProperty("primitives", ""), ", ");
        String[] names = new String[st.countTokens()];
        for (int i = 0; i < names.length; i++) names[i] = st.nextToken();
        return names;
    }


    /**
     * Returns the PRIM_ID of the named primitive class, or -1 if there is none.
     */
    public static long getPrimId(String primName) {
        try {
            return Class.forName("ti.th.prim." + primName).getField("PRIM_ID").getLong(null);
        } catch (Exception e) {
            return -1;
        }
    }


    public static String[] getEhNames() {
        Vector names = new Vector();
        for (Enumeration e = props().propertyNames(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            if (key.startsWith("eh.")) names.addElement(key.substring(3));
        }
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }


    /**
     * Returns the id of the named event handler, or -1 if there is none.
     */
    public static int getEhId(String ehName) {
        String id = props().getProperty("eh." + ehName);
        return id == null ? -1 : Integer.parseInt(id.trim());
    }


    /**
     * Returns the name of the event handler with this id, or null if there is none.
     */
    public static String ehIdToName(int ehId) {
        String[] names = getEhNames();
        for (int i = 0; i < names.length; i++) {
            if (getEhId(names[i]) == ehId) return names[i];
        }
        return null;
    }
}
