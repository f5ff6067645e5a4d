import javax.microedition.lcdui.Graphics;

/**
 * One thing on the level map: a shelf, a customer, an enemy, a target or a falling item. Its clip is
 * shared with every actor of the same kind, so its own frame is kept in frameIndex. What an actor
 * does depends on the game being played (GameMain.playerSide 1 to 4).
 */
public final class Actor
{
	/**
	 * The kind picks both the clip (clipIndex) and the rules, and its ranges differ by mode.
	 */
	public int kind;
	public Camera pos;
	public Animation anim;
	/** 0 active, 5 free slot, 6 drop blocked (mode 4) */
	public int state;
	public int phase;
	public int frameIndex;
	public int direction;
	public boolean caught;
	public int litFrame;
	public int itemId = -1;
	public boolean itemPending;
	public boolean fastDrop;
	public int timer;
	/** Mode 1: ticks a customer waits for his item before he leaves (20 s) */
	private static final int patience = 600;

	public Actor (int kind, int x, int y)
	{
		pos = new Camera (x, y);
		setKind (kind);

		switch (GameMain.playerSide)
		{
		case 1:
		case 2:
			// customers (mode 1) and enemies (mode 2) start free: the spawners only take free slots
			if (kind >= 6)
			{
				state = 5;
			}
			break;
		case 4:
			// every mode-4 slot starts free: fallEnemy only drops free (5) or blocked (6) slots
			state = 5;
			break;
		}
	}

	/**
	 * The clip of this page that shows an actor of kind k.
	 */
	private static int clipIndex (int k)
	{
		switch (GameMain.playerSide)
		{
		case 1:
			// kinds 0 to 5 use clips 5 to 10; kinds 6 + 2c and 7 + 2c show customer c (clips 30 to 47)
			return k < 6 ? k + 5 : 30 + ((k - 6) >> 1);
		case 2:
			// enemies (kinds 6 to 11) use clips 0 to 5, kinds 4 and 5 clips 15 and 16: 6 to 14 are the hero's
			return k < 6 ? k + 11 : k - 6;
		case 3:
			// hazards (kinds 1 to 8) use clips 0 to 7, a waypoint 8, the driver 9, targets (kinds 11 to
			// 13) 16, 24 and 32; the clips of their phases follow (gridClip)
			return k < 11 ? k - 1 : 8 * k - 72;
		case 4:
			// kinds 1 to 4 use clips 0 to 3 and kinds 5 to 12 clips 22 to 29: 4 to 21 are the hero's
			return k < 5 ? k - 1 : k + 17;
		}

		return k;
	}

	public final void setKind (int k)
	{
		kind = k;
		anim = GameMain.clipTable[GameMain.playerSide + 1][clipIndex (k)];
		frameIndex = 0;

		switch (GameMain.playerSide)
		{
		case 1:
			// a new customer waits with full patience; his item is not on the shelf yet
			if (k >= 6)
			{
				state = 0;
				timer = patience;
				itemPending = true;
			}
			break;
		}
	}

	public final void setAnim (int p, int d)
	{
		phase = p;
		frameIndex = 0;
		// Page 4 holds the phase clips. In mode 3 a target of kind 11 (clip 16) moving right
		// (phase 5, d 2) uses clip 16 + 4 = 20.
		anim = GameMain.clipTable[4][clipIndex (kind) + gridClip (p, d)];
	}

	/**
	 * Mode 3: where the clip of phase p lies after the kind's own (idle) clip. A target has its
	 * selected clip (4), its moves left, up, right and down (5 in direction d; its partner, 6, goes
	 * the other way, d being 4 more), then its crashed clip (3). The driver's four drives (by
	 * direction) come before its crash (2).
	 */
	private static int gridClip (int p, int d)
	{
		switch (p)
		{
		case 4:
			return 1;
		case 5:
			return 2 + d;
		case 6:
			// Adding 4 to d gives the reverse move. The mover's d 2 gives 2 + 2, right, and the
			// partner's d 6 gives 2 + 0, left.
			return 2 + ((d + 2) & 3);
		case 3:
			return 6;
		case 2:
			return 4;
		}

		return 0;
	}

