package standin;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** The target stand-in run as a process of its own; what it prints is kept line by line. */
public class TargetProcess {
    private final Process proc;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final PrintWriter in;

    public TargetProcess(String... args) throws IOException {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"), ThifTarget.class.getName()));
        cmd.addAll(List.of(args));
        proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        in = new PrintWriter(proc.getOutputStream(), true);
        Thread t = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
                for (String l; (l = r.readLine()) != null; ) lines.add(l);
            } catch (IOException e) { }
        });
        t.setDaemon(true);
        t.start();
    }

    /** Waits for a printed line that contains s. */
    public String expect(String s) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        for (String l; (l = lines.poll(end - System.currentTimeMillis(), MILLISECONDS)) != null; )
            if (l.contains(s)) return l;
        throw new AssertionError("the stand-in never printed: " + s);
    }

    /** Waits until it listens, and returns the port. */
    public int port() throws InterruptedException {
        return Integer.parseInt(expect("listening on 127.0.0.1:").replaceAll(".*:", ""));
    }

    /** A command typed at the stand-in. */
    public void type(String line) { in.println(line); }

    public void close() throws InterruptedException {
        proc.destroy();
        proc.waitFor();
    }
}
