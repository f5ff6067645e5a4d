import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Issue job: a size change of the canvas is applied; with ORIENT 1 a landscape size shows /noflip. */
public class SizeChangeTest
{
	@Test
	public void sizeChangeIsAppliedAndLandscapeShowsTheNoticeInPortraitOnlyMode() throws Exception
	{
		GameHarness.start();
		GameHarness.toMainMenu (false);
		GameLib.canvas.sizeChanged (200, 240);
		GameHarness.waitFor ("the new size", () -> GameView.width == 200 && GameView.height == 240);
		assertEquals (200 / 24 + 1, GameMain.startColumn);

		// ORIENT 1: portrait only
		GameMain.sizeMode = 1;
		GameLib.canvas.sizeChanged (240, 200);
		assertTrue (GameMain.resizing);
		assertEquals (200, GameView.width);
		Image screen = Image.createImage (176, 220);
		GameMain.paint (screen.getGraphics());
		int[] centre = new int[1];
		screen.getRGB (centre, 0, 1, 88, 110, 1, 1);
		Image notice = Image.createImage ("/noflip.png");
		int[] expected = new int[1];
		notice.getRGB (expected, 0, 1, notice.getWidth() / 2, notice.getHeight() / 2, 1, 1);
		assertEquals (expected[0] & 0xFFFFFF, centre[0] & 0xFFFFFF);

		// back to portrait: the notice goes and the size is applied
		GameLib.canvas.sizeChanged (176, 220);
		assertFalse (GameMain.resizing);
		GameHarness.waitFor ("the new size", () -> GameView.width == 176);
	}
}
