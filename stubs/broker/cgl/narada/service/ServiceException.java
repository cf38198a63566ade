/* Stand-in for the broker client's service exception (stubs/broker). */
package cgl.narada.service;

public class ServiceException extends Exception {
  public ServiceException(String message) {
    super(message);
  }
}
