/*
 * Checked exception for failed updates; it carries a message and, if given, the underlying cause.
 */
package update;

/** Exception thrown on update issues */
public class UpdateException extends Exception {
  private static final long serialVersionUID = 1L;

  public UpdateException(String message) {
    super(message);
  }

  public UpdateException(String message, Throwable cause) {
    super(message, cause);
  }
}
