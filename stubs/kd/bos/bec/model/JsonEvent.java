// Stand-in of the hosting platform: a business event whose source is JSON text.
package kd.bos.bec.model;

public class JsonEvent extends KDBizEvent {
    public JsonEvent(Object eventId, String source) {
        super(eventId, source);
    }
}
