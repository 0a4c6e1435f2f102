// Stand-in of the hosting platform: a business event: its id and its source text.
package kd.bos.bec.model;

public class KDBizEvent {
    private final Object eventId;
    private final String source;

    public KDBizEvent(Object eventId, String source) {
        this.eventId = eventId;
        this.source = source;
    }

    public Object getEventId() {
        return eventId;
    }

    public String getSource() {
        return source;
    }
}
