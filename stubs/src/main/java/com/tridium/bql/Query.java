/*
 * Stand-in for the Niagara host: the lexer and predicate parser shared by the bql: and neql: schemes.
 * Predicates: <term> (and|or <term>)*, not/! <term>, ( <predicate> ), <operand> <op> <operand> with
 * =, ==, !=, <>, <, <=, >, >=, or a bare name (true/present, as the scheme decides). Operands are names,
 * 'strings' or "strings", numbers, true and false. A comparison with a missing value is false.
 */
package com.tridium.bql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.baja.naming.SyntaxException;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BEnum;
import javax.baja.sys.BNumber;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;

final class Query
{
  /** How a scheme reads a name on a component. */
  interface Values
  {
    BObject value(BComponent c, String name);

    /** A bare name in a predicate. */
    boolean test(BComponent c, String name);
  }

  private static final int WORD = 0, STR = 1, NUM = 2, OP = 3;
  /**
   * Comparisons take only these eight operators, so a predicate such as name like 'Temp*' ends in
   * a SyntaxException in this stub (the word like is read as a bare name, and the rest is left
   * unparsed), whereas Niagara BQL accepts like with wildcard patterns.
   */
  private static final List<String> COMPARE = Arrays.asList("=", "==", "!=", "<>", "<", "<=", ">", ">=");

  private static final class Tok
  {
    final int kind;
    final String text;

    Tok(int kind, String text)
    {
      this.kind = kind;
      this.text = text;
    }
  }

  private final String text;
  private final List<Tok> toks;
  private int pos;

  Query(String text)
  {
    this.text = text;
    this.toks = tokenize(text);
  }

////////////////////////////////////////////////////////////////
// Tokens
////////////////////////////////////////////////////////////////

  private static boolean wordChar(char c) { return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.' || c == ':'; }

  private static List<Tok> tokenize(String s)
  {
    List<Tok> out = new ArrayList<>();
    int i = 0, n = s.length();
    while (i < n)
    {
      char c = s.charAt(i);
      int j = i + 1;
      if (Character.isWhitespace(c)) { i++; continue; }
      if (c == '\'' || c == '"')
      {
        j = s.indexOf(c, i + 1);
        if (j < 0) throw new SyntaxException("Unterminated string in: " + s);
        out.add(new Tok(STR, s.substring(i + 1, j)));
        i = j + 1;
        continue;
      }
      if (Character.isDigit(c) || (c == '-' && j < n && Character.isDigit(s.charAt(j))))
      {
        while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) j++;
        out.add(new Tok(NUM, s.substring(i, j)));
      }
      else if (wordChar(c))
      {
        while (j < n && wordChar(s.charAt(j))) j++;
        out.add(new Tok(WORD, s.substring(i, j)));
      }
      else if (j < n && Arrays.asList("!=", "<>", "<=", ">=", "==").contains(s.substring(i, j + 1)))
      {
        out.add(new Tok(OP, s.substring(i, ++j)));
      }
      else if ("=<>(),!*".indexOf(c) >= 0)
      {
        out.add(new Tok(OP, String.valueOf(c)));
      }
      else throw new SyntaxException("Unexpected '" + c + "' in: " + s);
      i = j;
    }
    return out;
  }

  boolean atEnd() { return pos >= toks.size(); }

  private Tok peek(int ahead) { return pos + ahead < toks.size() ? toks.get(pos + ahead) : null; }

  /** Consumes the keyword (any case) when it is next. */
  boolean keyword(String kw)
  {
    Tok t = peek(0);
    if (t == null || t.kind != WORD || !t.text.equalsIgnoreCase(kw)) return false;
    pos++;
    return true;
  }

  /** Consumes the operator when it is next. */
  boolean op(String op)
  {
    Tok t = peek(0);
    if (t == null || t.kind != OP || !t.text.equals(op)) return false;
    pos++;
    return true;
  }

  void expectKeyword(String kw)
  {
    if (!keyword(kw)) throw error("'" + kw + "' expected");
  }

  /** The next name (path, tag or type spec). */
  String word()
  {
    Tok t = peek(0);
    if (t == null || t.kind != WORD) throw error("name expected");
    pos++;
    return t.text;
  }

  void expectEnd()
  {
    if (!atEnd()) throw error("unexpected '" + peek(0).text + "'");
  }