	public final void update()
	{
		switch (GameMain.playerSide)
		{
		case 1:
			updateShop();
			break;
		case 2:
			updateLane();
			break;
		case 3:
			updateGrid();
			break;
		case 4:
			updateFall();
			break;
		}
	}

	/**
	 * Mode 3: a target steps through its clip one frame a tick: the selected one blinks until it is
	 * moved; a swap (5 and 6) or a crash (3) plays to its end and the target is idle again. At the
	 * end of a swap the two targets trade places (their kinds), and a caught target scores.
	 */
	private void updateGrid()
	{
		if (kind == 10)
		{
			driveGrid();
			return;
		}

		if (phase == 4)
		{
			frameIndex = (frameIndex + 1) % anim.frameData.length;
			return;
		}

		// An idle target (phase 0) never advances. A swap or crash steps one frame a tick and ends
		// only past its last frame.
		if (phase == 0 || ++frameIndex < anim.frameData.length)
		{
			return;
		}

		// Only the mover (5) trades kinds, and it sets its partner idle here. So the trade happens
		// once, even when both are updated in the same tick.
		if (phase == 5)
		{
			Actor o = GameMain.actors[GameMain.targetIndices[GameMain.swapTarget]];
			int k = o.kind;
			o.kind = kind;
			kind = k;
			o.setAnim (0, -1);

			if (caught)
			{
				GameMain.points++;
				GameMain.startPhrase (0, false);
			}
		}

		// caught is cleared on every end, so a caught target that crashes (3) scores nothing.
		caught = false;
		setAnim (0, -1);
	}

	/**
	 * Mode 3: the driver heads for waypoint number driverWaypoint at driverSpeed (per second, like
	 * the hero's speeds), one axis at a time, and on arrival takes the next one. driverSide is the
	 * waypoint last passed: the side of the route it is on. After a crash (2) it stands until the
	 * crash clip has played.
	 */
	private void driveGrid()
	{
		// While the crash clip plays the driver stands still. The tick that ends the clip also
		// drives.
		if (phase == 2 && ++frameIndex < anim.frameData.length)
		{
			return;
		}

		phase = 0;
		Camera w = GameMain.actors[GameMain.waypoints[GameMain.driverWaypoint]].pos;
		// This is the step per tick, the per-second speed scaled by scaleOne. A speed of 0 gives a
		// step of 0.
		int v = FixedMath.multiplyFixed (GameMain.driverSpeed, GameMain.scaleOne);
		// The move is clamped to the step, so the driver stops on the waypoint instead of passing
		// it. x is closed first, and y only once x matches.
		int mx = Math.max (-v, Math.min (v, w.x - pos.x));
		int my = Math.max (-v, Math.min (v, w.y - pos.y));

		if (mx != 0)
		{
			direction = mx > 0 ? 2 : 0;
			pos.x += mx;
		}
		else if (my != 0)
		{
			direction = my > 0 ? 3 : 1;
			pos.y += my;
		}
		else if (pos.x == w.x && pos.y == w.y)
		{
			GameMain.driverWaypoint = (GameMain.driverWaypoint + 1) & 7;
		}

		// The side is the waypoint before the one ahead: heading for 0 gives side 7.
		GameMain.driverSide = (GameMain.driverWaypoint + 7) & 7;
		anim = GameMain.clipTable[4][clipIndex (kind) + direction];
		frameIndex = (frameIndex + 1) % anim.frameData.length;
	}

