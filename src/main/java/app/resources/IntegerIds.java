/*
 * Holds one mutable identifier, 0x7f100002, which is 2131755010 in decimal.
 */
package app.resources;

public abstract class IntegerIds
{
  public static int integer7f100002 = 2131755010;

}
