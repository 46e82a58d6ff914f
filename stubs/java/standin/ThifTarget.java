/* Stand-in for the target board or hostbuild: a THIF peer on TCP or two named pipes, driven by typed commands. */
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Usage: <code>tcp &lt;port&gt; [KEY=VALUE...]</code> (listens on 127.0.0.1; port 0 picks a free
 * one) or <code>fifo &lt;in&gt; &lt;out&gt; [KEY=VALUE...]</code> (reads the pipe the host writes,
 * writes the pipe the host reads) or <code>pbapi &lt;port&gt;</code> (TCP like tcp, for the PBAPI driver
 * stand-in: no THIF, only flat primitives, each after a 2-byte length). KEY=VALUE changes an attribute sent in the handshake. Each
 * session is one {@link ThifTarget} on a pair of streams; the transport only opens them. Typed
 * commands on standard input: prim &lt;hex&gt;, tick &lt;n&gt;, read &lt;unit&gt; &lt;count&gt;
 * &lt;addr&gt;, write &lt;unit&gt; &lt;addr&gt; &lt;value&gt;..., socket &lt;name&gt;, quit.
 */
public class ThifTarget implements Runnable
{
	static final int EXIT = 0x05, PRIM_IND = 0x08, PRIM_RSP = 0x09, TICK_IND = 0x10, TICK_RSP = 0x11,
		MEM_READ_REQ = 0x20, MEM_READ_RSP = 0x21, MEM_WRITE_REQ = 0x22, LOG_CTRL_REQ = 0x28,
		SOCK_OPEN = 0x30, SOCK_DATA = 0x32, SOCK_STATE = 0x33;
	static final Map NAMES = new HashMap();
	static {
		String[] n = { "0:DISABLE_ALL_EH", "1:ENABLE_ALL_EH", "2:DISABLE_EH", "3:ENABLE_EH", "4:START",
			"5:EXIT", "8:PRIMITIVE_INDICATION", "9:PRIMITIVE_RESPONSE", "16:TICK_INDICATION",
			"17:TICK_RESPONSE", "24:INTERRUPT_INDICATION", "32:MEMORY_READ_REQUEST",
			"33:MEMORY_READ_RESPONSE", "34:MEMORY_WRITE_REQUEST", "35:MEMORY_WRITE_RESPONSE",
			"40:LOG_CONTROL_REQUEST", "48:SOCKET_OPEN", "49:SOCKET_CLOSE", "50:SOCKET_DATA",
			"51:SOCKET_STATE" };
		for (int i = 0; i < n.length; i++) {
			int c = n[i].indexOf(':');
			NAMES.put(Integer.valueOf(n[i].substring(0, c)), n[i].substring(c + 1));
		}
	}

	/** Attributes in handshake order: key to {type, value}; types as in THIF (1 U8, 2 U16, 4 U32, 5 string). */
	static final Map attributes = new LinkedHashMap();
	static {
		attr("TARGET_RUNNING", 1, "1");
		attr("PADDING_RULE", 5, "DefaultPaddingRule");
		attr("BIG_ENDIAN?", 1, "0");
		attr("THIF_LOG_CMD_BUFFER_SIZE_MAX", 2, "16");
		attr("THIF_MAX_DATA_COMMAND_BYTES", 2, "512");
		attr("THIF_MAX_SOCKETS", 1, "4");
		attr("USE_REMOTE_TIMER", 2, "0");
		attr("COPYRIGHT", 5, "stand-in");
		attr("VERSION", 5, "1.0");
		attr("BUILDINFO", 5, "ThifTarget");
		attr("APPLDATE", 5, "2026-01-01");
		attr("APPLTIME", 5, "00:00:00");
		attr("USERNAME", 5, System.getProperty("user.name", "target"));
	}

	static void attr(String key, int type, String value)
	{
		Object[] old = (Object[]) attributes.get(key);
		if (old != null) type = ((Integer) old[0]).intValue();
		else if (!value.matches("[0-9]+")) type = 5;
		attributes.put(key, new Object[] { Integer.valueOf(type), value });
	}

	/** pbapi mode: packets instead of THIF frames. */
	static boolean pbapi;

