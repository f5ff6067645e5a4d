import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Owns the game thread and the shared input and property state. Key events arrive on the UI thread
 * and are applied one per frame on the game thread.
 */
public final class GameLib extends MIDlet implements Runnable
{
	public static boolean leftPressed;
	public static boolean rightPressed;
	public static boolean upPressed;
	public static boolean firePressed;
	public static boolean downPressed;
	public static boolean leftSoftPressed;
	public static boolean rightSoftPressed;
	public static boolean running;
	public static int leftSoftKey = -6;
	private static int leftSoftKeyAlt = 0;
	public static int rightSoftKey = -7;
	private static int rightSoftKeyAlt = 0;
	private static int reserved = 0;
	/**
	 * Frame period target in ms; the loop adapts it but never lets it drop below 30.
	 */
	private static int frameDelayMs = 30;
	/**
	 * Queue of up to 32 key events, each {keyCode, pressed ? 1 : 0}.
	 */
	private static int[][] keyQueue = new int[32][2];
	/**
	 * Head and tail are both -1 when the queue is empty.
	 */
	private static int keyQueueHead = -1;
	private static int keyQueueTail = -1;
	public static boolean paused;
	public static GameLib instance;
	public static Thread gameThread;
	public static GameView canvas;
	public static long lastFrameTime;
	private static long elapsedTime;
	private static long sleepTime;
	public static Random random;
	/**
	 * Not read by the code shown.
	 */
	private static int idleLimit = 3500;
	private static long updateDuration = System.currentTimeMillis();
	private static int renderCounter = 0;
	/**
	 * Number of extra updates between renders; 0 renders every update, 2 renders every third.
	 */
	private static int renderInterval = 0;
	private static Hashtable properties = new Hashtable();
	private static boolean utfFormat;

	public GameLib ()
	{
		instance = this;
		random = new Random();
		random.setSeed (System.currentTimeMillis());
		canvas = new GameView();
		// The thread starts before startApp, so run() first waits until the app is running and a
		// displayable is current.
		gameThread =  new Thread (this);
		gameThread.start();
	}

	protected final void startApp ()
	{
		// The display is made current before running is set, so the game thread, which waits on
		// both, never asks for the display while this call is still creating it.
		Display.getDisplay (instance).setCurrent (canvas);
		running = true;
		canvas.showNotify();
	}

	protected final void pauseApp()
	{
		canvas.hideNotify();
	}

	protected final void destroyApp (boolean unconditional)
	{
		GameMain.stopSound();
		running = false;
		return;
	}

	public static final void collectGarbage()
	{
		System.gc();
		try
		{
			Thread.sleep (200L);
		}
		catch (InterruptedException ie)
		{
		}
	}

