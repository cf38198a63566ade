/* Stand-in for the broker client's consumer (stubs/broker): subscribes its listener to topics. */
package cgl.narada.service.client;

import cgl.narada.matching.Profile;
import cgl.narada.service.ServiceException;

public class EventConsumer {
  private final ClientService clientService;
  final NBEventListener listener;

  EventConsumer(ClientService clientService, NBEventListener listener) {
    this.clientService = clientService;
    this.listener = listener;
  }

  public void subscribeTo(Profile profile) throws ServiceException {
    clientService.subscribe(this, profile.getTopic());
  }

  public void unSubscribe(Profile profile) throws ServiceException {
    clientService.unsubscribe(this, profile.getTopic());
  }
}
