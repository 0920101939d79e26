// Stand-in for notifee's NotifeeApiModule: with no notification that launched the app, the main
// component is the default one.
package io.invertase.notifee;

public class NotifeeApiModule {
  public static String getMainComponent(String defaultComponent) {
    return defaultComponent;
  }
}