	/**
	* The main loop of the game.
	*/
	public final void run()
	{
		try
		{
			while (running == false || Display.getDisplay (instance).getCurrent() == null)
			{
				Thread.yield();
			}

			try
			{
				Thread.sleep (500L);
			}
			catch (InterruptedException ie)
			{
			}

			// Keeps rendering until the canvas has a Graphics context, since every later step
			// draws through it.
			while (canvas.graphics == null)
			{
				canvas.renderFrame();
			}

			canvas.graphics.setColor (0xFFFFFF);
			// Clears a fixed 500x500 area before the real screen size is read.
			canvas.graphics.setClip (0, 0, 500, 500);
			canvas.graphics.fillRect (0, 0, 500, 500);
			canvas.renderFrame();
			GameView.width = canvas.getWidth();
			GameView.height = canvas.getHeight();

			try
			{
				String baseName = "res";
				properties.clear();
				InputStream in;

				// A ".txt" resource is read as CR LF terminated byte lines; the fallback ".dat" is
				// read as writeUTF records.
				if ((in = openResource (baseName + ".txt")) == null)
				{
					in = openResource (baseName + ".dat");
					utfFormat = true;
				}

				DataInputStream dataIn = new DataInputStream (in);

				try
				{
					String line;

					// lines have the form "key: value"
					while ((line = readLine (dataIn, utfFormat)) != null)
					{
						int eqPos;

						if ((eqPos = line.indexOf (':')) > -1)
						{
							String key = line.substring (0, eqPos);
							// Skips the colon and the one character after it, so "FM: 1" stores
							// "1". A line ending right after the colon stores "".
							String value = line.substring (Math.min (eqPos + 2, line.length()), line.length());
							properties.put (key, value);
						}
					}
				}
				catch (EOFException eofException)
				{
				}
				finally
				{
					dataIn.close();
				}

				collectGarbage();
			}
			catch (Exception e)
			{
			}

			// getProperty returns the key itself when missing, so a missing FM never equals "1".
			if (getProperty ("FM").equals ("1"))
			{
				canvas.enableFullScreen();
			}

			try
			{
				// Both states start at -1 so the first setScreen(10) below always runs.
				GameMain.returnState = -1;
				GameMain.screenState = -1;

				try
				{
					GameMain.bgColor = getIntProperty ("ProvColor", 0xFFFFFF);

					if ((GameMain.splashImage = loadImage ("/prov")) != null)
					{
						GameMain.setScreen (10);
						canvas.renderFrame();
						Thread.sleep (1500);
					}
				}
				catch (Exception e)
				{
				}

				try
				{
					GameMain.bgColor = getIntProperty ("ProvColor2", 0xFFFFFF);

					if ((GameMain.splashImage = loadImage ("/prov2")) != null)
					{
						// The first splash may already have switched to screen 10; switching again
						// is skipped.
						if (GameMain.screenState != 10)
						{
							GameMain.setScreen (10);
						}

						canvas.renderFrame();
						Thread.sleep (1500);
					}
				}
				catch (Exception e)
				{
				}

				try
				{
					GameMain.bgColor = 0xFFFFFF;
					GameMain.splashImage = null;
					collectGarbage();
					GameMain.loadPage (10, "logo");

					// Falls back to a small logo image when the "logo" page gave no clip.
					if (GameMain.clipTable[10] == null)
					{
						GameMain.splashImage = loadImage ("/logo_small");

						if (GameMain.screenState != 10)
						{
							GameMain.setScreen (10);
						}

						canvas.renderFrame();
						Thread.sleep (1500);
						GameMain.setScreen (0);
					}
					else if (GameMain.screenState != 10)
					{
						GameMain.setScreen (10);
					}
				}
				catch (Exception e)
				{
				}
			}
			catch (Exception e)
			{
			}

			// Size is read again because full screen mode may have changed it.
			GameView.width = canvas.getWidth();
			GameView.height = canvas.getHeight();
			// Must come after any full screen switch but before setupCommands, which replaces both
			// soft key codes with its own.
			leftSoftKey = getIntProperty ("LSK1", -6);
			leftSoftKeyAlt = getIntProperty ("LSK2", 0);
			rightSoftKey = getIntProperty ("RSK1", -7);
			rightSoftKeyAlt = getIntProperty ("RSK2", 0);

			if (getProperty ("CMDLR").equals ("TRUE"))
			{
				canvas.setupCommands();
			}

			if (getProperty ("INV_CMDLR").equals ("TRUE"))
			{
				GameView.invertSoftKeys = true;
			}

			renderInterval = getIntProperty ("MAXRDR", 0);
			HighScores.submitUrl = getProperty ("URLH");
			getIntProperty ("ESW", -1);

			downPressed = false;
			firePressed = false;
			upPressed = false;
			GameMain.sizeMode = getIntProperty ("ORIENT", 0);

			// In size mode 1 a landscape screen flags the wrong orientation.
			if (GameMain.sizeMode == 1 && GameView.width > GameView.height)
			{
				GameMain.wrongOrientation = true;
			}

			GameMain.pendingHeight = -1;
			GameMain.pendingWidth = -1;
			GameMain.curWidth = GameView.width;
			GameMain.curHeight = GameView.height;

			collectGarbage();
			lastFrameTime = System.currentTimeMillis();

			while (running)
			{
				if (paused)
				{
					Thread.yield();
				}
				else
				{
					int i;
					boolean keyPressedState;

					if (keyQueueHead >= 0)
					{
						// Handles only the queue head this frame, so a burst of key events is
						// spread over several frames. The queue is shared with the UI thread,
						// which fills it under the same lock.
						synchronized (GameLib.class)
						{
							keyPressedState = (keyQueue[keyQueueHead][1] != 0);
							i = keyQueue[keyQueueHead][0];
						}
						int altKey;

						// Soft keys are checked first, so a soft key code also mapped to a game
						// action never moves the player.
						if (i != leftSoftKey && i != leftSoftKeyAlt)
						{
							if (i != rightSoftKey && i != rightSoftKeyAlt)
							{
								altKey = 0;

								try
								{
									// getGameAction can throw for codes with no mapping; altKey
									// then stays 0 and matches no action.
									altKey = canvas.getGameAction (i);
								}
								catch (Throwable e)
								{
								}

								if (i == Canvas.KEY_NUM2)
								{
									upPressed = keyPressedState;
								}
								else if (i == Canvas.KEY_NUM4)
								{
									leftPressed = keyPressedState;
								}
								else if (i == Canvas.KEY_NUM6)
								{
									rightPressed = keyPressedState;
								}
								// the 0 key is ignored
								else if (i != Canvas.KEY_NUM0)
								{
									if (i == Canvas.KEY_NUM8)
									{
										downPressed = keyPressedState;
									}
									else if (i != Canvas.KEY_NUM5 && i != 0)
									{
										// These digits, star and pound are ignored rather than
										// falling through to their game action.
										if (i == Canvas.KEY_NUM3 || i == Canvas.KEY_NUM1 || i == Canvas.KEY_NUM7 || i == Canvas.KEY_NUM9 || i == Canvas.KEY_STAR || i == Canvas.KEY_POUND)
										{
											// these keys are not mapped
										}
										else
										{
											if (altKey == Canvas.UP)
											{
												upPressed = keyPressedState;
											}
											else if (altKey == Canvas.LEFT)
											{
												leftPressed = keyPressedState;
											}
											else if (altKey == Canvas.RIGHT)
											{
												rightPressed = keyPressedState;
											}
											else if (altKey == Canvas.DOWN)
											{
												downPressed = keyPressedState;
											}
											else if (altKey == Canvas.FIRE)
											{
												firePressed = keyPressedState;
											}
										}
									}
									else
									{
										// Reached for KEY_NUM5 and key code 0, both of which mean
										// fire.
										firePressed = keyPressedState;
									}
								}
							}
							else
							{
								rightSoftPressed = keyPressedState;
							}
						}
						else
						{
							leftSoftPressed = keyPressedState;
						}

						// Once the head passes the tail the queue is reset to empty, so slots are
						// reused from index 0.
						synchronized (GameLib.class)
						{
							if (++keyQueueHead > keyQueueTail)
							{
								keyQueueHead = keyQueueTail = -1;
							}
						}
					}

					updateDuration = System.currentTimeMillis();
					GameMain.updateGame();
					updateDuration = System.currentTimeMillis() - updateDuration;

					// Screen 10 renders on every update whatever the render interval.
					if (++renderCounter > renderInterval)
					{
						canvas.renderFrame();
						renderCounter = 0;
					}
					else if (GameMain.screenState == 10)
					{
						canvas.renderFrame();
					}

					elapsedTime = System.currentTimeMillis() - lastFrameTime;

					// adapt the frame delay to the time left over in each frame
					if ((sleepTime = frameDelayMs - elapsedTime) > 0L)
					{
						try
						{
							Thread.sleep (sleepTime);
						}
						catch (Exception e)
						{
						}

						if (sleepTime < 20L)
						{
							frameDelayMs++;
						}
						else if (--frameDelayMs < 30)
						{
							frameDelayMs = 30;
						}
					}
					else
					{
						Thread.yield();
					}

					lastFrameTime = System.currentTimeMillis();
				}
			}
		}
		catch (Throwable e)
		{
		}

		// Any exception leaving the loop also ends the MIDlet.
		gameThread = null;
		destroyApp (true);
		notifyDestroyed();
	}

