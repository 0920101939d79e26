/*
 * Holds mutable int identifiers sharing the upper half 0x7f12, each named for its hex value.
 * Declaration order is not numeric, so the list cannot be treated as sorted.
 */
package app.resources;

public abstract class StyleIds
{
  /**
   * 0x7f120000 is 2131886080, and adding 0x24 (36) gives 2131886116, the smallest value here.
   */
  public static int style7f120024 = 2131886116;
  
  public static int style7f12004f = 2131886159;
  
  public static int style7f120050 = 2131886160;
  
  public static int style7f120051 = 2131886161;
  
  public static int style7f120052 = 2131886162;
  
  public static int style7f12014d = 2131886413;
  
  /**
   * Order breaks here: 0x7f120070 follows 0x7f12014d (2131886413).
   */
  public static int style7f120070 = 2131886192;
  
  public static int style7f12013b = 2131886395;
  
  public static int style7f12013c = 2131886396;
  
  public static int style7f12013d = 2131886397;
  
  public static int style7f120124 = 2131886372;
  
  public static int style7f12013e = 2131886398;
  
  public static int style7f120125 = 2131886373;
  
  public static int style7f120133 = 2131886387;
  
  public static int style7f120140 = 2131886400;
  
  public static int style7f1200ba = 2131886266;
  
  public static int style7f12013a = 2131886394;
  
  public static int style7f1200d5 = 2131886293;
  
  public static int style7f120118 = 2131886360;
  
  public static int style7f120114 = 2131886356;
  
  /**
   * 0x15f (351) gives the largest value, 2131886431.
   */
  public static int style7f12015f = 2131886431;
  
  public static int style7f1200d7 = 2131886295;
  
  public static int style7f120115 = 2131886357;
  
  public static int style7f120116 = 2131886358;
  
  public static int style7f120117 = 2131886359;
  
  public static int style7f12012b = 2131886379;
  
  public static int style7f12012a = 2131886378;
  
  public static int style7f120109 = 2131886345;
  
  public static int style7f12013f = 2131886399;
  
  /**
   * Last field: 2131886080 + 0x119 (281) = 2131886361.
   */
  public static int style7f120119 = 2131886361;

}
