/*
 * Stand-in for the Niagara host: a font, encoded as "[bold ][italic ]<size>pt <name>". Nothing is drawn,
 * so a font is only its name, size and style.
 */
package javax.baja.gx;

import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BFont
  extends BSimple
{
  public static final int BOLD = 1;
  public static final int ITALIC = 2;

  public static final BFont DEFAULT = new BFont("sans-serif", 12, 0);
  public static final BFont NULL = DEFAULT;

  public static final Type TYPE = Sys.loadType(BFont.class);

  @Override
  public Type getType() { return TYPE; }

  private final String name;
  private final double size;
  private final int style;

  private BFont(String name, double size, int style)
  {
    this.name = name;
    this.size = size;
    this.style = style;
  }

  public static BFont make(String name, double size, int style) { return new BFont(name, size, style); }

  public static BFont make(String name, double size) { return new BFont(name, size, 0); }

  public static BFont make(BFont font, double size) { return new BFont(font.name, size, font.style); }

  public String getName() { return name; }

  public double getSize() { return size; }

  public boolean isBold() { return (style & BOLD) != 0; }

  /** The line height: the point size (no font metrics without drawing). */
  public double getHeight() { return size; }

  @Override
  public String encodeToString()
  {
    String s = (isBold() ? "bold " : "") + ((style & ITALIC) != 0 ? "italic " : "");
    return s + (size == Math.rint(size) ? String.valueOf((long)size) : String.valueOf(size)) + "pt " + name;
  }

  @Override
  public BObject decodeFromString(String s) throws IOException
  {
    String[] w = s.trim().split("\\s+", 2);
    try
    {
      if (w[0].equals("bold") || w[0].equals("italic"))
      {
        BFont f = (BFont)decodeFromString(w[1]);
        return make(f.name, f.size, f.style | (w[0].equals("bold") ? BOLD : ITALIC));
      }
      return make(w.length > 1 ? w[1] : DEFAULT.name, Double.parseDouble(w[0].replace("pt", "")), 0);
    }
    catch (RuntimeException e) { throw new IOException("Invalid font: " + s); }
  }
}
