/*
 * Starts the program through its main method, finds the frame, applet, pattern label, the two
 * alpha editors and the symmetry checkbox by walking the component tree, and then drives them with
 * spinner values, typed text, clicks and mouse events on the event thread. Each check reads back
 * the pattern's q/r pairs and origin and the editors' fields. Exceptions thrown on the event
 * thread are collected by a default handler and must be absent when each test ends. Each action
 * runs through onEdt, which also drains the queue, so follow-up work has finished before anything
 * is asserted.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the window as main does, then drives it the way a user does, on the event thread.
 */
public class AABitmapsTest
{
	/**
	 * Shared by all tests: filled by the default handler, cleared in start and required to be
	 * empty in close.
	 */
	private static final List<Throwable> errors = new ArrayList<>();

	private JFrame frame;
	private AAEOApplet applet;
	private AAEOLabel pattern;
	private AlphaEOEditor alphaX, alphaY;
	private JCheckBox symmetric;

	@BeforeClass
	public static void catchEventThreadErrors()
	{
		// Without this, an exception on the event thread would only be printed and the test would
		// still pass.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> errors.add(e));
	}

	@Before
	public void start() throws Exception
	{
		errors.clear();
		AAEOApplet.main(new String[0]);
		// Lets the work queued at startup finish, so the window is showing before frames are
		// searched.
		drain();
		// Frames from earlier tests are disposed in close, so normally only the new window is
		// showing here.
		for (Frame f : Frame.getFrames())
			if (f.isShowing()) frame = (JFrame)f;
		applet = (AAEOApplet)frame.getContentPane().getComponent(0);
		pattern = applet.pattern;
		// find returns depth-first in component order, so the first editor found is taken as X and
		// the second as Y.
		List<AlphaEOEditor> editors = find(applet, AlphaEOEditor.class);
		alphaX = editors.get(0);
		alphaY = editors.get(1);
		symmetric = find(applet, JCheckBox.class).get(0);
	}

	@After
	public void close() throws Exception
	{
		// Disposes every frame, including the host frame made by the applet test.
		onEdt(() -> { for (Frame f : Frame.getFrames()) f.dispose(); });
		// Compared against an empty list so that a failure prints the collected exceptions.
		assertEquals("errors on the event thread", new ArrayList<>(), errors);
	}

	@Test
	public void startOpensTheWindowWithTheFirstPatternDrawn()
	{
		assertEquals("AA Bitmaps", frame.getTitle());
		for (AlphaEOEditor editor : find(applet, AlphaEOEditor.class))
		{
			assertEquals(new Point(209, 56), editor.getAlpha());
			assertEquals("2223", editor.levelsTextField.getText());
		}
		assertFalse(symmetric.isSelected());
		assertAlpha(209, 56, 209, 56);
		assertTrue(pattern.getHeight() > 0);
		assertEquals(pattern.getWidth(), pattern.getIcon().getIconWidth());
		assertEquals(pattern.getHeight(), pattern.getIcon().getIconHeight());
	}

	@Test
	public void qSpinnerRedrawsAndClampsR() throws Exception
	{
		onEdt(() -> alphaX.qSpinner.setValue(100));
		// The editor keeps q=100, r=56, but the pattern holds the pair divided by their common
		// factor 4, giving 25/14.
		assertEditor(alphaX, 100, 56, "0301");
		assertAlpha(25, 14, 209, 56);

		onEdt(() -> alphaX.qSpinner.setValue(5));
		// r's spinner maximum becomes q-1, so 56 is clamped to 4, and 5/4 has no common factor to
		// remove.
		assertEditor(alphaX, 5, 4, "0001");
		assertAlpha(5, 4, 209, 56);
	}

	@Test
	public void rSpinnerRedraws() throws Exception
	{
		onEdt(() -> alphaY.rSpinner.setValue(4));
		assertEditor(alphaY, 209, 4, "(51)3");
		assertAlpha(209, 56, 209, 4);
	}