  SyntaxException error(String msg)
  {
    return new SyntaxException(msg + (atEnd() ? " at end" : " at '" + peek(0).text + "'") + " in: " + text);
  }

////////////////////////////////////////////////////////////////
// Predicates
////////////////////////////////////////////////////////////////

  Predicate<BComponent> predicate(Values v)
  {
    Predicate<BComponent> p = conjunction(v);
    while (keyword("or"))
    {
      Predicate<BComponent> a = p, b = conjunction(v);
      p = c -> a.test(c) || b.test(c);
    }
    return p;
  }

  private Predicate<BComponent> conjunction(Values v)
  {
    Predicate<BComponent> p = term(v);
    while (keyword("and"))
    {
      Predicate<BComponent> a = p, b = term(v);
      p = c -> a.test(c) && b.test(c);
    }
    return p;
  }

  private Predicate<BComponent> term(Values v)
  {
    if (keyword("not") || op("!")) return term(v).negate();
    if (op("("))
    {
      Predicate<BComponent> p = predicate(v);
      if (!op(")")) throw error("')' expected");
      return p;
    }
    Tok t = peek(0), next = peek(1);
    boolean compared = next != null && next.kind == OP && COMPARE.contains(next.text);
    if (t != null && t.kind == WORD && !compared && !literal(t))
    {
      String name = word();
      return c -> v.test(c, name);
    }
    Function<BComponent, Object> a = operand(v);
    Tok cmp = peek(0);
    if (cmp == null || cmp.kind != OP || !COMPARE.contains(cmp.text)) throw error("comparison expected");
    pos++;
    Function<BComponent, Object> b = operand(v);
    return c ->
    {
      Integer r = compare(a.apply(c), b.apply(c));
      if (r == null) return false;
      switch (cmp.text)
      {
        case "!=": case "<>": return r != 0;
        case "<": return r < 0;
        case "<=": return r <= 0;
        case ">": return r > 0;
        case ">=": return r >= 0;
        default: return r == 0;
      }
    };
  }

  private static boolean literal(Tok t) { return t.text.equalsIgnoreCase("true") || t.text.equalsIgnoreCase("false"); }

  private Function<BComponent, Object> operand(Values v)
  {
    Tok t = peek(0);
    if (t == null) throw error("value expected");
    pos++;
    switch (t.kind)
    {
      case STR: return c -> t.text;
      case NUM:
        try
        {
          Double d = Double.valueOf(t.text);
          return c -> d;
        }
        catch (NumberFormatException e)
        {
          throw new SyntaxException("Invalid number '" + t.text + "' in: " + text);
        }
      case WORD:
        if (literal(t))
        {
          Boolean b = Boolean.valueOf(t.text.toLowerCase());
          return c -> b;
        }
        return c -> v.value(c, t.text);
      default:
        pos--;
        throw error("value expected");
    }
  }

////////////////////////////////////////////////////////////////
// Values
////////////////////////////////////////////////////////////////

  /** Orders two values: booleans, then numbers (when one side is numeric), else their text; null when one is missing. */
  static Integer compare(Object a, Object b)
  {
    if (a == null || b == null) return null;
    if (a instanceof BBoolean) a = ((BBoolean)a).getBoolean();
    if (b instanceof BBoolean) b = ((BBoolean)b).getBoolean();
    if (a instanceof Boolean && b instanceof Boolean) return Boolean.compare((Boolean)a, (Boolean)b);
    if (numeric(a) || numeric(b))
    {
      Double x = number(a), y = number(b);
      if (x != null && y != null) return Double.compare(x, y);
    }
    return text(a).compareTo(text(b));
  }

  private static boolean numeric(Object o) { return o instanceof Double || o instanceof BNumber; }

  private static Double number(Object o)
  {
    if (o instanceof Double) return (Double)o;
    if (o instanceof BNumber) return ((BNumber)o).getDouble();
    if (o instanceof BEnum) return (double)((BEnum)o).getOrdinal();
    if (o instanceof String || o instanceof BString)
    {
      try { return Double.valueOf(o.toString().trim()); }
      catch (NumberFormatException e) { return null; }
    }
    return null;
  }

  private static String text(Object o)
  {
    if (o instanceof BEnum) return ((BEnum)o).getTag();
    return o.toString();
  }

  /** The component and its descendants, depth first. */
  static void walk(BComponent c, Consumer<BComponent> f)
  {
    f.accept(c);
    for (BComponent kid : c.getChildComponents()) walk(kid, f);
  }
}
