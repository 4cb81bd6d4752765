/**
 * Thrown when no input is available.
 */
public final class EmptyInputException extends Exception {
  public Expandable source;

  public EmptyInputException(Expandable source) {
    // Carries the Expandable that had no input.
    super("Empty input!");
    this.source = source;
  }
}
