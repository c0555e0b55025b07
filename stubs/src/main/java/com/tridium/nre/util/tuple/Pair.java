/*
 * Stand-in for the Niagara host: an immutable pair of values.
 */
package com.tridium.nre.util.tuple;

public class Pair<A, B>
{
  private final A first;
  private final B second;

  public Pair(A first, B second)
  {
    this.first = first;
    this.second = second;
  }

  public A getFirst() { return first; }

  public B getSecond() { return second; }

  @Override
  public String toString() { return "(" + first + ", " + second + ")"; }
}
