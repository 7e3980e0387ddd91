/*
 * Stand-in for the TamboUI toolkit, which the registry does not serve: keeps the handlers that see
 * every event, in the order they were added.
 */
package dev.tamboui.toolkit.event;

import dev.tamboui.tui.event.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** The global handlers of an app. */
public final class EventRouter {

    private final List<Function<Event, EventResult>> globalHandlers = new ArrayList<>();

    public void addGlobalHandler(Function<Event, EventResult> handler) {
        globalHandlers.add(handler);
    }

    /** @return handled once a global handler has used the event. */
    public EventResult dispatchGlobal(Event event) {
        for (Function<Event, EventResult> handler : globalHandlers) {
            if (handler.apply(event).isHandled()) {
                return EventResult.HANDLED;
            }
        }
        return EventResult.UNHANDLED;
    }
}
