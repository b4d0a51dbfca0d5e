package de.dfki.tecs.util;

import de.dfki.tecs.net.Event;

/**
 * Remembers the last backlog events in a ring buffer; an event counts as a duplicate when both
 * UUID and time match a remembered one.
 */
public class DuplicateEventFilter {
    private final Event[] events;
    private int pos;

    public DuplicateEventFilter(int backlog){
        events = new Event[backlog];
        pos=0;
    }

    /**
     * Filter duplicate events by comparing with the last events seen.
     * @return true when event should be ignored
     */
    public boolean drop(Event event) {

        for (Event e : events){
            if (e == null)
                continue;
            if(e.getUUID() == event.getUUID() && e.getTime() == event.getTime()){
                return true;
            }
        }

        // Only new events are stored, overwriting the oldest once full; backlog must be positive
        // or this store throws.
        events[pos] = event;
        pos = (pos+1) % events.length;

        return false;
    }
}
