/*
 * Runs a five-mode arcade game as one class of static state. updateGame is called once per tick
 * and branches on screenState: 10 splash, 0 loading, 1 menus, 2 play, 5 game over, 7 results, 8
 * yes/no prompt and 9 name entry. paint draws the same screenState. setScreen and setMenu are the
 * only ways to change screen or menu; setScreen first frees what the old screen held and then
 * loads what the new one needs. Graphics live in page slots that loadPage fills and unloadClips
 * empties, and each play mode, chosen by playerSide 0 to 4, reads its clips from its own page. In
 * play, updatePlay turns key flags into the hero's velocity and pose, updateHero moves the hero
 * (kept in camera as 16.16 fixed point), a per-mode update applies the rules, and drawWorld
 * renders the result from paint.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public final class GameMain {
	/**
	 * Loaded on first use by paint, from "/noflip.png", when the screen has the wrong orientation,
	 * and kept afterwards.
	 */
	private static Image flipImage = null;
	/**
	 * Only the value 1 is tested. setSize then refuses any size wider than tall and raises
	 * wrongOrientation instead.
	 */
	public static int sizeMode = 0;
	public static boolean wrongOrientation = false;
	/**
	 * A size queued by setSize; -1 in both means nothing is queued. updateGame applies it at the
	 * start of its next tick, not inside the size callback.
	 */
	public static int pendingWidth = -1;
	public static int pendingHeight = -1;
	/**
	 * The view size updateGame last applied. A queued size equal to it only forces a repaint, as
	 * when the canvas is shown again at the same size.
	 */
	public static int curWidth;
	public static int curHeight;
	/**
	 * 1966080 is 30 << 16, so the arguments are the 16.16 values 1 and 30. The game counts 30
	 * ticks to a second (timeLeft / 30 is shown as seconds), and laneSlideSpeed and heroStep are
	 * multiplied by this to get per-tick steps.
	 */
	public static final int scaleOne = FixedMath.divideFixed(65536, 1966080);
	public static int heroSpeed;
	public static int heroStep;
	/**
	 * Horizontal hero step per tick while mode 2 slides between lanes; updateHero ends the slide
	 * at laneX[laneIndex].
	 */
	private static int laneSlideSpeed = FixedMath.multiplyFixed(200 << 16, scaleOne);
	private static int baseSpeed = FixedMath.multiplyFixed(7 << 16, scaleOne);
	/**
	 * clipTable, frameTable and tileSets share one page index. Pages used here: 0 shared UI, 1 and
	 * 6 the puzzle (mode 0), 2 mode 1, 3 mode 2, 4 mode 3, 5 mode 4, 7 results, 8 speech bubbles,
	 * 9 menus and 10 splash.
	 */
	public static Animation clipTable[][];
	public static SpriteImage frameTable[][];
	private static SpriteImage tileSets[];
	/**
	 * Page whose clips drawWorld uses as map tiles.
	 */
	public static int tilePage;
	public static int gameIndex;
	/**
	 * The map is columns by rows tiles of 24 pixels. mapTiles holds them row by row, so the tile
	 * at (row, column) is mapTiles[row * columns + column].
	 */
	public static int columns;
	public static int rows;
	public static int mapWidth;
	public static int startColumn;
	/**
	 * Tiles that fit the view: width / 24 + 1 columns, so a partly shown column is still drawn,
	 * and height / 24 rows. A 240 by 320 view gives 11 columns and 13 rows.
	 */
	public static int startRow;
	public static short mapTiles[];
	/**
	 * Counts 0 to 100 in updatePlay; drawWorld takes it modulo a tile clip's length to pick the
	 * frame of animated tiles.
	 */
	private static int animFrame;
	public static int menuState;
	/**
	 * Menu shown before the last setMenu; back keys return to it.
	 */
	private static int prevMenuState;
	/**
	 * -1 makes updateGame do nothing. setScreen also parks it at -1 while it loads, so a paint
	 * during the load draws only the load line.
	 */
	public static int screenState = -1;
	/**
	 * Screen shown before the last setScreen, which stores it here. The path from results to name
	 * entry overwrites it with 2 so that the name screen records the score.
	 */
	public static int returnState;
	/**
	 * The question on the prompt screen (8): 0 sound, 1 abandon the game, 3 exit, 5 friend SMS, 6
	 * SMS result. updateGame branches on it when a soft key is pressed; the puzzle also sets 4 for
	 * its own query.
	 */
	public static int menuSelection;
	/**
	 * Property key of the text that the prompt screen and the puzzle query draw.
	 */
	public static String stateTag;
	private static String mainItems[];
	private static String optionItems[];
	public static String highlightLabels[];
	private static String gameItems[];
	private static String playerLabel;
	public static boolean gamePaused;
	/**
	 * Horizontal view offset in 16.16. It is subtracted from the hero's camera.x when drawing and
	 * picks the first map column.
	 */
	public static int camX;
	public static int camY;
	/**
	 * 0 while keys steer the hero. 5 to 8 each play a one-shot clip from page 3, and updatePlay
	 * returns to 0 after its last frame.
	 */
	private static int actionState;
	private static int animStep;
	/**
	 * 5 right, 6 left, 7 up, 8 down while a direction is held. 9 to 12 are idle poses that
	 * updatePlay switches to on release: 7 becomes 9, 8 becomes 10, 6 becomes 11 and 5 becomes 12.
	 */
	public static int heroPose;
	private static int prevAction;
	/**
	 * Clip drawn for the hero. Its bounds also keep the hero inside the view in updateHero.
	 */
	public static Animation currentClip;
	/**
	 * Score of the round in progress, copied each tick from the mode's own counter and stored in
	 * the high scores by the name screen.
	 */
	public static int roundScore;
	/**
	 * Holds the hero's position rather than a view. camera.x and camera.y are 16.16 pixels that
	 * updateHero moves by velocityX and velocityY.
	 */
	public static Camera camera;
	public static Actor actors[];
	public static int actorCount;
	public static SoundPlayer soundPlayer;
	public static String playerName;
	public static boolean finishedFlag;
	public static Image levelBackImage;
	public static BitmapFont miniFont;
	public static int toastTimer;
	private static int backgroundY;
	/**
	 * Row is playerSide and column 3 is the colour drawWorld fills with when the level has no
	 * background image.
	 */
	private static int palette[][] = { { 0, 0, 0, 15136725 }, { 0, 0, 1, 10810837 },
			{ 1, 2, -1, 0 }, { 0, 0, 0, 10017200 } };
	public static BitmapFont font;
	public static BitmapFont menuFont;
	private static CharPicker editor;
	public static Image splashImage;
	public static int bgColor;
	public static int markerX;
	public static int markerY;
	private static int mainMenuOffset;
	private static int tickCounter;
	public static Image loadFrame;
	public static Image loaderImage;
	public static Image titleImage;
	private static int progressX;
	private static int progressY = 0;
	private static int progressWidth = 100;
	private static int progressHeight = 6;
	private static int progressFillColor = 0x002C3758;
	private static int progressBorderColor = 0x002C3758;
	/**
	 * Bar fill in units of progressFullWidth (10), set by showProgress; -1 hides the bar until the
	 * first showProgress call.
	 */
	private static int progressAdvanceTo = -1;
	private static int progressFullWidth = 10;
	/**
	 * While set, paint draws a red line along the bottom edge, loadPercent percent of the width
	 * long, and setProgress repaints at once.
	 */
	public static boolean workerActive = false;
	private static int loadPercent = 0;
	public static boolean wap = false;
	public static String spamCapture;
	public static boolean pendingSound = false;
	/**
	 * Tells the name screen to redraw its backdrop and label. paint clears it after drawing, so
	 * later frames only redraw the editor.
	 */
	public static boolean fullRepaint = true;
	/**
	 * Set by suspendGame during play. On return, updateGame waits until more than 200 ms have
	 * passed since suspendTime and then presses the left soft key, which opens the pause menu.
	 */
	private static long suspendTime = 0L;
	private static boolean resumePause = false;
	/**
	 * Pixel offset added to the x of tiles, actors and the hero when drawing. updateHero also
	 * counts it when keeping the hero inside the view.
	 */
	public static int scrollX;
	/**
	 * The play mode, 0 to 4. It also picks the mode's page, the level background "/back" +
	 * playerSide and the palette row.
	 */
	public static int playerSide;
	public static int enemyCount;
	public static int spawnTimer;
	/**
	 * Item slots of mode 1. -1 marks an empty slot, and slotCount counts the filled ones.
	 */
	public static int itemSlots[];
	public static int laneHeights[];
	/**
	 * Item the hero carries in mode 1, or -1. It selects the carrying clips and the frame of the
	 * item clip clipTable[2][11].
	 */
	public static int heldItem;
	public static int slotCount;
	/**
	 * Indices into actors of the targets used by modes 1 and 3.
	 */
	public static int targetIndices[];
	public static int collected;
	public static int spawnInterval;
	private static int spawnBatch;
	public static Animation hudLeft;
	public static Animation hudRight;
	/**
	 * Index in actors before which the hero is drawn, so actors with a lower index appear behind
	 * it. collectNearby sets it from depth in mode 1, and updateGrid sets it to 0 or actors.length
	 * in mode 3.
	 */
	public static int visibleCount;
	/**
	 * Widest boundsWidth seen since the last hit in mode 1. updateHero sizes the pick-up probe
	 * from it.
	 */
	private static int reachWidth;
	/**
	 * Raised by an actor update in mode 1. updateShop then stops updating and clears all targets
	 * and slots.
	 */
	public static boolean reset;
	public static int rowOffsets[];
	/**
	 * Ticks left in mode 1. Divided by 30, it gives the seconds shown and the round score.
	 */
	public static int timeLeft;
	/**
	 * A speech bubble is showing. hintStart stays 0 until drawPhrase first lays the bubble out,
	 * then holds that time, and updatePlay hides the bubble two seconds later.
	 */
	public static boolean hintShown;
	private static int phraseType;
	private static int phraseFrame;
	private static int phraseX;
	private static int phraseY;
	public static Animation gameOverClip;
	public static int anchorActor;
	/**
	 * camera.x target for each lane in mode 2; laneIndex runs from 0 to 2.
	 */
	public static int laneX[];
	public static int laneIndex;
	private static int velocityX;
	private static int velocityY;
	public static int spawnCount;
	/**
	 * Indexed by stage. Each entry is the spawnTick modulus for that stage, so later stages wait
	 * longer between stage changes. stageTicks and stageSpawns must have the same length, because
	 * updateLane indexes all three with the same stage value.
	 */
	private static int stageTimes[] = { 500, 2000, 3000, 4000, 5000, 6000, 7000, 8000, 9000 };
	public static final int stageTicks[] = { 5, 5, 4, 4, 3, 3, 2, 2, 1 };
	public static final int stageSpawns[] = { 1, 2, 1, 2, 1, 2, 1, 2, 1 };
	/**
	 * Index into stageTimes, stageTicks and stageSpawns. updateLane keeps it at most
	 * stageTimes.length - 1.
	 */
	public static int stage;
	private static int lastSpawned;
	/**
	 * Ticks per frame given to each enemy that startNextEnemy starts.
	 */
	public static int currentTicks;
	public static int checkCount;
	/**
	 * Actors per row in mode 4. A drop slot is row * rowWidth + column, with row 0 to 3.
	 */
	public static int rowWidth;
	public static int rowData[], rowState[], rowCache[];
	/**
	 * Tick counter shared by the modes: the spawn period in modes 2 and 4, the target choice in
	 * mode 3 and the reveal step in the puzzle.
	 */
	public static int spawnTick;
	public static int phaseTick;
	/**
	 * Mode 4 phase: 1 things fall, 2 a pause while the sign shows, 3 no lives left.
	 */
	public static int roundPhase;
	/**
	 * Actors falling in mode 4; fallEnemy raises it.
	 */
	public static int fallingCount;
	public static Animation sidePartA;
	public static Animation sidePartB;
	public static Animation sidePartC;
	public static int sideFrame;
	public static int blinkTick;
	public static int phaseCounter;
	public static int points;
	public static int laneKind;
	public static int lives;
	public static Animation lifeIcon;
	private static int lastFallKind;
	public static boolean flipped;
	/**
	 * Indices into actors of the mode 3 hazards. updateGrid lights them while canAttack holds.
	 */
	public static int hazardIndices[];
	public static int targetCount;
	public static int driverIndex;
	/**
	 * Mode 3 cell of the target being moved, read as column index / 4 (0 to 2) and row index % 4
	 * (0 to 3); -1 when there is none.
	 */
	public static int justCaughtIndex;
	/**
	 * Cell the moved target swaps with, set by setTargetOffset.
	 */
	public static int swapTarget;
	public static boolean targetLocked;
	/**
	 * Cell picked by chooseTarget, or -1.
	 */
	public static int currentTarget;
	public static int waypoints[];
	public static int driverWaypoint;
	public static int driverSpeed;
	public static int driverSide;
	private static int targetTimer;
	/**
	 * Mode 3 countdown in ticks. It is shown as checkpoint / 30 and ends the round at 0.
	 */
	public static int checkpoint;
	public static Animation puzzleClip;
	/**
	 * Pieces of the puzzle figure. Piece 0 never changes value, so only pieces 1 to pieceCount - 1
	 * can be edited.
	 */
	private static int pieceCount;
	public static int pieceValues[];
	public static int pieceTargets[];
	/**
	 * 1 shows the target figure, 2 edit, 3 reveal the result piece by piece, 4 result, 5 ask to
	 * confirm the answer.
	 */
	public static int puzzlePhase;
	public static Animation puzzleScreenClips[];
	/**
	 * Frame of puzzleScreenClips[0]. It steps every readyTime or playTime ticks and ends phases 1
	 * and 2 when it passes the last frame.
	 */
	public static int frameNo;
	public static int moveCounter;
	public static int secondTick;
	public static int readyTime;
	public static int playTime;
	public static int revealTime;
	private static int valueCount;
	/**
	 * Selected puzzle row, 0 to pieceCount - 2, which names piece laneStep + 1. In phase 3 it
	 * counts the pieces revealed.
	 */
	public static int laneStep;
	/**
	 * Index into puzzleScreenClips of the cursor: 4 at rest, and 5 or 6 after a right or left
	 * change until that clip ends.
	 */
	public static int cursorClip;
	public static boolean pieceMatched[];
	public static int puzzleLevel;
	/**
	 * Matching pieces counted by checkPuzzle, piece 0 included; more than 5 passes the level.
	 */
	public static int cleared;
	public static int puzzleOffsetY;
	public static int puzzleWidth;
	/**
	 * Order in which puzzle layers are drawn, by piece index.
	 */
	private static int layerOrder[] = { 0, 4, 2, 3, 5, 1 };
	private static Animation speakerRight;
	private static Animation speakerLeft;
	private static Animation bubbleRight;
	private static Animation bubbleLeft;
	public static Animation bubbleClip;
	/**
	 * x of the bubble anchor, half-way across the speaker; drawPhrase lays the text out from it.
	 */
	private static int bubbleX;
	public static long hintStart;
	private static boolean phraseLeft;
	private static String phraseText;
	private static int leftFrame;
	private static int rightFrame;
	/**
	 * The "/back_tile" sprite repeated over the whole view by makeTiledImage; null when memOk is
	 * false or the tile failed to load.
	 */
	public static Image tiledBackImage;
	public static Image gameOverImage;
	private static long gameOverTime;
	public static Animation btnBack;
	/**
	 * Off-screen copy of the play field. drawWorld fills it once with the background, the tiles
	 * and the actors that are not drawn live, then copies it every frame. setScreen(7) drops it,
	 * so the next round builds it again.
	 */
	public static Image overlay;
	public static boolean overlayEnabled;
	private static Graphics overlayG;
	public static boolean reloadPages = false;
	private static boolean specialPhrase;
	public static boolean memOk = true;
	public static boolean plainGround = false;
	public static String wapUrl = null;
	public static boolean hideOnSuspend = false;
	/**
	 * One-element arrays that hold the state of drawPhrase's text scroll.
	 */
	private static int scrollOffset[] = new int[1];
	private static int scrollState[] = new int[1];
	private static long scrollPause[] = new long[1];
	private static long scrollStep[] = new long[1];
	private static byte vendorKey[];
	private static byte platformKey[];
	private static byte jarSizeKey[];
	private static byte jarUrlKey[];
	public static String spam;
	public static String spam0;
	public static String spam3;
	public static String spam2;
	public static boolean spamTest;

	static {
		byte[] heapSizeKey = { 77, 73, 68, 108, 101, 116, 45, 72, 101, 97, 112, 45, 83, 105, 122, 101 };
		vendorKey = new byte[] { 77, 73, 68, 108, 101, 116, 45, 86, 101, 110, 100, 111, 114 };
		byte[] versionKey = { 77, 105, 99, 114, 111, 69, 100, 105, 116, 105, 111, 110, 46, 86, 101, 114,
				115, 105, 111, 110 };
		byte[] sdkKey = { 77, 105, 99, 114, 111, 69, 100, 105, 116, 105, 111, 110, 46, 83, 68, 75 };
		platformKey = new byte[] { 109, 105, 99, 114, 111, 101, 100, 105, 116, 105, 111, 110, 46, 112, 108,
				97, 116, 102, 111, 114, 109 };
		byte[] midletVersionKey = { 77, 73, 68, 108, 101, 116, 45, 86, 101, 114, 115, 105, 111, 110 };
		byte[] cldcKey = { 77, 73, 68, 108, 101, 116, 45, 67, 76, 68, 67 };
		jarSizeKey = new byte[] { 77, 73, 68, 108, 101, 116, 45, 74, 97, 114, 45, 83, 105, 122, 101 };
		jarUrlKey = new byte[] { 77, 73, 68, 108, 101, 116, 45, 74, 97, 114, 45, 85, 82, 76 };
		byte[] midpKey = { 77, 73, 68, 108, 101, 116, 45, 77, 73, 68, 80 };
		byte[] manifestPath = { 47, 77, 69, 84, 65, 45, 73, 78, 70, 47, 77, 65, 78, 73, 70, 69, 83, 84, 46,
				77, 70 };
		byte[] fileScheme = { 102, 105, 108, 101, 58, 47, 47 };
		byte[] httpScheme = { 104, 116, 116, 112, 58, 47, 47 };
		byte[] httpsScheme = { 104, 116, 116, 112, 115, 58, 47, 47 };
		String[] checkedKeys = { new String(vendorKey), new String(platformKey), new String(jarSizeKey),
				new String(jarUrlKey) };
		int[] checkSeeds = { randomSeed() >> 1, randomSeed() >> 1, randomSeed() >> 1, randomSeed() >> 1 };
		// spamTest is raised later only when the SSE record has eight fields and the SMS property
		// is nonzero.
		spamTest = false;
	}

	/**
	 * Loads a page, meaning its sprite sheet, frame table and animation table, into slot
	 * page of the three 11-slot tables. The resource name is "/" + data, or "/" + page when
	 * data is null. Frame and animation records come from the same name with ".bin" appended.
	 */
	public static void loadPage(int page, String data) {
		if (data == null) {
			data = "/" + page;
		} else {
			data = "/" + data;
		}
		if (tileSets == null) {
			tileSets = new SpriteImage[11];
		}
		// A page whose sheet is already in tileSets is left as it is. unloadClips has to clear it
		// before the page can be read again.
		if (tileSets[page] != null) {
			return;
		}

		if (frameTable == null) {
			frameTable = new SpriteImage[11][];
		}
		if (clipTable == null) {
			clipTable = new Animation[11][];
		}
		// If the sheet can't be read, the method returns and the page's slots stay empty.
		try {
			tileSets[page] = new SpriteImage(data);
		} catch (Exception ex) {
			return;
		}
		GameLib.collectGarbage();
		try {
			DataInputStream input = new DataInputStream(GameLib
					.openResource(data + ".bin"));
			// The .bin record is a short frame count, then for each frame x and y as shorts and
			// width and height as unsigned bytes (at most 255 pixels), all cut from the sheet.
			// Then comes a short clip count, and Animation.load reads each clip for this page.
			int frameCount = 0;
			frameCount = input.readShort();
			frameTable[page] = new SpriteImage[frameCount];
			for (int i = 0; i < frameCount; i++) {
				short x = input.readShort();
				short y = input.readShort();
				int width = input.readUnsignedByte();
				int height = input.readUnsignedByte();
				frameTable[page][i] = new SpriteImage(x, y, width,
						height, tileSets[page]);
			}
			short animationsCount = input.readShort();
			clipTable[page] = new Animation[animationsCount];
			for (int i = 0; i < clipTable[page].length; i++) {
				clipTable[page][i] = new Animation();
				clipTable[page][i].load(page, input);
			}
			input.close();
		} catch (Exception ex) {
			// A read failure keeps the sheet and any frames already built. The method reports
			// nothing either way.
			return;
		}
	}

	/**
	 * Advances the game by one tick. A queued size change uses up the whole tick; otherwise the
	 * work depends on screenState, and most cases act on the soft-key and fire flags and clear
	 * them.
	 */
	public static final void updateGame() {
		// While the device is held the wrong way, the tick only sleeps 100 ms, and paint shows the
		// notice.
		if (wrongOrientation) {
			try {
				Thread.sleep(100);
			} catch (Throwable e) {
			}
			return;
		}
		if (pendingWidth != -1 && pendingHeight != -1) {
			GameView.width = pendingWidth;
			GameView.height = pendingHeight;
			pendingHeight = -1;
			pendingWidth = -1;
			// Same size as before, as when the canvas returns from a system screen. Only flags are
			// reset, keys dropped and the frame clock restarted so the gap isn't counted; during
			// play the left soft key is pressed so the pause menu opens.
			if (curWidth == GameView.width && curHeight == GameView.height) {
				fullRepaint = true;
				Activity.dirty = true;
				GameLib.resetKeys();
				CharPicker.dirty = true;
				GameLib.lastFrameTime = System.currentTimeMillis();
				if (screenState == 2) {
					GameLib.leftSoftPressed = true;
				}
				return;
			}
			// A new size recomputes how many 24-pixel tiles are drawn and repaints.
			startColumn = (GameView.width / 24 + 1);
			startRow = (GameView.height / 24);
			curWidth = GameView.width;
			curHeight = GameView.height;
			GameLib.canvas.renderFrame();
			return;
		}
		// tickCounter cycles from 0 to 19.
		tickCounter = ++tickCounter % 20;
		switch (screenState) {
		case -1:
			return;
		// Loading screen: loads everything in order and steps the progress bar. An exception
		// anywhere leaves screenState at 0, so the next tick starts the whole load again. Success
		// ends on the sound prompt (screen 8, question 0).
		case 0:
			try {
				// UMB defaults to 1. When it is 0, memOk is false, makeTiledImage returns null and
				// the game-over banner is painted every frame instead of being rendered in
				// advance.
				memOk = GameLib.getIntProperty("UMB", 1) == 1;
				try {
					if (Activity.backgroundImage == null) {
						GameLib.collectGarbage();
						Activity.backgroundImage = GameLib.loadImage("/back");
					}
					titleImage = GameLib.loadImage("/name");
					if (tiledBackImage == null) {
						try {
							tiledBackImage = makeTiledImage(new SpriteImage(
									"/back_tile"), GameView.width,
									GameView.height);
						} catch (Exception ex) {
						}
					}
					Activity.logoImage = GameLib.loadImage("/logosmall");
					if (Activity.backgroundImage != null || splashImage != null) {
						GameLib.canvas.renderFrame();
					}
				} catch (Exception ex) {
				}
				try {
					loadFrame = GameLib.loadImage("/loader_frame");
					loaderImage = GameLib.loadImage("/losder");
				} catch (Exception ex) {
				}
				showProgress(10);
				try {
					loadPage(0, null);
				} catch (Exception ex) {
				}
				// Page 0 holds the shared UI: clip 0 is the game-over banner and clips 1 to 3 are
				// soft-key images, 3 being the back key.
				btnBack = clipTable[0][3];
				showProgress(20);
				(font = new BitmapFont()).loadFonts(GameLib.instance,
						"/fonts/");
				(menuFont = new BitmapFont()).loadFonts(GameLib.instance,
						"/fonts/menu/");
				// If the menu font has no images, the menu uses the main font.
				if (menuFont.fontImages[0] == null) {
					menuFont = font;
				}
				(miniFont = new BitmapFont()).loadFonts(GameLib.instance,
						"/fonts/scores/");
				showProgress(25);
				startColumn = (GameView.width / 24 + 1);
				startRow = (GameView.height / 24);
				// 0x00610000 is 97 << 16. The "SG" option adds 20 << 16, which makes 117. heroStep is
				// that value times scaleOne, the hero's per-tick move for modes 1 and 4.
				heroSpeed = 0x00610000;
				boolean speedBoost = GameLib.getIntProperty("SG", 0) == 1;
				if (speedBoost) {
					heroSpeed += 0x00140000;
				}
				heroStep = FixedMath.multiplyFixed(heroSpeed, scaleOne);
				loadPage(9, null);
				showProgress(30);
				gameIndex = 0;
				camera = new Camera(0, 0);
				// Default score tables are set up before the stored ones are loaded; the default
				// name becomes the player name.
				HighScores.initDefaults();
				HighScores.load();
				playerName = HighScores.defaultName;
				showProgress(35);
				showProgress(40);
				String soundFiles[] = { "/sounds/intro", "/sounds/endgame",
						"/sounds/positive1", "/sounds/negative1",
						"/sounds/neutral2", "/sounds/positive2",
						"/sounds/negative2", "/sounds/neutral3" };
				// SMTYPE selects the sound player's type, and SOUND_PRIORITY is passed on as read.
				int soundType = GameLib.getIntProperty("SMTYPE", 0);
				soundPlayer = new SoundPlayer(GameLib.instance,
						GameLib.canvas, soundFiles, soundType, false);
				soundPlayer
						.setPriority(GameLib.getProperty("SOUND_PRIORITY"));
				// Sound starts off whatever was stored; answering yes to the first prompt turns it
				// on. Vibration comes from the stored "vbr" value.
				SoundPlayer.soundOn = false;
				SoundPlayer.vibrateOn = Activity.loadValue("vbr", 0) != 0;
				// With WapJava, JWK names an application property that holds the link. If JWK is
				// empty or equal to "JWK", or the lookup gives null, WAP_URL is used.
				if (GameLib.getProperty("WapJava").equals("1")) {
					wap = true;
					String key = GameLib.getProperty("JWK");
					if (!key.equals("") && !key.equals("JWK")) {
						wapUrl = GameLib.instance.getAppProperty(key);
					}
					if (wapUrl == null) {
						wapUrl = GameLib.getProperty("WAP_URL");
					}
				}
				gamePaused = false;
				showProgress(90);
				Activity.loadProgress();
				Activity.sprites = clipTable[9];
				Activity.initLayout();
				// USB draws flat ground instead of map tiles, BBF (on by default) lets drawWorld
				// cache the static scene, and SDN hides the display on suspend.
				plainGround = GameLib.getIntProperty("USB", 0) == 1;
				overlayEnabled = GameLib.getIntProperty("BBF", 1) == 1;
				if (GameLib.getIntProperty("SDN", 0) == 1) {
					hideOnSuspend = true;
				}
				showProgress(95);
				menuSelection = 0;
				stateTag = "ENSOU";
				// CL_R nonzero makes play load its mode pages on entry and free them on exit,
				// rather than keeping them.
				reloadPages = GameLib.getIntProperty("CL_R", 0) != 0;
				// If SSE can't be decoded, str keeps "a|b", which splits into two fields and
				// leaves the spam fields unset.
				String str = "a|b";
				try {
					byte[] tmpBuf = GameLib
							.hexToBytes(GameLib.getProperty("SSE"),
									160 + 92, true);
					ByteArrayInputStream bais = new ByteArrayInputStream(
							tmpBuf);
					DataInputStream dis = new DataInputStream(bais);
					try {
						str = dis.readUTF();
					} catch (Exception ex) {
					} finally {
						try {
							dis.close();
							bais.close();
						} catch (Exception ex) {
						}
					}
				} catch (Exception ex) {
				}
				String[] tmpSet = GameLib.split(str, '|');
				// Only an eight-field record is used. Fields 0, 1, 3 and 4 are kept, and field 2
				// is appended to spam only when SMS is nonzero.
				if (tmpSet.length == 8) {
					spam3 = tmpSet[3];
					spam2 = tmpSet[4];
					spam0 = tmpSet[0];
					spam = tmpSet[1];
					if (GameLib.getIntProperty("SMS", 0) != 0) {
						spamTest = true;
						spam += (" " + tmpSet[2]);
					}
				}
				// spamCapture stays set only when FRNDSMSTXT has a real value and SMS is on. While
				// it is null, the main menu has no friend-SMS row and askSmsConfirm is never
				// reached.
				spamCapture = GameLib.getProperty("FRNDSMSTXT");
				if (spamCapture == null || spamCapture.length() == 0
						|| "FRNDSMSTXT".equals(spamCapture)
						|| GameLib.getIntProperty("SMS", 0) == 0) {
					spamCapture = null;
				}
				showProgress(100);
				// menuSelection 0 with ENSOU asks whether to play sound.
				setScreen(8);
			} catch (Exception ex) {
			}
			return;
		case 1:
			updateMenuInput();
			return;
		// Play (2) and game over (5).
		case 2:
		case 5:
			// After a suspend, wait more than 200 ms, then open the pause menu through the left
			// soft key.
			if (resumePause) {
				long timePassed = (System.currentTimeMillis() - suspendTime);
				if (timePassed > 200) {
					GameLib.leftSoftPressed = true;
					resumePause = false;
				}
				return;
			}
			// The left soft key saves and pauses, except on the game-over screen and in puzzle
			// phase 5, where updatePlay takes it as the query's No.
			if (screenState != 5) {
				if (GameLib.leftSoftPressed
						&& (playerSide != 0 || (playerSide == 0 && puzzlePhase != 5))) {
					Activity.saveProgress(playerSide);
					Activity.dirty = true;
					gamePaused = true;
					setScreen(1);
					setMenu(0);
					GameLib.collectGarbage();
					return;
				}
			}
			updatePlay();
			return;
		// Results screen. The left soft key restarts the menu music and goes to name entry.
		// setScreen(1) first loads the menu assets and frees the results pages; returnState is
		// then forced to 2 so that the name screen saves the score instead of going back to the
		// menu.
		case 7:
			if (GameLib.leftSoftPressed) {
				soundPlayer.stop();
				soundPlayer.play(0, -1);
				GameLib.leftSoftPressed = false;
				setScreen(1);
				finishedFlag = true;
				Activity.savedFlag = true;
				setScreen(9);
				returnState = 2;
			}
			break;
		// Yes/no prompt: the right soft key is Yes, the left soft key or fire is No, and
		// menuSelection names the question.
		case 8:
			if (!GameLib.leftSoftPressed && !GameLib.firePressed) {
				if (GameLib.rightSoftPressed) {
					GameLib.rightSoftPressed = false;
					Activity.scrollTop = 0;
					Activity.selectedIndex = 0;
					// Yes to sound turns it on and opens the main menu; the music starts on the
					// next menu tick.
					if (menuSelection == 0) {
						SoundPlayer.soundOn = true;
						setScreen(1);
						setMenu(0);
						pendingSound = true;
						return;
					}
					if (menuSelection != 2) {
						// Yes to abandoning unloads a paused level and opens the mode list (menu
						// 5).
						if (menuSelection == 1) {
							if (gamePaused) {
								LevelManager.unloadLevel();
							}
							gamePaused = false;
							setScreen(1);
							setMenu(5);
							return;
						}
						// Yes to the friend SMS: askSmsConfirm blocks until its text box closes. A
						// result of 1 shows SMS_OK and 2 shows SMS_FAIL, while 0 (cancelled) keeps
						// the question.
						if (menuSelection == 5) {
							int result = askSmsConfirm();
							if (result == 1) {
								menuSelection = 6;
								stateTag = "SMS_OK";
								break;
							}
							if (result == 2) {
								menuSelection = 6;
								stateTag = "SMS_FAIL";
							}
							return;
						}
						// Yes to exit ends the main loop.
						if (menuSelection == 3) {
							GameLib.running = false;
							return;
						}
						// Any other question returns to the screen the prompt came from.
						setScreen(returnState);
						return;
					}
				}
				break;
			}
			// No: fire and left soft are consumed before acting.
			GameLib.firePressed = false;
			GameLib.leftSoftPressed = false;
			switch (menuSelection) {
			case 0:
				setScreen(1);
				setMenu(0);
				return;
			case 1:
				setScreen(1);
				setMenu(0);
				return;
			case 2:
				setScreen(2);
				workerActive = true;
				return;
			case 3:
				setScreen(returnState);
				return;
			case 5:
				setScreen(1);
				setMenu(0);
				return;
			// No on the SMS result goes back to the SMS question.
			case 6:
				menuSelection = 5;
				stateTag = "FRSMSQ";
				break;
			default:
				return;
			}
			return;
		// Name entry: the editor reads keys every tick. The right soft key saves the name and the
		// left soft key deletes a character.
		case 9:
			if (editor != null) {
				editor.handleKeys();
			}
			if (GameLib.rightSoftPressed) {
				GameLib.rightSoftPressed = false;
				String newName = null;
				if (editor != null) {
					newName = editor.getText();
				}
				if (newName != null) {
					playerName = newName;
				}
				Activity.saveProgress(playerSide);
				// Reached from the menu, the name is only saved. After a round (returnState 2),
				// the score goes into playerSide's table, which is then shown as menu 2.
				if (returnState == 1) {
					setScreen(1);
					setMenu(0);
				} else {
					Activity.currentTable = playerSide;
					setScreen(1);
					setMenu(2);
					Activity.state = 7;
					HighScores.insertScore(roundScore, playerSide);
					HighScores.save();
				}
				fullRepaint = true;
				return;
			}
			if (GameLib.leftSoftPressed) {
				GameLib.leftSoftPressed = false;
				if (editor != null) {
					editor.deleteLast();
				}
				fullRepaint = true;
				return;
			}
			break;
		}
	}

	/**
	 * Turns held keys into the hero's velocity, pose and clip for the current mode. It then moves
	 * the hero, runs the mode's update and times out the speech bubble. Both velocities are
	 * recomputed every tick, except velocityX in mode 2.
	 */
	private static void updatePlay() {
		// Mode 2 keeps velocityX between ticks, so a lane change continues until updateHero
		// reaches laneX[laneIndex].
		if (playerSide != 2) {
			velocityX = 0;
		}
		velocityY = 0;
		boolean moved = false;
		switch (actionState) {
		case 0:
			// Soft keys count only while fire and up are released. Here the left soft key is the
			// puzzle query's No, and the right soft key moves the puzzle through its phases.
			if (!GameLib.firePressed && !GameLib.upPressed) {
				if (GameLib.leftSoftPressed) {
					GameLib.leftSoftPressed = false;
					if (puzzlePhase == 5) {
						puzzlePhase = 2;
					}
				} else if (GameLib.rightSoftPressed && playerSide == 0) {
					GameLib.rightSoftPressed = false;
					if (puzzlePhase == 5) {
						checkPuzzle();
					} else if (puzzlePhase == 4) {
						// More than five matches raises the level. At level 2 the increment gives
						// 3, so no new round starts, and updatePuzzle ends the game from phase 4.
						if (cleared > 5 && ++puzzleLevel < 3) {
							puzzleClip = clipTable[1][puzzleLevel];
						}
						if (puzzleLevel < 3) {
							puzzlePhase = 1;
							moveCounter = 0;
							initLanes();
						}
					} else if (puzzlePhase == 1) {
						// Skips the target display and starts editing.
						moveCounter = 0;
						frameNo = 0;
						puzzlePhase = 2;
					} else if (puzzlePhase == 2) {
						// Asks for confirmation; the next right soft key checks the answer.
						puzzlePhase = 5;
						menuSelection = 4;
						stateTag = "QUERY1";
					}
				}
			} else if (playerSide == 4) {
				if (heroPose == 11) {
					heroPose = 6;
				} else if (heroPose == 12) {
					heroPose = 5;
				}
				if (flipped) {
					flipped = false;
				} else if (GameLib.firePressed) {
					flipped = true;
				}
				GameLib.firePressed = false;
				GameLib.upPressed = false;
			}
			// Right: modes 1 and 4 walk, mode 2 moves one lane, mode 3 swaps the waiting target
			// with its right neighbour, and the puzzle raises the selected piece's value.
			if (GameLib.rightPressed) {
				moved = true;
				if (playerSide == 1) {
					velocityX = heroStep;
					if (heroPose != 5) {
						animStep = 0;
						heroPose = 5;
						if (heldItem != -1) {
							currentClip = clipTable[2][28];
						} else {
							currentClip = clipTable[2][24];
						}
					}
				} else if (playerSide == 4) {
					velocityX = heroStep;
					if (heroPose != 5) {
						animStep = 0;
						heroPose = 5;
						if (laneKind == 0) {
							if (flipped) {
								currentClip = clipTable[5][14];
							} else {
								currentClip = clipTable[5][6];
							}
						} else {
							if (flipped) {
								currentClip = clipTable[5][18];
							} else {
								currentClip = clipTable[5][10];
							}
						}
					}
				} else if (playerSide == 2) {
					// A lane change can start unless a jump is under way (pose 7 past its first
					// frame). laneIndex moves only on the first tick of a press, so holding the
					// key moves one lane.
					if ((heroPose == 7 && animStep == 0) || heroPose != 7) {
						velocityX = laneSlideSpeed;
						if (heroPose != 5) {
							if (++laneIndex > 2) {
								laneIndex = 2;
							}
							animStep = 0;
							heroPose = 5;
							currentClip = clipTable[3][7];
						}
					}
				} else if (playerSide == 3) {
					// Only a target in phase 4 can be moved, and not out of the right column
					// (index / 4 == 2). The flag is cleared so that one press makes one swap.
					if (justCaughtIndex != -1
							&& justCaughtIndex / 4 != 2
							&& actors[targetIndices[justCaughtIndex]].phase == 4) {
						GameLib.rightPressed = false;
						// Moving the target that chooseTarget picked marks it caught.
						if (justCaughtIndex == currentTarget) {
							actors[targetIndices[justCaughtIndex]].caught = true;
						}
						soundPlayer.stop();
						// If sound 4 can't play and returns -1, sound 7 is played instead.
						int soundId = soundPlayer.play(4, 1);
						if (soundId == -1) {
							soundPlayer.play(7, 1);
						}
						// The moved target gets animation 5 and its neighbour animation 6, with
						// second values 2 and 6. The left, up and down swaps use 0 and 4, 1 and 5,
						// and 3 and 7.
						actors[targetIndices[justCaughtIndex]].setAnim(5, 2);
						setTargetOffset(2);
						actors[targetIndices[swapTarget]].setAnim(6, 6);
					}
				} else if (playerSide == 0 && puzzlePhase == 2) {
					// The selected row is piece laneStep + 1, since piece 0 is fixed. Values wrap
					// within 0 to valueCount - 1, so with 4 values, 3 goes to 0. Cursor clip 5
					// plays until updatePuzzle sets it back to 4.
					GameLib.rightPressed = false;
					cursorClip = 5;
					pieceValues[laneStep + 1]++;
					if (pieceValues[laneStep + 1] > valueCount - 1) {
						pieceValues[laneStep + 1] = 0;
					}
				}
			}
			if (GameLib.leftPressed) {
				moved = true;
				if (playerSide == 1) {
					velocityX = -heroStep;
					if (heroPose != 6) {
						heroPose = 6;
						animStep = 0;
						if (heldItem != -1) {
							currentClip = clipTable[2][29];
						} else {
							currentClip = clipTable[2][25];
						}
					}
				} else if (playerSide == 4) {
					velocityX = -heroStep;
					if (heroPose != 6) {
						heroPose = 6;
						animStep = 0;
						if (laneKind == 0) {
							if (flipped) {
								currentClip = clipTable[5][15];
							} else {
								currentClip = clipTable[5][7];
							}
						} else {
							if (flipped) {
								currentClip = clipTable[5][19];
							} else {
								currentClip = clipTable[5][11];
							}
						}
					}
				} else if (playerSide == 2) {
					if ((heroPose == 7 && animStep == 0) || heroPose != 7) {
						velocityX = -laneSlideSpeed;
						if (heroPose != 6) {
							if (--laneIndex < 0) {
								laneIndex = 0;
							}
							heroPose = 6;
							animStep = 0;
							currentClip = clipTable[3][7];
						}
					}
				} else if (playerSide == 3) {
					// A left swap can't start from the left column (index / 4 == 0).
					if (justCaughtIndex != -1
							&& justCaughtIndex / 4 != 0
							&& actors[targetIndices[justCaughtIndex]].phase == 4) {
						GameLib.leftPressed = false;
						if (justCaughtIndex == currentTarget) {
							actors[targetIndices[justCaughtIndex]].caught = true;
						}
						soundPlayer.stop();
						int soundId = soundPlayer.play(4, 1);
						if (soundId == -1) {
							soundPlayer.play(7, 1);
						}
						actors[targetIndices[justCaughtIndex]].setAnim(5, 0);
						setTargetOffset(0);
						actors[targetIndices[swapTarget]].setAnim(6, 4);
					}
				} else if (playerSide == 0 && puzzlePhase == 2) {
					// Values wrap the other way: 0 goes to valueCount - 1.
					GameLib.leftPressed = false;
					cursorClip = 6;
					pieceValues[laneStep + 1]--;
					if (pieceValues[laneStep + 1] < 0) {
						pieceValues[laneStep + 1] = valueCount - 1;
					}
				}
			}
			// Up is tested before down, so if both are held only up acts.
			if (GameLib.upPressed) {
				moved = true;
				if (playerSide == 1) {
					if (heroPose != 7) {
						heroPose = 7;
						animStep = 0;
						if (heldItem != -1) {
							currentClip = clipTable[2][27];
						} else {
							currentClip = clipTable[2][23];
						}
					}
					velocityY = -heroStep;
				} else if (playerSide == 2) {
					// Mode 2 starts a jump with clip 8 once; the flag is cleared so holding up
					// doesn't restart it.
					if (heroPose != 7) {
						heroPose = 7;
						animStep = 0;
						currentClip = clipTable[3][8];
						GameLib.upPressed = false;
					}
				} else if (playerSide == 3) {
					// An up swap can't start from the top row (index % 4 == 0).
					if (justCaughtIndex != -1
							&& justCaughtIndex % 4 != 0
							&& actors[targetIndices[justCaughtIndex]].phase == 4) {
						GameLib.upPressed = false;
						if (justCaughtIndex == currentTarget) {
							actors[targetIndices[justCaughtIndex]].caught = true;
						}
						soundPlayer.stop();
						int soundId = soundPlayer.play(4, 1);
						if (soundId == -1) {
							soundPlayer.play(7, 1);
						}
						actors[targetIndices[justCaughtIndex]].setAnim(5, 1);
						setTargetOffset(1);
						actors[targetIndices[swapTarget]].setAnim(6, 5);
					}
				} else if (playerSide == 0 && puzzlePhase == 2) {
					// Row selection wraps: from 0 it goes to pieceCount - 2, the last editable
					// row. With 6 pieces, 0 goes to 4.
					GameLib.upPressed = false;
					laneStep--;
					if (laneStep < 0) {
						laneStep = pieceCount - 2;
					}
				}
			} else if (GameLib.downPressed) {
				moved = true;
				if (playerSide == 1) {
					if (heroPose != 8) {
						animStep = 0;
						heroPose = 8;
						if (heldItem != -1) {
							currentClip = clipTable[2][26];
						} else {
							currentClip = clipTable[2][22];
						}
					}
					velocityY = heroStep;
				} else if (playerSide == 3) {
					// A down swap can't start from the bottom row ((index + 1) % 4 == 0).
					if (justCaughtIndex != -1
							&& (justCaughtIndex + 1) % 4 != 0
							&& actors[targetIndices[justCaughtIndex]].phase == 4) {
						GameLib.downPressed = false;
						if (justCaughtIndex == currentTarget) {
							actors[targetIndices[justCaughtIndex]].caught = true;
						}
						soundPlayer.stop();
						int soundId = soundPlayer.play(4, 1);
						if (soundId == -1) {
							soundPlayer.play(7, 1);
						}
						actors[targetIndices[justCaughtIndex]].setAnim(5, 3);
						setTargetOffset(3);
						actors[targetIndices[swapTarget]].setAnim(6, 7);
					}
				} else if (playerSide == 0) {
					if (puzzlePhase == 2) {
						GameLib.downPressed = false;
						laneStep++;
						if (laneStep > pieceCount - 2) {
							laneStep = 0;
						}
					}
				} else if (playerSide == 4) {
					GameLib.downPressed = false;
					for (int i = 0; i < actors.length; i++) {
						if (actors[i].state == 0) {
							actors[i].fastDrop = true;
						}
					}
				}
			}

			// A moving pose (below 9) with no direction key turns into its idle pose and clip; in
			// mode 1 each idle clip has a carrying variant. Mode 2 only leaves a jump that is back
			// on its first frame.
			if (heroPose < 9) {
				if (!moved) {
					int newPose = 0;
					if (playerSide == 1) {
						if (heroPose == 6) {
							heroPose = 11;
							if (heldItem != -1) {
								newPose = 21;
							} else {
								newPose = 17;
							}
						} else if (heroPose == 5) {
							heroPose = 12;
							if (heldItem != -1) {
								newPose = 20;
							} else {
								newPose = 16;
							}
						} else if (heroPose == 7) {
							heroPose = 9;
							if (heldItem != -1) {
								newPose = 19;
							} else {
								newPose = 15;
							}
						} else if (heroPose == 8) {
							heroPose = 10;
							if (heldItem != -1) {
								newPose = 18;
							} else {
								newPose = 14;
							}
						}
						animStep = 0;
						currentClip = clipTable[2][newPose];
					} else if (playerSide == 4) {
						if (heroPose == 6) {
							heroPose = 11;
							if (laneKind == 0) {
								if (flipped) {
									newPose = 13;
								} else {
									newPose = 5;
								}
							} else {
								if (flipped) {
									newPose = 17;
								} else {
									newPose = 9;
								}
							}
						} else if (heroPose == 5) {
							heroPose = 12;
							if (laneKind == 0) {
								if (flipped) {
									newPose = 12;
								} else {
									newPose = 4;
								}
							} else {
								if (flipped) {
									newPose = 16;
								} else {
									newPose = 8;
								}
							}
						}
						animStep = 0;
						currentClip = clipTable[5][newPose];
					} else if (playerSide == 2) {
						if (heroPose == 7 && animStep == 0) {
							heroPose = 11;
							animStep = 0;
							currentClip = clipTable[3][6];
						}
					}
				}
			}
			break;
		}
		// camX is left unchanged. Horizontal scrolling is carried by camera.x and scrollX.
		camX = camX;
		// Actions 5 to 8 are one-shot clips. At the last frame the hero returns to normal control,
		// and setActionState keeps its position because the previous action was 5 to 8.
		switch (actionState) {
		case 0:
			updateHero();
			break;
		case 5:
		case 6:
		case 7:
		case 8:
			if (animStep == currentClip.frameData.length - 1) {
				setActionState(0);
			}
		}

		// The mode's rules run after the hero has moved.
		if (playerSide == 1) {
			updateShop();
		} else if (playerSide == 4) {
			updateCatch();
		} else if (playerSide == 2) {
			updateLane();
		} else if (playerSide == 3) {
			updateGrid();
		} else if (playerSide == 0) {
			updatePuzzle();
		}
		// The bubble closes two seconds after drawPhrase first laid it out. A hintStart of 0 means
		// it hasn't been drawn yet, so no timer runs.
		if (hintShown) {
			long waiting = (System.currentTimeMillis() - hintStart);
			if (waiting >= (2 * 1000) && hintStart != 0) {
				hintShown = false;
				hintStart = 0;
			}
		}
		animFrame++;
		if (animFrame > 100) {
			animFrame = 0;
		}
	}

	/**
	 * Handles one menu tick. Activity reads the keys; when it reports an action, this method acts
	 * on the selected row of the current menu and then on back.
	 */
	private static void updateMenuInput() {
		// Music that was requested elsewhere starts here, on the menu tick.
		if (pendingSound) {
			soundPlayer.stop();
			soundPlayer.play(0, -1);
			pendingSound = false;
		}
		Activity.handleInput();
		if (Activity.actionRequested) {
			switch (menuState) {
			case 0:
				// Without a Resume row mainMenuOffset is 1, so the case numbers always mean the
				// same rows: 0 Resume, 1 New game, 2 Options, 3 High scores. Cases 4 to 7 shift
				// with the optional friend-SMS and WAP rows.
				switch (Activity.selectedIndex + mainMenuOffset) {
				case 0:
					workerActive = true;
					// With a saved game, "Resume" starts the game saved by the last session.
					if (LevelManager.hasSavedGame) {
						LevelManager.startState();
						LevelManager.hasSavedGame = false;
						gamePaused = false;
						return;
					} else if (!gamePaused) {
						LevelManager.loadLevel();
					}
					setScreen(2);
					LevelManager.hasSavedGame = false;
					gamePaused = false;
					break;
				case 1:
					// New game with nothing in progress opens the mode list; otherwise it asks
					// whether to abandon the current game.
					if (!gamePaused && !LevelManager.hasSavedGame) {
						setMenu(5);
						LevelManager.hasSavedGame = false;
					} else {
						menuSelection = 1;
						stateTag = "AGAME";
						setScreen(8);
					}
					break;
				case 2:
					setMenu(1);
					break;
				case 3:
					setMenu(6);
					break;
				// With friend SMS, row 4 is its prompt; without it, row 4 is Help, which opens the
				// game list as menu 8.
				case 4:
					if (spamCapture != null) {
						menuSelection = 5;
						stateTag = "FRSMSQ";
						setScreen(8);
					} else {
						setMenu(8);
					}
					break;
				// With friend SMS, row 5 is Help. Otherwise it is WAP when enabled, or About.
				// Opening the link ends the app when openUrl returns true.
				case 5:
					if (spamCapture != null) {
						setMenu(8);
					} else if (wap) {
						if (GameView.openUrl(wapUrl)) {
							GameLib.running = false;
							return;
						}
					} else {
						setMenu(4);
					}
					break;
				case 6:
					if (spamCapture != null) {
						if (wap) {
							if (GameView.openUrl(wapUrl)) {
								GameLib.running = false;
								return;
							}
						} else {
							setMenu(4);
						}
					} else if (wap) {
						setMenu(4);
					}
					break;
				case 7:
					if (spamCapture != null && wap) {
						setMenu(4);
					}
					break;
				}
				break;
			case 1:
				// Row 0 toggles sound. Any other row maps to row + 1, so the second row (Back)
				// selects case 2, which has no branch here.
				switch (Activity.selectedIndex > 0 ? Activity.selectedIndex + 1
						: Activity.selectedIndex) {
				case 0:
					// The assignment flips the flag, and the branch tests the new value; the
					// choice is stored as "snd".
					if (SoundPlayer.soundOn = !SoundPlayer.soundOn) {
						Activity.items[0] = GameLib.getProperty("SON");
						pendingSound = true;
					} else {
						Activity.items[0] = GameLib.getProperty("SOFF");
						soundPlayer.stop();
					}
					Activity.saveValue("snd", SoundPlayer.soundOn ? 1 : 0);
					break;
				case 1:
					if (SoundPlayer.vibrateOn = !SoundPlayer.vibrateOn) {
						Activity.items[1] = GameLib.getProperty("VON");
					} else {
						Activity.items[1] = GameLib.getProperty("VOFF");
					}
					Activity.saveValue("vbr", SoundPlayer.vibrateOn ? 1 : 0);
					break;
				}
				break;
			// A mode picked from the list shows its intro (menu 7); setMenu reads the selected row
			// before resetting it.
			case 5:
				setMenu(7);
				break;
			case 6:
			case 8:
				setMenu(0);
				break;
			}

			// Back from the main menu asks whether to exit, and back from the intro (menu 7)
			// returns to the mode list. Other menus free their data and return to the previous
			// menu.
			if (Activity.backRequested) {
				switch (menuState) {
				case 0:
					menuSelection = 3;
					stateTag = "EXITGQ";
					setScreen(8);
					return;
				case 2:
					GameLib.collectGarbage();
					break;
				case 3:
					Activity.lines = null;
					GameLib.collectGarbage();
					break;
				case 7:
					setMenu(prevMenuState);
					return;
				}
				setMenu(prevMenuState);
			}
		}
	}

	/**
	 * Sets the red load line to percent of the view width. While workerActive is set it repaints
	 * at once, so a load running on the update thread can show its progress.
	 */
	public static void setProgress(int percent) {
		if (!workerActive) {
			loadPercent = 0;
		}
		loadPercent = percent;
		if (workerActive) {
			GameLib.canvas.renderFrame();
		}
	}

	/**
	 * Sets the loading bar to p percent, in units of progressFullWidth, and repaints. With 10
	 * units, showProgress(35) gives 3, so the bar moves in steps of 10 percent.
	 */
	public static void showProgress(int p) {
		progressAdvanceTo = p * progressFullWidth / 100;
		GameLib.canvas.renderFrame();
	}

	/**
	 * Draws the current screen, following the same screenState as updateGame. The splash screen
	 * (10) also moves on to loading from here.
	 */
	public static final void paint(Graphics g) {
		// In the wrong orientation, every screen except the splash is replaced by the notice image
		// centred on black.
		if (wrongOrientation && screenState != 10) {
			if (flipImage == null) {
				try {
					flipImage = Image.createImage("/noflip.png");
					Thread.sleep(50);
				} catch (Throwable e) {
				}
			}
			int w = GameLib.canvas.getWidth();
			int h = GameLib.canvas.getHeight();
			g.setClip(0, 0, w, h);
			g.setColor(0);
			g.fillRect(0, 0, w, h);
			try {
				g.drawImage(flipImage, w >> 1, h >> 1, Graphics.VCENTER
						| Graphics.HCENTER);
			} catch (Throwable e) {
			}
			return;
		}
		switch (screenState) {
		// Loading screen: backdrop, splash, logo and the progress bar.
		case 0:
			Graphics gr = g;
			if (Activity.backgroundImage != null) {
				drawBackdrop(gr, 0x00FFFFFF, Activity.backgroundImage, titleImage);
			}
			if (splashImage != null) {
				gr.drawImage(splashImage, GameView.width >> 1, 0,
						Graphics.HCENTER | Graphics.TOP);
			}
			if (Activity.logoImage != null) {
				gr.drawImage(Activity.logoImage, GameView.width,
						GameView.height, Graphics.BOTTOM | Graphics.RIGHT);
			}
			progressWidth = GameView.width - 20;
			progressY = GameView.height - progressHeight - 20;
			progressX = (GameView.width - progressWidth) >> 1;
			gr.setClip(0, 0, GameView.width, GameView.height);
			if (progressAdvanceTo != -1) {
				// With both loader images, the bar is the frame image with loader tiles laid
				// inside it. For a 200-pixel frame and a 10-pixel tile at 5 of 10, fill = 190 * 5
				// / 10 = 95, and tiles go at offsets 10, 20 up to 90 from the frame's left edge.
				if (loadFrame != null && loaderImage != null) {
					int logo_offset = 0;
					if (Activity.logoImage != null) {
						logo_offset = Activity.logoImage.getHeight() + 2;
					}
					int w = loaderImage.getWidth();
					int fill = (loadFrame.getWidth() - w) * progressAdvanceTo
							/ progressFullWidth;
					int y = GameView.height - loadFrame.getHeight() - logo_offset;
					int x = GameView.width >> 1;

					gr.drawImage(loadFrame, x, y, Graphics.HCENTER
							| Graphics.TOP);

					int x2 = ((GameView.width >> 1) - (loadFrame.getWidth() >> 1));
					int y2 = y + (loaderImage.getHeight() >> 1);
					// A frame exactly 19 pixels high gets its tiles one pixel higher.
					if (loadFrame.getHeight() == 19) {
						y2--;
					}
					for (int j = w; j < fill; j += loaderImage.getWidth()) {
						gr.drawImage(loaderImage, x2 + j, y2, Graphics.HCENTER
								| Graphics.TOP);
					}
					break;
				}
				// Otherwise the bar is a filled rectangle inside a rounded frame. In a 240-pixel
				// view the bar is 220 wide, so 3 of 10 fills 66 pixels.
				gr.setColor(progressFillColor);
				int fill = progressWidth * progressAdvanceTo / progressFullWidth;
				gr.fillRect(progressX, progressY, fill, progressHeight);
				gr.setColor(progressBorderColor);
				gr.drawRoundRect(progressX - 2, progressY - 2, progressWidth + 3,
						progressHeight + 3, 3, 3);
			}
			break;
		case 1:
			Activity.paint(g);
			break;
		case 2:
		case 5:
			// Nothing is drawn during the wait after a suspend.
			if (resumePause) {
				return;
			}
			drawWorld(g);
			break;
		// Results screen: clip 0 of page 7 is tiled over the view at one pixel less than its
		// width, so columns overlap. Clip 1 is drawn in the left and right corners with the two
		// random frames, and clip 2 frame playerSide is drawn between them.
		case 7:
			g.setClip(0, 0, GameView.width, GameView.height);
			Animation imgs[] = clipTable[7];
			if (imgs != null) {
				int w = imgs[0].width - 1;
				int h = imgs[0].height;
				for (int i = 0; i < GameView.width; i += w) {
					for (int j = 0; j < GameView.height; j += h) {
						if (imgs[0] != null) {
							imgs[0].paint(g, i, j);
						}
					}
				}
				SpriteImage imgA = imgs[1].getSpriteAt(rightFrame, 0);
				int imgWidth = 0;
				if (imgA != null) {
					imgWidth = imgA.width;

					imgs[1].paintAnimated(g, 0, 0, leftFrame, -1, -1);

					imgs[1].paintAnimated(g, GameView.width - imgWidth
							- imgs[1].getFrameHead(rightFrame), 0, rightFrame, -1, -1);
				}

				imgs[2].paintAnimated(g, (GameView.width - imgWidth - imgs[2]
						.getFrameHead(playerSide)) >> 1, 0, playerSide, -1, -1);
			}
			drawFooter(g);
			break;
		// Prompt screen: the stateTag text, split at '|' and wrapped to the view width less 10,
		// drawn one line at a time from the middle down.
		case 8:
			g.setClip(0, 0, GameView.width, GameView.height);
			if (screenState == 8) {
				drawBackdrop(g, 0x00FFFFFF, Activity.backgroundImage, titleImage);
			}
			g.setColor(0x00FFFFFF);
			String tmp[] = font.wrapText(GameLib.getProperty(stateTag), '|',
					GameView.width - 10);
			for (int i = 0; i < tmp.length; i++) {
				font.drawText(g, tmp[i], GameView.width >> 1,
						(GameView.height >> 1) + i * font.getLineHeight(),
						Graphics.BOTTOM | Graphics.HCENTER);
			}
			drawFooter(g);
			break;
		case 9:
			// The backdrop and label are drawn only when fullRepaint is set; the editor is drawn
			// every frame.
			if (fullRepaint) {
				drawBackdrop(g, 0x0073BAE4, Activity.backgroundImage, null);
				g.setClip(0, 0, GameView.width, GameView.height);
				font.drawText(g, playerLabel, GameView.width >> 1,
						GameView.height >> 3, Graphics.BOTTOM | Graphics.HCENTER);
				g.setClip(0, 0, GameView.width, GameView.height);
				drawFooter(g);
				fullRepaint = false;
			}
			if (editor != null) {
				editor.paint(g);
			}
			break;

		// Splash screen: once its clip reaches the last frame, the loading screen starts.
		case 10:
			g.setColor(bgColor);
			g.fillRect(0, 0, GameView.width, GameView.height);
			if (splashImage != null) {
				g.drawImage(splashImage, GameView.width >> 1, GameView.height >> 1,
						Graphics.HCENTER | Graphics.VCENTER);
			}
			if (clipTable != null && clipTable[10] != null) {
				Animation spl = clipTable[10][0];
				if (spl.currentFrame < spl.frameData.length - 1) {
					spl.paint(g, GameView.width >> 1, GameView.height >> 1);
				} else {
					setScreen(0);
				}
			}
			break;
		}
		if (workerActive) {
			g.setClip(0, 0, GameView.width, GameView.height);
			g.setColor(0x00FF0000);
			g.drawLine(0, GameView.height - 1, loadPercent * GameView.width
					/ 100, GameView.height - 1);
		}
	}

	/**
	 * Switches the hero's action. Every key flag is cleared so the press that caused the change
	 * acts only once. Action 0 sets up the mode's starting clip and position; 5 to 8 start a
	 * one-shot clip from page 3.
	 */
	public static final void setActionState(int id) {
		GameLib.rightSoftPressed = false;
		GameLib.leftSoftPressed = false;
		GameLib.downPressed = false;
		GameLib.firePressed = false;
		GameLib.upPressed = false;
		GameLib.rightPressed = false;
		GameLib.leftPressed = false;
		prevAction = actionState;
		actionState = id;
		switch (id) {
		case 0:
			heroPose = 10;
			animStep = 0;
			int gy = 0;
			int gx = 0;
			if (playerSide == 1) {
				heroPose = 10;
				animStep = 0;
				currentClip = clipTable[2][14];
				// Mode 1 starts centred: a shift of 15 rather than 16 halves the free width in
				// 16.16. A 240-pixel view with a 30-pixel clip and minX 0 gives 210 << 15, which
				// is x 105.
				gx = (GameView.width - currentClip.width
						- currentClip.minX) << 15;
			} else if (playerSide == 2) {
				currentClip = clipTable[3][6];
				// Mode 2 stands on anchorActor. The anchor's top is its pixel y plus its clip
				// offset; the hero's clip bottom goes there, at the current lane's x.
				int top = actors[anchorActor].anim.offsetY
						+ (actors[anchorActor].pos.y >> 16);
				gy = top - (currentClip.height + currentClip.minY);
				if (prevAction != 5
						&& prevAction != 6
						&& prevAction != 7
						&& prevAction != 8) {
					gx = laneX[laneIndex];
				}
			} else if (playerSide == 4) {
				currentClip = clipTable[5][4];
				heroPose = 12;
				// Mode 4 stands on the bottom edge, centred as in mode 1, and takes the three sign
				// clips from page 5.
				gy = GameView.height - currentClip.height
						- currentClip.minY;
				gx = (GameView.width - currentClip.width
						- currentClip.minX) << 15;
				sidePartA = clipTable[5][21];
				sidePartB = clipTable[5][31];
				sidePartC = clipTable[5][20];
			} else if (playerSide == 3) {
				currentClip = clipTable[4][41];
			} else if (playerSide == 0) {
				// Keeps puzzleLevel below clipTable[1].length.
				if (puzzleLevel >= clipTable[1].length) {
					puzzleLevel = 0;
				}
				puzzleClip = clipTable[1][puzzleLevel];
				// Piece and value counts come from the puzzle clip. Frame 0 is read as three
				// values per piece plus piece 0, so 15 values give 6 pieces, and each frame is one
				// value. The old arrays are dropped before the new ones are made.
				pieceCount = puzzleClip.frameData[0].length / 3 + 1;
				valueCount = puzzleClip.frameData.length;
				pieceValues = null;
				pieceTargets = null;
				pieceMatched = null;
				System.gc();
				pieceValues = new int[pieceCount];
				pieceTargets = new int[pieceCount];
				pieceMatched = new boolean[pieceCount];
				puzzleClip.visible = false;
			}
			// Coming back from a one-shot action (5 to 8) keeps the hero where it is; otherwise it
			// is placed at the start.
			if (prevAction != 5
					&& prevAction != 6
					&& prevAction != 7
					&& prevAction != 8) {
				camera.x = gx;
				camera.y = gy << 16;
			}
			break;
		case 5:
			animStep = 0;
			currentClip = clipTable[3][10];
			break;
		case 6:
			animStep = 0;
			currentClip = clipTable[3][9];
			break;
		case 7:
			animStep = 0;
			currentClip = clipTable[3][12];
			break;
		case 8:
			animStep = 0;
			currentClip = clipTable[3][11];
			break;
		}
	}

	/**
	 * Changes screen in two steps. First it frees what the old screen, now returnState, held; then
	 * it loads what the new screen needs, repainting the red load line as it goes. Loads run on
	 * the caller's thread, with screenState parked at -1 where needed.
	 */
	public static final void setScreen(int state) {
		returnState = screenState;
		loadPercent = 0;
		workerActive = true;
		switch (returnState) {
		// Leaving the menus for play or results drops the menu images and page 9; the prompt and
		// name screens keep them.
		case 1:
			if (!(state == 8 || state == 9 || state == 1)) {
				if (state != 9) {
					Activity.backgroundImage = null;
				}
				levelBackImage = null;
				tiledBackImage = null;
				Activity.logoImage = null;
				Activity.cachedBackground = null;
				splashImage = null;
				unloadClips(9);
				if (Activity.sprites != null) {
					for (int i = 0; i < Activity.sprites.length; i++) {
						Activity.sprites[i] = null;
					}
					Activity.sprites = null;
				}
				GameLib.collectGarbage();
			}
			break;
		// Leaving play drops the mode's page only when reloadPages is set.
		case 2:
		case 5:
			if (returnState == 5) {
				workerActive = false;
			}
			if (reloadPages) {
				switch (playerSide) {
				case 0:
					unloadClips(6);
					unloadClips(1);
					break;
				case 1:
					unloadClips(2);
					break;
				case 3:
					unloadClips(4);
					break;
				case 2:
					unloadClips(3);
					break;
				case 4:
					unloadClips(5);
					break;
				}
			}
			GameLib.collectGarbage();
			break;
		// Leaving results always drops page 7, the speech page and the mode's page.
		case 7:
			System.out.println("Clean all");
			unloadClips(7);
			unloadClips(8);
			speakerLeft = null;
			speakerRight = null;
			bubbleRight = null;
			bubbleLeft = null;
			levelBackImage = null;

			switch (playerSide) {
			case 0:
				unloadClips(6);
				unloadClips(1);
				puzzleScreenClips = null;
				break;
			case 1:
				unloadClips(2);
				break;
			case 3:
				unloadClips(4);
				break;
			case 2:
				unloadClips(3);
				break;
			case 4:
				unloadClips(5);
				break;
			}
			GameLib.collectGarbage();
			break;
		case 8:
			workerActive = false;
			GameLib.collectGarbage();
			break;
		// Leaving name entry keeps the menu background only when going to the menu.
		case 9:
			workerActive = false;

			if (state != 1) {
				Activity.backgroundImage = null;
				GameLib.collectGarbage();
			}
			break;
		case 10:
			splashImage = null;
			unloadClips(10);
			GameLib.collectGarbage();
			break;
		}
		GameLib.resetKeys();
		screenState = state;
		switch (screenState) {
		// Loading bar geometry: 20 pixels in from each side, 20 up from the bottom, and hidden
		// (-1) until showProgress.
		case 0:
			progressWidth = GameView.width - 20;
			progressHeight = 10;
			progressY = GameView.height - progressHeight - 20;
			progressX = (GameView.width - progressWidth) >> 1;
			progressFullWidth = 10;
			progressAdvanceTo = -1;
			break;
		case 1:
			// Coming from the prompt, the menu assets are still loaded.
			if (returnState == 8) {
				break;
			}
			Activity.backgroundImage = null;
			// screenState is held at -1 during the load, so paint draws only the load line and
			// updateGame does nothing; it is restored afterwards.
			int tmp = screenState;
			screenState = -1;
			setProgress(0);

			if (tiledBackImage == null) {
				try {
					tiledBackImage = makeTiledImage(new SpriteImage("/back_tile"),
							GameView.width, GameView.height);
				} catch (Exception ex) {
				}
			}
			setProgress(20);
			setProgress(40);

			if (Activity.logoImage == null) {
				Activity.logoImage = GameLib.loadImage("/logosmall");
				setProgress(60);
			}
			if (clipTable[9] == null) {
				loadPage(9, null);
				setProgress(80);
			}
			Activity.sprites = clipTable[9];
			setProgress(100);
			workerActive = false;
			GameLib.resetKeys();
			screenState = tmp;
			pendingSound = true;
			break;
		case 2: {
			// With reloadPages, the mode's page is loaded here; the puzzle also takes page 6 as
			// puzzleScreenClips.
			if (reloadPages) {
				switch (playerSide) {
				case 0:
					loadPage(6, null);
					loadPage(1, null);
					puzzleScreenClips = clipTable[6];
					break;
				case 1:
					loadPage(2, null);
					break;
				case 3:
					loadPage(4, null);
					break;
				case 2:
					loadPage(3, null);
					break;
				case 4:
					loadPage(5, null);
					break;
				}
			}
			// The red line reaches at most 65 percent (5 + 25 + 25 + 10) before the final 100.
			int progress = 0;
			int previous = screenState;
			screenState = -1;
			setProgress(0);
			soundPlayer.stop();
			progress += 5;
			setProgress(5);
			if (clipTable[0] == null) {
				loadPage(0, null);
				progress += 25;
			}
			if (clipTable[8] == null) {
				loadPage(8, null);
				speakerLeft = clipTable[8][0];
				speakerRight = clipTable[8][3];
				bubbleRight = clipTable[8][1];
				bubbleLeft = clipTable[8][2];
				progress += 25;
			}
			if (levelBackImage == null) {
				levelBackImage = GameLib.loadImage("/back" + playerSide);
			}
			progress += 10;
			setProgress(progress);
			setProgress(100);
			workerActive = false;
			GameLib.resetKeys();
			screenState = previous;
			// The frame clock restarts so the load time isn't counted as play time.
			GameLib.lastFrameTime = System.currentTimeMillis();
			break;
		}
		// Results: drops the overlay, bubble and game-over images and the mode and speech pages,
		// then loads page 7.
		case 7:
			overlay = null;
			hintShown = false;
			gameOverClip = null;
			gameOverImage = null;
			workerActive = true;
			setProgress(0);
			System.currentTimeMillis();

			setProgress(20);
			soundPlayer.stop();
			GameLib.collectGarbage();
			setProgress(40);
			switch (playerSide) {
			case 0:
				unloadClips(6);
				unloadClips(1);
				break;
			case 1:
				unloadClips(2);
				break;
			case 3:
				unloadClips(4);
				break;
			case 2:
				unloadClips(3);
				break;
			case 4:
				unloadClips(5);
				break;
			}
			unloadClips(8);
			setProgress(60);
			loadPage(7, null);

			if (clipTable[7] != null) {
				// Two different frames of clip 1 for the corners: rightFrame is drawn again while
				// it equals leftFrame.
				leftFrame = randomInt(clipTable[7][1].frameData.length);
				for (; leftFrame == rightFrame;) {
					rightFrame = randomInt(clipTable[7][1].frameData.length);
				}
			}

			setProgress(100);
			GameLib.resetKeys();
			break;
		case 8:
			Activity.backgroundImage = null;
			GameLib.resetKeys();
			break;
		// Name entry: the editor is made once and keeps its text. Its box is inset by an eighth of
		// the view on each side, so 240 by 320 gives a 180 by 240 box at (30, 40).
		case 9:
			fullRepaint = true;
			CharPicker.dirty = true;
			playerLabel = GameLib.getProperty("ENAME") + ":";
			if (editor == null) {
				int x = GameView.width >> 3;
				int y = GameView.height >> 3;
				editor = new CharPicker(font.getAllChars(), 10,
						x, y, GameView.width - (x << 1), GameView.height - (y << 1));
				editor.text = playerName;
			}
			GameLib.resetKeys();

			break;
		}
		workerActive = false;
	}

	/**
	 * Shows menu id. It remembers the previous menu, resets Activity's list position and state,
	 * and fills Activity.items or the text for the menu.
	 */
	public static final void setMenu(int id) {
		prevMenuState = menuState;
		menuState = id;
		// Menu 7 takes the mode from the row just selected, before the row is reset below.
		// gameIndex is one less except for row 0: row 3 gives playerSide 3 and gameIndex 2.
		if (id == 7) {
			gameIndex = playerSide = Activity.selectedIndex;
			if (playerSide != 0) {
				gameIndex--;
			}
		}
		Activity.scrollTop = 0;
		Activity.selectedIndex = 0;
		Activity.backRequested = false;
		Activity.state = 0;
		switch (menuState) {
		case 0: {
			int i = 0;
			mainItems = null;
			if (titleImage != null) {
				Activity.titleHeight = titleImage.getHeight();
			} else {
				Activity.titleHeight = 3;
			}
			Activity.resetLayout();
			mainMenuOffset = 0;
			// With no game to resume, the list has no Resume row and mainMenuOffset is 1. There
			// are six base rows (seven with Resume), plus one each for WAP and friend SMS. Paused
			// with WAP only, that makes Resume, New, Options, High scores, Help, WAP, About and
			// Exit.
			if (!gamePaused && !LevelManager.hasSavedGame) {
				int no = 6;
				if (wap) {
					no++;
				}
				if (spamCapture != null) {
					no++;
				}
				mainItems = new String[no];
				mainMenuOffset = 1;
			} else {
				int yes = 7;
				if (wap) {
					yes++;
				}
				if (spamCapture != null) {
					yes++;
				}
				mainItems = new String[yes];
				mainItems[i++] = GameLib.getProperty("RESUME");
			}
			mainItems[i++] = GameLib.getProperty("NGAME");
			mainItems[i++] = GameLib.getProperty("OPTIONS");
			mainItems[i++] = GameLib.getProperty("HS");
			if (spamCapture != null) {
				mainItems[i++] = GameLib.getProperty("FRSMS");
			}
			mainItems[i++] = GameLib.getProperty("HELP");
			if (wap) {
				mainItems[i++] = GameLib.getProperty("WAP");
			}
			mainItems[i++] = GameLib.getProperty("ABOUT");
			mainItems[i] = GameLib.getProperty("EXIT");
			Activity.measureMenu(mainItems);
			Activity.items = mainItems;
			int fv = Activity.scrollTop + Activity.visibleRows - 1;
			if (fv < Activity.selectedIndex) {
				Activity.scrollTop++;
			}
			break;
		}
		case 1:
			if (optionItems == null) {
				optionItems = new String[2];
			}
			if (SoundPlayer.soundOn) {
				optionItems[0] = GameLib.getProperty("SON");
			} else {
				optionItems[0] = GameLib.getProperty("SOFF");
			}
			optionItems[1] = GameLib.getProperty("BACK");
			// The width is measured with both sound labels so that either one fits.
			Activity.measureMenu(new String[] { GameLib.getProperty("SON"),
					GameLib.getProperty("SOFF") });
			Activity.items = optionItems;
			break;
		case 3:
			Activity.state = 2;
			String intro = "GAME" + (Activity.currentGame + 1) + "_INTRO";
			Activity.showMessage(intro);
			break;
		case 4:
			Activity.state = 6;
			Activity.showMessage("ABOUT_TXT");
			break;
		// Menus 5, 6 and 8 show the same game list and differ only in Activity.state.
		case 5:
		case 6:
		case 8:
			Activity.state = 8;
			if (gameItems == null) {
				gameItems = new String[5];
			}
			gameItems[0] = GameLib.getProperty("GAME1");
			gameItems[1] = GameLib.getProperty("GAME2");
			gameItems[2] = GameLib.getProperty("GAME3");
			gameItems[3] = GameLib.getProperty("GAME4");
			gameItems[4] = GameLib.getProperty("GAME5");

			Activity.measureMenu(gameItems);
			Activity.items = gameItems;
			Activity.titleHeight = Activity.sprites[10].height;
			Activity.resetLayout();
			if (menuState == 6) {
				Activity.state = 9;
				return;
			}
			if (menuState == 8) {
				Activity.state = 11;
			}
			break;
		case 7:
			Activity.state = 10;
			Activity.showMessage("GAME" + (playerSide + 1) + "_INTRO");
			break;
		case 9:
			Activity.state = 12;
			Activity.wrapText(spam);
			break;
		}
	}

	/**
	 * True when the rectangles share area; edges that only touch don't count. A at x 0 with width
	 * 10 and B at x 10 do not overlap, since 10 < 0 + 10 fails.
	 */
	public static final boolean rectsOverlap(int ax, int ay, int bx, int by,
			int w1, int h1, int w2, int h2) {
		if (bx < ax + w1 && ax < bx + w2 && by < ay + h1 && ay < by + h2) {
			return true;
		}
		return false;
	}

	/**
	 * Returns a value from 0 to max - 1. The remainder lies between -(max - 1) and max - 1, and
	 * negatives are flipped: nextInt -7 with max 5 gives -2, returned as 2. A max of 0 throws
	 * ArithmeticException.
	 */
	public static final int randomInt(int max) {
		int val = GameLib.random.nextInt() % max;
		if (val < 0) {
			return -val;
		}
		return val;
	}

	/**
	 * Called when the app is suspended. During play it arms the pause for the return; with SDN set
	 * it also clears the display.
	 */
	public static final void suspendGame() {
		if (screenState == 2) {
			resumePause = true;
			suspendTime = System.currentTimeMillis();
		}
		if (hideOnSuspend) {
			Display.getDisplay(GameLib.instance).setCurrent(null);
		}
	}

	/**
	 * Stops the sound and ends the main loop.
	 */
	public static void stopSound() {
		if (soundPlayer != null) {
			soundPlayer.stop();
		}
		GameLib.running = false;
	}

	/**
	 * Fills the view with backdropColor and covers it with the tiled background, or stripes when
	 * there is none. It then centres menuBannerImage at the top and footerImage at the bottom.
	 */
	public static void drawBackdrop(Graphics g, int backdropColor,
			Image menuBannerImage, Image footerImage) {
		g.setColor(backdropColor);
		g.fillRect(0, 0, GameView.width, GameView.height);
		if (tiledBackImage != null) {
			g.drawImage(tiledBackImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		} else {
			fillStripes(g, 0x00D9DAEA);
		}
		if (menuBannerImage != null) {
			g.drawImage(menuBannerImage, GameView.width >> 1, 0,
					Graphics.HCENTER | Graphics.TOP);
		}

		if (footerImage != null) {
			g.drawImage(footerImage, GameView.width >> 1, GameView.height,
					Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	/**
	 * Frees a page: the entries first, then the arrays in both tables, then the sheet. Runtime
	 * errors, as when the tables were never made, are ignored; an id of -1 only collects garbage.
	 */
	public static void unloadClips(int id) {
		try {
			if (id != -1) {
				if (clipTable[id] != null) {
					for (int i = 0; i < clipTable[id].length; i++) {
						clipTable[id][i] = null;
					}
				}
				clipTable[id] = null;
				if (frameTable[id] != null) {
					for (int i = 0; i < frameTable[id].length; i++) {
						frameTable[id][i] = null;
					}
				}
				frameTable[id] = null;
				if (tileSets[id] != null) {
					tileSets[id] = null;
				}
			}
			GameLib.collectGarbage();
		} catch (RuntimeException rex) {
		}
	}

	/**
	 * Puts i into the first empty slot and counts it; returns false when every slot is full.
	 */
	public static boolean claimSlot(int i) {
		boolean found = false;
		for (int j = 0; j < itemSlots.length; j++) {
			if (itemSlots[j] == -1) {
				itemSlots[j] = i;
				found = true;
				slotCount++;
				break;
			}
		}
		return found;
	}

	/**
	 * Draws the hero at camera minus camX plus the offset, or, in modes 3 and 0, the driver or the
	 * puzzle figure.
	 */
	private static void drawHero(Graphics g, int dx, int dy) {
		int x = ((camera.x - camX) >> 16) + dx;
		int y = (camera.y >> 16) + dy;
		if (playerSide == 1 && actionState == 0) {
			// Empty-handed, only the walking or idle clip is drawn.
			if (heldItem == -1) {
				animStep = currentClip.paintAnimated(g, x, y, animStep, -1, -1);
				return;
			}
			// Carrying and not facing up: the hero is drawn first, then the item at the hero
			// frame's anchor, read from its third and second values from the end.
			if (heroPose != 7 && heroPose != 9) {
				animStep = currentClip.paintAnimated(g, x, y, animStep, -1, -1);
				short frame[] = currentClip.getFrame(animStep);
				short fx = frame[frame.length - 3];
				short fy = frame[frame.length - 2];
				clipTable[2][11].paintAnimated(g, x + fx, y + fy, heldItem, -1, -1);
				return;
			}
			// Facing up, the item is drawn first, at the frame's first two values, and the hero
			// over it.
			short frame[] = currentClip.getFrame(animStep);
			short fx = frame[0];
			short fy = frame[1];
			clipTable[2][11].paintAnimated(g, x + fx, y + fy, heldItem, -1, -1);
			animStep = currentClip.paintAnimated(g, x, y, animStep, -1, 0);
		} else if (playerSide != 2 && playerSide != 4 || actionState != 0
				&& actionState != 5 && actionState != 6 && actionState != 7
				&& actionState != 8) {
			// Mode 3 draws the driver actor here, and drawWorld skips it in the actor loop.
			if (playerSide == 3) {
				actors[driverIndex].draw(g, scrollX, 0);
				return;
			}
			if (playerSide == 0) {
				// The puzzle figure is centred near the bottom. Phase 1 shows the target values
				// and phases 2 and 5 the player's values. Phases 3 and 4 show the player's values
				// for revealed pieces (up to laneStep + 1) and frame 0 for the rest.
				int py = GameView.height - 5 - puzzleOffsetY;
				int px = (GameView.width >> 1) - (puzzleWidth >> 1);
				switch (puzzlePhase) {
				case 1:
					for (int i = 0; i < pieceCount; i++) {
						puzzleClip.paintFrame(g, px, py, pieceTargets[layerOrder[i]], -1, -1, layerOrder[i]);
					}
					break;
				case 2:
				case 5:
					for (int i = 0; i < pieceCount; i++) {
						puzzleClip.paintFrame(g, px, py, pieceValues[layerOrder[i]], -1, -1, layerOrder[i]);
					}
					break;
				case 3:
				case 4:
					for (int i = 0; i < pieceCount; i++) {
						if (layerOrder[i] != 0 && layerOrder[i] <= laneStep + 1) {
							puzzleClip.paintFrame(g, px, py, pieceValues[layerOrder[i]], -1, -1, layerOrder[i]);
						} else {
							puzzleClip.paintFrame(g, px, py, 0, -1, -1, layerOrder[i]);
						}
					}
					break;
				}
			}
		} else {
			animStep = currentClip.paintAnimated(g, x, y, animStep, -1, -1);
			// In mode 4's pause phase, with nothing falling, the sign parts are drawn over the
			// hero.
			if (playerSide == 4 && roundPhase == 2 && fallingCount == 0) {
				sidePartA.paintAnimated(g, x + currentClip.offsetX, y + currentClip.offsetY, 0, -1, -1);
				sidePartB.paintAnimated(g, x + currentClip.offsetX, y + currentClip.offsetY, sideFrame, -1, -1);
			}
		}
	}

	/**
	 * Moves the hero by the velocities and keeps it inside the view; in mode 1 it also handles
	 * what the hero runs into.
	 */
	private static void updateHero() {
		int prevCamX = camera.x;
		int prevCamY = camera.y;
		// Mode 2 stops once the hero reaches or passes the lane target in its direction of travel,
		// snapping to it with the idle clip. The test comes before the move, so the hero can
		// overshoot by one step for one tick.
		if (playerSide == 2
				&& ((camera.x <= laneX[laneIndex] && velocityX < 0) || ((camera.x >= laneX[laneIndex] && velocityX > 0)))) {
			velocityX = 0;
			camera.x = laneX[laneIndex];
			heroPose = 11;
			animStep = 0;
			currentClip = clipTable[3][6];
		}
		camera.x += velocityX;
		camera.y += velocityY;
		if (currentClip != null) {
			// Clamps the hero to the view, counting the clip's bounds and scrollX: top (except in
			// mode 2), bottom, then left or right.
			if (playerSide != 2) {
				if ((camera.y >> 16) + currentClip.minY < 0) {
					camera.y = -(currentClip.minY << 16);
				}
			}
			if ((camera.y >> 16) + currentClip.minY + currentClip.height > GameView.height) {
				camera.y = (GameView.height - currentClip.minY - currentClip.height) << 16;
			}
			if (camera.x + (currentClip.minX << 16) - camX
					+ (scrollX << 16) < 0) {
				camera.x = camX - (currentClip.minX << 16)
						- (scrollX << 16);
			} else if ((camera.x >> 16) + currentClip.minX
					+ currentClip.width + scrollX >= GameView.width) {
				camera.x = (GameView.width - currentClip.minX - currentClip.width
						- scrollX << 16);
			}
		}
		if (playerSide == 1) {
			// Mode 1 probe: a box narrower than the clip. With reachWidth 30 it starts 7 pixels in
			// and is 10 wide; when carrying, it starts 10 pixels further in and is 4 wide.
			// Sideways poses make it one pixel shorter.
			if (velocityX != 0 || velocityY != 0) {
				if (reachWidth < currentClip.boundsWidth) {
					reachWidth = currentClip.boundsWidth;
				}
				int x = camera.x;
				int y = camera.y + (currentClip.spare << 16);
				int x2 = reachWidth;
				int y2 = currentClip.boundsHeight;
				if (heroPose == 5 || heroPose == 6) {
					y2--;
				}
				x += (reachWidth >> 2) << 16;
				x2 -= (reachWidth << 1) / 3;
				if (heldItem != -1) {
					x += (reachWidth / 3) << 16;
					x2 -= reachWidth / 5;
				}
				int[] intersecting = collectNearby(x, y, x2, y2);
				for (int i = 0; i < intersecting.length; i++) {
					if (intersecting[i] != -1) {
						// Kinds 1 and 5 block, so the move is undone. Kinds 6 and up get onHit,
						// and the probe width starts over. Kind 4 holds items.
						Actor a = actors[intersecting[i]];
						if (a.kind == 1 || a.kind == 5) {
							velocityY = 0;
							velocityX = 0;
							camera.x = prevCamX;
							camera.y = prevCamY;
							continue;
						}
						if (a.kind >= 6) {
							a.onHit();
							reachWidth = 0;
							continue;
						}
						if (a.kind != 4) {
							continue;
						}
						// Each filled slot's item sits at values 3 and 4 of the holder's frame
						// slot + 1. A one-pixel column at the probe's centre is tested against the
						// item clip's size.
						for (int j = 0; j < itemSlots.length; j++) {
							if (itemSlots[j] != -1) {
								short frame[] = a.anim.getFrame(j + 1);
								short frameOffset = frame[3];
								short fOffsetY = frame[4];
								if (rectsOverlap(
										(x >> 16) + (x2 / 2 - 1),
										y >> 16,
										(a.pos.x - camX >> 16) + frameOffset,
										(a.pos.y >> 16) + fOffsetY, 1, y2,
										clipTable[2][11].width,
										clipTable[2][11].height)) {
									// A held item that some actor has as its itemId can't be
									// swapped. Otherwise the slot's item becomes the held one; a
									// previously held item is not put back.
									boolean alreadyUsed = false;
									if (heldItem != -1) {
										for (int k = 0; k < actors.length; k++) {
											if (heldItem == actors[k].itemId) {
												alreadyUsed = true;
												break;
											}
										}
									}
									if (heldItem == -1
											|| (heldItem != -1 && !alreadyUsed)) {
										slotCount--;
										heldItem = itemSlots[j];
										itemSlots[j] = -1;
										animStep = 0;
										if (heroPose == 5) {
											currentClip = clipTable[2][28];
										} else if (heroPose == 6) {
											currentClip = clipTable[2][29];
										} else if (heroPose == 7) {
											currentClip = clipTable[2][27];
										} else if (heroPose == 8) {
											currentClip = clipTable[2][26];
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Mode 1 rules for one tick. The round ends at 100 collected, no lives or no time left;
	 * otherwise targets get new kinds on a random schedule and every target is updated.
	 */
	private static void updateShop() {
		if (collected >= 100 || lives <= 0 || timeLeft <= 0) {
			updateGameOver();
			return;
		}
		timeLeft--;
		if (timeLeft < 0) {
			timeLeft = 0;
		}
		// The score is the whole seconds left.
		roundScore = timeLeft / 30;

		spawnTimer++;
		if (spawnTimer >= spawnInterval) {
			// The next gap is 200 - 2 * collected - (0 to 99) ticks, at least 100. With 30
			// collected that is 41 to 140, raised to 100 to 140.
			spawnInterval = 200 - (collected << 1) - randomInt(100);
			if (spawnInterval < 100) {
				spawnInterval = 100;
			}
			spawnTimer = 0;
			spawnBatch = 1;
			for (int i = 0; i < spawnBatch; i++) {
				boolean found = false;
				int spawnKind = 0;
				boolean directionOK = false;
				int idx = -1;
				if (enemyCount < 6) {
					// This loops until it finds a free (state 5) target, so there must be one
					// whenever enemyCount is below 6. With six out, no one comes.
					do {
						idx = randomInt(targetIndices.length);
					} while (actors[targetIndices[idx]].state != 5);
					enemyCount++;
					idx = targetIndices[idx];
				}
				if (idx == -1) {
					continue;
				}
				// Picks a kind from 6 to 41 with the same parity as the target's kind. It must not
				// be on another busy target, and its pair (even k pairs with k + 1) must not be on
				// any target. A target of kind 7 takes 13 only if no target has 12 and no busy
				// target has 13.
				do {
					found = false;
					spawnKind = 6 + randomInt(36);
					if (actors[idx].kind % 2 == spawnKind % 2) {
						for (int j = 0; j < targetIndices.length; j++) {
							Actor n = actors[targetIndices[j]];
							if ((n.kind == spawnKind && n.state != 5)
									|| (spawnKind % 2 == 0 && n.kind == spawnKind + 1)
									|| (spawnKind % 2 != 0 && n.kind == spawnKind - 1)) {
								found = true;
								break;
							}
						}
					} else {
						found = true;
					}
					directionOK = !found;
				} while (!directionOK);

				// If sound 4 can't play, sound 7 is used; the same fallback pairs appear
				// throughout the file.
				soundPlayer.stop();
				int soundId = soundPlayer.play(4, 1);
				if (soundId == -1) {
					soundPlayer.play(7, 1);
				}
				actors[idx].setKind(spawnKind);
			}
		}
		// An update that raises reset stops the loop, and all targets and slots are then cleared.
		for (int i = 0; i < targetIndices.length; i++) {
			actors[targetIndices[i]].update();
			if (reset) {
				break;
			}
		}

		if (reset) {
			reset = false;
			for (int i = 0; i < targetIndices.length; i++) {
				actors[targetIndices[i]].reset();
				actors[targetIndices[i]].itemId = -1;
				actors[targetIndices[i]].itemPending = false;
			}
			for (int i = 0; i < itemSlots.length; i++) {
				itemSlots[i] = -1;
			}
			slotCount = 0;
		}
	}

	private static void updateCatch() {
		// With no lives, phase 3 stops new drops, and game over waits until nothing is falling.
		if (lives <= 0) {
			roundPhase = 3;
			if (fallingCount == 0) {
				updateGameOver();
			}
		}
		roundScore = points;
		switch (roundPhase) {
		case 1:
			// Drops come every 500 - points ticks, at least 50; a phase lasts 1000 + 2 * points
			// ticks. At 120 points that is a drop every 380 ticks and a pause every 1240.
			int hitFreq = 500 - points;
			if (hitFreq < 50) {
				hitFreq = 50;
			}
			spawnTick = ++spawnTick % hitFreq;
			int livesFreq = 1000 + (points << 1);
			phaseTick = ++phaseTick % livesFreq;
			if (spawnTick == 0) {
				// Random slot: row 0 to 3, column 0 to rowWidth - 2.
				int idx = randomInt(4);
				int id = randomInt(rowWidth - 1);
				int enemyIdx = idx * rowWidth + id;
				fallEnemy(enemyIdx);
			}
			if (phaseTick == 0) {
				roundPhase = 2;
			}
			break;
		case 2:
			// The pause counts only while nothing falls. The sign frame changes every 10 ticks,
			// and after 100 ticks falling resumes with one drop.
			if (fallingCount == 0) {
				blinkTick = ++blinkTick % 10;
				phaseCounter = ++phaseCounter % 100;
				if (phaseCounter == 0) {
					roundPhase = 1;
					int idx = randomInt(4);
					int id = randomInt(rowWidth - 1);
					int enemyIdx = idx * rowWidth + id;
					fallEnemy(enemyIdx);
					break;
				}
				if (blinkTick == 0) {
					if (sidePartB != null) {
						sideFrame = randomInt(sidePartB.frameData.length);
					}
				}
			}
			break;
		}
		// Blocked actors (state 6) retry their drop every tick.
		for (int i = 0; i < actors.length; i++) {
			actors[i].update();
			if (actors[i].state == 6) {
				if (roundPhase != 3) {
					fallEnemy(i);
				}
			}
		}
	}

	/**
	 * Mode 2 rules for one tick: advances the stage on its timer, starts enemies, and updates
	 * every actor.
	 */
	private static void updateLane() {
		if (lives <= 0) {
			updateGameOver();
			return;
		}
		roundScore = points;
		spawnTick = ++spawnTick % stageTimes[stage];
		// At the end of each stage except the last, action 6 plays (not after stage 0), the next
		// stage begins and its first enemy starts. spawnTick is set to the old stage's length, so
		// the new stage ends that many ticks early: after stage 0 (500), stage 1 lasts 2000 - 500
		// = 1500 ticks.
		if (spawnTick == 0 && stage < stageTimes.length - 1) {
			if (stage > 0) {
				setActionState(6);
			}
			spawnTick = stageTimes[stage];
			if (++stage >= stageTimes.length) {
				stage = stageTimes.length - 1;
			}
			spawnCount = 0;
			startNextEnemy();
			currentTicks = stageTicks[stage];
		}
		for (int i = 0; i < actors.length; i++) {
			actors[i].update();
		}
	}

	/**
	 * Mode 3 rules for one tick: counts down, runs the target timer and driver speed, lights
	 * hazards, checks swaps for hits and sets the hero's draw depth.
	 */
	private static void updateGrid() {
		if (checkpoint > 0) {
			checkpoint--;
		}
		// There is no return here, so the rest of the tick still runs.
		if (lives <= 0 || checkpoint <= 0) {
			updateGameOver();
		}
		roundScore = points;
		// A target left waiting (phase 4) for 300 ticks is put back, and another one is chosen.
		if (currentTarget != -1) {
			targetTimer++;
			targetTimer %= 300;
			if (targetTimer == 0) {
				if (actors[targetIndices[currentTarget]].phase == 4) {
					actors[targetIndices[currentTarget]].phase = 0;
					actors[targetIndices[currentTarget]].frameIndex = 0;
					actors[targetIndices[currentTarget]].caught = false;
					actors[targetIndices[currentTarget]].setAnim(0,
							-1);
					targetLocked = false;
					currentTarget = -1;
					justCaughtIndex = -1;
					chooseTarget();
				}
			}
		}

		spawnTick++;
		spawnTick %= 100;
		if (spawnTick == 0) {
			chooseTarget();
		}
		moveCounter++;
		moveCounter %= 500;
		// Every 500 ticks the driver speeds up by 1.0 in 16.16, up to 40.0.
		if (moveCounter == 0) {
			driverSpeed += 65536;
			if (driverSpeed >= 40 * 65536) {
				driverSpeed = 40 * 65536;
			}
		}

		actors[driverIndex].update();

		for (int i = 0; i < hazardIndices.length; i++) {
			Actor hazard = actors[hazardIndices[i]];
			if (canAttack(hazard, i)) {
				actors[hazardIndices[i]].litFrame = 1;
			} else {
				actors[hazardIndices[i]].litFrame = 0;
			}
		}

		for (int i = 0; i < targetIndices.length; i++) {
			actors[targetIndices[i]].update();

			Actor a = actors[targetIndices[i]];

			boolean hit = false;

			// A target in a swap (phase 5 or 6) is tested once it, or the moved target, is within
			// two frames of its clip's end.
			if (a.phase == 5 || a.phase == 6) {
				if (a.frameIndex >= a.anim.frameData.length - 2
						|| actors[targetIndices[justCaughtIndex]].frameIndex >= actors[targetIndices[justCaughtIndex]].anim.frameData.length - 2) {
					hit = canAttack(a, i);
				}
			}

			if (hit) {
				// A hit costs 2 lives (drawn as one icon), plays the hit animations and resets the
				// chosen target if it wasn't part of the swap; it may also show a type 1 phrase.
				// Only one hit counts per tick.
				lives -= 2;
				soundPlayer.stop();
				int soundId = soundPlayer.play(6, 1);
				if (soundId == -1) {
					soundPlayer.play(3, 1);
				}
				actors[driverIndex].setAnim(2, -1);
				if (a.phase == 6) {
					actors[targetIndices[justCaughtIndex]].setAnim(3, -1);
				} else {
					actors[targetIndices[swapTarget]].setAnim(3, -1);
				}
				a.setAnim(3, -1);
				if (justCaughtIndex != currentTarget
						&& swapTarget != currentTarget) {
					actors[targetIndices[currentTarget]].caught = false;
					actors[targetIndices[currentTarget]].setAnim(0, -1);
				}
				startPhrase(1, false);
				break;
			}
		}
		// visibleCount 0 draws the driver behind every actor and actors.length draws it in front
		// of all of them. It is 0 only at waypoint 0 or 4 while the driver's direction is 0 or 2.
		if ((driverWaypoint != 0 && driverWaypoint != 4)
				|| (actors[driverIndex].direction != 0 && actors[driverIndex].direction != 2)) {
			visibleCount = actors.length;
		} else {
			visibleCount = 0;
		}
	}

	/**
	 * Puzzle rules for one tick: ends the game when due, runs the timed frames of phases 1 and 2,
	 * and reveals the result in phase 3.
	 */
	private static void updatePuzzle() {
		// Game over comes when the last level's result has passed and its bubble is gone, or when
		// points reach 0.
		if (puzzlePhase == 4 && !hintShown && puzzleLevel >= 2 && cleared > 5
				|| points == 0) {
			updateGameOver();
			return;
		}
		switch (puzzlePhase) {
		case 1:
			// A point is lost every 30 ticks during the show and edit phases.
			moveCounter++;
			secondTick++;
			if (secondTick >= 30) {
				points--;
				if (points < 0) {
					points = 0;
				}
				secondTick = 0;
			}
			roundScore = points;
			// The show clip advances every readyTime ticks; after its last frame, editing starts.
			if (moveCounter >= readyTime) {
				moveCounter = 0;
				frameNo++;
				if (frameNo >= puzzleScreenClips[0].frameData.length) {
					moveCounter = 0;
					frameNo = 0;
					puzzlePhase = 2;
					return;
				}
			}
			break;
		case 2:
			moveCounter++;
			secondTick++;
			if (secondTick >= 30) {
				points--;
				if (points < 0) {
					points = 0;
				}
				secondTick = 0;
			}
			roundScore = points;
			if (moveCounter >= playTime) {
				moveCounter = 0;
				frameNo++;
				// When the clip passes its last frame, the edit time is up and the answer is
				// checked as if confirmed.
				if (frameNo >= puzzleScreenClips[0].frameData.length) {
					checkPuzzle();
				}
			}
			// The arrow clip returns to the resting cursor (4) once it has played.
			if (puzzleScreenClips[cursorClip].currentFrame == puzzleScreenClips[cursorClip].frameData.length - 1) {
				puzzleScreenClips[cursorClip].currentFrame = 0;
				cursorClip = 4;
			}
			break;
		case 3:
			spawnTick++;
			spawnTick %= revealTime;
			// One more piece is revealed every revealTime ticks, and after the last one the result
			// sound and phrase follow. Piece 0 always matches, so with 6 pieces, cleared > 5 needs
			// all 5 edited pieces right.
			if (spawnTick == 0) {
				if (laneStep < pieceCount - 2) {
					laneStep++;
				} else {
					puzzlePhase = 4;
					if (cleared > 5) {
						soundPlayer.stop();
						int soundId = soundPlayer.play(2, 1);
						if (soundId == -1) {
							soundPlayer.play(5, 1);
						}
						startPhrase(0, false);
					} else {
						soundPlayer.stop();
						int soundId = soundPlayer.play(3, 1);
						if (soundId == -1) {
							soundPlayer.play(6, 1);
						}
						startPhrase(1, false);
					}
				}
			}
			break;
		}
	}

	/**
	 * Draws a play screen: background, map, actors with the hero at its depth, the mode's HUD and
	 * the game-over banner. When overlayEnabled is set (never in the puzzle), the static part is
	 * drawn once into overlay and copied every frame.
	 */
	private static void drawWorld(Graphics g) {
		boolean useCache = overlayEnabled;
		if (playerSide == 0) {
			useCache = false;
		}
		boolean needRedraw = false;
		Graphics og = g;
		if (useCache && overlay == null) {
			overlay = Image
					.createImage(GameView.width, GameView.height);
			overlayG = overlay.getGraphics();
			overlayG.setColor(0);
			overlayG.fillRect(0, 0, GameView.width, GameView.height);
			needRedraw = true;
		}
		if (useCache) {
			og = overlayG;
		}
		if (levelBackImage != null) {
			if (!useCache || (useCache && needRedraw)) {
				int x = 0;
				backgroundY = 0;
				while (x < GameView.width && levelBackImage != null) {
					// In the puzzle, a background taller than the view is centred vertically, and
					// a shorter one sits at the top with the rest filled below it.
					if (playerSide == 0) {
						backgroundY = (GameView.height - levelBackImage.getHeight()) >> 1;
						if (levelBackImage.getHeight() < GameView.height) {
							backgroundY = 0;
						}
					}
					og.drawImage(levelBackImage, x, backgroundY, Graphics.TOP
							| Graphics.LEFT);
					x += levelBackImage.getWidth();
				}
			}
			if (playerSide == 0) {
				if (levelBackImage.getHeight() < GameView.height) {
					og.setColor(0x00AE874D);
					og.fillRect(0, levelBackImage.getHeight(), GameView.width,
							GameView.height - levelBackImage.getHeight());
				}
			}
		} else {
			if (!useCache || (useCache && needRedraw)) {
				og.setColor(palette[playerSide][3]);
				og.fillRect(0, 0, GameView.width, GameView.height);
			}
		}

		int firstTileIndex;
		// Visible columns run from camX's column to startColumn beyond it, clamped to the map.
		// With camX 0 and startColumn 11, columns 0 to 11 are drawn.
		firstTileIndex = (camX >> 16) / 24;
		int last = firstTileIndex + startColumn;
		if (last >= columns) {
			last = columns - 1;
		}
		int tileIndex = 0;
		int drawStartX = firstTileIndex * 24 - (camX >> 16);
		int curY = 0;
		int m = rows;

		// plainGround replaces the map with a flat colour or stripes below the background.
		if (plainGround) {
			if (playerSide == 1) {
				fillStripes(og, 0x0080D6C8);

			} else if (playerSide == 2) {
				og.setColor(0x005CB64B);
				int y = backgroundY;
				if (levelBackImage != null) {
					y += levelBackImage.getHeight();
				}
				og.fillRect(0, y, GameView.width, GameView.height - y);

			} else if (playerSide == 3) {
				fillStripes(og, 0x0099C5BE);

			} else if (playerSide == 4) {
				og.setColor(0x008EBBDC);
				int y = backgroundY;
				if (levelBackImage != null) {
					y += levelBackImage.getHeight();
				}
				og.fillRect(0, y, GameView.width, GameView.height - y);
			}
		} else {
			if (useCache && needRedraw || (!useCache)) {
				for (int i = 0; i < m; i++) {
					int tileX = drawStartX;

					for (int j = firstTileIndex; j <= last; j++) {
						// Cells equal to 16383 are skipped. The low 12 bits choose the tile clip:
						// animated clips follow animFrame, and single-frame clips draw their
						// sprite directly.
						short atom = mapTiles[tileIndex + j];
						if (atom != 16383) {
							Animation tmpFrame = clipTable[tilePage][atom
									& 0x0000FFF];
							if (tmpFrame.frameData.length > 1) {
								tmpFrame.paintAnimated(og, tileX + scrollX,
										curY, animFrame
												% tmpFrame.frameData.length,
										-1, -1);
							} else {
								short id = tmpFrame.frameData[0][2];
								frameTable[tilePage][id & 0x7FFF].drawClipped(og,
										tileX + scrollX, curY, -1);
							}
						}
						tileX += 24;
					}
					curY += 24;
					tileIndex += columns;
				}
			}
		}

		int oldCount = visibleCount;
		// This is raised so isDrawnLive does not take actors as live by depth while the cache is
		// built. It is restored right after.
		visibleCount = 1000;
		if (useCache && needRedraw) {
			for (int b = 0; b < actorCount; b++) {
				if (!isDrawnLive(b)) {
					actors[b].draw(og, scrollX, 0);
				}
			}
		}

		visibleCount = oldCount;
		if (useCache) {
			g.drawImage(overlay, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		if (playerSide == 3) {
			drawLives(g);
		}
		boolean heroDrawn = false;
		// Actors are drawn in index order, with the hero inserted before actor visibleCount. With
		// the cache, only live actors are drawn here, and in mode 1 an even live kind above 5 also
		// draws actor b + 2.
		for (int b = 0; b < actorCount; b++) {
			if (playerSide == 3 && b == driverIndex) {
				continue;
			}
			if (b == visibleCount) {
				if (!heroDrawn) {
					heroDrawn = true;
					drawHero(g, scrollX, 0);
				}
				actors[b].draw(g, scrollX, 0);
			} else {
				if (!useCache || (useCache && isDrawnLive(b))) {
					actors[b].draw(g, scrollX, 0);

					if (playerSide == 1 && useCache) {
						if (actors[b].kind > 5 && actors[b].kind % 2 == 0) {
							actors[b + 2].draw(g, scrollX, 0);
						}
					}
				}
			}
		}

		if (!heroDrawn) {
			drawHero(g, scrollX, 0);
		}

		if (playerSide == 1) {
			drawLives(g);

			String timeText = timeLeft / 30 + "";
			String scoreText = collected + "/" + 100;

			drawScoreLine(g, timeText, scoreText);

			if (Activity.softKeyMode == 0) {
				btnBack.paint(g, 0, GameView.height - btnBack.height);
			} else {
				Activity.paintSoftKey(g, GameView.height, GameLib
						.getProperty("BACK"), 2, true);
			}
			drawPhrase(g);
		} else if (playerSide == 2) {
			drawLives(g);
			drawScoreBanner(g);
			if (Activity.softKeyMode == 0) {
				btnBack.paint(g, 0, GameView.height - btnBack.height);
			} else {
				Activity.paintSoftKey(g, GameView.height, GameLib
						.getProperty("BACK"), 2, true);
			}
			drawPhrase(g);
		} else if (playerSide == 4) {
			drawLives(g);
			if (sidePartC != null && sidePartB != null) {
				int x = GameView.width - sidePartC.width;
				int y = GameView.height - sidePartC.height;
				sidePartC.paint(g, x, y);
				if (roundPhase == 1 || (roundPhase == 2 && fallingCount != 0)) {
					int fx = x + ((sidePartC.width - sidePartB.width) / 2)
							- sidePartB.minX;
					int fy = y + ((sidePartC.height - sidePartB.height) / 2)
							- sidePartB.minY;
					sidePartB.paintAnimated(g, fx, fy, sideFrame, -1, -1);
				}
			}
			drawScoreBanner(g);
			if (Activity.softKeyMode == 0) {
				btnBack.paint(g, 0, GameView.height - btnBack.height);
			} else {
				Activity.paintSoftKey(g, GameView.height, GameLib
						.getProperty("BACK"), 2, true);
			}
			drawPhrase(g);
		} else if (playerSide == 3) {
			String timeText = checkpoint / 30 + "";
			String scoreText = points + "";

			drawScoreLine(g, timeText, scoreText);
			if (Activity.softKeyMode == 0) {
				btnBack.paint(g, 0, GameView.height - btnBack.height);
			} else {
				Activity.paintSoftKey(g, GameView.height, GameLib
						.getProperty("BACK"), 2, true);
			}

			drawPhrase(g);
		} else if (playerSide == 0) {
			drawPuzzleKeys(g);
			switch (puzzlePhase) {
			case 1:
				puzzleScreenClips[0].paintAnimated(g, 0, 0, frameNo, -1, -1);
				break;
			case 2:
			case 3:
			case 4:
			case 5:
				puzzleScreenClips[0]
						.paintAnimated(g, 0, 0, frameNo, -1, -1);

				int rowsCount = pieceCount - 1;
				int rowX = GameView.width - puzzleScreenClips[4].width
						- puzzleScreenClips[4].minX;
				int rowY = puzzleScreenClips[4].height + puzzleScreenClips[4].minY;
				Animation markClip = puzzleScreenClips[2];
				Animation numberClip = puzzleScreenClips[3];
				for (int row = 0; row < rowsCount; row++) {
					int state = 0;
					if (puzzlePhase == 3 || puzzlePhase == 4) {

						if (pieceMatched[row + 1]) {
							state = 1;
						} else {
							state = 2;
						}
						if (row > laneStep) {
							state = 0;
						}
					}

					markClip.paintAnimated(g, rowX, rowY * row, state,
							-1, -1);
					numberClip.paintAnimated(g, rowX, 2 + rowY * row, row, -1,
							-1);
					if (row == laneStep) {
						puzzleScreenClips[cursorClip].paint(g, rowX, 2 + rowY * row);
					}
				}
				break;
			}
			if (puzzlePhase == 5) {
				String text = GameLib.getProperty(stateTag);
				int width = GameView.width - 20;
				int x = 0;
				int height = GameView.height / 3;
				int y = (GameView.height - height) >> 1;

				g.setColor(0x00B9EDFE);
				g.fillRect(x + 10, y, width, height);

				int dx = puzzleScreenClips[7].width;
				int dy = puzzleScreenClips[7].height;

				for (int i = 0; i < width; i += dx) {
					puzzleScreenClips[7].paint(g, i + 10, y
							- (dy >> 1));
					puzzleScreenClips[7].paint(g, i + 10, y + height
							- (dy >> 1));
				}

				for (int i = 0; i < height; i += dy) {
					puzzleScreenClips[7].paint(g, x + 10 - (dx >> 1), y
							+ i
							- (dy >> 1));
					puzzleScreenClips[7].paint(g, x + width + 10 - (dx >> 1), y
							+ i
							- (dy >> 1));
				}

				font.drawText(g, text, GameView.width >> 1,
						((GameView.height - font.getLineHeight()) >> 1),
						Graphics.TOP | Graphics.HCENTER);
			}
			drawScoreBanner(g);
			drawPhrase(g);
		}

		// Game over. With VRS 1 the banner is two end pieces around a repeated middle, rendered in
		// advance into gameOverImage when memOk is set; otherwise the banner clip is drawn at the
		// centre.
		if (screenState == 5) {
			int vrs = GameLib.getIntProperty("VRS", 0);
			if (vrs == 1) {
				int yCenter = GameView.height >> 1;
				SpriteImage image = gameOverClip.getSpriteAt(0, 0);
				int edgeWidth = image.width;
				if (!memOk) {
					int h = image.height;
					image = gameOverClip.getSpriteAt(0, 1);
					int step = image.width;
					for (int x = 0; x < GameView.width - (edgeWidth << 1); x += step) {
						gameOverClip.paintPart(g, edgeWidth + x, yCenter, 0, 1);
					}
					font.drawText(g, GameLib.getProperty("GAMEOVER"),
							GameView.width >> 1, yCenter + (h >> 1),
							Graphics.BASELINE | Graphics.HCENTER);
					gameOverClip.paintPart(g, edgeWidth >> 1, yCenter, 0, 0);
					gameOverClip.paintPart(g, GameView.width - edgeWidth - (edgeWidth >> 1),
							yCenter, 0, 2);
					return;
				}
				g.drawImage(gameOverImage, edgeWidth, yCenter, Graphics.TOP
						| Graphics.LEFT);
				gameOverClip.paintPart(g, edgeWidth >> 1, yCenter, 0, 0);
				gameOverClip.paintPart(g, GameView.width - edgeWidth - (edgeWidth >> 1),
						yCenter, 0, 2);
			} else {
				int xCenter = GameView.width >> 1;
				int yCenter = GameView.height >> 1;
				gameOverClip.paint(g, xCenter, yCenter);
			}
		}
	}

	/**
	 * Draws two HUD boxes side by side from the back key's right edge: time in the left one and
	 * score in the right one, each centred in its box and shifted by the box frame's first value.
	 * A box clip with no frame values falls back to the middle of the bottom line.
	 */
	private static void drawScoreLine(Graphics g, String time, String score) {
		short[] offsets = hudLeft.getFrame(0);
		short frameNo = 0;
		int dw = btnBack.width;
		// With text soft keys, the boxes start after the back label's width, rounded to whole
		// middle pieces of the key image.
		if (Activity.softKeyMode == 1) {
			int edge = 2 + (clipTable[0][0].getSpriteAt(0, 0).width << 1);
			int step = clipTable[0][0].getSpriteAt(0, 1).width;
			dw = edge + ((font.getStringWidth(GameLib.getProperty("BACK")) / step) - 2)
					* step;
		}
		int y = GameView.height - hudLeft.height - hudLeft.minY;
		if (offsets.length > 0) {
			frameNo = offsets[0];
		} else {
			y = GameView.height - font.getLineHeight();
			dw = (GameView.width >> 1) - font.getStringWidth(time);
		}
		hudLeft.paint(g, dw, y);
		int ty = y + hudLeft.offsetY;
		miniFont.drawText(g, time, dw + frameNo + (hudLeft.width >> 1)
				- (miniFont.getStringWidth(time) >> 1), ty, Graphics.TOP
				| Graphics.LEFT);
		int dw2 = dw + hudLeft.width;
		hudRight.paint(g, dw2, y);
		if ((offsets = hudRight.getFrame(0)).length > 0) {
			frameNo = offsets[0];
		} else {
			dw2 = (GameView.width >> 1) + font.getStringWidth(time);
		}
		int ty2 = y + hudRight.offsetY;
		miniFont.drawText(g, score, dw2 + frameNo + (hudRight.width >> 1)
				- (miniFont.getStringWidth(score) >> 1), ty2, Graphics.TOP
				| Graphics.LEFT);
	}

	/**
	 * Tells whether a mode 3 actor at index is within the driver's reach, never while the chosen
	 * target is locked and is the one being moved. Direction 1 reaches at or above the driver and
	 * 3 at or below, limited to indices 0 to 7 when driverSide is at most 3 and to 4 and up
	 * otherwise. Directions 2 and 0 reach right or left within half the driver's height (height <<
	 * 15 in 16.16, so a 20-pixel driver gives 10).
	 */
	private static boolean canAttack(Actor a, int index) {
		boolean hit = false;
		if (justCaughtIndex == currentTarget && targetLocked) {
			return false;
		}
		if ((actors[driverIndex].direction == 1 && a.pos.y <= actors[driverIndex].pos.y)
				|| (actors[driverIndex].direction == 3 && a.pos.y >= actors[driverIndex].pos.y)) {
			if ((driverSide <= 3 && index <= 7)
					|| ((driverSide > 3) && (index >= 4))) {
				hit = true;
			}
		} else if (actors[driverIndex].direction == 2) {
			if ((driverSide == 0 || driverSide == 3)
					&& a.pos.x > actors[driverIndex].pos.x
					&& Math.abs(a.pos.y - actors[driverIndex].pos.y) <= actors[driverIndex].anim.height << 15) {
				hit = true;
			}
		} else if (actors[driverIndex].direction == 0) {
			if ((driverSide == 4 || driverSide == 7)
					&& a.pos.x < actors[driverIndex].pos.x
					&& Math.abs(a.pos.y - actors[driverIndex].pos.y) <= actors[driverIndex].anim.height << 15) {
				hit = true;
			}
		}
		return hit;
	}

	/**
	 * Returns up to six indices of active actors (state 0) whose 2-pixel strip at mid-height
	 * overlaps the box, with -1 in the other entries. Kinds 6 and up widen the strip, centred, by
	 * 1.5 times their width plus 12. It also sets visibleCount from the first actor whose top lies
	 * below the hero's middle.
	 */
	public static int[] collectNearby(int x, int y, int width, int height) {
		int count = 0;
		int tmp[] = { -1, -1, -1, -1, -1, -1 };
		boolean depthFound = false;
		for (int i = 0; i < actorCount; i++) {
			Actor a = actors[i];
			if (a != null && a.state == 0) {
				int ax = (a.pos.x >> 16) + a.anim.minX;
				int ay = (a.pos.y >> 16) + a.anim.minY;
				int padWidth = 0;
				if (a.kind >= 6) {
					padWidth = (a.anim.width + (a.anim.width >> 1) + 12);
					// Facing up, the box moves up a quarter of the actor's height (height << 14 in
					// 16.16) for each such actor, and the moves add up.
					if (heroPose == 7) {
						y -= a.anim.height << 14;
					}
				}

				if (rectsOverlap(ax - (padWidth >> 1),
						ay + (a.anim.boundsHeight >> 1), x >> 16,
						y >> 16, a.anim.width + padWidth, 2,
						width, height)) {
					tmp[count++] = i;
				}
			}
			if (!depthFound && actors[i].pos.y
					+ (actors[i].anim.minY << 16) > camera.y
					+ ((currentClip.spare - 1) << 16) + ((currentClip.height >> 1) << 16)) {
				// If the actor before it is kind 3, the split moves two places earlier.
				if (actors[i - 1].kind == 3) {
					visibleCount = i - 2;
				} else {
					visibleCount = i;
				}

				depthFound = true;
			}
		}
		if (!depthFound) {
			visibleCount = actorCount;
		}
		return tmp;
	}

	/**
	 * Drops actor idx, but only in mode 4's falling phase. A free actor (state 5) gets a kind: 1
	 * to 3 with a 3 in 100 chance, otherwise 4 to 12, and half the time the kind shown on the sign
	 * (4 + sideFrame) unless the last drop already had it. The drop waits (state 6) if a box 1.5
	 * times its size overlaps a falling actor among the first checkCount, or if one is within
	 * LevelManager.bonusValue pixels vertically.
	 */
	public static void fallEnemy(int idx) {
		if (!(roundPhase == 1)) {
			return;
		}
		if (actors[idx].state == 5 || actors[idx].state == 6) {

			if (actors[idx].state == 5) {
				int tempKind = randomInt(100) + 1;
				if (tempKind == 1 || tempKind == 2 || tempKind == 3) {
					actors[idx].setKind(tempKind);
				} else {
					tempKind = 4 + randomInt(9);
					if (randomInt(100) < 50
							&& lastFallKind != 4 + sideFrame) {
						tempKind = 4 + sideFrame;
					}
					actors[idx].setKind(tempKind);
					lastFallKind = tempKind;
				}
			}

			int x = idx;
			boolean collision = false;
			int ax = (actors[x].pos.x >> 16)
					+ actors[x].anim.minX;
			int ay = (actors[x].pos.y >> 16)
					+ actors[x].anim.minY;
			int aw = actors[x].anim.width
					+ (actors[x].anim.width >> 1);
			int ah = actors[x].anim.height
					+ (actors[x].anim.height >> 1);
			for (int b = 0; b < checkCount; b++) {
				Actor t = actors[b];
				if (t.state == 0) {
					int bx = (t.pos.x >> 16) + t.anim.minX;
					int by = (t.pos.y >> 16) + t.anim.minY;
					if (rectsOverlap(ax, ay, bx, by, aw, ah,
							t.anim.width, t.anim.height)
							|| Math.abs(ay - by) < LevelManager.bonusValue) {
						actors[x].state = 6;
						collision = true;
						break;
					}
				}
			}
			if (!collision) {
				actors[idx].state = 0;
				fallingCount++;
			}
		}
	}

	/**
	 * Picks mode 4's hero clip from heroPose, laneKind and flipped with the same choices as
	 * updatePlay: walking poses 5 and 6, idle poses 11 and 12. Any other pose gets clip 0.
	 */
	public static void syncHeroPose() {
		int newPose = 0;
		if (heroPose == 5) {
			animStep = 0;
			if (laneKind == 0) {
				if (flipped) {
					currentClip = clipTable[5][14];
				} else {
					currentClip = clipTable[5][6];
				}
			} else {
				if (flipped) {
					currentClip = clipTable[5][18];
				} else {
					currentClip = clipTable[5][10];
				}
			}
		} else if (heroPose == 6) {
			animStep = 0;
			if (laneKind == 0) {
				if (flipped) {
					currentClip = clipTable[5][15];
				} else {
					currentClip = clipTable[5][7];
				}
			} else {
				if (flipped) {
					currentClip = clipTable[5][19];
				} else {
					currentClip = clipTable[5][11];
				}
			}
		} else {
			if (heroPose == 11) {
				if (laneKind == 0) {
					if (flipped) {
						newPose = 13;
					} else {
						newPose = 5;
					}
				} else {
					if (flipped) {
						newPose = 17;
					} else {
						newPose = 9;
					}
				}
			} else if (heroPose == 12) {
				if (laneKind == 0) {
					if (flipped) {
						newPose = 12;
					} else {
						newPose = 4;
					}
				} else {
					if (flipped) {
						newPose = 16;
					} else {
						newPose = 8;
					}
				}
			}
			animStep = 0;
			currentClip = clipTable[5][newPose];
		}
	}

	/**
	 * Starts one enemy in mode 2 and returns its index, or 0 when the stage's quota is reached or
	 * no lives are left. It picks a free actor of kind 6 to 11 that isn't next to the last one;
	 * after a kind 7 to 10 it takes actor 5 or 6 instead. Later enemies in a stage get frameIndex
	 * 10 above the last one's when that is below 10.
	 */
	public static int startNextEnemy() {
		int i = 0;
		if (spawnCount >= stageSpawns[stage]
				|| lives <= 0) {
			return 0;
		}
		spawnCount++;
		do {
			i = randomInt(actorCount);
		} while (actors[i].state != 5
				|| Math.abs(lastSpawned - i) == 1
				|| actors[i].kind < 6
				|| actors[i].kind > 11);
		if (actors[lastSpawned].kind == 9
				|| actors[lastSpawned].kind == 7
				|| actors[lastSpawned].kind == 10
				|| actors[lastSpawned].kind == 8) {
			i = randomInt(100) < 50 ? 5 : 6;
		}
		int soundId = soundPlayer.play(4, 1);
		if (soundId == -1) {
			soundPlayer.play(7, 1);
		}
		if (spawnCount > 1
				&& actors[lastSpawned].frameIndex < 10) {
			actors[i].frameIndex = actors[lastSpawned].frameIndex + 10;
		}
		lastSpawned = i;
		actors[i].state = 0;
		actors[i].anim.ticksPerFrame = currentTicks;
		return i;
	}

	/**
	 * No new target is chosen during game over or while any target is busy (phases 3 to 8).
	 * Otherwise a random target that is not kind 11 and not in phase 3 starts waiting (animation
	 * 4), becomes both the moved and the chosen cell, and its timer restarts.
	 */
	private static void chooseTarget() {
		if (screenState == 5) {
			return;
		}
		int i = targetIndices.length;
		boolean tmp = false;
		for (int j = 0; j < i; j++) {
			if (actors[targetIndices[j]].phase == 4
					|| actors[targetIndices[j]].phase == 5
					|| actors[targetIndices[j]].phase == 6
					|| actors[targetIndices[j]].phase == 3
					|| actors[targetIndices[j]].phase == 7
					|| actors[targetIndices[j]].phase == 8) {
				tmp = true;
				break;
			}
		}
		if (!tmp) {
			int k = randomInt(targetIndices.length);
			for (; actors[targetIndices[k]].kind == 11
					|| actors[targetIndices[k]].phase == 3;) {
				k = randomInt(targetIndices.length);
			}

			soundPlayer.stop();
			int soundId = soundPlayer.play(7, 1);

			if (soundId == -1) {
				soundPlayer.play(4, 1);
			}
			actors[targetIndices[k]].setAnim(4, -1);
			justCaughtIndex = k;
			currentTarget = k;
			targetTimer = 0;
		}
	}

	/**
	 * The cell swapped with in a move: left -4, up -1, down +1, right +4, in the layout of three
	 * columns of four rows. The right case from column 1 also gives +4: cell 6 becomes (1 << 2) +
	 * 6 = 10.
	 */
	private static void setTargetOffset(int offset) {
		switch (offset) {
		case 0:
			swapTarget = justCaughtIndex - 4;
			break;
		case 1:
			swapTarget = justCaughtIndex - 1;
			break;
		case 2:
			if (justCaughtIndex / 4 == 0) {
				swapTarget = justCaughtIndex + 4;
			} else {
				swapTarget = (((justCaughtIndex / 4) << 2) + justCaughtIndex);
			}
			break;
		case 3:
			swapTarget = justCaughtIndex + 1;
			break;
		default:
			break;
		}
	}

	/**
	 * A new puzzle target: each piece gets a random value from 1 to frames - 1 (1 to 4 with 5
	 * frames), and every player value is set to 0. Piece 0 gets target 0, so it always matches.
	 */
	public static void initLanes() {
		for (int ib = 0; ib < pieceCount; ib++) {
			pieceTargets[ib] = randomInt(puzzleClip.frameData.length - 1) + 1;
			pieceValues[ib] = 0;
		}
		pieceTargets[0] = 0;
		laneStep = 0;
	}

	/**
	 * Draws the speech bubble while hintShown is set. On the first frame after startPhrase
	 * (hintStart 0) it picks the side, speaker frame and text and lays them out; later frames
	 * reuse them.
	 */
	private static void drawPhrase(Graphics g) {
		if (hintShown) {
			if (hintStart == 0L) {
				// The side is random, except in mode 4, where it is always left.
				phraseLeft = randomInt(100) < 50;
				if (playerSide == 4) {
					phraseLeft = true;
				}
				// Type 0 uses the mode's S_PHRASE<n> or PHRASE1_k, with k from 1 to NUM_PHRASES1.
				// Type 1 uses speaker frame 4 with PHRASE3_k 30 percent of the time; otherwise
				// S_PHRASE<n>_ when special is set and a coin toss allows, or PHRASE2_k.
				if (phraseType == 0) {
					phraseFrame = randomInt(speakerLeft.frameData.length - 1);

					boolean show = randomInt(100) < 50;
					if (show) {
						phraseText = GameLib
								.getProperty("S_PHRASE" + (playerSide + 1));
					} else {
						int lines = GameLib.getIntProperty(
								"NUM_PHRASES1", 1);
						phraseText = GameLib
								.getProperty("PHRASE1_"
										+ (randomInt(lines) + 1));
					}
				} else {

					int r = randomInt(100);
					if (r < 30) {
						phraseFrame = 4;
						int dd = GameLib.getIntProperty(
								"NUM_PHRASES3", 1);
						phraseText = GameLib.getProperty("PHRASE3_"
								+ (randomInt(dd) + 1));
					} else {
						boolean show = randomInt(100) < 50;
						if (show && specialPhrase) {
							phraseText = GameLib.getProperty("S_PHRASE"
									+ (playerSide + 1) + "_");
						} else {
							int dd = GameLib.getIntProperty(
									"NUM_PHRASES2", 1);
							phraseText = GameLib.getProperty("PHRASE2_"
									+ (randomInt(dd) + 1));
						}
						phraseFrame = randomInt(speakerLeft.frameData.length - 1);
					}
				}

				SpriteImage iw;
				// On the right, the speaker is flush with the edge and the bubble is anchored at
				// its middle. Speaker frame 1 moves both 10 pixels right, with the anchor two
				// thirds of the way in.
				if (!phraseLeft) {
					iw = speakerRight.getSpriteAt(phraseFrame, 0);
					bubbleClip = bubbleRight;
					phraseX = GameView.width - iw.width;
					bubbleX = GameView.width - (iw.width >> 1);
					if (phraseFrame == 1) {
						bubbleX = GameView.width
								- (iw.width << 1) / 3 + 10;
						phraseX += 10;
					}
				} else {
					iw = speakerLeft.getSpriteAt(phraseFrame, 0);
					bubbleClip = bubbleLeft;
					phraseX = 0;
					bubbleX = iw.width >> 1;
				}
				bubbleClip.currentFrame = 0;
				scrollState[0] = 0;
				hintStart = System.currentTimeMillis();
				// The speaker stands on the bottom edge, raised by its frame's first parameter.
				if (!phraseLeft) {
					phraseY = GameView.height - iw.height
							- speakerRight.getFrameParam(phraseFrame, 0);
				} else {
					phraseY = GameView.height - iw.height
							- speakerLeft.getFrameParam(phraseFrame, 0);
				}
			}

			int bx;
			int drawable;
			// Text room: on the right, the text grows leftwards from the anchor and stays 4 pixels
			// inside the bubble and inside the view; on the left, it starts at the anchor and is
			// cut at the view's edge.
			if (!phraseLeft) {
				speakerRight.paintAnimated(g, phraseX, phraseY,
						phraseFrame, -1, -1);
				bx = bubbleX - font.getStringWidth(phraseText)
						+ bubbleClip.offsetX;
				if (bx < (bubbleX - bubbleClip.width) + 4) {
					bx = (bubbleX - bubbleClip.width) + 4;
				}
				drawable = bubbleClip.width + bubbleClip.offsetX - 4;
				if (bx < 0) {
					drawable += bx;
					bx = 0;
				}

			} else {
				speakerLeft.paintAnimated(g, phraseX, phraseY,
						phraseFrame, -1, -1);
				bx = bubbleX + bubbleClip.offsetX;
				drawable = bubbleClip.width - bubbleClip.offsetX - 4;
				if ((bx + drawable) > GameView.width) {
					drawable = GameView.width - bx;
				}
			}

			// The text shows once the bubble reaches its second-to-last frame, or sooner when the
			// text is narrower than the bubble and the bubble has started opening. Until then only
			// the opening clip plays.
			boolean bubbleOpen = false;
			int bubbleFrame = 0;
			if (bubbleClip.currentFrame == bubbleClip.frameData.length - 2) {
				bubbleOpen = true;
				bubbleFrame = bubbleClip.frameData.length - 2;
			}

			if (bubbleClip.width > font.getStringWidth(phraseText)
					&& bubbleClip.currentFrame != 0) {
				bubbleOpen = true;
				bubbleFrame = bubbleClip.currentFrame;
			}

			if (bubbleOpen) {
				bubbleClip.paintAnimated(g, bubbleX, phraseY,
						bubbleFrame, -1, -1);

				int textY = phraseY + bubbleClip.offsetY;
				int tx = 0;
				int lw = font.getStringWidth(phraseText);
				if (phraseLeft) {
					tx = bx
							+ ((bubbleClip.width - bubbleClip.offsetX - lw) >> 1);
				} else {
					tx = bx
							- ((bubbleClip.width + bubbleClip.offsetX - lw) >> 1);
				}
				String text = phraseText;
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipWidth = g.getClipWidth();
				int clipHeight = g.getClipHeight();
				// The text is clipped to its room, and the clip is restored afterwards.
				g.setClip(tx, textY, drawable, font.getLineHeight());
				// Text wider than the bubble scrolls back and forth one character at a time
				if (font.getStringWidth(text) > drawable) {
					// The scroll states are 0 start, 1 short pause, 2 scroll forward one character
					// every 100 ms until the rest fits, 3 pause 300 ms, and 4 scroll back to the
					// start. The state is shared by all phrases and is reset when a new one
					// begins.
					if (scrollState[0] == 0) {
						scrollOffset[0] = 0;
						scrollState[0] = 1;
						scrollStep[0] = 0L;
						scrollPause[0] = System.currentTimeMillis();
					} else if (scrollState[0] == 1) {
						if (System.currentTimeMillis() - scrollPause[0] > 1L) {
							scrollState[0] = 2;
						}
					} else if (scrollState[0] == 2) {
						if (System.currentTimeMillis() - scrollStep[0] > 100L) {
							scrollOffset[0]++;
							scrollStep[0] = System.currentTimeMillis();
						}
						text = text.substring(scrollOffset[0]);
						if (font.getStringWidth(text) < drawable) {
							scrollState[0] = 3;
							scrollPause[0] = System.currentTimeMillis();
						}
					} else if (scrollState[0] == 3) {
						text = text.substring(scrollOffset[0]);
						if (System.currentTimeMillis() - scrollPause[0] > 300L) {
							if (scrollOffset[0] == 0) {
								scrollState[0] = 2;
							} else {
								scrollState[0] = 4;
							}
						}
					} else if (scrollState[0] == 4) {
						if (System.currentTimeMillis() - scrollStep[0] > 100L) {
							scrollOffset[0]--;
							scrollStep[0] = System.currentTimeMillis();
						}
						text = text.substring(scrollOffset[0]);
						if (scrollOffset[0] == 0) {
							scrollState[0] = 3;
							scrollPause[0] = System.currentTimeMillis();
						}
					}
				}
				// 20 is Graphics.TOP | Graphics.LEFT.
				font.drawText(g, text, tx, textY, 20);
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			} else {
				bubbleClip.paint(g, bubbleX, phraseY);
			}
		}
	}

	/**
	 * Shows a bubble of the given type by chance; the shown callers use type 0 after a success and
	 * type 1 after a hit or failure. A different type first cancels the current bubble. The chance
	 * is 40 percent, or 100 for type 1 in modes 2 and 3 and for the puzzle result, and a miss
	 * leaves any bubble as it was. Without the speech page, nothing is shown.
	 */
	public static void startPhrase(int type, boolean special) {
		if (type != phraseType) {
			hintShown = false;
			hintStart = 0;
		}

		int percentage = 40;
		if (playerSide == 2 || playerSide == 3) {
			if (type == 1) {
				percentage = 100;
			}
		} else if (playerSide == 0) {
			if (puzzlePhase == 4) {
				percentage = 100;
			}
		}

		specialPhrase = special;
		if (randomInt(100) < percentage) {
			hintShown = true;
			phraseType = type;
		}
		if (clipTable[8] == null) {
			hintShown = false;
		}
	}

	/**
	 * Draws points centred in the HUD box: at the bottom, or at the top in modes 4 and 0, where
	 * the puzzle also centres the text vertically.
	 */
	private static void drawScoreBanner(Graphics g) {
		int y = GameView.height - hudLeft.height
				- hudLeft.minY;
		if (playerSide == 4
				|| playerSide == 0) {
			y = 0;
		}
		hudLeft.paint(g, (GameView.width >> 1) - (hudLeft.width >> 1), y);
		int ty = y + hudLeft.offsetY;
		if (playerSide == 0) {
			ty = y
					+ ((hudLeft.height - miniFont
							.getLineHeight()) >> 1);
		}
		miniFont.drawText(g, "" + points, (GameView.width >> 1)
				- (miniFont.getStringWidth("" + points) >> 1), ty,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws one icon per life from the top-right corner leftwards. Mode 3 draws one icon per two
	 * lives, since a hit costs two, so 6 lives show 3 icons.
	 */
	private static void drawLives(Graphics g) {
		if (lifeIcon != null) {
			int count = lives;
			if (playerSide == 3) {
				count >>= 1;
			}
			for (int j = 0; j < count; j++) {
				lifeIcon.paint(g, GameView.width - lifeIcon.width
						- lifeIcon.width * j, 0);
			}
		}
	}

	/**
	 * Called every tick once a round has ended. The first call switches to screenState 5 and
	 * prepares the banner. Later calls wait 2 seconds (VRS 1) or until the banner clip ends, then
	 * go to results, or straight to name entry when page 7 didn't load.
	 */
	private static void updateGameOver() {
		int vrs = GameLib.getIntProperty("VRS", 0);
		hintShown = false;
		if (gameOverClip == null) {
			screenState = 5;
			gameOverClip = clipTable[0][0];
			if (vrs == 1) {
				gameOverTime = System.currentTimeMillis();
				if (memOk) {
					SpriteImage edge = gameOverClip.getSpriteAt(0, 0);
					int edgeWidth = edge.width;
					int edgeHeight = edge.height;
					SpriteImage middle = gameOverClip.getSpriteAt(0, 1);
					int step = middle.width;
					Graphics ig = (gameOverImage = Image.createImage(
							GameView.width - (edgeWidth << 1), edgeHeight)).getGraphics();
					for (int x = 0; x < GameView.width - (edgeWidth << 1); x += step) {
						gameOverClip.paintPart(ig, x, 0, 0, 1);
					}
					font.drawText(ig, GameLib.getProperty("GAMEOVER"),
							(GameView.width - (edgeWidth << 1)) >> 1, edgeHeight >> 1,
							Graphics.BASELINE | Graphics.HCENTER);
					return;
				}
			}
		} else {
			if ((vrs == 1
					&& System.currentTimeMillis() - gameOverTime >= 2000 && gameOverTime != 0)
					|| (vrs != 1 && gameOverClip.currentFrame == gameOverClip.frameData.length - 1)) {
				setScreen(7);
				if (clipTable[7] == null) {
					unloadClips(7);
					setScreen(1);
					finishedFlag = true;
					setScreen(9);
					returnState = 2;
				}
				soundPlayer.stop();
				soundPlayer.play(1, 1);
				if (vrs == 1) {
					// Clearing the time keeps the VRS 1 branch from firing again.
					gameOverTime = 0;
				}
			}
		}
	}

	/**
	 * Draws the puzzle's soft keys for each phase, as frames of screen clip 1 or as text labels.
	 * The result phase draws them only when no bubble is showing, the query phase shows Yes and
	 * No, and Back appears in every phase except the query.
	 */
	private static void drawPuzzleKeys(Graphics l) {
		int keyX = GameView.width - puzzleScreenClips[1].width;
		int keyY = GameView.height - puzzleScreenClips[1].height;
		switch (puzzlePhase) {
		case 1:
			if (Activity.softKeyMode == 0) {
				puzzleScreenClips[1].paintAnimated(l, keyX, keyY,
						1, -1, -1);
			} else {
				Activity.paintSoftKey(l, GameView.height, GameLib
						.getProperty("START"), 2, false);
			}
			break;
		case 2:
			if (Activity.softKeyMode == 0) {
				puzzleScreenClips[1].paintAnimated(l, keyX, keyY,
						2, -1, -1);
			} else {
				Activity.paintSoftKey(l, GameView.height, GameLib
						.getProperty("CONT"), 2, false);
			}
			break;
		case 4:
			if (!hintShown) {
				if (Activity.softKeyMode == 0) {
					if (cleared > 5) {
						puzzleScreenClips[1].paintAnimated(l, keyX, keyY,
								1, -1, -1);
					} else {
						puzzleScreenClips[1].paintAnimated(l, keyX, keyY,
								4, -1, -1);
					}
				} else {
					Activity.paintSoftKey(l, GameView.height, GameLib
							.getProperty("START"), 2, false);
				}
			}
			break;
		case 5:
			if (Activity.softKeyMode == 0) {
				puzzleScreenClips[1].paintAnimated(l, keyX, keyY,
						2, -1, -1);
				puzzleScreenClips[1].paintAnimated(l, 0, keyY,
						3, -1, -1);
			} else {
				Activity.paintSoftKey(l, GameView.height, GameLib
						.getProperty("NO"), 2, true);
				Activity.paintSoftKey(l, GameView.height, GameLib
						.getProperty("YES"), 2, false);
			}
			break;
		}
		if (puzzlePhase != 5) {
			if (Activity.softKeyMode == 0) {
				btnBack.paint(l, 0, GameView.height - btnBack.height);
			} else {
				Activity.paintSoftKey(l, GameView.height, GameLib
						.getProperty("BACK"), 2, true);
			}
		}
	}

	/**
	 * Compares every piece with its target, counts the matches into cleared, and starts the reveal
	 * (phase 3) from the first row.
	 */
	private static void checkPuzzle() {
		moveCounter = 0;
		frameNo = 0;
		laneStep = 0;
		puzzlePhase = 3;
		cleared = 0;
		for (int i = 0; i < pieceCount; i++) {
			if (pieceValues[i] == pieceTargets[i]) {
				pieceMatched[i] = true;
				cleared++;
			} else {
				pieceMatched[i] = false;
			}
		}
	}

	/**
	 * Returns an image of the given size filled black and covered with copies of a SpriteImage or
	 * Animation tile. Returns null when memOk is false or the image can't be made.
	 */
	public static Image makeTiledImage(Object tile, int width, int height) {
		if (!memOk) {
			return null;
		}
		try {
			Image bgImage = Image.createImage(width, height);
			Graphics g1 = bgImage.getGraphics();
			g1.setColor(0);
			g1.fillRect(0, 0, width, height);

			SpriteImage sp = null;
			Animation a = null;
			int w = width;
			int h = height;

			if (tile instanceof SpriteImage) {
				sp = (SpriteImage) tile;
				w = sp.width;
				h = sp.height;
			} else if (tile instanceof Animation) {
				a = (Animation) tile;
				w = a.width;
				h = a.height;
			}
			for (int x = 0; x < width; x += w) {
				for (int y = 0; y < height; y += h) {
					if (sp != null) {
						sp.drawClipped(g1, x, y, -1);
					} else if (a != null) {
						a.paint(g1, x, y);
					}
				}
			}
			return bgImage;
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Soft-key strip for the menu and prompt screens. tmpState 2 is the No/Yes pair and 3 is the
	 * Back key, chosen by screen and menu. The right key is left out on the results screen and on
	 * the SMS result prompt.
	 */
	public static void drawFooter(Graphics g) {
		int y = GameView.height - clipTable[0][2].height;
		int tmpState = 2;
		if ((screenState == 1 && (menuState == 5
				|| menuState == 6
				|| menuState == 2 || menuState == 8))
				|| screenState == 7) {
			tmpState = 3;
		}
		if (screenState == 8 && menuSelection == 6) {
			tmpState = 3;
		}
		if (Activity.softKeyMode == 0) {
			clipTable[0][tmpState].paint(g, 0, y);
		} else {
			String str = "";
			if (screenState == 7) {
				str = GameLib.getProperty("CONT");
			} else if (screenState == 9) {
				str = GameLib.getProperty("DEL");
			} else {
				if (tmpState == 2) {
					str = GameLib.getProperty("NO");
				} else {
					str = GameLib.getProperty("BACK");
				}
			}
			Activity
					.paintSoftKey(g, GameView.height, str, 2, true);
		}
		if ((screenState != 7 && (screenState != 8 || menuSelection != 6))) {
			int x = GameView.width - clipTable[0][tmpState].width;
			y = GameView.height - clipTable[0][tmpState].height;
			if (Activity.softKeyMode == 0) {
				clipTable[0][1].paint(g, x, y);

			} else {
				String rightLabel = GameLib.getProperty("CONT");
				if (tmpState == 2 && screenState != 9) {
					rightLabel = GameLib.getProperty("YES");
				}
				Activity.paintSoftKey(g, GameView.height, rightLabel,
						2, false);
			}
		}
	}

	/**
	 * An actor drawn live is one left out of the overlay cache, so it is drawn each frame. None
	 * is when the cache is off.
	 */
	private static boolean isDrawnLive(int b) {
		// Mode 1 draws live the targets (kinds above 5), the item holders (kind 4) and actors
		// after the hero's depth split. Mode 2 draws every kind except 4 and 5 live, modes 3 and 4
		// draw all actors live, and the puzzle draws none.
		boolean j = false;
		if (!overlayEnabled) {
			return j;
		} else if (playerSide == 1) {
			if ((actors[b].kind > 5) || (b > visibleCount)
					|| (actors[b].kind == 4)) {
				j = true;
			}
		} else if (playerSide == 2 && (actors[b].kind != 4)
				&& (actors[b].kind != 5)) {
			j = true;
		} else if (playerSide == 3) {
			j = true;
		} else if (playerSide == 4) {
			j = true;
		}
		return j;
	}

	/**
	 * Draws diagonal lines from both top corners every tenth of the view width, out to twice the
	 * longer side; with width 240 they are 24 pixels apart.
	 */
	public static void fillStripes(Graphics g, int i) {
		g.setColor(i);
		int step = GameView.width / 10;
		int k = (GameView.width < GameView.height) ? GameView.height
				: GameView.width;
		k <<= 1;
		for (int j = 0; j < k; j += step) {
			g.drawLine(0, j, j, 0);
			g.drawLine(GameView.width - j, 0, GameView.width, j);
		}
	}

	/**
	 * Returns a positive pseudo-random int from a fresh Random.
	 */
	private static int randomSeed() {
		Random t = new Random();
		int t1 = 48642;
		int t2 = 138693;
		return Math.abs(t.nextInt() % t1 + t2);
	}

	/**
	 * Shows a text box and blocks the calling thread, polling every 5 ms, until its commands set
	 * confirmed or cancelled. Returns 0 when cancelled, 1 when Validator accepts the text against
	 * spamCapture, and 2 otherwise. The box holds 12 characters with constraint 3, which is
	 * TextField.PHONENUMBER; music stops during the wait and restarts afterwards.
	 */
	private static int askSmsConfirm() {
		int result = 0;
		if (SoundPlayer.soundOn) {
			soundPlayer.stop();
		}
		TextInputScreen screen = new TextInputScreen(GameLib
				.getProperty("YES"), GameLib.getProperty("BACK"));
		String title = GameLib.getProperty("SMS_FLD_HD");
		try {
			screen.textBox = new TextBox(title, "", 12, 3);
			Display display = Display.getDisplay(GameLib.instance);
			screen.textBox.addCommand(screen.okCommand);
			screen.textBox.addCommand(screen.cancelCommand);
			screen.textBox.setCommandListener(screen);
			display.setCurrent(screen.textBox);
		} catch (Exception ex) {
		}
		while (!screen.confirmed && !screen.cancelled) {
			try {
				Thread.sleep(5);
			} catch (Exception ex) {
			}
		}
		if (screen.confirmed) {
			String str = screen.text;
			if (Validator.validate(str, spamCapture)) {
				result = 1;
			} else {
				result = 2;
			}
		}
		if (SoundPlayer.soundOn) {
			soundPlayer.play(0, -1);
		}

		GameLib.resetKeys();
		return result;
	}

	/**
	 * When sizeMode is 1, a landscape size is not applied. It sets wrongOrientation, in which
	 * paint shows the notice and updateGame idles. Other sizes are queued for the next tick. The
	 * splash screen applies them at once.
	 */
	public static void setSize(int width, int height) {
		if (sizeMode == 1) {
			if (width > height) {
				pendingHeight = -1;
				pendingWidth = -1;
				wrongOrientation = true;
				try {
					GameLib.canvas.renderFrame();
				} catch (Exception ex) {
				}
				return;
			}
		}
		pendingWidth = width;
		pendingHeight = height;
		if (screenState == 10) {
			GameView.width = width;
			GameView.height = height;
		}
		wrongOrientation = false;
	}
}
