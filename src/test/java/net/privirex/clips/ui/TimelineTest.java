/*
 * Checks that pressing and dragging in the Timeline ruler moves the playhead through onSeek even
 * when the press lands on a split, and that the split stays where it was.
 */
package net.privirex.clips.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.privirex.clips.core.EditSpec;

class TimelineTest {

    @Test
    void draggingOnTheRulerScrubsEvenAtACut() {
        Timeline t = new Timeline();
        t.setSize(824, 144);   // 800 px of track: 80 px a second
        EditSpec edit = EditSpec.whole(10);
        edit.splitAt(5);
        t.setClip(10, edit, null, null, 10);
        List<Double> seeks = new ArrayList<>();
        t.onSeek = seeks::add;

        // The track starts 12 px in, so 12 + 400 is the cut at 5 s at 80 px a second, and y = 10
        // lies in the ruler; dragging 80 px left goes back one second, hence the seeks 5.0 and
        // then 4.0.
        int cut = 12 + 400, ruler = 10;
        t.dispatchEvent(mouse(t, MouseEvent.MOUSE_PRESSED, cut, ruler));
        t.dispatchEvent(mouse(t, MouseEvent.MOUSE_DRAGGED, cut - 80, ruler));
        t.dispatchEvent(mouse(t, MouseEvent.MOUSE_RELEASED, cut - 80, ruler));
        assertEquals(5, edit.segments.get(0).end, "the cut stays where it was");
        assertEquals(List.of(5.0, 4.0), seeks);
    }

    private static MouseEvent mouse(Timeline t, int id, int x, int y) {
        return new MouseEvent(t, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false,
                MouseEvent.BUTTON1);
    }
}
