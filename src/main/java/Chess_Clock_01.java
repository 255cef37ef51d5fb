/*
 * Runs a two-player chess clock as a Processing sketch: each frame, draw() advances whichever
 * Clock is counting by whole seconds measured from dif, then redraws both dials with only the
 * seconds left. A side starts when its centre disc is clicked, and a mouse press or key release
 * passes the turn. p pauses, r resets, and the arrow keys set the minutes while both clocks are
 * stopped. The constructor builds an undecorated frame, and full screen waits in a thread until
 * five frames are drawn before the canvas moves into that frame.
 */
import java.awt.Color;
import java.awt.DisplayMode;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import processing.core.PApplet;

public class Chess_Clock_01 extends PApplet {
	/**
	 * s1 and s2 are the seconds used by the left and right side; dif is the millisecond time the
	 * current second started from, or while paused the milliseconds of it already used.
	 */
	int	h,s1,s2,dif;
	/**
	 * Minutes given to each side, 5 at start and kept in 1..150 by the arrow keys.
	 */
	int	time;
	boolean pause;
	Clock c1,c2;
	/**
	 * Toolkit modifier mask for menu shortcuts, compared with event modifiers for the full-screen
	 * shortcut.
	 */
	final static int fsControlKey = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
	int pieSize;

	public void setup() {
		dif = millis();
		size(screen.width,screen.height);
		setFullScreen(true);
		smooth();
		// Built after size(), so their width-based diameter uses the screen width.
		c1 = new Clock(width/4,height/2);
		c2 = new Clock(width*3/4,height/2);
	}

	public void draw() {
		background(0);
		if(pause == true) {
			fill(100,200);
			noStroke();
			rect(0,0,width,height);

		} else {
			// Before either side starts, both start discs and the minute ticks are shown, and a
			// click inside a disc starts that side.
			if(c1.counting == false && c2.counting == false) {
				c1.startButton();
				c2.startButton();
				setTimer();

			}
			if(c2.counting == true) {
				// Only one player's seconds advance, and only when a full second has passed since
				// the last tick; the reference moves on by exactly that second.
				if(millis() - dif >= 1000) {
					s2++;
					dif += 1000;
				}
			} else{
				if(c1.counting == true) {
					if(millis() - dif >= 1000) {
						s1++;
						dif += 1000;
					}
				}
			}
		}
		// Both dials are redrawn every frame, also while paused.
		c1.init(time,s1);
		c2.init(time,s2);
	}

	public void setTimer() {
		// One tick per minute, clockwise from the top, sixty per ring; minutes past 60 and 120
		// also go on rings closer to the centre, so 150 fills the third ring halfway.
		for(int i = 0; i < time; i++) {
			if(time == 3 || time == 5 || time == 25 || time == 60) {
				stroke(120,20,0);
			} else {
				stroke(100);
			}
			noFill();
			if(i % 5 == 0) {
				strokeWeight(2);
			} else {
				strokeWeight(1);
			}
			timerPie(60,i,7,8);
			if(time > 60) {
				stroke(150);
				timerPie(60,constrain(i-60,0,60),8,9);
			}
			if(time > 120) {
				stroke(255);
				timerPie(60,constrain(i-120,0,60),9,10);
			}
		}
	}

	/**
	 * Releasing any key while not paused passes the turn, including the p that resumes.
	 */
	public void keyReleased() {
		if(key == 'r') {
			reset();
		}
		// While paused, dif holds the part of the current second already used; resuming puts it back.
		if(key == 'p' && pause == false) {
			pause = true;
			dif = millis() - dif;
		} else if(key == 'p' && pause == true) {
			pause = false;
			dif = millis() - dif;
		}
		if(pause == false) {
			toggle();
		}
		if(c1.counting == false && c2.counting == false) {
			if(keyCode == UP) {
				// Steps of one up to five minutes and of five above: UP from 4 gives 5, from 5
				// gives 10; DOWN from 10 gives 5, from 5 gives 4.
				if(time < 5) {
					time++;
				} else {
					time += 5;
				}
				if(time >= 150) {
					time = 150;
				}
			}
			if(keyCode == DOWN) {
				if(time <= 5) {
					time--;
				} else {
					time -= 5;
				}
				if(time <= 1) {
					time = 1;
				}
			}
		}
	}