	public static final InputStream openResource (String resName)
	{
		return instance.getClass().getResourceAsStream (resName);
	}

	/**
	 * Tries name + ".png" then name + ".jpg". Returns null if both fail.
	 */
	public static final Image loadImage (String resName)
	{
		Image image = null;

		try
		{
			image = Image.createImage (resName + ".png");
		}
		catch (Throwable e)
		{
			try
			{
				image = Image.createImage (resName + ".jpg");
			}
			catch (Throwable innerE)
			{
			}
		}

		return image;
	}

	/**
	 * Empties the key queue and clears every held key flag.
	 */
	public static final synchronized void resetKeys()
	{
		keyQueueTail = -1;
		keyQueueHead = -1;
		rightSoftPressed = false;
		leftSoftPressed = false;
		downPressed = false;
		firePressed = false;
		upPressed = false;
		rightPressed = false;
		leftPressed = false;
	}

	/**
	 * Called from the UI thread, under the lock the game thread takes the head with. When full,
	 * the last slot is overwritten, so the newest event replaces the 32nd.
	 */
	public static final synchronized void queueKeyEvent (int keyCode, boolean pressed)
	{
		if (keyQueueTail < 0)
		{
			keyQueueHead = 0;
		}

		if (keyQueueTail < 31)
		{
			++keyQueueTail;
		}

		keyQueue[keyQueueTail][0] = keyCode;
		keyQueue[keyQueueTail][1] = pressed ? 1 : 0;
	}

