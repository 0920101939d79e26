/*
 * Base for tasks holding a React Native callback, a session, a retry count and an enabled flag;
 * subclasses parse options and schedule delays.
 */
package app.bridge;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReadableMap;

public abstract class CallbackTask
{
  public Callback callback;
  public Session session;
  public int retryCount;
  public boolean enabled;
  public abstract void applyOptions(ReadableMap options);
  public abstract void scheduleAfter(long delay);
}
