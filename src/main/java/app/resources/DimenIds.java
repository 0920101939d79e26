/*
 * Holds mutable, non-final int identifiers that are read statically. Each name's suffix is its
 * value in hexadecimal, and all values share the upper half 0x7f07. Because they are not final,
 * they cannot be used as switch labels or annotation values.
 */
package app.resources;

public abstract class DimenIds
{
  /**
   * Example: 0x7f070000 is 2131165184, and adding 0x1f0 (496) gives 2131165680.
   */
  public static int dimen7f0701f0 = 2131165680;
  
  public static int dimen7f0702a6 = 2131165862;
  
  public static int dimen7f0702ad = 2131165869;
  
  public static int dimen7f0702b0 = 2131165872;
  
  public static int dimen7f070336 = 2131166006;
  
  public static int dimen7f070337 = 2131166007;
  
  public static int dimen7f070338 = 2131166008;
  
  public static int dimen7f07033e = 2131166014;
  
  public static int dimen7f070341 = 2131166017;
  
  /**
   * This field and the nine after it hold consecutive values, 2131166022 through 2131166031, each
   * one greater than the last.
   */
  public static int dimen7f070346 = 2131166022;
  
  public static int dimen7f070347 = 2131166023;
  
  public static int dimen7f070348 = 2131166024;
  
  public static int dimen7f070349 = 2131166025;
  
  public static int dimen7f07034a = 2131166026;
  
  public static int dimen7f07034b = 2131166027;
  
  public static int dimen7f07034c = 2131166028;
  
  public static int dimen7f07034d = 2131166029;
  
  public static int dimen7f07034e = 2131166030;
  
  public static int dimen7f07034f = 2131166031;
  
  public static int dimen7f070354 = 2131166036;
  
  public static int dimen7f070355 = 2131166037;
  
  public static int dimen7f07035b = 2131166043;
  
  public static int dimen7f07035c = 2131166044;
  
  public static int dimen7f07035e = 2131166046;
  
  public static int dimen7f070384 = 2131166084;
  
  public static int dimen7f070385 = 2131166085;
  
  /**
   * From here the declarations alternate between a low run starting at 0x7f070062 (2131165282) and
   * a high run continuing with 0x7f070387, so source order does not follow numeric order.
   */
  public static int dimen7f070062 = 2131165282;
  
  public static int dimen7f070387 = 2131166087;
  
  public static int dimen7f070063 = 2131165283;
  
  public static int dimen7f07038b = 2131166091;
  
  public static int dimen7f070064 = 2131165284;
  
  public static int dimen7f07038c = 2131166092;
  
  public static int dimen7f070065 = 2131165285;
  
  public static int dimen7f07038d = 2131166093;
  
  public static int dimen7f070066 = 2131165286;
  
  public static int dimen7f070399 = 2131166105;
  
  public static int dimen7f07006b = 2131165291;
  
  public static int dimen7f07039a = 2131166106;
  
  public static int dimen7f07006c = 2131165292;
  
  public static int dimen7f07039b = 2131166107;
  
  public static int dimen7f07006e = 2131165294;
  
  public static int dimen7f07039c = 2131166108;
  
  public static int dimen7f070070 = 2131165296;
  
  public static int dimen7f07039d = 2131166109;
  
  public static int dimen7f070073 = 2131165299;
  
  public static int dimen7f0703b2 = 2131166130;
  
  public static int dimen7f07007d = 2131165309;
  
  public static int dimen7f0703b4 = 2131166132;
  
  public static int dimen7f07008c = 2131165324;
  
  public static int dimen7f0703d1 = 2131166161;
  
  public static int dimen7f07008d = 2131165325;
  
  public static int dimen7f0703d2 = 2131166162;
  
  public static int dimen7f070093 = 2131165331;
  
  public static int dimen7f0703d3 = 2131166163;
  
  public static int dimen7f0700db = 2131165403;
  
  public static int dimen7f0703f3 = 2131166195;
  
  public static int dimen7f0700dc = 2131165404;
  
  public static int dimen7f070400 = 2131166208;
  
  public static int dimen7f0700df = 2131165407;
  
  public static int dimen7f07040d = 2131166221;
  
  public static int dimen7f0700e0 = 2131165408;
  
  public static int dimen7f07040e = 2131166222;
  
  public static int dimen7f0700e1 = 2131165409;
  
  public static int dimen7f07040f = 2131166223;
  
  public static int dimen7f0700e4 = 2131165412;
  
  /**
   * 0x7f070410 (2131166224) is the largest value declared here; the smallest is 0x7f070062.
   */
  public static int dimen7f070410 = 2131166224;
  
  /**
   * The alternation ends here, and the remaining fields are low entries only, rising to
   * 0x7f070122.
   */
  public static int dimen7f0700e8 = 2131165416;
  
  public static int dimen7f0700ea = 2131165418;
  
  public static int dimen7f07011d = 2131165469;
  
  public static int dimen7f07011f = 2131165471;
  
  public static int dimen7f070121 = 2131165473;
  
  /**
   * Last field: 0x122 is 290, so the value is 2131165184 + 290 = 2131165474.
   */
  public static int dimen7f070122 = 2131165474;

}