	/** The session that typed commands go to, or null. */
	static ThifTarget current;

	private final DataInputStream in;
	private final DataOutputStream out;
	private int seq = 0;
	private int readUnit = 8;
	/** Every LOG_CONTROL_REQUEST command word received, in order. */
	private final ArrayList logCommands = new ArrayList();
	/** Tunnelled sockets by name: {target sockId, host sockId, host rx size, bytes in flight to the host, announced}. */
	private final Map sockets = new HashMap();
	private final Map pending = new HashMap();

	public ThifTarget(InputStream in, OutputStream out)
	{
		this.in = new DataInputStream(in);
		this.out = new DataOutputStream(out);
	}

	public static void main(String[] args) throws Exception
	{
		int first = args.length > 0 && args[0].equals("fifo") ? 3 : 2;
		pbapi = args.length > 0 && args[0].equals("pbapi");
		if (args.length < first || !(args[0].equals("tcp") || args[0].equals("fifo") || pbapi)) {
			System.err.println("usage: ThifTarget tcp <port> [KEY=VALUE...] | fifo <in> <out> [KEY=VALUE...] | pbapi <port>");
			System.exit(2);
		}
		for (int i = first; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			attr(args[i].substring(0, eq), 0, args[i].substring(eq + 1));
		}
		Thread t = new Thread() {
			public void run() { typedCommands(); }
		};
		t.setDaemon(true);
		t.start();
		if (!args[0].equals("fifo")) {
			ServerSocket server = new ServerSocket(Integer.parseInt(args[1]), 1, InetAddress.getByName("127.0.0.1"));
			say("listening on 127.0.0.1:" + server.getLocalPort());
			for (;;) {
				Socket s = server.accept();
				s.setTcpNoDelay(true);
				new ThifTarget(s.getInputStream(), s.getOutputStream()).run();
				s.close();
			}
		}
		for (;;) {
			say("waiting on " + args[1] + " and " + args[2]);
			// The host opens its output (our input) first, then its input (our output).
			InputStream fin = new FileInputStream(args[1]);
			OutputStream fout = new FileOutputStream(args[2]);
			new ThifTarget(fin, fout).run();
			fin.close();
			fout.close();
		}
	}

	static synchronized void say(String s)
	{
		System.out.println(s);
		System.out.flush();
	}

