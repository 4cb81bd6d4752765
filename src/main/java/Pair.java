/**
 * Holds two public, mutable KeyParameters references named first and second.
 */
public final class Pair {
    public KeyParameters first;
    public KeyParameters second;

    public Pair(KeyParameters firstParams, KeyParameters secondParams) {
        this.first = firstParams;
        this.second = secondParams;
    }
}
