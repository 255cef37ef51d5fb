/*
 * Tests the chess clock sketch by starting its main inside the test JVM, finding the sketch among
 * the AWT frames, and sending it synthetic key and mouse events. After each event the helpers wait
 * a few sketch frames before the test checks the sketch's fields. All tests share one static
 * sketch and run in name order. Cleanup after each test clears pause, sends 'r' and sets time back
 * to 5. The quit tests instead start a second JVM through this class's main; the child reports
 * "full screen" and "window" on stdout, and the parent presses real keys with Robot.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Drives the sketch started by its own main with AWT events; run under Xvfb. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChessClockTest {
	/**
	 * Set once by start and read by every helper, so each test begins from the state the previous
	 * cleanup left.
	 */
	static Chess_Clock_01 sketch;

	@BeforeClass
	public static void start() {
		Chess_Clock_01.main(new String[0]);
		// main can return before the sketch is attached, so this polls until find returns it; the
		// assignment happens inside the lambda.
		waitFor(() -> (sketch = find()) != null);
	}

	static Chess_Clock_01 find() {
		// Looks only at the direct children of each frame, and returns null until the sketch is
		// among them.
		for (Frame f : Frame.getFrames())
			for (Component c : f.getComponents())
				if (c instanceof Chess_Clock_01) return (Chess_Clock_01) c;
		return null;
	}

	static void waitFor(BooleanSupplier condition) {
		// Polls every 10 ms for up to 20 seconds; past that, assertTrue fails with "timed out".
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	static void frames(int n) {
		// The target is fixed before waiting: with frameCount at 100, frames(2) waits for 102.
		int target = sketch.frameCount + n;
		waitFor(() -> sketch.frameCount >= target);
	}

	static void key(int id, int code, char c, int modifiers) {
		sketch.dispatchEvent(new KeyEvent(sketch, id, System.currentTimeMillis(), modifiers, code, c));
		// Two frames give the sketch's draw loop time to act on the event before any assertion
		// runs.
		frames(2);
	}

	static void release(int code, char c) {
		key(KeyEvent.KEY_RELEASED, code, c, 0);
	}

	static void click(int x, int y) {
		// The pointer is moved before the press so the press lands at x, y; each step is followed
		// by two frames.
		for (int id : new int[] { MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED }) {
			sketch.dispatchEvent(new MouseEvent(sketch, id, System.currentTimeMillis(),
					InputEvent.BUTTON1_MASK, x, y, 1, false, MouseEvent.BUTTON1));
			frames(2);
		}
	}

	static void controlF() {
		// Uses the sketch's own fsControlKey modifier rather than a fixed mask.
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_F, KeyEvent.CHAR_UNDEFINED, Chess_Clock_01.fsControlKey);
	}

	static void arrows(int code, int times) {
		// Each step is a single key release.
		for (int i = 0; i < times; i++) release(code, KeyEvent.CHAR_UNDEFINED);
	}

	@After
	public void clear() {
		sketch.pause = false;
		release(KeyEvent.VK_R, 'r');
		// 'r' keeps the time (j7 checks this), so it is reset directly.
		sketch.time = 5;
	}

	@Test
	public void j1_startShowsTwoStoppedFiveMinuteClocksThenGoesFullScreen() {
		waitFor(sketch::isFullScreen);
		assertEquals(sketch.screen.width, sketch.width);
		assertEquals(sketch.screen.height, sketch.height);
		assertEquals(sketch.width / 4, sketch.c1.x);
		assertEquals(sketch.width * 3 / 4, sketch.c2.x);
		assertEquals(sketch.height / 2, sketch.c1.y);
		assertEquals(sketch.height / 2, sketch.c2.y);
		assertEquals(5, sketch.time);
		assertFalse(sketch.c1.counting || sketch.c2.counting);
		assertTrue(sketch.frameCount >= 5);
	}

	@Test
	public void j2_arrowsStepTheTimeWithinBoundsOnlyWhileStopped() {
		sketch.time = 4;
		// From 4, up goes to 5 and then 10; down goes 10, 5, 4; four more downs stop at 1.
		arrows(KeyEvent.VK_UP, 1);
		assertEquals(5, sketch.time);
		arrows(KeyEvent.VK_UP, 1);
		assertEquals(10, sketch.time);
		arrows(KeyEvent.VK_DOWN, 1);
		assertEquals(5, sketch.time);
		arrows(KeyEvent.VK_DOWN, 1);
		assertEquals(4, sketch.time);
		arrows(KeyEvent.VK_DOWN, 4);
		assertEquals(1, sketch.time);
		sketch.time = 148;
		// 148 up gives 150, the cap; once a clock runs, downs leave 150 unchanged.
		arrows(KeyEvent.VK_UP, 1);
		assertEquals(150, sketch.time);
		click(sketch.c1.x, sketch.c1.y);
		arrows(KeyEvent.VK_DOWN, 2);
		assertEquals(150, sketch.time);
	}

	@Test
	public void j3_clickOnAButtonStartsThatClockAloneAndElsewhereNothing() {
		// The top centre of the sketch and a point width/8 right of c1's centre both miss the
		// buttons.
		click(sketch.width / 2, 5);
		click(sketch.c1.x + sketch.width / 8, sketch.c1.y);
		assertFalse(sketch.c1.counting || sketch.c2.counting);
		click(sketch.c2.x, sketch.c2.y);
		assertTrue(sketch.c2.counting && sketch.c2.white);
		assertFalse(sketch.c1.counting || sketch.c1.white);
	}

	@Test
	public void j4_keyOrClickHandsOverOnlyWhileAClockRuns() {
		// Space does nothing while both clocks are stopped.
		release(KeyEvent.VK_SPACE, ' ');
		assertFalse(sketch.c1.counting || sketch.c2.counting);
		click(sketch.c1.x, sketch.c1.y);
		release(KeyEvent.VK_SPACE, ' ');
		assertTrue(sketch.c2.counting);
		assertFalse(sketch.c1.counting);
		// While a clock runs, a click anywhere hands over.
		click(sketch.width / 2, 5);
		assertTrue(sketch.c1.counting);
		assertFalse(sketch.c2.counting);
	}

	@Test
	public void j5_runningClockCountsSecondsAndTurnsRedPastTheTime() throws Exception {
		click(sketch.c2.x, sketch.c2.y);
		int s2 = sketch.s2;
		Thread.sleep(2500);
		// Allowing 2 or 3 absorbs frame timing around the 2.5 s sleep.
		assertTrue("s2 grew by " + (sketch.s2 - s2), sketch.s2 - s2 >= 2 && sketch.s2 - s2 <= 3);
		assertEquals(0, sketch.s1);
		sketch.time = 1;
		// With time 1 and s2 at 61, the clock is past its time.
		sketch.s2 = 61;
		frames(3);
		Point at = sketch.getLocationOnScreen();
		Robot robot = new Robot();
		// Samples just inside the dial's right edge, w/2 - 1 from its centre, expecting red.
		Color edge = robot.getPixelColor(at.x + sketch.c2.x + (int) sketch.c2.w / 2 - 1, at.y + sketch.c2.y);
		assertTrue(edge.toString(), edge.getRed() > 150 && edge.getGreen() < 80);
		// the tick at the top of the dial, between a third and a half of its radius, is used up
		assertEquals(Color.black, robot.getPixelColor(at.x + sketch.c2.x, at.y + sketch.c2.y - sketch.width * 3 / 25));
	}

	@Test
	public void j5_clockKeepsToTheWallClockWhenFramesComeSlowly() {
		click(sketch.c1.x, sketch.c1.y);
		int start = sketch.millis();
		// At 1.5 fps, 6 s is only about 9 frames, so s1 >= 5 holds only if counting follows millis
		// rather than frames.
		sketch.frameRate(1.5f);
		waitFor(() -> sketch.millis() - start >= 6000);
		sketch.frameRate(60);
		assertTrue("s1 is " + sketch.s1 + " after 6 s", sketch.s1 >= 5);
	}

	@Test
	public void j6_pFreezesBothClocksAndResumingHandsOver() throws Exception {
		click(sketch.c1.x, sketch.c1.y);
		release(KeyEvent.VK_P, 'p');
		assertTrue(sketch.pause);
		int s1 = sketch.s1;
		Thread.sleep(1500);
		assertEquals(s1, sketch.s1);
		release(KeyEvent.VK_P, 'p');
		assertFalse(sketch.pause);
		assertTrue(sketch.c2.counting);
		assertFalse(sketch.c1.counting);
		frames(5);
		// s2 must still be 0 five frames after resuming, so the paused time is not charged.
		assertEquals("time charged for the pause", 0, sketch.s2);
	}

	@Test
	public void j7_rStopsBothClocksAndZeroesThemKeepingTheTime() {
		// Raises time from 5 to 10 so the test can check that 'r' keeps it.
		arrows(KeyEvent.VK_UP, 1);
		click(sketch.c1.x, sketch.c1.y);
		waitFor(() -> sketch.s1 > 0);
		release(KeyEvent.VK_SPACE, ' ');
		waitFor(() -> sketch.s2 > 0);
		release(KeyEvent.VK_R, 'r');
		assertFalse(sketch.c1.counting || sketch.c2.counting);
		assertEquals(0, sketch.s1);
		assertEquals(0, sketch.s2);
		assertEquals(10, sketch.time);
	}

	@Test
	public void j8_controlFTogglesFullScreenAndEscapeLeavesIt() {
		waitFor(sketch::isFullScreen);
		controlF();
		assertFalse(sketch.isFullScreen());
		controlF();
		assertTrue(sketch.isFullScreen());
		// The key char is VK_ESCAPE cast to char.
		release(KeyEvent.VK_ESCAPE, (char) KeyEvent.VK_ESCAPE);
		assertFalse(sketch.isFullScreen());
		frames(5);
		controlF();
		assertTrue(sketch.isFullScreen());
	}

	/**
	 * Output of the latest child process, read line by line by the quit tests.
	 */
	static BufferedReader childOut;

	/** Starts the program in its own JVM, through main below, and waits until it has the keys full screen. */
	static Process child(String... args) throws Exception {
		// Uses the same java binary and classpath, with this class as the main class.
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "ChessClockTest"));
		command.addAll(List.of(args));
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		childOut = new BufferedReader(new InputStreamReader(p.getInputStream()));
		// Merged stderr included, the first line must be exactly "full screen".
		assertEquals("full screen", childOut.readLine());
		return p;
	}

	/** The child process: the program's own main, then it tells when it has the keys full screen and windowed. */
	public static void main(String[] args) {
		start();
		waitFor(() -> sketch.fsFrame.isFocused() && sketch.isFocusOwner());
		System.out.println("full screen");
		if (args.length > 0) {
			// Any argument makes the child send a window-closing event to the full-screen frame
			// instead of waiting for Escape.
			sketch.fsFrame.dispatchEvent(new WindowEvent(sketch.fsFrame, WindowEvent.WINDOW_CLOSING));
		} else {
			waitFor(() -> sketch.frame.isFocused() && sketch.isFocusOwner());
			System.out.println("window");
		}
	}

	static void escape(Robot robot) {
		// Robot sends real key events to the focused window, here the child's.
		robot.keyPress(KeyEvent.VK_ESCAPE);
		robot.keyRelease(KeyEvent.VK_ESCAPE);
	}

	@Test
	public void j8_escapeTwiceFromFullScreenQuits() throws Exception {
		Robot robot = new Robot();
		robot.mouseMove(sketch.width / 2, sketch.height / 2);
		Process p = child();
		escape(robot);
		assertEquals("window", childOut.readLine());
		escape(robot);
		// waitFor returns false if the child is still running after 20 seconds.
		assertTrue(p.waitFor(20, TimeUnit.SECONDS));
	}

	@Test
	public void j8_closingTheFullScreenFrameQuits() throws Exception {
		assertTrue(child("close").waitFor(20, TimeUnit.SECONDS));
	}
}