	/**
	 * With neither side counting this does nothing, so presses before a start leave both stopped.
	 */
	public void toggle() {
		if(c1.counting == true) {
			c1.counting = false;
			c2.counting = true;

		} else if(c2.counting == true) {
			c2.counting = false;
			c1.counting = true;

		}
	}

	public void mousePressed() {
		toggle();
	}

	/**
	 * The chosen minutes in time are kept.
	 */
	public void reset() {
		s1 = 0;
		s2 = 0;
		c1.init(time,0);
		c2.init(time,0);
		c1.counting = false;
		c2.counting = false;
		c1.white = false;
		c2.white = false;
	}

	public int h() { // hour in 12-hour format
		int hours;
		if (hour()>12) {
			hours = hour()-12;
		} else {
			hours = hour();
		}
		return hours;
	}
	
	public void timerPie(float total, int index, int innerDiv, int outerDiv) {
		pushMatrix();
		// Index 0 is at the top and indices run clockwise: with total 60, index 15 gives angle
		// PI/2, a tick pointing right. Radius is 0.3 of the width, 360 on a 1200-wide screen, and
		// a tick spans radius/innerDiv to radius/outerDiv.
		float angle = PI-TWO_PI/total*(index);
		translate(width/2,height/2);
		float dx = sin(angle)*(width/2-(width/5));
		float dy = cos(angle)*(width/2-(width/5));
		line(dx/innerDiv, dy/innerDiv, dx/outerDiv, dy/outerDiv);
		popMatrix();
	}

	class Clock {
		int x,y;
		boolean counting;
		boolean white;
		float w;
		int inc;

		Clock(int x,int y) {
			init();
			this.x = x;
			this.y = y;
		}

		public void init(float minutes, int start) {
			// Tick step is a fifteenth of the minutes, kept in 1..60: 5 minutes give 1, 30 give 2,
			// 150 give 10.
			inc = constrain(parseInt(minutes/15),1,60);
			// Ticks start at the used seconds, so the dial shows only time left: with 5 minutes
			// and start 120, ticks cover 120 to 300.
			for(int i = start; i <= minutes*60; i+=inc) {
				pie(minutes*60,i,2,3);
			}
			for(int i = start; i <= minutes*60; i+=60) {
				pie(minutes*60,i,3,4);
			}
			if(white == true) {
				fill(155);
				noStroke();
			} else {
				noFill();
				stroke(155);
				strokeWeight(3);
			}
			// Once the used seconds pass the total, the disc gets a red outline.
			if(start > minutes*60) {
					strokeWeight(3);
					stroke(255,0,0);
			}
			ellipse(x, y, w, w);
		}

		public void pie(float total, int index, int innerDiv, int outerDiv) {
			pushMatrix();
			float angle = PI-TWO_PI/total*(index);
			translate(x,y);
			// While counting, ticks shade from blue at the top toward red: with total 300, index
			// 149 gets red 127.5 plus innerDiv, green 10, blue 127.5.
			if(counting == true) {
				stroke(255/total*(index+1)+innerDiv,20/total*(index+1),(255-255*(index+1)/total));
			} else {
				stroke(100);
			}
			float dx = sin(angle)*(width/2-(width/5));
			float dy = cos(angle)*(width/2-(width/5));
			strokeWeight(1);
			line(dx/innerDiv, dy/innerDiv, dx/outerDiv, dy/outerDiv);
			popMatrix();
		}
		
