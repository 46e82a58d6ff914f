/*
 * Opens device 0/5 through the GPIB driver singleton, writes one query line, reads it back, then
 * expects the next read to fail before taking the device offline.
 */
package ti.gpib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import org.junit.jupiter.api.Test;

class GPIBDriverTest
{
	@Test
	void writesALineAndReadsItBackAndAnEmptyReadFails() throws IOException
	{
		GPIBDriver driver = GPIBDriver.getGPIBDriver();
		int ud = driver.openDevice(0, 5);
		driver.write(ud, "*IDN?\n");
		// The line comes back without the newline that was written with it.
		assertEquals("*IDN?", driver.read(ud, 100));
		// The one line has already been read, so the test expects this second read to fail with an
		// abort error.
		IOException e = assertThrows(IOException.class, () -> driver.read(ud, 100));
		assertEquals("ibrd: EABO <Operation aborted>", e.getMessage());
		driver.offline(ud);
	}
}
