/*
 * Holds six mutable int identifiers whose field names give each value in hex, for example
 * 0x7f060085 = 2131099781.
 */
package app.resources;

public abstract class BoolIds
{
  public static int bool7f060085 = 2131099781;
  
  public static int bool7f0603f3 = 2131100659;
  
  public static int bool7f060419 = 2131100697;
  
  public static int bool7f060434 = 2131100724;
  
  public static int bool7f060435 = 2131100725;
  
  public static int bool7f060438 = 2131100728;

}