	@Test
	public void levelsTextSetsQAndR() throws Exception
	{
		type(alphaX, "(12)3");
		assertEditor(alphaX, 55, 4, "(12)3");
		assertAlpha(55, 4, 209, 56);

		// r's spinner is bounded by the new q, so it can't climb past it.
		type(alphaX, "3");
		assertEditor(alphaX, 4, 1, "3");
		assertAlpha(4, 1, 209, 56);
	}

	@Test
	public void badLevelsTextTurnsRedAndChangesNothing() throws Exception
	{
		// Past X's maximum of 10000 at the first level, then at the second, then a text that doesn't match.
		for (String text : new String[] {"(20000)", "(99)(99)", "1(2"})
		{
			type(alphaX, text);
			assertEquals(Color.red, alphaX.levelsTextField.getForeground());
			assertEditor(alphaX, 209, 56, text);
			assertAlpha(209, 56, 209, 56);
		}
		// Empty text is ignored.
		type(alphaX, "");
		assertEquals(new Point(209, 56), alphaX.getAlpha());
	}

	@Test
	public void levelsTextAndAlphaAreEachOthersInverse() throws Exception
	{
		int[][] alphas = {{40, 3}, {15, 4}, {209, 56}, {5, 4}, {2, 1}};
		String[] levels = {"(12)01", "23", "2223", "0001", "1"};
		for (int i = 0; i < alphas.length; i++)
		{
			int q = alphas[i][0], r = alphas[i][1];
			// setAlpha fills in the levels text, and typing that text into Y must give back the
			// same q and r.
			onEdt(() -> assertTrue(alphaX.setAlpha(q, r)));
			assertEquals(levels[i], alphaX.levelsTextField.getText());
			type(alphaY, levels[i]);
			assertEquals(new Point(q, r), alphaY.getAlpha());
		}
	}

	@Test
	public void symmetricUsesXForBothAxes() throws Exception
	{
		onEdt(() -> alphaX.setAlpha(15, 4));
		onEdt(() -> symmetric.doClick());
		assertFalse(alphaY.isEnabled());
		assertFalse(alphaY.levelsTextField.isEnabled());
		assertAlpha(15, 4, 15, 4);

		onEdt(() -> alphaX.rSpinner.setValue(2));
		assertAlpha(15, 2, 15, 2);

		onEdt(() -> symmetric.doClick());
		assertTrue(alphaY.isEnabled());
		assertAlpha(15, 2, 209, 56);
	}

	@Test
	public void mousePansThePattern() throws Exception
	{
		// The origin wraps at four times qX: 4*209 = 836.
		int period = 4 * 209;
		mouse(MouseEvent.MOUSE_CLICKED, 10, 20);
		assertOrigin(10, 20);

		Object before = pattern.getIcon();
		mouse(MouseEvent.MOUSE_PRESSED, 50, 50);
		mouse(MouseEvent.MOUSE_DRAGGED, 40, 45);
		assertNotSame(before, pattern.getIcon());
		assertOrigin(10, 20);
		mouse(MouseEvent.MOUSE_RELEASED, 40, 45);
		// The drag from 50,50 to 40,45 moves the origin by the opposite amount, +10,+5, and only
		// on release. While dragging, just the icon is redrawn.
		assertOrigin(20, 25);

		// Rotation 2 with scroll amount 1 moves y by 40, from 25 to 65.
		onEdt(() -> pattern.dispatchEvent(new MouseWheelEvent(pattern, MouseEvent.MOUSE_WHEEL, 0, 0,
				5, 5, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 2)));
		assertOrigin(20, 65);

		mouse(MouseEvent.MOUSE_MOVED, 5, 7);
		// The tooltip is the mouse position plus the origin, minus half the label size, wrapped
		// into one period: 5+20 = 25 and 7+65 = 72.
		assertEquals(Math.floorMod(25 - pattern.w / 2, period) + "," + Math.floorMod(72 - pattern.h / 2, period),
				pattern.getToolTipText());

		// The origin stays within one period, whichever way it moves.
		mouse(MouseEvent.MOUSE_CLICKED, 900, 0);
		// 10+900 = 920 goes past 836, so 836 is subtracted, giving 84.
		assertOrigin(920 - period, 65);
		mouse(MouseEvent.MOUSE_PRESSED, 10, 10);
		mouse(MouseEvent.MOUSE_RELEASED, 200, 100);
		// Dragging by +190,+90 gives 84-190 = -106 and 65-90 = -25, and each is wrapped up by 836.
		assertOrigin(920 - period - 190 + period, 65 - 90 + period);
	}

