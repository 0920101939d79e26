/*
 * Holds three mutable identifiers named for their hex values, for example 0x7f0b0002 = 2131427330.
 */
package app.resources;

public abstract class LayoutIds
{
  public static int layout7f0b0002 = 2131427330;
  
  public static int layout7f0b002c = 2131427372;
  
  public static int layout7f0b0038 = 2131427384;

}
