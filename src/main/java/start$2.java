/**
 * The second parameter type of start$1's constructor, which is always called with null.
 */
final class start$2 {
}
