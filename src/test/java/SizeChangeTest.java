import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/**
 * A size change reaches the screen, as the emulator's Resize button makes it (the device
 * display's new size, then the display's size-changed call, which gives the canvas a new buffer);
 * with ORIENT 1 a landscape size shows /noflip on black.
 */
public class SizeChangeTest
{
	@Test
	public void aResizedCanvasIsDrawnAndLandscapeShowsTheNoticeInPortraitOnlyMode() throws Exception
	{
		GameHarness.start();
		GameHarness.toMainMenu (false);
		resize (200, 240);
		GameHarness.waitFor ("the new size", () -> GameView.width == 200 && GameView.height == 240);
		// One column per 24 pixels, plus one: 200 / 24 + 1 = 9.
		assertEquals (200 / 24 + 1, GameMain.startColumn);
		int backdrop = centre ("/back_tile.png");
		// The backdrop's colour at x 2 shows that the resized buffer is what gets drawn.
		GameHarness.waitFor ("the menu's backdrop in the new buffer", () -> pixel (2, 100) == backdrop);

		// ORIENT 1: portrait only
		GameMain.sizeMode = 1;
		resize (240, 200);
		assertTrue (GameMain.wrongOrientation);
		// While the orientation is wrong, the landscape size is not applied.
		assertEquals (200, GameView.width);
		int notice = centre ("/noflip.png");
		GameHarness.waitFor ("the notice in the new buffer", () -> pixel (120, 100) == notice);
		// Outside the notice the screen is black (0).
		assertEquals (0, pixel (2, 2));

		// back to portrait: the notice goes and the size is applied
		resize (176, 220);
		assertFalse (GameMain.wrongOrientation);
		GameHarness.waitFor ("the new size", () -> GameView.width == 176);
	}

	private static void resize (int w, int h)
	{
		((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle (new Rectangle (0, 0, w, h));
		MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
	}

	/** A pixel of what the canvas shows: its buffer, drawn by its paint. */
	private static int pixel (int x, int y)
	{
		Image screen = Image.createImage (GameLib.canvas.getWidth(), GameLib.canvas.getHeight());
		GameLib.canvas.paint (screen.getGraphics());
		int[] rgb = new int[1];
		screen.getRGB (rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte so that colours compare as 0xRRGGBB.
		return rgb[0] & 0xFFFFFF;
	}

	private static int centre (String name) throws Exception
	{
		Image image = Image.createImage (name);
		int[] rgb = new int[1];
		image.getRGB (rgb, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
}