	/**
	 * Mode 4: a falling item (state 0) drops faster as points rise, four times as fast once down
	 * marked it (fastDrop). The hero catches it unless he is turned (flipped); otherwise it is
	 * missed at the bottom. Either way its slot is freed for fallEnemy.
	 */
	private void updateFall()
	{
		if (state != 0)
		{
			return;
		}

		// The speed is 60 plus points pixels per second in 16.16, scaled per tick. That is 60 at 0
		// points and 360 at 300 points, six times as fast.
		int v = FixedMath.multiplyFixed ((60 + GameMain.points) << 16, GameMain.scaleOne);
		pos.y += fastDrop ? v << 2 : v;
		Animation h = GameMain.currentClip;
		int y = (pos.y >> 16) + anim.minY;

		// The hero's box is the current clip's box at the camera position. A turned hero never
		// catches.
		if (!GameMain.flipped && GameMain.rectsOverlap ((pos.x >> 16) + anim.minX, y, (GameMain.camera.x >> 16) + h.minX,
				(GameMain.camera.y >> 16) + h.minY, anim.width, anim.height, h.width, h.height))
		{
			catchFall();
		}
		else if (y + anim.height < GameView.height)
		{
			return;
		}
		else if (kind > 3)
		{
			// a missed common item costs a life; a missed rare one (kinds 1 to 3) costs nothing
			GameMain.lives--;
			GameMain.startPhrase (1, false);
		}

		// y goes back to 0 so the slot drops from the top next time.
		state = 5;
		pos.y = 0;
		fastDrop = false;
		GameMain.fallingCount--;
	}

	/**
	 * A common item (kinds 4 to 12) scores a point, two while the hero has his second look
	 * (laneKind 1); a rare one (kinds 1 to 3) switches that look.
	 */
	private void catchFall()
	{
		if (kind > 3)
		{
			// laneKind is 0 or 1, so a catch scores 1 or 2.
			GameMain.points += 1 + GameMain.laneKind;
			GameMain.startPhrase (0, false);
		}
		else
		{
			GameMain.laneKind = 1 - GameMain.laneKind;
			GameMain.syncHeroPose();
		}
	}

	/**
	 * Mode 1: a waiting customer (state 0) puts the item he wants (itemId, one per customer pair)
	 * on the shelf as soon as a place is free, pending until then, and shows in his frames how
	 * long he has waited. Left waiting too long he costs a life, and the shop is cleared (reset).
	 */
	private void updateShop()
	{
		if (state != 0)
		{
			return;
		}

		if (itemPending)
		{
			// Kinds 6 and 7 want item 0, kinds 8 and 9 item 1, and so on.
			itemId = (kind - 6) >> 1;
			// This is tried again each tick until claimSlot places the item.
			itemPending = !GameMain.claimSlot (itemId);
		}

		// The frame grows with the time waited. With 8 frames, timer 600 gives frame 0 and timer
		// 300 gives frame 4. It stays below the frame count while timer is above 0.
		frameIndex = (patience - timer) * anim.frameData.length / patience;

		// Only the tick that brings the timer to 0 costs the life.
		if (--timer == 0)
		{
			GameMain.lives--;
			GameMain.reset = true;
			GameMain.startPhrase (1, false);
		}
	}

	/**
	 * Mode 2: a started enemy (kinds 6 to 11, state 0) shows once its wait (timer) is over and
	 * comes down its lane as its frames advance. Level with the hero while he is on its lane (its x
	 * is that laneX) and not jumping (pose 7), it costs a life and plays the hit action 5; at its
	 * last frame it has passed him and scores a point. Either way it ends.
	 */
	private void updateLane()
	{
		if (state != 0 || kind < 6)
		{
			return;
		}

		if (timer > 0)
		{
			timer--;
			return;
		}

		Animation h = GameMain.currentClip;
		int y = (pos.y >> 16) + anim.getFrame (frameIndex)[1];
		int top = (GameMain.camera.y >> 16) + h.minY;

		// A hit needs the enemy exactly on the hero's lane x and the two boxes overlapping
		// vertically. A jumping hero (pose 7) is never hit.
		if (pos.x == GameMain.laneX[GameMain.laneIndex] && GameMain.heroPose != 7 && y + anim.height > top && y < top + h.height)
		{
			GameMain.lives--;
			GameMain.setActionState (5);
			GameMain.startPhrase (1, false);
		}
		else if (frameIndex < anim.frameData.length - 1)
		{
			return;
		}
		else
		{
			GameMain.points++;
			GameMain.startPhrase (0, false);
		}

		endLane();
	}

