/* Stand-in for the broker client's event exception (stubs/broker). */
package cgl.narada.event;

public class NBEventException extends Exception {
  public NBEventException(String message) {
    super(message);
  }
}
