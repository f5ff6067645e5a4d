import static org.junit.Assert.*;

import org.junit.Test;

/** Game 5 (CATCH) from New game: a catch scores, a miss on the last life ends the game. */
public class CatchGameTest
{
	/** New game > the game list row side > intro > play; returns once the level is loaded. */
	@Test
	public void catchScoresAndMissingTheLastLifeEndsWithBannerAndResults() throws Exception
	{
		GameHarness.newGame (4);
		// 4 rows of free kind-12 slots, as many per row as rows of clip 30 fit the screen
		assertEquals (GameView.height / GameMain.clipTable[5][30].height, GameMain.rowWidth);
		assertEquals (4 * GameMain.rowWidth, GameMain.actors.length);
		for (Actor a : GameMain.actors)
		{
			assertEquals (12, a.kind);
			assertEquals (5, a.state);
		}

		// the first drop comes; the hero walks under it and catches it
		GameHarness.waitFor ("a drop", () -> GameMain.fallingCount == 1);
		Actor[] f = new Actor[1];
		for (Actor b : GameMain.actors)
		{
			// Only one item falls now, so the last active slot found is that item.
			f[0] = b.state == 0 ? b : f[0];
		}
		Actor a = f[0];
		int x = (a.pos.x >> 16) + a.anim.width / 2;
		// The hero's middle is taken as 15 pixels right of camera.x.
		int dir = x < (GameMain.camera.x >> 16) + 15 ? GameHarness.LEFT : GameHarness.RIGHT;
		GameLib.canvas.keyPressed (dir);
		GameHarness.waitFor ("the hero under it", () -> Math.abs ((GameMain.camera.x >> 16) + 15 - x) < 6);
		GameLib.canvas.keyReleased (dir);
		// A rare item (kinds 1 to 3) scores nothing, so the expected points follow the kind.
		int scored = a.kind > 3 ? 1 : 0;
		GameHarness.waitFor ("the catch", () -> GameMain.fallingCount == 0 && a.state == 5);
		assertEquals (scored, GameMain.points);
		// Lives start at 3, and a catch costs none.
		assertEquals (3, GameMain.lives);

		// last life: fire turns the hero, so the next common item falls past him
		GameMain.lives = 1;
		GameHarness.key (GameHarness.FIRE);
		assertTrue (GameMain.flipped);
		GameHarness.waitFor ("the game-over banner", () -> {
			// no waiting 500 ticks for each drop
			if (GameMain.fallingCount == 0 && GameMain.spawnTick < 480)
			{
				GameMain.spawnTick = 480;
			}

			return GameMain.screenState == 5;
		});
		assertEquals (0, GameMain.fallingCount);
		assertTrue (GameMain.lives <= 0);
		GameHarness.waitFor ("the results", () -> GameMain.screenState == 7);
	}
}
