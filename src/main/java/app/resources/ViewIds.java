/*
 * Holds mutable, non-final int identifiers read statically, each named for its value in
 * hexadecimal under the upper half 0x7f0a. Fields appear in no numeric order. Because they are not
 * constants, they cannot be switch case labels or annotation values, and any code may reassign
 * them.
 */
package app.resources;

public abstract class ViewIds
{
  /**
   * 0x7f0a0000 is 2131361792, and adding 0x196 (406) gives 2131362198.
   */
  public static int view7f0a0196 = 2131362198;
  
  public static int view7f0a0194 = 2131362196;
  
  public static int view7f0a019a = 2131362202;
  
  public static int view7f0a018d = 2131362189;
  
  public static int view7f0a019d = 2131362205;
  
  public static int view7f0a019f = 2131362207;
  
  public static int view7f0a0254 = 2131362388;
  
  public static int view7f0a01a0 = 2131362208;
  
  public static int view7f0a01a1 = 2131362209;
  
  public static int view7f0a0217 = 2131362327;
  
  public static int view7f0a024d = 2131362381;
  
  public static int view7f0a01a4 = 2131362212;
  
  public static int view7f0a0251 = 2131362385;
  
  public static int view7f0a0216 = 2131362326;
  
  public static int view7f0a0250 = 2131362384;
  
  public static int view7f0a019e = 2131362206;
  
  public static int view7f0a024e = 2131362382;
  
  public static int view7f0a0252 = 2131362386;
  
  public static int view7f0a01a3 = 2131362211;
  
  public static int view7f0a01a6 = 2131362214;
  
  public static int view7f0a0253 = 2131362387;
  
  public static int view7f0a01a2 = 2131362210;
  
  public static int view7f0a020b = 2131362315;
  
  public static int view7f0a0255 = 2131362389;
  
  /**
   * 0x26d (621) makes this the largest value, 2131362413.
   */
  public static int view7f0a026d = 2131362413;
  
  /**
   * This field, 0x7f0a0084 (2131361924), is the smallest value and starts a run of lower entries
   * declared out of order.
   */
  public static int view7f0a0084 = 2131361924;
  
  public static int view7f0a009a = 2131361946;
  
  public static int view7f0a0184 = 2131362180;
  
  public static int view7f0a0091 = 2131361937;
  
  public static int view7f0a016b = 2131362155;
  
  public static int view7f0a0166 = 2131362150;
  
  public static int view7f0a008f = 2131361935;
  
  public static int view7f0a0149 = 2131362121;
  
  public static int view7f0a0182 = 2131362178;
  
  public static int view7f0a0181 = 2131362177;
  
  public static int view7f0a0177 = 2131362167;
  
  public static int view7f0a00b4 = 2131361972;
  
  public static int view7f0a0189 = 2131362185;
  
  public static int view7f0a016e = 2131362158;
  
  public static int view7f0a00b3 = 2131361971;
  
  public static int view7f0a0187 = 2131362183;
  
  public static int view7f0a012e = 2131362094;
  
  public static int view7f0a0188 = 2131362184;
  
  public static int view7f0a0167 = 2131362151;
  
  public static int view7f0a017f = 2131362175;
  
  public static int view7f0a0168 = 2131362152;
  
  public static int view7f0a016d = 2131362157;
  
  public static int view7f0a0170 = 2131362160;
  
  public static int view7f0a0186 = 2131362182;
  
  public static int view7f0a0183 = 2131362179;
  
  /**
   * Last field: 2131361792 + 0x18a (394) = 2131362186.
   */
  public static int view7f0a018a = 2131362186;

}
