import static org.junit.Assert.*;

import org.junit.Test;

/** Game 3 (LANES) from New game: dodge and jump enemies for points, a hit costs a life. */
public class LaneGameTest
{
	/** Slides the hero lane by lane with left and right until he stands at x. */
	static void slideTo (int x) throws Exception
	{
		// Each key moves laneIndex by one. An x that is no lane's x never ends this loop.
		while (GameMain.laneX[GameMain.laneIndex] != x)
		{
			GameHarness.key (GameMain.laneX[GameMain.laneIndex] < x ? GameHarness.RIGHT : GameHarness.LEFT);
		}

		// laneIndex changes at once but the camera slides over several frames, so this waits for
		// it to arrive.
		GameHarness.waitFor ("the slide", () -> GameMain.camera.x == x);
	}

	@Test
	public void dodgesAndJumpsEnemiesForPointsAndHitsEndWithBannerAndResults() throws Exception
	{
		GameHarness.newGame (2);
		// /1.lvl.bin: the kind 4 ground gives three lanes; the hero stands on the middle one
		assertEquals (4, GameMain.actors[GameMain.anchorActor].kind);
		assertEquals (GameMain.laneX[1], GameMain.camera.x);
		// the first stage lasts (one enemy at a time), at a later stage's speed
		GameMain.spawnTick = -100000;
		GameMain.currentTicks = 3;
		ShopGameTest.running().anim.ticksPerFrame = 3;

		// dodge: off the enemy's lane until it has passed
		int[] x = GameMain.laneX;
		// This goes to whichever of lanes 1 and 2 the running enemy is not on.
		slideTo (ShopGameTest.running().pos.x == x[1] ? x[2] : x[1]);
		GameHarness.waitFor ("the enemy to pass", () -> GameMain.points == 1);
		assertEquals (3, GameMain.lives);

		// jump: on the next enemy's lane, up just before it comes level
		Actor f = ShopGameTest.running();
		slideTo (f.pos.x);
		// Frame 18 is level with the hero, so the jump starts three frames early.
		GameHarness.waitFor ("the enemy near", () -> f.frameIndex >= 15);
		GameHarness.key (GameHarness.UP);
		// Pose 7 is the jump, the pose in which an enemy at level does not hit.
		assertEquals (7, GameMain.heroPose);
		GameHarness.waitFor ("the enemy to pass", () -> GameMain.points == 2);
		assertEquals (3, GameMain.lives);

		// hit: stay on the next enemy's lane
		slideTo (ShopGameTest.running().pos.x);
		GameHarness.waitFor ("the hit", () -> GameMain.lives == 2);
		// clipTable[3][10] is the hit clip.
		assertEquals (GameMain.clipTable[3][10], GameMain.currentClip);
		assertEquals (2, GameMain.points);

		// a hit on the last life ends the game: the banner, then the results
		GameMain.lives = 1;
		slideTo (ShopGameTest.running().pos.x);
		GameHarness.waitFor ("the game-over banner", () -> GameMain.screenState == 5);
		assertEquals (0, GameMain.lives);
		GameHarness.waitFor ("the results", () -> GameMain.screenState == 7);
	}
}
