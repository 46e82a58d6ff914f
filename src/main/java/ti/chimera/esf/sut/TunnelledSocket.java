/*
 * Interface for opening a socket by address string, which exposes input and output streams and
 * close.
 */
package ti.chimera.esf.sut;

import java.io.InputStream;
import java.io.OutputStream;

public interface TunnelledSocket
  {
    public Socket openSocket(String address);

    public interface Socket
      {
        public InputStream getInputStream();
        public OutputStream getOutputStream();
        public void close();
      }
  }
