package app.printing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.edit.EditEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A tool with a context hands its presses, releases and double clicks to the listeners of the
 * view as edit events, made by its createAction; a tool without one, or a view nobody listens to,
 * fires nothing.
 */
class MouseHandlerEventTest {

    /**
     * A view adapter that records the fired events and reports a fixed mouse position of (40, 25).
     * The test changes listening and button as it goes.
     */
    static class Host extends NullViewAdapter {
        final List<EditEvent> fired = new ArrayList<>();
        boolean listening = true;
        int button = 1;

        @Override
        public boolean wantsUIEvents() {
            return listening;
        }

        @Override
        public void fireUIEvent(EditEvent event) {
            fired.add(event);
        }

        @Override
        public int getMouseButton() {
            return button;
        }

        @Override
        public int getMouseX() {
            return 40;
        }

        @Override
        public int getMouseY() {
            return 25;
        }
    }

    /**
     * A separate subclass, so the test can see that the fired events were made by the tool's own
     * createAction.
     */
    static class OwnEvent extends EditEvent {
        OwnEvent(Object source, EAction action) {
            super(source, action);
        }
    }

    @Test
    void toolFiresEventsOfItsContext() {
        Host host = new Host();
        BaseView view = new BaseView(null, host) {
        };
        OverlayDispatcher dispatcher = new OverlayDispatcher(view);
        EditEvent.EContext context = new EditEvent.EContext();
        MouseHandler tool = new MouseHandler(dispatcher, (short) 0, false, context) {
            @Override
            protected EditEvent createAction(EditEvent.EAction eType) {
                return new OwnEvent(this, eType);
            }
        };

        // With button 3 the press and release come out as right-button events. The double click
        // below uses button 1 and comes out as a left-button one.
        host.button = 3;
        assertTrue(tool.down());
        assertTrue(tool.up());
        host.button = 1;
        assertTrue(tool.dblClk());

        assertEquals(3, host.fired.size());
        assertSame(EditEvent.eActionRBtnDown, host.fired.get(0).m_eAction);
        assertSame(EditEvent.eActionRBtnUp, host.fired.get(1).m_eAction);
        assertSame(EditEvent.eActionLBtnDblClk, host.fired.get(2).m_eAction);
        for (EditEvent event : host.fired) {
            assertTrue(event instanceof OwnEvent);
            assertSame(tool, event.m_source);
            assertSame(context, event.m_eContext);
            assertEquals(40, event.m_x);
            assertEquals(25, event.m_y);
        }

        // no context, or nobody listening: the press is left to the tool
        MouseHandler plain = new MouseHandler(dispatcher, (short) 0, false);
        assertFalse(plain.down());
        host.listening = false;
        // With nobody listening, even the tool with a context fires nothing and down returns
        // false, so the count stays at 3.
        assertFalse(tool.down());
        assertEquals(3, host.fired.size());
    }
}
