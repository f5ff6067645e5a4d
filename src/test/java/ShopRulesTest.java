import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules Actor adds to game 2: orders on the shelf, serving, the wait, and the places freed. */
public class ShopRulesTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		GameHarness.newGame (1);
		// the game loop is held; the tests drive Actor themselves
		GameLib.paused = true;
		Thread.sleep (300);
	}

	@Before
	public void emptyShop()
	{
		for (int i : GameMain.targetIndices)
		{
			GameMain.actors[i].state = 5;
			GameMain.actors[i].itemId = -1;
		}

		java.util.Arrays.fill (GameMain.itemSlots, -1);
		GameMain.slotCount = 0;
		GameMain.enemyCount = 0;
		GameMain.heldItem = -1;
		GameMain.collected = 0;
		GameMain.lives = 3;
		GameMain.reset = false;
	}

	/** A customer of kind k comes to place p, as updateSpawns makes him, and has his first tick. */
	private static Actor customer (int p, int k)
	{
		Actor a = GameMain.actors[GameMain.targetIndices[p]];
		GameMain.enemyCount++;
		a.setKind (k);
		a.update();
		return a;
	}

	@Test
	public void onlyTheWantedItemServesAndFreesThePlace()
	{
		// kind 10 wants item 2, which goes on the shelf
		Actor a = customer (0, 10);
		assertEquals (0, a.state);
		assertEquals (2, a.itemId);
		assertEquals (2, GameMain.itemSlots[0]);

		GameMain.heldItem = 5;
		a.onHit();
		assertEquals (0, a.state);
		assertEquals (0, GameMain.collected);

		GameMain.heldItem = 2;
		a.onHit();
		assertEquals (5, a.state);
		assertEquals (-1, a.itemId);
		assertEquals (-1, GameMain.heldItem);
		assertEquals (1, GameMain.collected);
		assertEquals (0, GameMain.enemyCount);
		// kind 11, the other of the pair, wants the same item
		assertEquals (2, customer (7, 11).itemId);
	}

	@Test
	public void anOrderWaitsForAFreeShelfPlace()
	{
		for (int j = 0; j < 4; j++)
		{
			customer (j, 6 + 2 * j);
		}

		Actor a = customer (4, 20);
		assertTrue (a.inactive);
		assertEquals (7, a.itemId);

		// the hero takes item 1 from place 1: the waiting order goes there
		GameMain.itemSlots[1] = -1;
		GameMain.slotCount--;
		a.update();
		assertFalse (a.inactive);
		assertEquals (7, GameMain.itemSlots[1]);
	}

	@Test
	public void aCustomerLeftWaitingShowsItCostsALifeAndTheShopIsCleared()
	{
		Actor a = customer (0, 8);
		Actor b = customer (6, 13);
		int frames = a.anim.frameData.length;
		assertEquals (0, a.frameIndex);

		while (!GameMain.reset)
		{
			assertEquals (3, GameMain.lives);
			a.update();
		}

		assertEquals (frames - 1, a.frameIndex);
		assertEquals (2, GameMain.lives);

		// updateSpawns then resets every place
		for (int i : GameMain.targetIndices)
		{
			GameMain.actors[i].reset();
		}

		assertEquals (5, a.state);
		assertEquals (5, b.state);
		assertEquals (0, GameMain.enemyCount);
	}
}
