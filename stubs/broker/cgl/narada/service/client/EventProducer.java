/* Stand-in for the broker client's producer (stubs/broker): publishes events on their topic. */
package cgl.narada.service.client;

import cgl.narada.event.NBEvent;
import cgl.narada.event.NBEventException;
import cgl.narada.service.ServiceException;

public class EventProducer {
  private final ClientService clientService;
  private boolean suppressRedistributionToSource;

  EventProducer(ClientService clientService) {
    this.clientService = clientService;
  }

  /**
   * Empty body here, as in the next two setters: the library applies these settings to the events
   * it generates, but this stub keeps none of them.
   */
  public void generateEventIdentifier(boolean generate) throws ServiceException {
  }

  public void setTemplateId(int templateId) throws ServiceException {
  }

  public void setDisableTimestamp(boolean disable) throws ServiceException {
  }

  public void setSuppressRedistributionToSource(boolean suppress) throws ServiceException {
    suppressRedistributionToSource = suppress;
  }

  public NBEvent generateEvent(int contentType, String topic, byte[] payload)
    throws ServiceException, NBEventException {
    return new NBEvent(topic, payload);
  }

  /** Returns once the event is written to the broker connection. */
  public void publishEvent(NBEvent nbEvent) throws ServiceException, NBEventException {
    clientService.publish(nbEvent.getContentSynopsis(), nbEvent.getContentPayload(),
                          suppressRedistributionToSource);
  }
}