	static void typedCommands()
	{
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while ((line = r.readLine()) != null) {
				line = line.trim();
				if (line.equals("quit")) break;
				if (line.length() == 0) continue;
				ThifTarget t = current;
				if (t == null) say("no host connected");
				else
					try {
						t.command(line);
					}
					catch (IOException e) {
						say("send failed: " + e);
					}
					catch (RuntimeException e) {
						say("bad command: " + line + " (" + e + ")");
					}
			}
		}
		catch (IOException e) {
			say("stdin: " + e);
		}
		System.exit(0);
	}

	/** One typed command: what a board would start by itself. */
	void command(String line) throws IOException
	{
		String[] w = line.split("\\s+");
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		if (w[0].equals("prim")) {
			byte[] flat = hex(line.substring(4).replaceAll("\\s+", ""));
			sendPrimitive(flat);
			return;
		}
		else if (w[0].equals("tick")) {
			d.writeInt((int) Long.parseLong(w[1]));
			send(TICK_IND, b.toByteArray());
		}
		else if (w[0].equals("read")) {
			readUnit = Integer.parseInt(w[1]);
			d.writeByte(readUnit);
			d.writeByte(Integer.parseInt(w[2]));
			d.writeInt((int) Long.decode(w[3]).longValue());
			send(MEM_READ_REQ, b.toByteArray());
		}
		else if (w[0].equals("write")) {
			int unit = Integer.parseInt(w[1]);
			d.writeByte(unit);
			d.writeInt((int) Long.decode(w[2]).longValue());
			for (int i = 3; i < w.length; i++)
				put(d, unit, Long.decode(w[i]).longValue());
			send(MEM_WRITE_REQ, b.toByteArray());
		}
		else if (w[0].equals("socket"))
			openSocket(w[1]);
		else
			say("unknown command: " + w[0]);
	}

	/** Handshake, attributes, then frames until the host closes (after EXIT, the host closes first). */
	public void run()
	{
		try {
			if (pbapi) packets();
			int major = in.readUnsignedShort(), minor = in.readUnsignedShort();
			say("host THIF version " + major + "." + minor);
			synchronized (out) {
				out.writeShort(6);
				out.writeShort(0);
				for (Iterator i = attributes.entrySet().iterator(); i.hasNext();) {
					Map.Entry e = (Map.Entry) i.next();
					Object[] tv = (Object[]) e.getValue();
					int type = ((Integer) tv[0]).intValue();
					writeString(out, (String) e.getKey());
					out.writeByte(type);
					if (type == 5) writeString(out, (String) tv[1]);
					else put(out, type * 8, Long.parseLong((String) tv[1]));
				}
				writeString(out, "");
				out.flush();
			}
			current = this;
			say("connected");
			for (;;)
				frame();
		}
		catch (IOException e) {
			say("connection ended: " + e);
		}
		if (current == this) current = null;
		say("disconnected");
	}

	/**
	 * pbapi mode: each packet comes back as in tcp mode, direction flipped, so a
	 * LOG_LOG_CONTROL_REQ is answered by its LOG_LOG_CONTROL_CNF. Ends at end of stream.
	 */
	void packets() throws IOException
	{
		current = this;
		say("connected");
		for (;;) {
			byte[] flat = new byte[in.readUnsignedShort()];
			in.readFully(flat);
			say("recv packet: " + hex(flat));
			if (flat.length >= 8) {
				flat[2] ^= 1;
				sendPrimitive(flat);
			}
		}
	}

	/** Reads and answers one frame. */
	void frame() throws IOException
	{
		int cmd = in.readUnsignedByte(), size = in.readUnsignedShort();
		byte[] p = new byte[size];
		in.readFully(p);
		String name = (String) NAMES.get(Integer.valueOf(cmd));
		say("recv " + (name == null ? "cmd " + cmd : name) + " (" + size + ")" + (p.length > 0 ? ": " + hex(p) : ""));
		answer(cmd, size, p);
	}

	synchronized void answer(int cmd, int size, byte[] p) throws IOException
	{
		DataInputStream d = new DataInputStream(new java.io.ByteArrayInputStream(p));
		switch (cmd) {
		case EXIT:
			send(EXIT, new byte[0]);
			break;
		case PRIM_IND:
			if ((p[8] & 2) != 0) send(PRIM_RSP, new byte[0]);
			if (p.length >= 17) {
				byte[] flat = new byte[p.length - 9];
				System.arraycopy(p, 9, flat, 0, flat.length);
				flat[2] ^= 1;                 // direction flipped: a request comes back as its confirm
				sendPrimitive(flat);
			}
			break;
		case TICK_IND:
			send(TICK_RSP, new byte[0]);
			break;
		case MEM_READ_RSP:
			StringBuffer v = new StringBuffer("memory read:");
			for (int i = 0; i < size / (readUnit / 8); i++)
				v.append(" 0x").append(Long.toHexString(get(d, readUnit)));
			say(v.toString());
			break;
		case LOG_CTRL_REQ:
			for (int i = 0; i < size / 4; i++) {
				long c = d.readInt() & 0xffffffffL;
				logCommands.add(Long.valueOf(c));
				say("log command " + (c >>> 24) + " id 0x" + Long.toHexString(c & 0xffffff));
			}
			say("log commands kept: " + logCommands.size());
			break;
		case SOCK_OPEN:
			String s = new String(p, 2, p.length - 11, "ISO-8859-1");
			d.skipBytes(p.length - 9);
			long[] k = socket(s);
			k[1] = d.readUnsignedByte();
			k[2] = d.readInt();
			if (k[4] == 0) openSocket(s);
			say("socket " + s + " open, target id " + k[0] + ", host id " + k[1]);
			flushSockets();
			break;
		case SOCK_DATA:
			int id = d.readUnsignedByte();
			for (Iterator i = sockets.entrySet().iterator(); i.hasNext();) {
				Map.Entry e = (Map.Entry) i.next();
				long[] o = (long[]) e.getValue();
				if (o[0] != id) continue;
				ByteArrayOutputStream a = new ByteArrayOutputStream();
				new DataOutputStream(a).writeByte((int) o[1]);
				new DataOutputStream(a).writeInt(size - 1);
				send(SOCK_STATE, a.toByteArray());      // everything is read at once
				((ByteArrayOutputStream) pending.get(e.getKey())).write(p, 1, size - 1);
			}
			flushSockets();
			break;
		case SOCK_STATE:
			for (int i = 0; i + 5 <= size; i += 5) {
				int sid = d.readUnsignedByte();
				long n = d.readInt() & 0xffffffffL;
				for (Iterator j = sockets.values().iterator(); j.hasNext();) {
					long[] o = (long[]) j.next();
					if (o[0] == sid) o[3] -= n;
				}
			}
			flushSockets();
			break;
		}
	}

	long[] socket(String name)
	{
		long[] k = (long[]) sockets.get(name);
		if (k == null) {
			k = new long[] { sockets.size() + 1, -1, 0, 0, 0 };
			sockets.put(name, k);
			pending.put(name, new ByteArrayOutputStream());
		}
		return k;
	}

	/** Announces a tunnelled socket of this name to the host (once). */
	synchronized void openSocket(String name) throws IOException
	{
		long[] k = socket(name);
		if (k[4] != 0) return;
		k[4] = 1;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		writeString(d, name);
		d.writeByte((int) k[0]);
		d.writeInt(65536);
		d.writeInt(65536);
		send(SOCK_OPEN, b.toByteArray());
	}

	/** Echoes what the host sent, as far as the host's rx buffer has room. */
	synchronized void flushSockets() throws IOException
	{
		int max = Integer.parseInt((String) ((Object[]) attributes.get("THIF_MAX_DATA_COMMAND_BYTES"))[1]);
		for (Iterator i = sockets.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			long[] k = (long[]) e.getValue();
			ByteArrayOutputStream q = (ByteArrayOutputStream) pending.get(e.getKey());
			byte[] data = q.toByteArray();
			int off = 0;
			while (k[1] >= 0 && off < data.length && k[3] < k[2]) {
				int n = (int) Math.min(Math.min(max, data.length - off), k[2] - k[3]);
				byte[] f = new byte[n + 1];
				f[0] = (byte) k[1];
				System.arraycopy(data, off, f, 1, n);
				send(SOCK_DATA, f);
				k[3] += n;
				off += n;
			}
			q.reset();
			q.write(data, off, data.length - off);
		}
	}

	void sendPrimitive(byte[] flat) throws IOException
	{
		if (pbapi) {
			synchronized (out) {
				out.writeShort(flat.length);
				out.write(flat);
				out.flush();
			}
			say("sent packet: " + hex(flat));
			return;
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeInt((int) (System.currentTimeMillis() / 10));
		d.writeInt(seq++);
		d.writeByte(2);              // not handled; wants a PRIMITIVE_RESPONSE
		d.write(flat);
		send(PRIM_IND, b.toByteArray());
	}

	void send(int cmd, byte[] payload) throws IOException
	{
		synchronized (out) {
			out.writeByte(cmd);
			out.writeShort(payload.length);
			out.write(payload);
			out.flush();
		}
		String name = (String) NAMES.get(Integer.valueOf(cmd));
		say("sent " + name + " (" + payload.length + ")" + (payload.length > 0 ? ": " + hex(payload) : ""));
	}

	static void writeString(DataOutputStream d, String s) throws IOException
	{
		d.writeShort(s.length());
		d.writeBytes(s);
	}

	static void put(DataOutputStream d, int bits, long v) throws IOException
	{
		if (bits == 8) d.writeByte((int) v);
		else if (bits == 16) d.writeShort((int) v);
		else d.writeInt((int) v);
	}

	static long get(DataInputStream d, int bits) throws IOException
	{
		if (bits == 8) return d.readUnsignedByte();
		if (bits == 16) return d.readUnsignedShort();
		return d.readInt() & 0xffffffffL;
	}

	static String hex(byte[] b)
	{
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < b.length; i++)
			s.append(Integer.toHexString((b[i] & 0xff) | 0x100).substring(1).toUpperCase());
		return s.toString();
	}

	static byte[] hex(String s)
	{
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}
