import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules Actor adds to game 5: the fall, a catch, a miss, and the slot freed each time. */
public class CatchRulesTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		GameHarness.newGame (4);
		// the game loop is held; the tests drive Actor.update themselves
		GameLib.paused = true;
		Thread.sleep (300);
	}

	@Before
	public void oneFreeSlotFallingAgain()
	{
		for (Actor a : GameMain.actors)
		{
			a.state = 5;
		}

		GameMain.fallingCount = 0;
		GameMain.roundPhase = 1;
		GameMain.points = 0;
		GameMain.lives = 3;
		GameMain.laneKind = 0;
		GameMain.flipped = false;
		GameMain.heroPose = 12;
		// This is the hero's box that rectsOverlap tests against, with the pose that goes with it.
		GameMain.currentClip = GameMain.clipTable[5][4];
	}

	/** Drops kind k from slot 0 (fallEnemy keeps the kind of a blocked slot) with the hero at x. */
	private static Actor drop (int k, int heroX)
	{
		Actor a = GameMain.actors[0];
		a.setKind (k);
		// fallEnemy drops only a free or a blocked slot, and a blocked slot keeps the kind just
		// set.
		a.state = 6;
		GameMain.fallEnemy (0);
		assertEquals (0, a.state);
		assertEquals (1, GameMain.fallingCount);
		// With the hero at x 0 he stands under slot 0. At x 120 the item misses him.
		GameMain.camera.x = heroX << 16;
		return a;
	}

	private static void fall (Actor a)
	{
		// The loop is capped at 1000 ticks so a stuck item fails the assert instead of hanging.
		for (int i = 0; i < 1000 && a.state == 0; i++)
		{
			a.update();
		}

		assertEquals ("slot freed", 5, a.state);
		assertEquals (0, a.pos.y);
		assertEquals (0, GameMain.fallingCount);
	}

	@Test
	public void catchScoresOneOrTwoWithTheSecondLookAndARareItemSwitchesTheLook()
	{
		fall (drop (7, 0));
		assertEquals (1, GameMain.points);
		GameMain.laneKind = 1;
		fall (drop (12, 0));
		assertEquals (3, GameMain.points);

		fall (drop (2, 0));
		assertEquals (3, GameMain.points);
		// The rare item gave no point and switched the look back from 1 to 0.
		assertEquals (0, GameMain.laneKind);
		fall (drop (1, 0));
		assertEquals (1, GameMain.laneKind);
		// syncHeroPose: the idle right pose of the second look
		assertSame (GameMain.clipTable[5][8], GameMain.currentClip);
		assertEquals (3, GameMain.lives);
	}

	@Test
	public void missCostsALifeForACommonItemOnlyAndATurnedHeroLetsItemsPass()
	{
		fall (drop (5, 120));
		assertEquals (2, GameMain.lives);
		fall (drop (3, 120));
		assertEquals (2, GameMain.lives);

		GameMain.flipped = true;
		fall (drop (9, 0));
		// Turned, the hero lets kind 9 fall past: one life lost and no point.
		assertEquals (1, GameMain.lives);
		assertEquals (0, GameMain.points);
	}

	@Test
	public void itemsFallFasterAsPointsRiseAndFourTimesAsFastWhenMarked()
	{
		Actor a = drop (6, 120);
		a.update();
		int v = a.pos.y;
		assertTrue (v > 0);
		a.fastDrop = true;
		a.update();
		// One normal step and then a marked step of four make 5 v in all.
		assertEquals (5 * v, a.pos.y);
		fall (a);
		assertFalse (a.fastDrop);

		GameMain.points = 300;
		a = drop (6, 120);
		a.update();
		// At 300 points the speed is 360 against 60, six times the first step.
		assertTrue (a.pos.y > 4 * v);
	}
}