		public void startButton() {
			pushMatrix();
			fill(155);
			stroke(155);
			ellipse(x,y,w,w);
			popMatrix();
			// The hit test uses the square around the disc; the outer reset() stops both sides
			// before this one counts from a fresh dif.
			if(mousePressed == true) {
				if(mouseX > x-(w/2) && mouseX < x+(w/2) && mouseY > y-(w/2) && mouseY < y+(w/2)) {
					reset();
					counting = true;
					dif = millis();
					white = true;
				}
			}
		}

		private final void init() {
			counting = false;
			white = false;
			// Integer division comes first: width 1920 gives 32.
			w = width/60;
			inc = 1;
		}
	}

	private final static int FULL_SCREEN_WIDTH = 0;
	private final static int FULL_SCREEN_HEIGHT = 0;
	Frame fsFrame;
	GraphicsDevice fsDevice;
	int fsResolutionX;
	int fsResolutionY;
	boolean fsIsInitialized;
	boolean fsBindKeys;

	public boolean isFullScreen() {
		boolean result = false;
		// Full screen means the device's full-screen window is fsFrame itself.
		if (fsDevice.getFullScreenWindow() == fsFrame) {
			result = true;
		}
		return result;
	}

	public boolean isFullScreenAvailable() {
		boolean result = false;
		if (frame != null) {
			result = true;
		}
		return result;
	}

	public boolean setFullScreen( boolean full ) {

		// Before the first frame the switch is left to FSWaitForInitThread and success is reported
		// at once.
		if (frameCount == 0 && full){
			new FSWaitForInitThread().start();
			return true;
		}
		
		if (full == isFullScreen()) {
			return true;
		}

		if (full) {
			if (isFullScreenAvailable()) {
				// switch the full-screen frame on
				fsDevice.setFullScreenWindow(fsFrame);		
				
				// remove the canvas from the window frame
				frame.removeAll();
				// hide old frame
				frame.setVisible(false);
				// keep the window frame sized for the sketch
				frame.setSize(width + frame.insets().left + frame.insets().right,
						height + frame.insets().top + frame.insets().bottom);
				
				// put canvas in fullscreen mode
				fsFrame.add(this);		
				requestFocus();
				// Both values are zero, so only the canvas is centred and the display mode stays.
				setResolution(FULL_SCREEN_WIDTH, FULL_SCREEN_HEIGHT);

				return true;
			}
			else{
				System.err.println("Fullscreen mode not available");
				return false;
			}
		}
		else {
			// remove canvas and frame from full screen mode
			fsFrame.removeAll();
			// The canvas returns to the sketch frame inside its insets before full-screen mode is
			// released.
			frame.add(this);
			setLocation(frame.insets().left, frame.insets().top);
			requestFocus();
			fsDevice.setFullScreenWindow(null);
			fsFrame.setVisible(false);
			frame.setVisible(true);
			
			return true;
		}
		
	}

	public boolean setResolution(int fsResolutionX, int fsResolutionY) {
		        
		// Only positive sizes are stored; zero arguments fall back on earlier stored values.
		if (fsResolutionX>0 && fsResolutionY>0){
			this.fsResolutionX = fsResolutionX;
			this.fsResolutionY = fsResolutionY;
		}
		
		if (!isFullScreen()){
			return false;
		} 
		
		if (this.fsResolutionX<=0 || this.fsResolutionY<=0){
			// restore original size
			setLocation(
					(fsDevice.getDisplayMode().getWidth()-width)/2,
					(fsDevice.getDisplayMode().getHeight()-height)/2);		
			return false;
		}

		DisplayMode[] displayModes;		
		displayModes = fsDevice.getDisplayModes();		
		DisplayMode mode = null;
		// With several matching modes the last one listed wins.
		for (int i=0; i<displayModes.length; ++i){
			if (displayModes[i].getWidth()==this.fsResolutionX && 
					displayModes[i].getHeight()==this.fsResolutionY){
				mode = displayModes[i];				
			}
		}
		if (mode==null) {
			System.err.println("Display mode not supported: "+this.fsResolutionX+'x'+this.fsResolutionY);
			// restore original size
			setLocation(
					(fsDevice.getDisplayMode().getWidth()-width)/2,
					(fsDevice.getDisplayMode().getHeight()-height)/2);		
			return false;
		}
		try{
			fsDevice.setDisplayMode(mode);
			fsFrame.setSize(this.fsResolutionX, this.fsResolutionY);
		}
		catch(Exception e){
			System.err.println("Failed to go to fullScreen mode");
			e.printStackTrace();
			return false;
		}

		// A canvas as large as the screen lands at 0,0.
		setLocation(
				(fsDevice.getDisplayMode().getWidth()-width)/2,
				(fsDevice.getDisplayMode().getHeight()-height)/2);		

		return true;
	}
	
