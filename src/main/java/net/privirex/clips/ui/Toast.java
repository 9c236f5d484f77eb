/*
 * Shows a small notification window in the top-right of the usable screen area and fades it out.
 * show reuses one always-on-top, non-focusable window whose content pane paints through
 * paintToast, using the title, body and error flag stored by the latest call. Each call restarts a
 * 30 ms timer that keeps the toast opaque for about 2.6 s and then lowers its opacity by 0.08 per
 * tick until the window hides.
 */
package net.privirex.clips.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.JWindow;
import javax.swing.Timer;

/** Frameless always-on-top corner toast that fades itself out. */
public final class Toast {
    private JWindow window;
    private String title = "", body;
    private boolean error;
    private Timer hide;
    private float alpha;

    public void show(String title, String body, boolean error) {
        // Does nothing in a headless environment, where no window can be shown.
        if (GraphicsEnvironment.isHeadless()) return;
        this.title = title; this.body = body; this.error = error;
        if (window == null) {
            window = new JWindow();
            window.setAlwaysOnTop(true);
            window.setFocusableWindowState(false); // never steals focus
            // A fully transparent window background lets the rounded shape painted by paintToast
            // show without square corners.
            window.setBackground(new Color(0, 0, 0, 0));
            window.setContentPane(new JComponent() {
                @Override protected void paintComponent(Graphics g) {
                    paintToast((Graphics2D) g, getWidth(), getHeight());
                }
            });
        }
        // The window is 72 px tall with a body line and 54 px without one; it sits 24 px in from
        // the right and top of the maximum window bounds, which leave out areas such as taskbars.
        int w = 320, h = body != null && !body.isBlank() ? 72 : 54;
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getMaximumWindowBounds();
        window.setSize(new Dimension(w, h));
        window.setLocation(screen.x + screen.width - w - 24, screen.y + 24);
        alpha = 1f;
        // Exceptions from setOpacity are ignored, so where window translucency isn't supported the
        // toast still appears and simply vanishes at the end of the fade.
        try { window.setOpacity(1f); } catch (Exception ignored) {}
        window.setVisible(true);
        window.repaint();
        // Stopping the previous timer makes a new toast get its full display time rather than
        // being faded by an older timer.
        if (hide != null) hide.stop();
        long shownAt = System.currentTimeMillis();
        hide = new Timer(30, e -> {
            // After the hold, about 13 ticks take alpha from 1 to zero, so the fade lasts roughly
            // 0.4 s.
            if (System.currentTimeMillis() - shownAt > 2600) {
                alpha -= 0.08f;
                if (alpha <= 0f) { window.setVisible(false); ((Timer) e.getSource()).stop(); return; }
                try { window.setOpacity(Math.max(0f, alpha)); } catch (Exception ignored) {}
            }
        });
        hide.start();
    }

    private void paintToast(Graphics2D g, int w, int h) {
        Theme.hq(g);
        g.setColor(new Color(0x111115));
        g.fill(new RoundRectangle2D.Double(0, 0, w, h, 14, 14));
        g.setColor(Theme.BORDER);
        g.draw(new RoundRectangle2D.Double(0.5, 0.5, w - 1, h - 1, 14, 14));
        // The accent stripe is gold for errors and red otherwise.
        g.setColor(error ? Theme.GOLD : Theme.RED);
        g.fill(new RoundRectangle2D.Double(0, 0, 5, h, 4, 4));
        if (Theme.mark != null) g.drawImage(Theme.mark, 16, (h - 26) / 2, 26, 26, null);

        g.setFont(Theme.interBold.deriveFont(14f));
        g.setColor(Theme.TEXT);
        boolean hasBody = body != null && !body.isBlank();
        g.drawString(title, 54, hasBody ? 30 : 32);
        if (hasBody) {
            g.setFont(Theme.inter.deriveFont(12f));
            g.setColor(Theme.DIM);
            String b = body;
            // The body is cut by four characters at a time, with an ellipsis appended, until it
            // fits within w - 70 pixels; strings of four characters or fewer are drawn whole.
            while (g.getFontMetrics().stringWidth(b) > w - 70 && b.length() > 4)
                b = b.substring(0, b.length() - 4) + "…";
            g.drawString(b, 54, 50);
        }
    }
}