	/**
	 * Mode 2: an enemy that ended frees its slot, and another enemy of the stage starts while fewer
	 * than stageSpawns are running (spawnCount is set to the number still running).
	 */
	private void endLane()
	{
		state = 5;
		frameIndex = 0;
		// This slot is already free (5), so only the others still running are counted.
		GameMain.spawnCount = 0;

		for (int i = 0; i < GameMain.actorCount; i++)
		{
			if (GameMain.actors[i].state == 0 && GameMain.actors[i].kind >= 6)
			{
				GameMain.spawnCount++;
			}
		}

		GameMain.startNextEnemy();
	}

	/**
	 * Mode 1: the hero walked into a customer. Holding the item the customer waits for serves
	 * him: he leaves, and his place is free again.
	 */
	public final void onHit()
	{
		if (GameMain.heldItem == itemId)
		{
			GameMain.collected++;
			GameMain.heldItem = -1;
			GameMain.enemyCount--;
			GameMain.startPhrase (0, false);
			state = 5;
			itemId = -1;
		}
	}

	/**
	 * Mode 1: the shop is cleared after a customer left unserved: every customer place is free
	 * again and none is counted.
	 */
	public final void reset()
	{
		state = 5;
		GameMain.enemyCount = 0;
	}

	public final void draw (Graphics g, int dx, int dy)
	{
		if (state == 5)
		{
			return;
		}

		switch (GameMain.playerSide)
		{
		case 1:
			// a customer shows the frame update chose for his wait; drawWorld may draw him twice
			if (kind >= 6)
			{
				// The return value is dropped, so drawing, even twice, never changes the frame
				// that update set.
				anim.paintAnimated (g, ((pos.x - GameMain.camX) >> 16) + dx, (pos.y >> 16) + dy, frameIndex, -1, -1);
				return;
			}
			break;
		case 2:
			// a later enemy of a stage shows only once its wait is over
			if (timer > 0)
			{
				return;
			}
			break;
		case 3:
			// update steps mode-3 frames; a hazard (kinds 1 to 8) shows litFrame as its frame
			anim.paintAnimated (g, ((pos.x - GameMain.camX) >> 16) + dx, (pos.y >> 16) + dy, kind < 9 ? litFrame : frameIndex, -1, -1);
			return;
		}

		// In the other cases the frame becomes what paintAnimated returns.
		frameIndex = anim.paintAnimated (g, ((pos.x - GameMain.camX) >> 16) + dx, (pos.y >> 16) + dy, frameIndex, -1, -1);

		switch (GameMain.playerSide)
		{
		case 1:
			if (kind == 4)
			{
				drawShelf (g, ((pos.x - GameMain.camX) >> 16) + dx, (pos.y >> 16) + dy);
			}
			break;
		}
	}

	/**
	 * Mode 1: the items on the shelf. Item j sits at sprite 1 of frame j + 1, where GameMain
	 * picks it up.
	 */
	private void drawShelf (Graphics g, int x, int y)
	{
		for (int j = 0; j < GameMain.itemSlots.length; j++)
		{
			if (GameMain.itemSlots[j] != -1)
			{
				short[] f = anim.getFrame (j + 1);
				// Clip 11 of page 2 draws item itemSlots[j] at this shelf frame's offsets. A place
				// holding -1 is skipped.
				GameMain.clipTable[2][11].paintAnimated (g, x + f[3], y + f[4], GameMain.itemSlots[j], -1, -1);
			}
		}
	}
}
