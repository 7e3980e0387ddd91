/*
 * Stand-in for the TamboUI toolkit, which the registry does not serve: runs an app's frames and
 * routes its events. A key goes to the focused element (its handler, then its own behaviour), then
 * to the global handlers, and a tab or shift-tab left unhandled moves the focus. While a dialog is
 * drawn over the frame, only an element of the topmost dialog can be that focused element. Mouse
 * and paste events go to the global handlers first; a mouse event they leave goes to the topmost
 * element under the pointer that reacts to the mouse.
 */
package dev.tamboui.toolkit.app;

import dev.tamboui.toolkit.element.Element;
import dev.tamboui.toolkit.element.RenderContext;
import dev.tamboui.toolkit.element.StyledElement;
import dev.tamboui.toolkit.elements.ContainerElement;
import dev.tamboui.toolkit.event.EventResult;
import dev.tamboui.toolkit.event.EventRouter;
import dev.tamboui.tui.TuiRunner;
import dev.tamboui.tui.event.Event;
import dev.tamboui.tui.event.KeyEvent;
import dev.tamboui.tui.event.MouseEvent;

import java.util.List;
import java.util.function.Supplier;

/** The running app's frames, focus and events. */
public final class ToolkitRunner {

    private final TuiRunner tuiRunner;

    private final EventRouter eventRouter = new EventRouter();

    private final FocusManager focusManager = new FocusManager();

    /** The elements of the last frame, in drawing order. */
    private List<StyledElement<?>> drawn = List.of();

    ToolkitRunner(TuiRunner tuiRunner) {
        this.tuiRunner = tuiRunner;
    }

    public EventRouter eventRouter() {
        return eventRouter;
    }

    public FocusManager focusManager() {
        return focusManager;
    }

    public TuiRunner tuiRunner() {
        return tuiRunner;
    }

    /** Builds and draws one frame. */
    void draw(Supplier<Element> render) {
        tuiRunner.terminal().draw(frame -> {
            Element root = render.get();
            RenderContext context = new RenderContext(frame, focusManager.focusedId());
            root.render(frame.area(), context);
            drawn = List.copyOf(context.drawn());
            focusManager.frameDrawn(context.focusOrder());
        });
    }

    void dispatch(Event event) {
        if (event instanceof KeyEvent key) {
            dispatchKey(key);
        } else if (eventRouter.dispatchGlobal(event).isUnhandled() && event instanceof MouseEvent mouse) {
            for (StyledElement<?> element : drawn.reversed()) {
                var area = element.renderedArea();
                if (element.hasMouseBehaviour() && area != null && area.contains(mouse.x(), mouse.y())) {
                    element.handleMouse(mouse);
                    return;
                }
            }
        }
    }

    private void dispatchKey(KeyEvent key) {
        String focused = focusManager.focusedId();
        // The topmost dialog and what it holds are drawn last; what lies under it gets no keys.
        int top = 0;
        for (int i = 0; i < drawn.size(); i++) {
            if (drawn.get(i) instanceof ContainerElement container && container.isDialog()) {
                top = i;
            }
        }
        StyledElement<?> target = drawn.subList(top, drawn.size()).reversed().stream()
                .filter(element -> element.isFocusable() && focused != null && focused.equals(element.id()))
                .findFirst()
                .orElse(null);
        if (target != null && target.handleKey(key).isHandled()) {
            return;
        }
        if (eventRouter.dispatchGlobal(key) == EventResult.HANDLED) {
            return;
        }
        if (key.isFocusNext()) {
            focusManager.move(1);
        } else if (key.isFocusPrevious()) {
            focusManager.move(-1);
        }
    }
}
