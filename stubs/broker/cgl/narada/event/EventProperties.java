/*
 * Stand-in for the broker client's event properties (stubs/broker): named values kept with an
 * event on the publishing side.
 */
package cgl.narada.event;

import java.util.HashMap;
import java.util.Map;

public class EventProperties {
  private final Map<Object, Object> properties = new HashMap<Object, Object>();

  public void setMutableProperty(Object name, Object value, Object modifier) {
    properties.put(name, value);
  }
}
