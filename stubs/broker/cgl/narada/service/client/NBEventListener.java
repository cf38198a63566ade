/* Stand-in for the broker client's listener (stubs/broker): called once per received event. */
package cgl.narada.service.client;

import cgl.narada.event.NBEvent;

public interface NBEventListener {
  void onEvent(NBEvent nbEvent);
}
