/*
 * Holds mutable int identifiers under the upper half 0x7f13, each named for its hex value and
 * listed in no numeric order.
 */
package app.resources;

public abstract class ThemeIds
{
  /**
   * 0x7f130000 is 2131951616, and adding 0x16a (362) gives 2131951978, the smallest value.
   */
  public static int theme7f13016a = 2131951978;
  
  public static int theme7f1303c5 = 2131952581;
  
  public static int theme7f1303c4 = 2131952580;
  
  public static int theme7f1303cd = 2131952589;
  
  public static int theme7f1302b8 = 2131952312;
  
  public static int theme7f1303c6 = 2131952582;
  
  public static int theme7f1304ba = 2131952826;
  
  public static int theme7f1304a4 = 2131952804;
  
  public static int theme7f130475 = 2131952757;
  
  public static int theme7f1304c4 = 2131952836;
  
  public static int theme7f1304c8 = 2131952840;
  
  public static int theme7f130440 = 2131952704;
  
  public static int theme7f1304e5 = 2131952869;
  
  public static int theme7f130508 = 2131952904;
  
  /**
   * Largest value: 0x510 is 1296, so 2131951616 + 1296 = 2131952912.
   */
  public static int theme7f130510 = 2131952912;
  
  public static int theme7f1304a3 = 2131952803;
  
  public static int theme7f1303ce = 2131952590;
  
  public static int theme7f1304c5 = 2131952837;
  
  public static int theme7f1302b0 = 2131952304;
  
  public static int theme7f1302c6 = 2131952326;
  
  public static int theme7f1304cd = 2131952845;
  
  public static int theme7f1304cc = 2131952844;
  
  public static int theme7f130271 = 2131952241;
  
  public static int theme7f1301ba = 2131952058;
  
  /**
   * Last field: 0x4ac (1196) gives 2131952812.
   */
  public static int theme7f1304ac = 2131952812;

}