	@Test
	public void resizeRedrawsAndAnEmptyPatternDrawsNothing() throws Exception
	{
		// A frame only 30 pixels tall leaves the pattern with no rows, which must be drawn without
		// errors.
		onEdt(() -> { frame.setSize(600, 30); frame.validate(); });
		assertTrue(pattern.w > 0);
		assertEquals(0, pattern.h);
		assertEquals(new ArrayList<>(), errors);

		onEdt(() -> { frame.setSize(700, 400); frame.validate(); });
		assertTrue(pattern.getHeight() > 0);
		assertEquals(pattern.getWidth(), pattern.getIcon().getIconWidth());
		assertEquals(pattern.getHeight(), pattern.getIcon().getIconHeight());
	}

	@Test
	public void setAlphaReducesAndRepeatsEveryFourQ() throws Exception
	{
		mouse(MouseEvent.MOUSE_CLICKED, 10, 20);
		// setAlpha also resets the origin set by the click above.
		onEdt(() -> pattern.setAlpha(30, 8, 6, 2));
		assertAlpha(15, 4, 3, 1);
		assertOrigin(0, 0);

		BufferedImage image = (BufferedImage)((ImageIcon)pattern.getIcon()).getImage();
		boolean varies = false;
		for (int y = 0; y + 12 < image.getHeight(); y++)
			for (int x = 0; x + 60 < image.getWidth(); x++)
			{
				// With X at 15/4 and Y at 3/1, the image repeats every 4*15 = 60 pixels across and
				// every 4*3 = 12 down. varies rules out a plain single-colour image.
				assertEquals(image.getRGB(x, y), image.getRGB(x + 60, y));
				assertEquals(image.getRGB(x, y), image.getRGB(x, y + 12));
				varies |= image.getRGB(x, y) != image.getRGB(x + 1, y);
			}
		assertTrue(varies);

		// The two-argument form sets both axes, and 12/8 reduces to 3/2.
		onEdt(() -> pattern.setAlpha(12, 8));
		assertAlpha(3, 2, 3, 2);
	}

	@Test
	public void editorSetAlphaAndListeners() throws Exception
	{
		List<AlphaChangedEvent> heard = new ArrayList<>();
		AlphaListener listener = heard::add;
		alphaY.addAlphaListener(listener);

		onEdt(() -> assertTrue(alphaY.setAlpha(40, 3)));
		assertEditor(alphaY, 40, 3, "(12)01");
		onEdt(() -> {
			// r must be below q and not negative, and q 4001 is refused. A refused call leaves the
			// editor unchanged.
			assertFalse(alphaY.setAlpha(5, 5));
			assertFalse(alphaY.setAlpha(4001, 1));
			assertFalse(alphaY.setAlpha(3, -1));
		});
		assertEditor(alphaY, 40, 3, "(12)01");

		onEdt(() -> alphaY.qSpinner.setValue(41));
		onEdt(() -> alphaY.rSpinner.setValue(2));
		type(alphaY, "23");
		// One event each for the q spinner, the r spinner and the typed text, the last giving
		// 15/4. The setAlpha calls above add none.
		assertEquals(3, heard.size());
		assertEquals(15, heard.get(2).q);
		assertEquals(4, heard.get(2).r);

		alphaY.removeAlphaListener(listener);
		onEdt(() -> alphaY.qSpinner.setValue(20));
		assertEquals(3, heard.size());
	}

