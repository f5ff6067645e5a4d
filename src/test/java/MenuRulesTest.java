import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menus and text screens rest on: res.txt, split, the fonts and menu scrolling. */
public class MenuRulesTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		GameHarness.start();
	}

	@Test
	public void resTxtValuesStartAfterColonAndSpaceAndKeepInnerLineBreaks()
	{
		assertEquals ("1", GameLib.getProperty ("FM"));
		// An empty value stays empty; it is not replaced by the key's name.
		assertEquals ("", GameLib.getProperty ("JWK"));
		assertEquals ("http://localhost:8080/scores?table=", GameLib.getProperty ("URLH"));
		assertTrue (GameLib.getProperty ("GAME1_INTRO").indexOf ('\n') > 0);
		// a missing key answers with its own name, a missing number with the default
		assertEquals ("NOSUCHKEY", GameLib.getProperty ("NOSUCHKEY"));
		assertEquals (7, GameLib.getIntProperty ("NOSUCHKEY", 7));
		assertEquals (-1, GameLib.getIntProperty ("GAME1", -1));
	}

	@Test
	public void splitCutsAtEveryBarKeepingEmptyPieces()
	{
		assertArrayEquals (new String[] { "a", "b", "" }, GameLib.split ("a|b|", '|'));
		assertArrayEquals (new String[] { "", "x" }, GameLib.split ("|x", ','));
		assertArrayEquals (new String[] { "one" }, GameLib.split ("one", '|'));
	}

	@Test
	public void fontWidthsAddUpAndWrappingBreaksAtWidthAndLineBreaks()
	{
		BitmapFont f = GameMain.menuFont;
		int a = f.getCharWidth ('A');
		int b = f.getCharWidth ('B');
		assertTrue (a > 0 && b > 0);
		assertEquals (a + b, f.getStringWidth ("AB"));
		// a space is as wide as glyph 0 of sheet 0; an unknown character adds nothing
		assertEquals (a + b + f.getStringWidth (f.charSets[0].substring (0, 1)), f.getStringWidth ("A B"));
		// The section sign is on no sheet, so it adds no width.
		assertEquals (a, f.getStringWidth ("A\u00a7"));
		// lowercase comes from the second sheet
		assertTrue (f.getCharWidth ('a') > 0);

		// The width is one pixel more than "AAA BBB ", so the line breaks after that space, which
		// stays on the first line.
		String[] lines = f.wrapText ("AAA BBB CCC", '\n', f.getStringWidth ("AAA BBB ") + 1);
		assertArrayEquals (new String[] { "AAA BBB ", "CCC" }, lines);
		// The line break splits even though the width has room.
		lines = f.wrapText ("AAA\nBBB CCC", '\n', 1000);
		assertArrayEquals (new String[] { "AAA", "BBB CCC" }, lines);
	}

	/** The main menu's list with six rows, three in view, row `top` selected at the window's top. */
	private static void sixRowList (int top)
	{
		Activity.state = 0;
		Activity.items = new String[] { "A", "B", "C", "D", "E", "F" };
		Activity.visibleRows = 3;
		Activity.selectedIndex = top;
		Activity.scrollTop = top;
	}

	@Test
	public void menuSelectionStopsAtTheEndsAndTheWindowFollowsIt()
	{
		sixRowList (0);
		GameLib.upPressed = true;
		Activity.handleInput();
		assertEquals (0, Activity.selectedIndex);
		// Three downs from row 0 reach row 3. With 3 rows in view the window top becomes 3 - 3 + 1
		// = 1.
		for (int i = 0; i < 3; i++)
		{
			GameLib.downPressed = true;
			Activity.handleInput();
		}
		assertEquals (3, Activity.selectedIndex);
		assertEquals (1, Activity.scrollTop);
		for (int i = 0; i < 5; i++)
		{
			GameLib.downPressed = true;
			Activity.handleInput();
		}
		// Row 5 is the last. Extra downs stop there, and the top is 5 - 3 + 1 = 3.
		assertEquals (5, Activity.selectedIndex);
		assertEquals (3, Activity.scrollTop);
		for (int i = 0; i < 5; i++)
		{
			GameLib.upPressed = true;
			Activity.handleInput();
		}
		assertEquals (0, Activity.selectedIndex);
		assertEquals (0, Activity.scrollTop);
	}

	@Test
	public void aListScrolledDownWithoutMenuArtStillDrawsItsRows() throws Exception
	{
		// The game loop is held so it neither paints nor touches Activity while the art is swapped
		// out.
		GameLib.paused = true;
		Thread.sleep (200);
		Animation[] art = Activity.sprites;
		Activity.sprites = null;
		sixRowList (2);
		Activity.dirty = true;
		Image screen = Image.createImage (GameView.width, GameView.height);
		Activity.paint (screen.getGraphics());
		// The art and the loop are restored before any assert, so a failure does not leave later
		// tests without them.
		Activity.sprites = art;
		GameLib.paused = false;
		// with no art the selected row is a plain bar across the screen, 3 below the list's top
		int[] rgb = new int[1];
		screen.getRGB (rgb, 0, 1, 1, 3 + 3 + 1, 1, 1);
		// The mask drops the alpha byte, so only the RGB is compared.
		assertEquals (7178403, rgb[0] & 0xFFFFFF);
	}
}
