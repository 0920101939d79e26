/*
 * Holds ten mutable int identifiers declared in ascending order, each named for its value in hex.
 */
package app.resources;

public abstract class DrawableIds
{
  /**
   * 0x7f080000 is 2131230720, and adding 0xae (174) gives 2131230894.
   */
  public static int drawable7f0800ae = 2131230894;
  
  public static int drawable7f08012d = 2131231021;
  
  public static int drawable7f08012f = 2131231023;
  
  public static int drawable7f080183 = 2131231107;
  
  public static int drawable7f080184 = 2131231108;
  
  public static int drawable7f080185 = 2131231109;
  
  public static int drawable7f08018e = 2131231118;
  
  public static int drawable7f080191 = 2131231121;
  
  public static int drawable7f080197 = 2131231127;
  
  public static int drawable7f0801a7 = 2131231143;

}
