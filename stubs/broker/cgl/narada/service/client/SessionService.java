/* Stand-in for the broker client's session factory (stubs/broker). */
package cgl.narada.service.client;

import cgl.narada.service.ServiceException;

public class SessionService {
  public static ClientService getClientService(int entityId) throws ServiceException {
    return new ClientService(entityId);
  }
}