	/**
	 * Bytes are cast to char one by one, so only single-byte text is read correctly. On end of
	 * stream a partial line is still returned.
	 */
	private static String readLine (DataInputStream in, boolean wideChars) throws IOException
	{
		if (wideChars)
		{
			return in.readUTF();
		}
		else
		{
			StringBuffer lineBuf = new StringBuffer();

			try
			{
				byte b1;

				while ((b1 = in.readByte()) != '\r')
				{
					lineBuf.append ((char) b1);
				}

				// Drops the byte after CR, which is taken to be LF.
				in.readByte();
			}
			catch (Exception e)
			{
			}

			// An empty line is returned as null, which ends reading at the first blank line.
			return (lineBuf.length() > 0) ? lineBuf.toString() : null;
		}
	}

	/**
	* Get a string setting from the loaded resource properties
	*
	* @param name  property key
	* @return The value, or the name if the value can't be found
	*/
	public static final String getProperty (String name)
	{
		String result;

		if ((result = (String) properties.get (name)) == null)
		{
			System.out.println ("Property not found: " + name);
			// The key is returned rather than null, so callers can call equals on the result
			// without a null check.
			return name;
		}
		else
		{
			return result;
		}
	}

	/**
	 * Returns the default when the key is missing or the value is not an integer.
	 */
	public static final int getIntProperty (String name, int defaultValue)
	{
		String prop = (String) properties.get (name);
		int intValue = defaultValue;

		if (prop != null)
		{
			try
			{
				intValue = Integer.parseInt (prop);
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			System.out.println ("Property not found: " + name);
		}

		return intValue;
	}

	/**
	* Split a | separated string into pieces
	*
	* @param str input string
	* @param delimiter not used; the separator is always '|'
	* @return array of strings
	*/
	public static final String[] split (String str, char delimiter)
	{
		int pieceCount = 1;

		for (int i = 0; i < str.length(); i++)
		{
			if (str.charAt (i) == '|')
			{
				++pieceCount;
			}
		}

		String[] result = new String[pieceCount];

		while (--pieceCount > 0)
		{
			// Takes pieces from the end. For example, "a|b|" gives {"a", "b", ""}.
			result[pieceCount] = str.substring (str.lastIndexOf ('|') + 1);
			str = str.substring (0, str.lastIndexOf ('|'));
		}

		result[0] = str;
		return result;
	}

	/**
	* Value of a digit character: 0-9 for digits, 10 and up for letters,
	* 0 for anything else.
	*
	* @param value  character
	* @return digit value
	*/
	private static int hexDigit (int value)
	{
		return ((value >= '0') && (value <= '9')) ? (value - '0') : (((value >= 'A') && (value <= 'Z')) ? ((value - 'A') + 10) : (((value >= 'a') && (value <= 'z')) ? ((value - 'a') + 10) : 0));
	}

	/**
	* Converts a hex string into a byte array prefixed with its two byte
	* length. Each data byte is XORed with 0xFC.
	*
	* @param hexStr        hex string
	* @param offset        not used
	* @param nullTerminate not used
	* @return The byte array
	*/
	public static byte[] hexToBytes (String hexStr, int offset, boolean nullTerminate)
	{
		// An odd trailing character makes charAt(i + 1) throw.
		int length = hexStr.length() >> 1;
		byte[] result = new byte[length + 2];
		// Length goes out as two bytes, high byte first. For example, 300 data bytes gives 0x01,
		// 0x2C.
		result[0] = ((byte)    ((length >> 8) & 0x00FF));
		result[1] = ((byte)(length & 0x00FF));
		int j = 2;

		for (int i = 0; i < hexStr.length();)
		{
			result[j] =
				((byte) ((((hexDigit (hexStr.charAt (i)) << 4) & 0xF0) | (hexDigit (hexStr.charAt (i + 1)) & 0x0F)) ^ 0xFC));
			i += 2;
			++j;
		}

		return result;
	}
}
