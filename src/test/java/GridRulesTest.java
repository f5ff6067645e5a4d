import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules Actor adds to game 4: the driver's path, direction and side, a swap, a crash, the hazard lamps. */
public class GridRulesTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		GameHarness.newGame (3);
		// the game loop is held; the tests drive Actor.update themselves
		GameLib.paused = true;
		Thread.sleep (300);
	}

	static Camera waypoint (int w)
	{
		return GameMain.actors[GameMain.waypoints[w]].pos;
	}

	@Test
	public void driverGoesRoundTheWaypointsAtDriverSpeedKeepingDirectionAndSide()
	{
		Actor d = GameMain.actors[GameMain.driverIndex];
		// Standing on waypoint 3 and heading for 4, the driver is on side 3.
		d.pos.x = waypoint (3).x;
		d.pos.y = waypoint (3).y;
		GameMain.driverWaypoint = 4;
		GameMain.driverSpeed = 15 << 16;
		// direction on each side of the route (waypoint s to s + 1): right, down, down, right, left, up, up, left
		int[] dirs = { 2, 3, 3, 2, 0, 1, 1, 0 };

		for (int n = 0; n < 8; n++)
		{
			// The sides run 3 to 7 and then 0 to 2, the whole route once.
			int side = (3 + n) & 7;
			int x = d.pos.x;
			int y = d.pos.y;
			d.update();
			assertEquals (side, GameMain.driverSide);
			assertEquals (dirs[side], d.direction);
			// The driver moves one axis per tick, so the whole step shows on one axis. This needs
			// every leg to be longer than a step.
			assertEquals (FixedMath.multiplyFixed (15 << 16, GameMain.scaleOne), Math.abs (d.pos.x - x) + Math.abs (d.pos.y - y));

			// The driver runs until it reaches the waypoint ahead and takes the next one.
			for (int i = 0; i < 1000 && GameMain.driverWaypoint == (side + 1 & 7); i++)
			{
				d.update();
			}

			assertEquals (waypoint (side + 1 & 7).x, d.pos.x);
			assertEquals (waypoint (side + 1 & 7).y, d.pos.y);
		}

		// a crashed driver stands still while its crash clip plays
		d.setAnim (2, -1);
		int x = d.pos.x;
		int frames = d.anim.frameData.length;
		// frames - 1 ticks keep the driver in the crash, and the next tick ends it and drives.
		for (int i = 1; i < frames; i++)
		{
			d.update();
		}

		assertEquals (x, d.pos.x);
		assertEquals (2, d.phase);
		d.update();
		assertEquals (0, d.phase);
		assertNotEquals (x, d.pos.x);
	}

	private static Actor t (int i)
	{
		return GridGameTest.target (i);
	}

	/** Target 0 moves right and swaps with target 4, the way GameMain starts it; returns the ticks it took. */
	private static int swap (boolean caught)
	{
		GameMain.justCaughtIndex = GameMain.currentTarget = 0;
		GameMain.swapTarget = 4;
		t (0).setAnim (4, -1);
		t (0).caught = caught;
		// Target 0 moves right (d 2). Its partner gets d 6, which setAnim turns into the left
		// move.
		t (0).setAnim (5, 2);
		t (4).setAnim (6, 6);
		int t = 0;

		for (; t < 1000 && t (0).phase != 0; t++)
		{
			t (0).update();
			t (4).update();
		}

		assertEquals (0, t (4).phase);
		assertFalse (t (0).caught);
		return t;
	}

	@Test
	public void swapPlaysToItsEndTradesPlacesAndScoresACaughtTargetOnly()
	{
		int a = t (0).kind;
		int b = t (4).kind;
		assertNotEquals (a, b);
		int points = GameMain.points;
		// the partner moves the other way: left
		int moves = swap (true);
		// The swap takes one tick per frame of the move clip, and this clip has 10.
		assertEquals (10, moves);
		assertEquals (b, t (0).kind);
		assertEquals (a, t (4).kind);
		// Target 0 is back on the idle clip of its new kind: kind 12 would be clip 24.
		assertSame (GameMain.clipTable[4][8 * b - 72], t (0).anim);
		assertEquals (points + 1, GameMain.points);

		swap (false);
		// The second swap trades back and scores nothing, since the target was not caught.
		assertEquals (a, t (0).kind);
		assertEquals (points + 1, GameMain.points);

		// a crashed target is idle again once its crash clip has played
		t (1).caught = true;
		t (1).setAnim (3, -1);
		for (int i = 0; i < 100 && t (1).phase == 3; i++)
		{
			t (1).update();
		}

		assertEquals (0, t (1).phase);
		// A crash clears caught without scoring.
		assertEquals (points + 1, GameMain.points);
	}

	@Test
	public void hazardShowsItsHitFlagWhenDrawn()
	{
		Actor h = GameMain.actors[GameMain.hazardIndices[0]];
		Image img = Image.createImage (GameView.width, GameView.height);
		int[] px = new int[2];
		int x = (h.pos.x >> 16) + h.anim.minX + 3;
		int y = (h.pos.y >> 16) + h.anim.minY + 3;

		for (int f = 0; f < 2; f++)
		{
			h.litFrame = f;
			h.draw (img.getGraphics(), 0, 0);
			// The pixel drawn for frame f goes to px[f], read 3 pixels inside the clip's box.
			img.getRGB (px, f, 1, x, y, 1, 1);
		}

		// Only the lit frame (1) shows that colour there.
		assertNotEquals (0xFF2020, px[0] & 0xFFFFFF);
		assertEquals (0xFF2020, px[1] & 0xFFFFFF);
	}
}