	public void createFullScreenKeyBindings() {
		fsBindKeys = true;
	}

	private final static int fsKeyDown = KeyEvent.KEY_PRESSED;
	private final static int fsKeyUp = KeyEvent.KEY_RELEASED;
	private final static int fsEscapeKey = KeyEvent.VK_ESCAPE;

	public void processKeyEvent(KeyEvent e) {
		// Handling is taken over only once createFullScreenKeyBindings has run, which the
		// constructor does.
		if (!fsBindKeys) {
			super.processKeyEvent(e);
		} else {
			// While full screen, Escape never reaches the usual handling; its release leaves full
			// screen.
			if (e.getKeyCode()==fsEscapeKey) {
				if (isFullScreen()) {
					if (e.getID()==fsKeyUp) 
						setFullScreen(false);
				} else{
					super.processKeyEvent(e);
				}
				return;
			} else {
				// Only key presses can toggle full screen; everything else goes to the usual
				// handling.
				if (e.getID()==fsKeyDown) {
					// control-F, or enter with modifiers 18 on Windows, toggles full screen
					if((e.getKeyCode()==KeyEvent.VK_F)&&(e.getModifiers() == fsControlKey)||
							(this.platform==WINDOWS && e.getKeyCode()==KeyEvent.VK_ENTER)&&(e.getModifiers() == 18)){
						setFullScreen(!isFullScreen());
					}
					else{
						super.processKeyEvent(e);
					}
					return;
				}
				else{
					super.processKeyEvent(e);
					return;
				}
			}
		}
	}

	class FSWindowListener extends WindowAdapter {
		public void windowClosing(WindowEvent e) {
			exit();
		}
	}

	class FSWaitForInitThread extends Thread{
		public void run(){
			// Polls each second until five frames are drawn, so frameCount is nonzero and
			// setFullScreen does the switch; an interrupt ends the wait without switching.
			while(frameCount<5){
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					System.err.println("failed to go to fullscreen mode");
					return;
				}				
			}
			if (!setFullScreen(true)){
				System.err.println("failed to go to fullscreen mode");
			}				
		}
	}
	
    static public void main(String args[]) {
        PApplet.main(new String[] { "Chess_Clock_01" });
    }
    
    // --------------------------- METHODS ---------------------------
    
    private void initialize() {
		// Runs from the constructor, before setup, so the default minutes and fsFrame exist when
		// setup calls setFullScreen.
		time = 5;
		pause = false;
		fsFrame = new Frame();
		fsDevice = 
			fsFrame.getGraphicsConfiguration().getDevice();
		fsFrame.setTitle("FullScreen");
		fsFrame.setUndecorated(true);
		fsFrame.setBackground(Color.black);
		fsFrame.setLayout(null);
		fsFrame.addWindowListener(new FSWindowListener());
		createFullScreenKeyBindings();
		// The frame has no layout and is sized to the current display mode, so the canvas keeps
		// its own size and place.
		fsFrame.setSize( fsDevice.getDisplayMode().getWidth(),
				fsDevice.getDisplayMode().getHeight() );		
    }
    
    // --------------------------- CONSTRUCTOR ---------------------------
    
    public Chess_Clock_01() {
       this.initialize();
    }
 
}
