package ti.chimera;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class MainTest {

    @Test
    void fatalErrorShutsDownOnceWithStatus1OnAThreadOfItsOwn() throws Exception {
        System.setProperty("prefs.file", "main-test.prefs");
        List<Object> shutdowns = new Vector<>();
        Main main = new Main() {
            protected void shutdown(int status) {
                shutdowns.add(status);
                shutdowns.add(Thread.currentThread());
            }
        };
        main.fatalError("first");
        main.fatalError("during the shutdown");
        for (int i = 0; i < 50 && shutdowns.isEmpty(); i++)
            Thread.sleep(100);
        Thread.sleep(200);
        assertEquals(2, shutdowns.size());
        assertEquals(1, shutdowns.get(0));
        assertNotSame(Thread.currentThread(), shutdowns.get(1));
    }
}
