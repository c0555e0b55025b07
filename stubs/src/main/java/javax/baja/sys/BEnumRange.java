/*
 * Stand-in for the Niagara host: the ordinals and tags an enum may take. A range is either the
 * frozen instances of a BFrozenEnum class or a dynamic list of ordinal/tag pairs.
 */
package javax.baja.sys;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.naming.SlotPath;

public final class BEnumRange
  extends BSimple
{
  public static final BEnumRange DEFAULT = new BEnumRange(null, new int[0], new String[0]);
  public static final BEnumRange NULL = DEFAULT;

  public static final Type TYPE = Sys.loadType(BEnumRange.class);

  @Override
  public Type getType() { return TYPE; }

  private final Class<?> frozenClass;
  private final int[] ordinals;
  private final String[] tags;
  private final Map<Integer, BFrozenEnum> frozenByOrdinal;

  private BEnumRange(Class<?> frozenClass, int[] ordinals, String[] tags)
  {
    this(frozenClass, ordinals, tags, null);
  }

  private BEnumRange(Class<?> frozenClass, int[] ordinals, String[] tags, Map<Integer, BFrozenEnum> frozen)
  {
    this.frozenClass = frozenClass;
    this.ordinals = ordinals;
    this.tags = tags;
    this.frozenByOrdinal = frozen;
  }

  public static BEnumRange make(String[] tags)
  {
    int[] ords = new int[tags.length];
    for (int i = 0; i < ords.length; i++) ords[i] = i;
    return new BEnumRange(null, ords, tags.clone());
  }

  public static BEnumRange make(int[] ordinals, String[] tags)
  {
    if (ordinals.length != tags.length) throw new IllegalArgumentException("ordinals and tags differ in length");
    return new BEnumRange(null, ordinals.clone(), tags.clone());
  }

  /** The range of a frozen enum type. */
  public static BEnumRange make(Type frozenType) { return frozen(frozenType.getJavaClass()); }

  private static final Map<Class<?>, BEnumRange> FROZEN = new ConcurrentHashMap<>();

  static BEnumRange frozen(Class<?> cls)
  {
    BEnumRange r = FROZEN.get(cls);
    if (r != null) return r;
    TreeMap<Integer, BFrozenEnum> byOrdinal = new TreeMap<>();
    TreeMap<Integer, String> tagByOrdinal = new TreeMap<>();
    boolean complete = true;
    for (Field f : cls.getDeclaredFields())
    {
      int m = f.getModifiers();
      if (!Modifier.isStatic(m) || !Modifier.isPublic(m) || f.getType() != cls || f.getName().equals("DEFAULT")) continue;
      try
      {
        BFrozenEnum e = (BFrozenEnum)f.get(null);
        if (e == null) { complete = false; continue; }
        if (!byOrdinal.containsKey(e.getOrdinal()))
        {
          byOrdinal.put(e.getOrdinal(), e);
          tagByOrdinal.put(e.getOrdinal(), f.getName());
        }
      }
      catch (IllegalAccessException e) { complete = false; }
    }
    int[] ords = new int[byOrdinal.size()];
    String[] tags = new String[ords.length];
    int i = 0;
    for (Map.Entry<Integer, String> e : tagByOrdinal.entrySet())
    {
      ords[i] = e.getKey();
      tags[i++] = e.getValue();
    }
    r = new BEnumRange(cls, ords, tags, byOrdinal);
    if (complete) FROZEN.put(cls, r);
    return r;
  }

  public boolean isNull() { return frozenClass == null && ordinals.length == 0; }

  public int[] getOrdinals() { return ordinals.clone(); }

  public boolean isOrdinal(int ordinal) { return indexOf(ordinal) >= 0; }

  public boolean isTag(String tag) { return indexOf(tag) >= 0; }

  public String getTag(int ordinal)
  {
    int i = indexOf(ordinal);
    return i >= 0 ? tags[i] : String.valueOf(ordinal);
  }

  public int tagToOrdinal(String tag)
  {
    int i = indexOf(tag);
    if (i < 0) throw new IllegalArgumentException("Invalid tag: " + tag);
    return ordinals[i];
  }

  /**
   * The stub ignores the context and only unescapes the tag, whereas Niagara can look display tags
   * up in a lexicon for the context's language.
   */
  public String getDisplayTag(int ordinal, Context cx) { return SlotPath.unescape(getTag(ordinal)); }

  public BEnum get(int ordinal) { return get(ordinal, true); }

  /** The enum of this range for an ordinal; an ordinal outside a dynamic range is kept unless strict. */
  public BEnum get(int ordinal, boolean strict)
  {
    if (frozenByOrdinal != null)
    {
      BFrozenEnum e = frozenByOrdinal.get(ordinal);
      if (e == null) throw new IllegalArgumentException("Invalid ordinal " + ordinal + " for " + frozenClass.getSimpleName());
      return e;
    }
    if (strict && !isOrdinal(ordinal) && !isNull()) throw new IllegalArgumentException("Invalid ordinal " + ordinal);
    return BDynamicEnum.make(ordinal, this);
  }

  public BEnum get(String tag)
  {
    int i = indexOf(tag);
    if (i < 0) i = indexOf(SlotPath.escape(tag));
    if (i < 0) throw new IllegalArgumentException("Invalid tag: " + tag);
    return get(ordinals[i], true);
  }

  public Type getFrozenType() { return frozenClass == null ? null : Sys.loadType(frozenClass); }

  private int indexOf(int ordinal)
  {
    for (int i = 0; i < ordinals.length; i++) if (ordinals[i] == ordinal) return i;
    return -1;
  }

  private int indexOf(String tag)
  {
    for (int i = 0; i < tags.length; i++) if (tags[i].equals(tag)) return i;
    return -1;
  }

  /** Encoded as {tag=ordinal,...} or the type spec of a frozen enum. */
  @Override
  public String encodeToString()
  {
    if (frozenClass != null) return Sys.loadType(frozenClass).toString();
    StringBuilder b = new StringBuilder("{");
    for (int i = 0; i < tags.length; i++) b.append(i == 0 ? "" : ",").append(tags[i]).append('=').append(ordinals[i]);
    return b.append('}').toString();
  }

  @Override
  public BObject decodeFromString(String s) throws IOException
  {
    s = s.trim();
    if (!s.startsWith("{")) return make(Sys.getType(s));
    String body = s.substring(1, s.length() - 1).trim();
    if (body.isEmpty()) return DEFAULT;
    String[] parts = body.split(",");
    int[] ords = new int[parts.length];
    String[] t = new String[parts.length];
    try
    {
      for (int i = 0; i < parts.length; i++)
      {
        int eq = parts[i].lastIndexOf('=');
        t[i] = parts[i].substring(0, eq).trim();
        ords[i] = Integer.parseInt(parts[i].substring(eq + 1).trim());
      }
    }
    catch (RuntimeException e) { throw new IOException("Invalid enum range: " + s); }
    return make(ords, t);
  }
}
