package update;

/** Exception thrown when interrupting update process.
 */
public class UpdateInterruptException extends Exception {
  private static final long serialVersionUID = 1L;

  public UpdateInterruptException(String message) {
    super(message);
  }
}
