/*
 * Builds the launcher's undecorated Swing window and exposes methods that any thread may call to
 * show progress or failure. The constructor lays out a close label, logo, title, status line,
 * progress bar, detail line and a hidden row of Retry and Open logs buttons. status, progress,
 * notice, failed and clientFailed each post their widget changes with SwingUtilities.invokeLater.
 * The Retry button reads the onRetry field at click time, so the caller can install the action
 * after construction. FlatBarUI paints the bar as rounded fills instead of the look-and-feel
 * chrome.
 */
package com.welrabex.launcher;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * The launcher's window: a small undecorated dark frame with the icon, a
 * status line, a progress bar, and Retry / Open logs buttons.
 *
 * <p>All state changes (status/progress/notice/failed/clientFailed) are
 * marshalled onto the EDT, so they can be called from any thread.
 */
public final class LauncherFrame extends JFrame {
    /** Window palette. */
    private static final Color COAL = new Color(0x0C0A0B);
    private static final Color PANEL = new Color(0x171315);
    private static final Color LINE = new Color(0x2B2225);
    private static final Color EMBER = new Color(0xE8481C);
    private static final Color AMBER = new Color(0xF5A524);
    private static final Color TEXT_HI = new Color(0xF3EBE2);
    private static final Color MUTED = new Color(0xA39890);

