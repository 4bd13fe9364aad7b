/**
 * Pairs a text string with an Animation; both fields start null.
 */
public final class ResourceRef
{
    String text;
    Animation image;
}
