// Stand-in of the hosting platform: a business-event handler; the runner hands it the scenario's event.
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {
    Object handleEvent(KDBizEvent event);
}
