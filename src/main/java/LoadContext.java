/**
 * Empty class whose constructor takes a GameScreen and stores nothing.
 */
public final class LoadContext {
    public LoadContext(GameScreen ds) {
    }
}
