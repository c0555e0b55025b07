/*
 * Stand-in for the Niagara host: a reader of XML bytes in the encoding the document declares (UTF-8 default).
 */
package javax.baja.xml;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XInputStreamReader
  extends Reader
{
  private static final Pattern ENCODING = Pattern.compile("encoding\\s*=\\s*[\"']([A-Za-z0-9._-]+)[\"']");

  private final Reader reader;

  public XInputStreamReader(InputStream in) throws IOException
  {
    BufferedInputStream b = new BufferedInputStream(in);
    b.mark(256);
    // Only an encoding declaration in these bytes sets the encoding here, with no byte order mark
    // check, unlike Niagara's reader, which detects UTF-16.
    byte[] head = b.readNBytes(200);
    b.reset();
    Charset cs = StandardCharsets.UTF_8;
    Matcher m = ENCODING.matcher(new String(head, StandardCharsets.ISO_8859_1));
    if (m.find() && Charset.isSupported(m.group(1))) cs = Charset.forName(m.group(1));
    reader = new InputStreamReader(b, cs);
  }

  @Override
  public int read(char[] cbuf, int off, int len) throws IOException { return reader.read(cbuf, off, len); }

  @Override
  public void close() throws IOException { reader.close(); }
}
