/**
 * Marker for anything a cipher is initialised with: a key, or a key with its parts.
 */
public interface KeyParameters {
}
