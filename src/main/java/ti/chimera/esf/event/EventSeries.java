/*
 * Stores events in a disk-backed series file. The codec writes each event's class name and then
 * the event's own binary form. On reading, it rebuilds the event by reflection and falls back to
 * an UNKNOWN_PRIMITIVE when the class is missing, is not an Event, or fails to decode. The
 * no-argument constructor puts each new file under a primdata subdirectory named by date, with the
 * file named by time of day. A comment string is kept in the user header as one UTF value, and the
 * stored version must equal 2.
 */
package ti.chimera.esf.event;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import ti.chimera.esf.PrimitiveSupport;
import ti.exceptions.ProgrammingErrorException;
import ti.series.DiskSeries;
import ti.series.ElementCodec;
import ti.th.prim.UNKNOWN_PRIMITIVE;

public class EventSeries extends DiskSeries
{
    private final static int VERSION = 2;

    private String comment;

    /**
     * SimpleDateFormat instances are not thread-safe. These shared formatters are used only inside
     * the synchronized generateUniqueFilename. For example, a call at 14:05:09.123 gives file
     * 140509123.pds inside that day's directory.
     */
    private static DateFormat directoryDateFormat =
        new SimpleDateFormat ("'primdata/'yyyyMMdd");
    private static DateFormat fileDateFormat =
        new SimpleDateFormat ("HHmmssSSS'.pds'");

    private static ElementCodec codec = new ElementCodec ()
    {
        public void encode (DataOutput out, Object element)
            throws IOException
        {
            out.writeUTF (element.getClass ().getName ());
            ((Event)element).writeExternal (out);
        }

        public Object decode (DataInput in, int length)
            throws IOException
        {
            Class cls = null;
            String className = in.readUTF ();
            // Passing false loads the class without running its static initializers. An unknown
            // name leaves cls null, so decode falls through to UNKNOWN_PRIMITIVE.
            try {
                cls = Class.forName
                    (className, false, EventSeries.class.getClassLoader ());
            } catch (ClassNotFoundException e) { }
            if (cls != null && Event.class.isAssignableFrom (cls)) {
                try
                {
                    // The class needs a public no-arg constructor. Access or instantiation
                    // failures are raised as programming errors rather than treated as bad data.
                    Object element = cls.newInstance ();
                    ((Event)element).readExternal (in);
                    return element;
                }
                catch (PrimitiveSupport.PrimitiveDecodeException e)
                {
                    // A primitive decode failure is only logged, and the element becomes an
                    // UNKNOWN_PRIMITIVE. Other IOExceptions from readExternal propagate to the
                    // caller.
                    System.err.println ("failed to decode: "+cls.getName ());
                }
                catch (IllegalAccessException e)
                {
                    throw new ProgrammingErrorException
                        ("this shouldn't happen: "+e);
                }
                catch (InstantiationException e)
                {
                    throw new ProgrammingErrorException
                        ("this shouldn't happen: "+e);
                }
            }
            return new UNKNOWN_PRIMITIVE ();
        }
    };

    public EventSeries ()
        throws IOException
    {
        this (generateUniqueFilename ());
    }

    private synchronized static String generateUniqueFilename ()
    {
        Date date = new Date ();
        File dir  = new File (directoryDateFormat.format (date));
        // primdata is created first because mkdir makes a single level, so the dated subdirectory
        // needs its parent to exist.
        if (!new File ("primdata").exists ())
            new File ("primdata").mkdir ();
        if (!dir.exists ())
            dir.mkdir ();
        return new File (dir, fileDateFormat.format (date)).getPath ();
    }

    public EventSeries (String path)
        throws IOException
    {
        this (path, null);
    }

    public EventSeries (String path, String comment)
        throws IOException
    {
        // A null comment becomes empty because getUserHeader's writeUTF throws
        // NullPointerException on null.
        if (comment == null)
            comment = "";

        this.comment = comment;
        init (new File (path), false);
    }

    public String getComment ()
    {
        return comment;
    }

    /**
     * Throws ProgrammingErrorException for any stored version other than VERSION.
     */
    protected void openVersionHook (int version)
    {
        if (version != VERSION)
            throw new ProgrammingErrorException
                ("version mismatch ("+version+")");
    }

    protected int getVersion ()
    {
        return VERSION;
    }

    /**
     * Reads back the single UTF string written by getUserHeader and overwrites the comment field
     * with it.
     */
    protected void openUserHeaderHook (byte[] userHeader)
    {
        try
        {
            DataInputStream dis = new DataInputStream
                (new ByteArrayInputStream (userHeader));
            comment = dis.readUTF ();
        }
        catch (IOException e)
        {
            throw new ProgrammingErrorException (e);
        }
    }

    /**
     * The header is the comment in modified UTF-8: a two-byte length, then the bytes. For example,
     * "abc" gives 0, 3, 'a', 'b', 'c'.
     */
    protected byte[] getUserHeader ()
    {
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream ();
            DataOutputStream dos = new DataOutputStream (bos);
            dos.writeUTF (comment);
            dos.flush ();
            return bos.toByteArray ();
        }
        catch (IOException e)
        {
            throw new ProgrammingErrorException (e);
        }
    }

    /**
     * Only prints to stderr and returns normally, so the caller continues.
     */
    protected void handleFileDecodeError (String detail)
        throws IOException
    {
        System.err.println
            ("error decoding data file: "+detail);
        System.err.println ("<display a real error dialog here!>");
    }

    protected ElementCodec getElementCodec ()
    {
        return codec;
    }
}
