/*
 * Groups int identifiers as public static fields read through the class name. The class is
 * abstract and declares no methods, so it cannot be instantiated. Each field name ends in its own
 * value written in hexadecimal, and every value here has the upper half 0x7f04. The fields are not
 * final, so they are not compile-time constants: they cannot serve as switch case labels or
 * annotation values, and any code may reassign them at runtime.
 */
package app.resources;

public abstract class AttrIds
{
  /**
   * Worked check: 0x7f040000 is 2130706432 + 262144 = 2130968576, and adding 0x368 (872) gives
   * 2130969448.
   */
  public static int attr7f040368 = 2130969448;
  
  public static int attr7f04036f = 2130969455;
  
  public static int attr7f040386 = 2130969478;
  
  public static int attr7f040394 = 2130969492;
  
  public static int attr7f040398 = 2130969496;
  
  public static int attr7f04039a = 2130969498;
  
  public static int attr7f04039c = 2130969500;
  
  public static int attr7f04039d = 2130969501;
  
  public static int attr7f04039e = 2130969502;
  
  public static int attr7f0403a3 = 2130969507;
  
  public static int attr7f0403a4 = 2130969508;
  
  public static int attr7f0403a6 = 2130969510;
  
  public static int attr7f0403a7 = 2130969511;
  
  public static int attr7f0403aa = 2130969514;
  
  public static int attr7f0403ba = 2130969530;
  
  public static int attr7f0403cb = 2130969547;
  
  public static int attr7f040457 = 2130969687;
  
  public static int attr7f040462 = 2130969698;
  
  public static int attr7f040491 = 2130969745;
  
  public static int attr7f0404a9 = 2130969769;
  
  public static int attr7f0404aa = 2130969770;
  
  public static int attr7f0404ac = 2130969772;
  
  public static int attr7f0404ad = 2130969773;
  
  public static int attr7f0404ae = 2130969774;
  
  public static int attr7f0404af = 2130969775;
  
  public static int attr7f040515 = 2130969877;
  
  /**
   * Fields are not in numeric order. This value, 0x7f04003d (2130968637), is the smallest in the
   * class yet follows larger ones, so code must not rely on position or sorted order.
   */
  public static int attr7f04003d = 2130968637;
  
  public static int attr7f040537 = 2130969911;
  
  public static int attr7f040067 = 2130968679;
  
  /**
   * 0x7f0405c1 (2130970049) is the largest value declared here.
   */
  public static int attr7f0405c1 = 2130970049;
  
  public static int attr7f04008d = 2130968717;
  
  public static int attr7f040090 = 2130968720;
  
  public static int attr7f0400e7 = 2130968807;
  
  public static int attr7f04011e = 2130968862;
  
  public static int attr7f040126 = 2130968870;
  
  public static int attr7f040129 = 2130968873;
  
  public static int attr7f04012b = 2130968875;
  
  public static int attr7f040139 = 2130968889;
  
  public static int attr7f04013b = 2130968891;
  
  public static int attr7f04013c = 2130968892;
  
  public static int attr7f040140 = 2130968896;
  
  public static int attr7f040142 = 2130968898;
  
  public static int attr7f040184 = 2130968964;
  
  public static int attr7f0401d3 = 2130969043;
  
  public static int attr7f0401d4 = 2130969044;
  
  public static int attr7f0401d5 = 2130969045;
  
  public static int attr7f0402a2 = 2130969250;
  
  public static int attr7f0402a3 = 2130969251;
  
  public static int attr7f0402b3 = 2130969267;
  
  public static int attr7f040344 = 2130969412;
  
  public static int attr7f040345 = 2130969413;
  
  public static int attr7f040353 = 2130969427;
  
  public static int attr7f04035b = 2130969435;
  
  public static int attr7f04035e = 2130969438;

}
