/*
 * Builds and tears down a level for the level type held in GameMain.playerSide. startState
 * prepares type-specific state, calls loadLevel, then sets HUD clips, lives and counters, keeping
 * earlier values when hasSavedGame is true. loadLevel reads /<gameIndex>.lvl.bin for types 1 to 4:
 * a header, a run-length tile map, then actor records sorted into per-type index tables; type 0
 * instead loads clip pages 1 and 6. unloadLevel drops the level's references and frees the clip
 * page its type loaded, so it must run before playerSide changes.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class LevelManager {

    /**
     * When true, progress such as points, lives and collected is kept rather than reset, and
     * startState derives gameIndex from playerSide.
     */
    public static boolean hasSavedGame;
    /**
     * Set for type 4 levels to the height of clip [5][30].
     */
    public static int bonusValue;

    public static final void loadLevel() {
        // Cleared before reading so nothing of the previous level's map survives.
        GameMain.mapTiles = null;
        GameMain.rows = 0;
        GameMain.columns = 0;
        GameMain.mapWidth = 0;
        GameMain.setProgress(0);
        GameMain.soundPlayer.reset();
        try {
            if (GameMain.playerSide != 0) {
                DataInputStream dataInputStream = new DataInputStream(
                        GameLib.openResource("/" + GameMain.gameIndex + ".lvl.bin"));
                // The header's first byte is read and ignored; columns and rows follow as shorts.
                dataInputStream.readByte();
                GameMain.columns = dataInputStream.readShort();
                GameMain.rows = dataInputStream.readShort();
                // Each column is 24 pixels, e.g. 10 columns give a 240-pixel map.
                GameMain.mapWidth = GameMain.columns * 24;
                GameMain.setProgress(5);
                GameMain.markerX = 0;
                GameMain.markerY = 0;
                // Subtraction binds before the shift, so this centres the map: a 240-wide screen
                // and a 288-wide map give -24.
                GameMain.scrollX = GameView.width - GameMain.mapWidth >> 1;
                // Type 4 adjusts the lane starts built in startState: a wider map moves lane 0
                // right by the overflow (24 in the example above), a narrower one pulls lane 3
                // left by scrollX.
                if (GameMain.playerSide == 4) {
                    if (GameMain.scrollX < 0) {
                        GameMain.rowOffsets[0] = -GameMain.scrollX;
                    } else if (GameMain.scrollX > 0) {
                        GameMain.rowOffsets[3] -= GameMain.scrollX;
                    }
                }
                GameMain.visibleCount = 0;
                GameMain.mapTiles = new short[GameMain.columns * GameMain.rows];
                int n3 = 0;
                GameMain.setProgress(10);
                // Each row is run-length encoded: runs alternate between empty cells and stored tiles.
                for (int i = 0; i < GameMain.rows; ++i) {
                    // n4 counts cells left in the run and n5 says whether it is an empty run; both
                    // reset per row, so every row starts with an empty run and any run left over
                    // at the row end is discarded. Example for 3 columns: bytes 2, 1 and then one
                    // short fill two cells with 16383 and the third with the short. A zero-length
                    // run only flips the kind.
                    int n4 = 0;
                    int n5 = 0;
                    int n6 = GameMain.columns * i;
                    int n7 = 0;
                    while (n7 < GameMain.columns) {
                        if (n4 > 0) {
                            if (n5 != 0) {
                                GameMain.mapTiles[n6 + n7] = 16383;
                            } else {
                                GameMain.mapTiles[n6 + n7] = dataInputStream.readShort();
                            }
                            ++n7;
                            --n4;
                        } else {
                            n4 = dataInputStream.readUnsignedByte();
                            n5 = (n5 == 0) ? 1 : 0;
                        }
                    }
                }
                GameMain.setProgress(15);
                // Loads the clip page for this level type and records it in tilePage; clipTable
                // entries used below depend on this page being loaded.
                GameMain.loadPage(GameMain.tilePage = GameMain.playerSide + 1, null);
                if (GameMain.playerSide == 4) {
                    bonusValue = GameMain.clipTable[5][30].height;
                }
                GameMain.setProgress(15);
                // The stored actor count; type 4 ignores it and derives the count from the screen
                // below.
                int n8 = dataInputStream.readUnsignedShort();
                if (GameMain.playerSide == 1) {
                    GameMain.targetIndices = new int[12];
                } else if (GameMain.playerSide == 4) {
                    // Type 4 fills four lanes with as many rows as fit on screen: height 320 with
                    // clip height 30 and spare 10 gives rowWidth 8 and 32 actors.
                    n8 = GameMain.checkCount = (GameMain.rowWidth =
                            GameView.height / (GameMain.clipTable[5][30].height
                            + GameMain.clipTable[5][30].spare))
                            << 2;
                } else if (GameMain.playerSide == 3) {
                    // Sized as the count less 21, e.g. 40 actors give 19 slots; waypoints and
                    // hazardIndices have fixed sizes.
                    GameMain.targetIndices = new int[n8 - 13 - 8];
                    GameMain.waypoints = new int[8];
                    GameMain.hazardIndices = new int[12];
                }
                GameMain.actorCount = n8;
                GameMain.actors = new Actor[n8];
                // n9 is the shared fill position for targetIndices in types 1 and 3; n10 fills
                // waypoints.
                int n9 = 0;
                int n10 = 0;
                for (int j = 0; j < n8; ++j) {
                    if (GameMain.playerSide == 4) {
                        // Type 4 actors are all kind 12 at y 0, rowWidth per lane in lane order.
                        int n11 = GameMain.rowOffsets[j / GameMain.rowWidth] << 16;
                        GameMain.actors[j] = new Actor(12, n11, 0);
                        ++n9;
                        n9 %= 4;
                    } else {
                        int n12 = dataInputStream.readUnsignedByte();
                        int n13 = dataInputStream.readUnsignedShort();
                        int n14 = dataInputStream.readUnsignedShort();
                        // Positions are stored as whole pixels and shifted into 16.16 fixed point.
                        GameMain.actors[j] = new Actor(n12, n13 << 16, n14 << 16);
                        if (GameMain.playerSide == 1 && GameMain.actors[j].kind >= 6) {
                            // targetIndices holds 12 entries, so a type 1 level with more than 12
                            // actors of kind 6 or higher overflows it.
                            GameMain.targetIndices[n9++] = j;
                        }
                        if (GameMain.playerSide == 2) {
                            if (GameMain.actors[j].kind == 4) {
                                GameMain.anchorActor = j;
                            } else if (GameMain.actors[j].kind == 6
                                    || GameMain.actors[j].kind == 7
                                    || GameMain.actors[j].kind == 8
                                    || GameMain.actors[j].kind == 9
                                    || GameMain.actors[j].kind == 10
                                    || GameMain.actors[j].kind == 11) {
                                // visibleCount keeps the index of the first actor of kinds 6 to 11
                                // only.
                                if (GameMain.visibleCount == 0) {
                                    GameMain.visibleCount = j;
                                }
                                GameMain.actors[j].anim.ticksPerFrame = GameMain.stageTicks[0];
                            }
                        } else if (GameMain.playerSide == 3) {
                            if (GameMain.actors[j].kind == 11) {
                                // targetCount records the kind 11 actor's slot within
                                // targetIndices.
                                GameMain.targetCount = n9;
                                GameMain.targetIndices[n9++] = j;
                            } else if (GameMain.actors[j].kind == 12
                                    || GameMain.actors[j].kind == 13) {
                                GameMain.targetIndices[n9++] = j;
                            } else if (GameMain.actors[j].kind == 10) {
                                GameMain.driverIndex = j;
                            } else if (GameMain.actors[j].kind == 9) {
                                // waypoints holds 8 entries; more than 8 kind 9 actors overflow
                                // it.
                                GameMain.waypoints[n10++] = j;
                            } else if (GameMain.actors[j].kind >= 1
                                    && GameMain.actors[j].kind <= 8) {
                                GameMain.hazardIndices[n3++] = j;
                            }
                        }
                    }
                }
                dataInputStream.close();
                GameMain.setProgress(20);
                // Page 0 is loaded for every level file, after the type's own page.
                GameMain.loadPage(0, null);
                GameMain.setProgress(40);
                // On a resumed game (hasSavedGame true) the earlier difficulty carries over.
                if (!hasSavedGame) {
                    GameMain.collected = 0;
                }
                if (GameMain.playerSide == 1) {
                    GameMain.currentClip = GameMain.clipTable[2][14];
                    GameMain.collectNearby(0, 0, 0, 0);
                } else if (GameMain.playerSide == 2) {
                    GameMain.currentClip = GameMain.clipTable[3][6];
                    // Computed only while laneX is null; unloadLevel clears it for type 2. Values
                    // are 16.16, and << 15 halves a width while converting: anchor x 50, anchor
                    // width 100 and clip width 20 give left, centre and right lanes at 50, 90 and
                    // 130 pixels.
                    if (GameMain.laneX == null) {
                        (GameMain.laneX = new int[3])[0] = GameMain.actors[GameMain.anchorActor].pos.x;
                        GameMain.laneX[1] = GameMain.laneX[0]
                                + (GameMain.actors[GameMain.anchorActor].anim.width
                                << 15)
                                - (GameMain.currentClip.width << 15);
                        GameMain.laneX[2] = GameMain.laneX[0]
                                + (GameMain.actors[GameMain.anchorActor].anim.width
                                << 16)
                                - (GameMain.currentClip.width << 16);
                        GameMain.laneIndex = 1;
                    }
                } else if (GameMain.playerSide == 4) {
                    GameMain.currentClip = GameMain.clipTable[5][5];
                    GameMain.visibleCount = 0;
                } else if (GameMain.playerSide == 3) {
                    // Type 3 counts every actor as visible.
                    GameMain.visibleCount = GameMain.actors.length;
                    GameMain.driverWaypoint = 3;
                    // Puts the hero level with the fourth kind 9 actor, matching driverWaypoint 3.
                    GameMain.actors[GameMain.driverIndex].pos.y
                            = GameMain.actors[GameMain.waypoints[GameMain.driverWaypoint]].pos.y;
                }
                GameMain.setProgress(20);
            } else {
                GameMain.loadPage(1, null);
                GameMain.setProgress(20);
                GameMain.loadPage(6, null);
                GameMain.setProgress(30);
            }
        } catch (IOException ex) {
        }
        // This tail also runs after an IOException, so a failed read still ends at progress 100
        // with workerActive cleared.
        GameMain.setProgress(50);
        GameMain.setProgress(90);
        GameMain.toastTimer = 0;
        GameMain.camX = 0;
        GameMain.setActionState(0);
        GameMain.camY = 0;
        GameMain.setProgress(100);
        GameMain.workerActive = false;
        GameLib.collectGarbage();
        GameLib.lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Sets up a level for play. screenState is held at -1 while setup runs and restored at the
     * end. Loading happens only for menuState 0, 5 or 7; other states just switch the screen and
     * reset the hint and saved flags.
     */
    public static final void startState() {
        int screenState;
        Activity.savedFlag = false;
        GameMain.setScreen(2);
        screenState = GameMain.screenState;
        GameMain.screenState = -1;
        if (!hasSavedGame) {
            GameMain.points = 0;
        } else {
            // A resumed game picks the file from the type: types 1 to 4 read index playerSide - 1,
            // e.g. type 3 reads /2.lvl.bin, and type 0 keeps index 0.
            GameMain.gameIndex = GameMain.playerSide;
            if (GameMain.playerSide != 0) {
                --GameMain.gameIndex;
            }
        }
        GameMain.hintShown = false;
        if (GameMain.menuState == 0 || GameMain.menuState == 5 || GameMain.menuState == 7) {
            if (GameMain.playerSide == 4) {
                // Splits the screen width into four equal lane starts, e.g. width 240 gives 0, 60,
                // 120, 180. This must happen before loadLevel, which reads and adjusts rowOffsets.
                int laneWidth = GameView.width >> 2;
                GameMain.rowOffsets = new int[]{
                    0, laneWidth, laneWidth << 1, (laneWidth << 1) + laneWidth
                };
                GameMain.roundPhase = 2;
            }
            // workerActive stays true until loadLevel's tail clears it; the old background is
            // dropped and memory collected before loading.
            GameMain.workerActive = true;
            GameMain.levelBackImage = null;
            GameLib.collectGarbage();
            if (!hasSavedGame) {
                GameMain.puzzleLevel = 0;
            }
            loadLevel();
            switch (GameMain.playerSide) {
                case 0:
                    if (!hasSavedGame) {
                        GameMain.puzzleLevel = 0;
                        // A new puzzle game starts with 3600 points.
                        GameMain.points = 3600;
                    }
                    GameMain.moveCounter = 0;
                    GameMain.frameNo = 0;
                    GameMain.laneStep = 0;
                    GameMain.cleared = 0;
                    GameMain.hudLeft = GameMain.clipTable[6][8];
                    GameMain.puzzleScreenClips = GameMain.clipTable[6];
                    GameMain.cursorClip = 4;
                    GameMain.levelBackImage = GameLib.loadImage("/back" + GameMain.playerSide);
                    GameMain.puzzlePhase = 1;
                    GameMain.moveCounter = 0;
                    GameMain.secondTick = 0;
                    GameMain.readyTime = 30;
                    GameMain.playTime = 80;
                    GameMain.revealTime = 10;
                    GameMain.puzzleWidth = GameMain.puzzleClip.getSpriteAt(0, 0).height;
                    GameMain.puzzleOffsetY = GameMain.puzzleClip.getSpriteAt(0, 0).width;
                    GameMain.initLanes();
                    break;

                case 1:
                    // unloadLevel nulls these for type 1, so they are rebuilt on the next start;
                    // an existing array is reset to -1 like a fresh one.
                    if (GameMain.itemSlots == null) {
                        GameMain.itemSlots = new int[]{-1, -1, -1, -1};
                        GameMain.laneHeights = new int[]{2, 3, 5, 6, 9};
                    } else {
                        for (int n3 = 0; n3 < GameMain.itemSlots.length; ++n3) {
                            GameMain.itemSlots[n3] = -1;
                        }
                    }
                    if (!hasSavedGame) {
                        GameMain.lives = 3;
                        GameMain.spawnTimer = 0;
                        GameMain.collected = 0;
                        GameMain.spawnInterval = 0;
                        GameMain.timeLeft = 108001;
                    }
                    GameMain.enemyCount = 0;
                    // spawnTimer restarts from spawnInterval, which a new game has just zeroed.
                    GameMain.spawnTimer = GameMain.spawnInterval;
                    GameMain.lifeIcon = GameMain.clipTable[2][4];
                    GameMain.hudLeft = GameMain.clipTable[2][13];
                    GameMain.hudRight = GameMain.clipTable[2][12];
                    GameMain.heldItem = -1;
                    GameMain.slotCount = 0;
                    break;

                case 2:
                    GameMain.levelBackImage = GameLib.loadImage("/back" + GameMain.playerSide);
                    GameMain.lifeIcon = GameMain.clipTable[3][13];
                    GameMain.hudLeft = GameMain.clipTable[3][14];
                    if (!hasSavedGame) {
                        GameMain.currentTicks = GameMain.stageTicks[0];
                        GameMain.lives = 3;
                        GameMain.stage = 0;
                        GameMain.spawnTick = 0;
                    }
                    GameMain.spawnCount = 0;
                    // Starts the stage's opening enemies; each one after the first gets a timer of
                    // randomInt(6) + 10.
                    for (int i = 0; i < GameMain.stageSpawns[GameMain.stage]; ++i) {
                        int nextEnemyIndex = GameMain.startNextEnemy();
                        if (i > 0) {
                            GameMain.actors[nextEnemyIndex].timer = GameMain.randomInt(6) + 10;
                        }
                    }
                    break;

                case 3:
                    GameMain.justCaughtIndex = -1;
                    GameMain.currentTarget = -1;
                    GameMain.hudRight = GameMain.clipTable[4][64];
                    GameMain.hudLeft = GameMain.clipTable[4][66];
                    GameMain.lifeIcon = GameMain.clipTable[4][65];
                    if (!hasSavedGame) {
                        GameMain.lives = 6;
                        // 983040 is 15 in 16.16 fixed point.
                        GameMain.driverSpeed = 983040;
                        GameMain.checkpoint = 18001;
                    }
                    GameMain.targetLocked = false;
                    GameMain.driverSide = 0;
                    break;

                case 4:
                    GameMain.levelBackImage = GameLib.loadImage("/back" + GameMain.playerSide);
                    GameMain.lifeIcon = GameMain.clipTable[5][32];
                    if (!hasSavedGame) {
                        GameMain.lives = 3;
                    } else {
                        // A resumed type 4 game resets laneKind; a new one gets 3 lives.
                        GameMain.laneKind = 0;
                    }
                    GameMain.hudLeft = GameMain.clipTable[5][33];
                    GameMain.phaseTick = 0;
                    GameMain.spawnTick = 0;
                    GameMain.fallingCount = 0;
                    GameMain.phaseCounter = 0;
                    GameMain.blinkTick = 0;
                    GameMain.sideFrame = 0;
                    break;
            }
        }
        GameMain.screenState = screenState;
    }

    public static void unloadLevel() {
        GameMain.overlay = null;
        GameMain.mapTiles = null;
        GameMain.levelBackImage = null;
        GameMain.gameOverClip = null;
        GameMain.hudLeft = null;
        GameMain.hudRight = null;
        GameMain.actorCount = 0;
        GameMain.gameOverImage = null;
        Activity.lines = null;
        // Actor slots are cleared before the array is dropped.
        if (GameMain.actors != null) {
            for (int n2 = 0; n2 < GameMain.actors.length; ++n2) {
                GameMain.actors[n2] = null;
            }
            GameMain.actors = null;
        }
        // Each level type frees the clip page it loaded; this must run while playerSide still names
        // the level being left.
        switch (GameMain.playerSide) {
            case 0:
                GameMain.unloadClips(1);
                GameMain.unloadClips(6);
                GameMain.puzzleClip = null;
                GameMain.pieceValues = null;
                GameMain.pieceTargets = null;
                GameMain.puzzleScreenClips = null;
                GameMain.pieceMatched = null;
                break;

            case 1:
                GameMain.unloadClips(2);
                GameMain.itemSlots = null;
                GameMain.targetIndices = null;
                GameMain.laneHeights = null;
                break;

            case 2:
                GameMain.unloadClips(3);
                GameMain.laneX = null;
                break;

            case 3:
                GameMain.unloadClips(4);
                GameMain.hazardIndices = null;
                GameMain.waypoints = null;
                break;

            case 4:
                GameMain.unloadClips(5);
                // startState rebuilds rowOffsets for the next type 4 level.
                GameMain.rowOffsets = null;
                GameMain.rowData = null;
                GameMain.rowState = null;
                GameMain.rowCache = null;
                GameMain.lifeIcon = null;
                break;
        }
        GameLib.collectGarbage();
    }
}
