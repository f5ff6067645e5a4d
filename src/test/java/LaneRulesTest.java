import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules Actor adds to game 3: a hit on the hero's lane, none while he jumps, points, refills. */
public class LaneRulesTest
{
	/** actor 2 runs on lane 1 (/1.lvl.bin) */
	static Actor e;

	@BeforeClass
	public static void start() throws Exception
	{
		GameHarness.newGame (2);
		// the game loop is held; the tests drive Actor.update themselves
		GameLib.paused = true;
		// This gives the game thread time to see the pause before the tests change shared state.
		Thread.sleep (300);
		e = GameMain.actors[2];
	}

	@Before
	public void oneEnemyLevelWithTheHero()
	{
		for (Actor a : GameMain.actors)
		{
			// Enemies are kind 6 and up. State 5 is not counted by running(), so only e runs.
			if (a.kind >= 6)
			{
				a.state = 5;
			}
		}

		GameMain.stage = 0;
		GameMain.spawnCount = 1;
		GameMain.lives = 3;
		GameMain.points = 0;
		// Pose 11 is on the ground, so e can hit the hero.
		GameMain.heroPose = 11;
		GameMain.currentClip = GameMain.clipTable[3][6];
		GameMain.laneIndex = 1;
		// frame 18 of an enemy clip is level with the hero's clip on the ground
		e.state = 0;
		e.frameIndex = 18;
	}

	static int running()
	{
		int n = 0;

		for (Actor a : GameMain.actors)
		{
			n += a.state == 0 && a.kind >= 6 ? 1 : 0;
		}

		return n;
	}

	@Test
	public void levelOnTheHerosLaneItHitsHimUnlessHeJumps()
	{
		// Level while jumping does not hit. Level on another lane does not hit either.
		GameMain.heroPose = 7;
		e.update();
		GameMain.heroPose = 11;
		GameMain.laneIndex = 0;
		e.update();
		assertEquals (0, e.state);
		assertEquals (3, GameMain.lives);

		GameMain.laneIndex = 1;
		e.update();
		assertEquals (2, GameMain.lives);
		assertEquals (0, GameMain.points);
		assertEquals (GameMain.clipTable[3][10], GameMain.currentClip);
		// it ended; an enemy of the stage (maybe it again) starts at the top
		assertEquals (0, e.frameIndex);
		// spawnCount is 1, so exactly one enemy runs after the hit.
		assertEquals (1, running());
	}

	@Test
	public void atItsLastFrameItHasPassedScoresAndIsReplacedWhileFewerThanTheStageSpawnsRun()
	{
		// Frame 10 is neither level nor last, so nothing happens.
		e.frameIndex = 10;
		e.update();
		assertEquals (0, e.state);

		// stage 1 runs two at once: e passes and another starts
		Actor f = GameMain.actors[3];
		f.state = 0;
		GameMain.stage = 1;
		// Reaching the last frame counts as passing.
		e.frameIndex = e.anim.frameData.length - 1;
		e.update();
		assertEquals (1, GameMain.points);
		assertEquals (2, running());

		// stage 2 runs one: f, left from stage 1, passes with no successor
		GameMain.stage = 2;
		f.frameIndex = f.anim.frameData.length - 1;
		f.update();
		// Without a successor, the enemy is left in state 5.
		assertEquals (5, f.state);
		assertEquals (2, GameMain.points);
		assertEquals (3, GameMain.lives);
		assertEquals (1, running());
	}
}