    private final JLabel status = new JLabel("Starting…");
    private final JLabel detail = new JLabel(" ");
    /**
     * The range 0..1000 gives the bar tenths of a percent; progress scales done by 1000 over total
     * to fit it.
     */
    private final JProgressBar bar = new JProgressBar(0, 1000);
    private final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 0));
    /**
     * Defaults to a no-op, so a Retry click before onRetry is called does nothing instead of
     * throwing.
     */
    private Runnable onRetry = () -> {};

    public LauncherFrame() {
        super("Welrabex");
        // With no title bar, the close label and draggable() stand in for the window's own close
        // and move controls.
        setUndecorated(true);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setIconImages(icons());

        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(COAL);
        root.setBorder(BorderFactory.createLineBorder(LINE));

        JPanel top = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 4));
        top.setOpaque(false);
        JLabel close = new JLabel("✕");
        close.setForeground(MUTED);
        close.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        close.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) { System.exit(0); }
        });
        top.add(close);
        root.add(top, BorderLayout.NORTH);

        JPanel center = new JPanel();
        center.setOpaque(false);
        center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));
        center.setBorder(BorderFactory.createEmptyBorder(0, 28, 18, 28));

        // image() throws IllegalStateException when the resource is absent, so a missing logo
        // makes the constructor fail.
        JLabel logo = new JLabel(new ImageIcon(image("icon-128.png").getScaledInstance(96, 96, Image.SCALE_SMOOTH)));
        center.add(centered(logo));
        center.add(Box.createVerticalStrut(8));

        JLabel title = new JLabel("WELRABEX");
        title.setFont(new Font(Font.SERIF, Font.BOLD, 26));
        title.setForeground(TEXT_HI);
        center.add(centered(title));
        center.add(Box.createVerticalStrut(18));

        status.setForeground(TEXT_HI);
        status.setFont(status.getFont().deriveFont(Font.PLAIN, 13f));
        center.add(centered(status));
        center.add(Box.createVerticalStrut(8));

        bar.setUI(new FlatBarUI());
        bar.setBorderPainted(false);
        bar.setBackground(PANEL);
        bar.setForeground(EMBER);
        bar.setPreferredSize(new Dimension(340, 8));
        bar.setMaximumSize(new Dimension(340, 8));
        // Stays indeterminate until the first progress call switches it to a real value.
        bar.setIndeterminate(true);
        center.add(centered(bar));
        center.add(Box.createVerticalStrut(6));

        detail.setForeground(MUTED);
        detail.setFont(detail.getFont().deriveFont(Font.PLAIN, 11f));
        center.add(centered(detail));
        center.add(Box.createVerticalStrut(10));

        buttons.setOpaque(false);
        // The lambda reads the field when clicked; a method reference bound here would keep the
        // initial no-op.
        buttons.add(button("Retry", () -> onRetry.run()));
        buttons.add(button("Open logs", LauncherFrame::openLogs));
        // Hidden until failed() shows the row; status() hides it again.
        buttons.setVisible(false);
        center.add(buttons);

        root.add(center, BorderLayout.CENTER);

        JLabel version = new JLabel("v" + LauncherConfig.VERSION + "  ");
        version.setForeground(LINE.brighter());
        version.setFont(version.getFont().deriveFont(10f));
        version.setHorizontalAlignment(SwingConstants.RIGHT);
        root.add(version, BorderLayout.SOUTH);

        setContentPane(root);
        draggable(root);
        setSize(420, 340);
        setLocationRelativeTo(null);
    }

    /** What the Retry button runs. */
    public void onRetry(Runnable r) {
        // Not posted to the EDT; the field is only read when the button's listener runs.
        this.onRetry = r;
    }

    public void status(String text) {
        // Resets the failed look: normal colour, blank detail, animated bar and hidden buttons,
        // which is the state a Retry starts from.
        SwingUtilities.invokeLater(() -> {
            status.setForeground(TEXT_HI);
            status.setText(text);
            detail.setText(" ");
            bar.setIndeterminate(true);
            buttons.setVisible(false);
        });
    }

    public void progress(String text, long done, long total, double bytesPerSecond) {
        SwingUtilities.invokeLater(() -> {
            // Integer percent, with total of zero or less shown as 0 to avoid dividing by zero;
            // for example done 3,500,000 of 10,000,000 gives 35% and a bar value of 350.
            status.setText(text + " " + (total > 0 ? (done * 100 / total) : 0) + "%");
            detail.setText(String.format("%.1f / %.1f MB  ·  %.1f MB/s", done / 1e6, total / 1e6, bytesPerSecond / 1e6));
            bar.setIndeterminate(false);
            bar.setValue(total > 0 ? (int) (done * 1000 / total) : 0);
        });
    }

    public void notice(String text) {
        // Changes only the detail line, leaving the status text and bar as they are.
        SwingUtilities.invokeLater(() -> detail.setText(text));
    }

    public void failed(String text) {
        SwingUtilities.invokeLater(() -> {
            // Amber status text, a stopped empty bar and the visible buttons together mark the
            // failed state.
            status.setForeground(AMBER);
            status.setText(text);
            detail.setText("Details are in the launcher log.");
            bar.setIndeterminate(false);
            bar.setValue(0);
            buttons.setVisible(true);
        });
    }

    /**
     * The client exited during startup: bring the window back into the
     * failed state and show the client's captured output in a modal dialog.
     */
    public void clientFailed(int exitCode, String output) {
        SwingUtilities.invokeLater(() -> {
            // Shows the window again in case it was hidden while the client ran.
            setVisible(true);
            // failed() queues its own EDT task; it runs while the modal dialog below pumps events.
            failed("The game exited during startup (code " + exitCode + ")");
            JTextArea text = new JTextArea(output, 14, 70);
            text.setEditable(false);
            text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
            // Blocks this EDT task until the user dismisses the dialog.
            JOptionPane.showMessageDialog(this, new JScrollPane(text),
                    "Welrabex didn't start", JOptionPane.ERROR_MESSAGE);
        });
    }

    public static void openLogs() {
        try {
            // Desktop can throw unchecked exceptions where opening folders is unsupported; these
            // are caught with IOException and only logged.
            Desktop.getDesktop().open(LauncherConfig.LOG_DIR.toFile());
        } catch (IOException | RuntimeException e) {
            Log.warn("Couldn't open the logs folder: " + e.getMessage());
        }
    }

    private static JComponent centered(JComponent c) {
        // BoxLayout on the Y axis positions children by alignmentX, so every stacked component
        // needs the same value to line up centred.
        c.setAlignmentX(CENTER_ALIGNMENT);
        return c;
    }

    private static JButton button(String text, Runnable action) {
        JButton b = new JButton(text);
        b.setFocusPainted(false);
        b.setBackground(PANEL);
        b.setForeground(TEXT_HI);
        b.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(LINE), BorderFactory.createEmptyBorder(5, 14, 5, 14)));
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        b.addActionListener(e -> action.run());
        return b;
    }

    private void draggable(JComponent c) {
        // A one-element array lets the two anonymous listeners share the mutable press point.
        Point[] grab = new Point[1];
        c.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) { grab[0] = e.getPoint(); }
        });
        c.addMouseMotionListener(new MouseAdapter() {
            @Override public void mouseDragged(MouseEvent e) {
                Point p = getLocation();
                // Moves the window by the drag's offset from the press point; a press at (50,20)
                // dragged to (60,25) shifts it by (10,5).
                setLocation(p.x + e.getX() - grab[0].x, p.y + e.getY() - grab[0].y);
            }
        });
    }

    private static List<Image> icons() {
        List<Image> list = new ArrayList<>();
        // Each of these sizes must exist under /brand/, or image() throws.
        for (String size : new String[] {"16", "32", "48", "64", "128", "256"}) {
            list.add(image("icon-" + size + ".png"));
        }
        return list;
    }

    private static Image image(String name) {
        try (InputStream in = LauncherFrame.class.getResourceAsStream("/brand/" + name)) {
            // A missing resource yields a null stream, which is turned into an IOException and
            // then rethrown below as IllegalStateException with the path.
            if (in == null) {
                throw new IOException("missing");
            }
            return ImageIO.read(in);
        } catch (IOException e) {
            throw new IllegalStateException("Missing resource /brand/" + name, e);
        }
    }

    /** A flat, rounded progress bar: background track, foreground fill, no chrome. */
    private static final class FlatBarUI extends BasicProgressBarUI {
        @Override
        protected void paintDeterminate(Graphics g, JComponent c) {
            Graphics2D g2 = track(g, c);
            // Fill width follows the fraction complete; a 340-pixel bar at value 350 of 1000 fills
            // 119 pixels.
            int w = (int) (c.getWidth() * progressBar.getPercentComplete());
            g2.setColor(progressBar.getForeground());
            // An arc equal to the height rounds both ends of the fill into half-circles.
            g2.fillRoundRect(0, 0, w, c.getHeight(), c.getHeight(), c.getHeight());
            g2.dispose();
        }

        @Override
        protected void paintIndeterminate(Graphics g, JComponent c) {
            Graphics2D g2 = track(g, c);
            int w = c.getWidth() / 4;
            // A quarter-width segment sweeps left to right; the offset cycles over width plus w
            // and subtracting w starts it fully off the left edge. At 340 pixels, w is 85, so one
            // sweep covers 425 pixels, one pixel per 4 ms.
            int x = (int) ((System.currentTimeMillis() / 4) % (c.getWidth() + w)) - w;
            g2.setColor(progressBar.getForeground());
            g2.fillRoundRect(x, 0, w, c.getHeight(), c.getHeight(), c.getHeight());
            g2.dispose();
        }

        private Graphics2D track(Graphics g, JComponent c) {
            // Works on a copy so the hint, stroke and colour changes don't leak into the caller's
            // Graphics; each painter disposes the copy.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setStroke(new BasicStroke(1f));
            g2.setColor(c.getBackground());
            // Paints the whole track in the background colour before the caller draws the
            // foreground fill over it.
            g2.fillRoundRect(0, 0, c.getWidth(), c.getHeight(), c.getHeight(), c.getHeight());
            return g2;
        }
    }
}