	@Test
	public void runsAsAnAppletAndIsDraggedOut() throws Exception
	{
		onEdt(() -> {
			AAEOApplet a = new AAEOApplet();
			Frame host = new Frame();
			host.setUndecorated(true);
			host.setResizable(false);
			host.add(a);
			// The applet here is hosted in an undecorated, fixed-size frame rather than started
			// through main.
			a.init();
			assertEquals(2, find(a, AlphaEOEditor.class).size());
			assertEquals(209, a.pattern.qX);

			// A drag starts only on MOUSE_DRAGGED with shift held.
			assertTrue(a.isAppletDragStart(new MouseEvent(a, MouseEvent.MOUSE_DRAGGED, 0,
					InputEvent.SHIFT_DOWN_MASK, 5, 5, 0, false)));
			assertFalse(a.isAppletDragStart(new MouseEvent(a, MouseEvent.MOUSE_DRAGGED, 0, 0, 5, 5, 0, false)));
			assertFalse(a.isAppletDragStart(new MouseEvent(a, MouseEvent.MOUSE_PRESSED, 0,
					InputEvent.SHIFT_DOWN_MASK, 5, 5, 1, false)));

			Dimension docked = a.getSize();
			// Dragging out gives the host frame a title, decoration and resizing. Restoring brings
			// back the size the applet had while docked.
			a.appletDragStarted();
			assertEquals("AA Bitmaps", host.getTitle());
			assertTrue(host.isResizable());
			assertFalse(host.isUndecorated());
			a.setSize(50, 50);
			a.appletRestored();
			assertEquals(docked, a.getSize());
		});
	}

	private void assertAlpha(int qX, int rX, int qY, int rY)
	{
		// Compares all four values as one string, so a failure shows every one of them.
		assertEquals(qX + "/" + rX + " " + qY + "/" + rY,
				pattern.qX + "/" + pattern.rX + " " + pattern.qY + "/" + pattern.rY);
	}

	private void assertOrigin(int x0, int y0)
	{
		assertEquals(new Point(x0, y0), new Point(pattern.x0, pattern.y0));
	}

	private static void assertEditor(AlphaEOEditor editor, int q, int r, String levels)
	{
		assertEquals(new Point(q, r), editor.getAlpha());
		assertEquals(q, editor.qSpinner.getValue());
		assertEquals(r, editor.rSpinner.getValue());
		// The r spinner's maximum always follows q-1.
		assertEquals(q - 1, ((SpinnerNumberModel)editor.rSpinner.getModel()).getMaximum());
		assertEquals(levels, editor.levelsTextField.getText());
	}

	private void mouse(int id, int x, int y) throws Exception
	{
		// Sends one click-count event with no modifiers straight to the label.
		onEdt(() -> pattern.dispatchEvent(new MouseEvent(pattern, id, 0, 0, x, y, 1, false)));
	}

	private static void type(AlphaEOEditor editor, String text) throws Exception
	{
		onEdt(() -> editor.levelsTextField.setText(text));
	}

	/** Runs on the event thread, then lets what it queued (the levels parse, resizes) run too. */
	private static void onEdt(Runnable run) throws Exception
	{
		try { SwingUtilities.invokeAndWait(run); }
		catch (InvocationTargetException e)
		{
			// Rethrows the real cause, so an assertion failing inside the lambda fails the test
			// with its own message.
			if (e.getCause() instanceof Error) throw (Error)e.getCause();
			throw (Exception)e.getCause();
		}
		drain();
	}

	private static void drain() throws Exception
	{
		// Each empty round trip waits for everything queued before it. Three of them let work that
		// was queued by queued work run too.
		for (int i = 0; i < 3; i++) SwingUtilities.invokeAndWait(() -> {});
	}

	private static <T> List<T> find(Container container, Class<T> type)
	{
		List<T> found = new ArrayList<>();
		for (Component c : container.getComponents())
		{
			if (type.isInstance(c)) found.add(type.cast(c));
			// Recurses into every container, including matches, so nested components are found in
			// depth-first order.
			if (c instanceof Container) found.addAll(find((Container)c, type));
		}
		return found;
	}
}
