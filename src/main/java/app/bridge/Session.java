package app.bridge;

/**
 * The session a {@link CallbackTask} belongs to.
 */
public class Session
{
}
