package com.telritec.n4energymanager.util;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;

public final class EnergyVisionColors
{


  private EnergyVisionColors()
  {}

  /**
   * These values go unchanged to BColor.make. Their order sets which colour each index returns.
   */
  private static int[] fire = {
    -8126332,
    -3078703,
    -8257462,
    -907995,
    -4036502,
    -5734524,
    -7497825,
    -2235416,
    -1204460,
    -1058543,
    -3224739,
    -9318051,
    -10759270,
    -10893612,
    -14252654,
    -13500286,
  };

  private static int[] berry = {
    -14489996,
    -7212674,
    -1050117,
    -5315606,
    -8531234,
    -13454653,
    -14252654,
    -15647935,
    -1423339,
    -1204460,
    -1058543,
    -2496733,
    -8814322,
    -15246326,
    -14248944,
    -13050345,
  };


  // You can use any lists of colors that you want here
  private static int len = 0;
  private static int[] colorPack;


  // Positioning ints for addressing the arrays
  public static final int FIRE;
  public static final int BERRY;


  /**
   * Both tables hold 16 entries, so colorPack has 32. Berry fills slots 0 to 15 and fire fills
   * slots 16 to 31.
   */
  static
  {
    // Add the two array lengths together for the total len
    len = fire.length + berry.length;
    colorPack = new int[len];

    int index = 0;

    // Start putting your selections into the list
    // berry comes first because it is lower in the array
    BERRY = index;
    // The copy order fixes BERRY = 0 and FIRE = berry.length = 16. If the copies are reordered,
    // these offsets must change with them.
    System.arraycopy(berry, 0, colorPack, 0, berry.length);

    // Fire has a higher total
    index += berry.length;

    // Use the position vars because they point to the correct values given the spots the values were copied in
    FIRE = index;
    System.arraycopy(fire, 0, colorPack, index, fire.length);

  }


  public static void dump()
  {

    for(int i = 0; i < colorPack.length; i++)
    {
    }
  }

  /**
   * Builds a brush for the incoming int.
   */
  public static BBrush getColorBrush(final int color)
  {
    return BBrush.makeSolid(BColor.make(colorPack[normaliseIndex(color)]));
  }

  /**
   * @return A BColor
   */
  public static BColor getColor(final int color)
  {
    return BColor.make(colorPack[normaliseIndex(color)]);
  }

  /**
   * Wraps the incoming index around the length of the color array.
   */
  private static int normaliseIndex(int number)
  {
    // For an index of at least the length, this returns the index modulo the length; with 32
    // entries, 35 becomes 3. A negative index is returned unchanged and then fails the array
    // access.
    int wraps = 0;

    if(number > colorPack.length - 1)
    {
      wraps = number / colorPack.length;

      return ((number) - (colorPack.length * (wraps)));
    }
    else
    {
      return number;
    }
  }

  public static int getStartIndex(BColorScheme colorScheme) {
    switch(colorScheme.getOrdinal()){
      case BColorScheme.NATURE:
        return EnergyVisionColors.BERRY;
      case BColorScheme.URBAN:
        return EnergyVisionColors.FIRE;
      default:
        // Gives 32 / 2 = 16, which is the same start as FIRE.
        return EnergyVisionColors.colorPack.length / 2;
    }
  }
}
