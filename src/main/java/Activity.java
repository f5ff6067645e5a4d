/*
 * Runs the front-end screens and stores progress on the device. The static int `state` selects the
 * screen: list menus (0, 1, 8, 9, 11), framed text or score pages (2, 6, 7, 10, 12, 13, 14) and a
 * lower-third dialog box (3, 4, 5, 15). handleInput consumes the GameLib key flags to change
 * `state`, `selectedIndex` and `scrollTop`, and sets `dirty`; paint redraws only while `dirty` is
 * set. Layout fields come from initLayout, measureMenu, resetLayout and wrapText, and paintScreen
 * later overwrites some of them. saveProgress and loadProgress share one record in store "g7", and
 * saveValue and loadValue keep one int per key.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Activity {
    /**
     * Rows of the current list menu, drawn from scrollTop onward. Its length bounds selectedIndex
     * when moving down, and its last index marks the back item.
     */
    public static String[] items;
    /**
     * Screen code tested throughout paint and handleInput. Code 4 is passed through on the next
     * handleInput call, which performs the upload and moves to 5.
     */
    public static int state;
    /**
     * Only ever set to 12, when the state-12 check moves to 13 or 14. In state 13 it decides
     * whether fire or the left soft key ends the application or returns to menu 0.
     */
    private static int previousState;
    public static Image backgroundImage, logoImage;
    /**
     * Left x of the menu rows, kept centred: half the screen width minus half of menuWidth.
     */
    private static int menuX;
    /**
     * Top of the list in menus 8, 9 and 11. It is the height of the "/name" image in initLayout,
     * or of GameMain.titleImage in showScoresMenu, with 3 as the fallback.
     */
    public static int titleHeight;
    /**
     * listHeight is the vertical space used to compute visibleRows for menus. contentTop is the
     * starting y for list states other than 0 and 1. tempCount is only reset here.
     */
    private static int listHeight, contentTop, tempCount;
    public static int selectedIndex;
    /**
     * Pixel step between menu rows: the row sprite height plus one, or the font line height when
     * rows are plain text.
     */
    private static int rowHeight;
    /**
     * visibleRows is shared by menus and text pages: a row count for menus, a line count for
     * wrapped text, and after paintScreen the number of lines actually drawn.
     */
    public static int scrollTop, visibleRows;
    /**
     * actionRequested and backRequested report a menu choice to the caller after handleInput.
     * dirty requests a repaint.
     */
    public static boolean actionRequested, backRequested, dirty;
    /**
     * Menu and frame graphics by index. When sprites[0].height is greater than 1, rows use sprite
     * caps and tiles. A height of exactly 1 switches paint to arrow-only highlighting.
     */
    public static Animation[] sprites;
    private static int menuWidth;
    /**
     * Result of HighScores.submitScores; it picks the completion or error text shown in state 5.
     */
    private static boolean uploadOk;
    /**
     * labelOffset shifts the centre of row text, and arrowOffset sets the vertical position of the
     * selection arrows. Both are set from sprites[6] in initLayout, and paint recomputes
     * arrowOffset in arrow-only mode.
     */
    private static int labelOffset, arrowOffset;
    /**
     * Full-screen tiled background that paintScreen builds once on first use, only when
     * GameMain.memOk is set.
     */
    public static Image cachedBackground;
    // high score table shown by the scores screen
    public static int currentTable;
    /**
     * Set from selectedIndex when an entry is chosen in state 11, and reset to 0 when leaving
     * states 2, 9, 10 and 11.
     */
    public static int currentGame;
    /**
     * Copied into GameMain.finishedFlag only when the table being shown is the player's own
     * (currentTable equals playerSide).
     */
    public static boolean savedFlag;
    /**
     * Read from the NBTM property. 0 draws soft keys with clipTable images; any other value draws
     * text buttons through paintSoftKey.
     */
    public static int softKeyMode = 0;
    /**
     * Wrapped text for the framed pages. wrapText fills it and sets lineCount to its length.
     */
    public static String[] lines;
    /**
     * listTop and listBottom bound the text area, and lineHeight is its row step. lastIndex is the
     * last line paintScreen drew, which the right soft key uses to page down.
     */
    private static int lineCount, lineHeight, listTop, listBottom, lastIndex;

    /**
     * Computes the starting menu layout from the title and logo images, the font and the row
     * sprites, and resets selection and scroll. Call it after sprites is assigned, because the
     * sprite branch reads sprites[0], [3], [4] and [6].
     */
    public static final void initLayout() {
        Image nameImg;
        Image logoImg;
        softKeyMode = GameLib.getIntProperty("NBTM", 0);
        state = 0;
        selectedIndex = 0;
        scrollTop = 0;
        tempCount = 0;
        // A missing "/name" image leaves a 3-pixel top margin instead of a title band.
        if ((nameImg = GameLib.loadImage("/name")) != null) {
            titleHeight = nameImg.getHeight();
        } else {
            titleHeight = 3;
        }
        if ((logoImg = GameLib.loadImage("/logosmall")) != null) {
            // Example: screen 320, title 40 and logo 30 give a listHeight of 250.
            listHeight = GameView.height - titleHeight - logoImg.getHeight();
        } else {
            listHeight = GameView.height - titleHeight;
        }
        // default menu width fits eight wide characters
        menuWidth = GameMain.menuFont.getStringWidth("WWWWWWWW");
        // Sprite rows widen the menu by both end caps. The arrow sprite's size becomes the text
        // offset and the arrow offset.
        if (sprites != null && sprites[0].height > 1) {
            rowHeight = sprites[4].height + 1;
            menuWidth += sprites[4].width + sprites[3].width;
            labelOffset = sprites[6].width;
            arrowOffset = sprites[6].height;
        } else {
            rowHeight = GameMain.menuFont.getLineHeight();
        }
        menuX = (GameView.width >> 1) - (menuWidth >> 1);
        // Example: listHeight 250 and rowHeight 25 give 10 rows. With sprites it drops to 9,
        // because paint pushes the list down by sprites[9].height for the upper scroll arrow.
        visibleRows = listHeight / rowHeight;
        if (sprites != null) {
            visibleRows--;
        }
        // Collects garbage once, after the temporary image references are no longer needed.
        GameLib.collectGarbage();
        contentTop = titleHeight;
        // Forces the first paint; nothing is drawn until dirty is set.
        dirty = true;
    }

    // menu width is the widest item plus a margin; the menu is centred horizontally
    public static void measureMenu(final String[] texts) {
        // Null entries are skipped, and an empty array leaves the base width at 2 before the caps
        // are added. Example: widest label 58 px gives 60, plus the cap widths when sprites are
        // used. Unlike initLayout, this leaves visibleRows, labelOffset and arrowOffset untouched.
        menuWidth = 0;
        int i = 0;
        for (i = 0; i < texts.length; ++i) {
            if (texts[i] != null) {
                final int stringWidth;
                if (menuWidth < (stringWidth = GameMain.menuFont.getStringWidth(texts[i]))) {
                    menuWidth = stringWidth;
                }
            }
        }
        menuWidth += 2;
        if (sprites != null && sprites[0].height > 1) {
            rowHeight = sprites[4].height + 1;
            menuWidth += sprites[4].width + sprites[3].width;
        } else {
            rowHeight = GameMain.menuFont.getLineHeight();
        }
        menuX = (GameView.width >> 1) - (menuWidth >> 1);
    }

    /**
     * Returns to the top of the list and recomputes the row count from the full height below the
     * title. Unlike initLayout, no logo height is subtracted.
     */
    public static final void resetLayout() {
        scrollTop = 0;
        selectedIndex = 0;
        listHeight = GameView.height - titleHeight;
        // A zero rowHeight skips the division and keeps the old visibleRows, which is still
        // decremented below when sprites exist.
        if (rowHeight != 0) {
            visibleRows = listHeight / rowHeight;
        }
        if (sprites != null) {
            --visibleRows;
        }
    }

    /**
     * Draws the current screen only while dirty is set. Framed pages go to paintScreen, dialog
     * states draw a box, and list menus draw their rows. Any exception ends the frame silently,
     * leaving whatever was already drawn.
     */
    public static final void paint(final Graphics graphics) {
        if (Activity.dirty) {
            // menu screens keep repainting to animate the highlighted item
            if (Activity.state != 0 && Activity.state != 8 && Activity.state != 9 && Activity.state != 1 && Activity.state != 11) {
                Activity.dirty = false;
            }
            try {
                graphics.setClip(0, 0, GameView.width, GameView.height);
                // These states share the bordered page drawn by paintScreen: text, help, about and
                // the score table.
                if (Activity.state == 2 || Activity.state == 7 || Activity.state == 6 || Activity.state == 10 || Activity.state == 12 || Activity.state == 13 || Activity.state == 14) {
                    paintScreen(graphics);
                    return;
                }
                if (Activity.state == 3 || Activity.state == 4 || Activity.state == 5 || Activity.state == 15) {
                    graphics.setClip(0, 0, GameView.width, GameView.height);
                    graphics.setColor(0);
                    // The dialog box fills the lower third. Example: height 240 gives n2 = 80 and
                    // n3 = 157, so the frame spans y 157 to 237 with a 3-pixel side margin.
                    final int n2 = GameView.height / 3;
                    final int n3 = GameView.height - n2 - 3;
                    graphics.drawRect(3, n3, GameView.width - 6, n2);
                    graphics.setColor(112, 103, 84);
                    graphics.fillRect(4, n3 + 1, GameView.width - 7, n2 - 1);
                    String s = null;
                    if (Activity.state == 3) {
                        s = GameLib.getProperty("LFRMSRV");
                    } else if (Activity.state == 15) {
                        s = GameLib.getProperty("QUERY1");
                    } else if (Activity.state == 4) {
                        s = GameLib.getProperty("LOADING");
                    } else if (Activity.state == 5) {
                        if (!Activity.uploadOk) {
                            s = GameLib.getProperty("UPLDERR");
                        } else {
                            s = GameLib.getProperty("UPLDCMPLT");
                        }
                    }
                    if (s != null) {
                        GameMain.menuFont.drawText(graphics, s, GameView.width >> 1, n3 + (n2 >> 1) - (GameMain.menuFont.getLineHeight() >> 1), 17);
                    }
                    // Without sprites, both choices are written as text: NO at the left edge and
                    // YES right-aligned.
                    if (Activity.sprites == null) {
                        final String property = GameLib.getProperty("NO");
                        GameMain.menuFont.drawText(graphics, property, 4, n3 + n2 - GameMain.menuFont.getLineHeight(), 20);
                        final String property2 = GameLib.getProperty("YES");
                        GameMain.menuFont.drawText(graphics, property2, GameView.width - 3 - GameMain.menuFont.getStringWidth(property2), n3 + n2 - GameMain.menuFont.getLineHeight(), 20);
                    } else {
                        // With sprites, state 4 (loading) shows no key hints. State 5 shows only
                        // the confirm key, and states 3 and 15 show both.
                        if (Activity.state != 3 && Activity.state != 5 && Activity.state != 15) {
                            return;
                        }
                        // The confirm hint sits in the bottom-right corner of the box and uses
                        // clipTable[0][1], or a YES text button when softKeyMode is not 0.
                        final int n4 = GameView.width - 3 - GameMain.clipTable[0][1].width;
                        final int n5 = n3 + n2 - GameMain.clipTable[0][1].height;
                        if (Activity.softKeyMode == 0) {
                            GameMain.clipTable[0][1].paint(graphics, n4, n5);
                        } else {
                            paintSoftKey(graphics, n3 + n2, GameLib.getProperty("YES"), 4, false);
                        }
                        if (Activity.state == 5) {
                            return;
                        }
                        final int n6 = n3 + n2 - GameMain.clipTable[0][1].height;
                        if (Activity.softKeyMode == 0) {
                            GameMain.clipTable[0][2].paint(graphics, 4, n6);
                        } else {
                            paintSoftKey(graphics, n3 + n2, GameLib.getProperty("NO"), 4, true);
                        }
                    }
                    return;
                }
                int n7;
                // The top menus start 3 pixels down; other list states start at contentTop. States
                // 8, 9 and 11 override this with titleHeight below.
                if (Activity.state == 0 || Activity.state == 1) {
                    n7 = 3;
                } else {
                    n7 = Activity.contentTop;
                }
                if (Activity.state == 8 || Activity.state == 9 || Activity.state == 11) {
                    GameMain.drawBackdrop(graphics, 16777215, null, null);
                    // The header sprite is horizontally centred and uses selectedIndex as its
                    // frame, so it changes with the highlighted row.
                    Activity.sprites[10].paintAnimated(graphics, (GameView.width - Activity.sprites[10].width >> 1) - Activity.sprites[10].minX, -Activity.sprites[10].minY, Activity.selectedIndex, -1, -1);
                    n7 = Activity.titleHeight;
                } else {
                    GameMain.drawBackdrop(graphics, 16777215, Activity.backgroundImage, GameMain.titleImage);
                }
                if (Activity.logoImage != null) {
                    // Anchor 40 is BOTTOM | RIGHT, so the logo sits in the lower right corner.
                    graphics.drawImage(Activity.logoImage, GameView.width, GameView.height, 40);
                }
                if (Activity.items != null) {
                    int n8;
                    // The list states show visibleRows rows. Any other state reaching here uses
                    // 10, but its rows are skipped in the loop below.
                    if (Activity.state == 0 || Activity.state == 1 || Activity.state == 8 || Activity.state == 9 || Activity.state == 11) {
                        n8 = Activity.visibleRows;
                    } else {
                        n8 = 10;
                    }
                    if (Activity.sprites != null) {
                        n7 += Activity.sprites[9].height;
                    }
                    int n9;
                    // Vertical offset that centres text inside a row sprite. Example: row sprite
                    // 21, line height 12 gives (21 - 12 - 3) / 2 = 3.
                    if (Activity.sprites != null) {
                        n9 = Activity.sprites[5].height - GameMain.menuFont.getLineHeight() - 3 >> 1;
                    } else {
                        n9 = 3;
                    }
                    // The upper scroll arrow appears only when rows are hidden above.
                    if (Activity.scrollTop != 0 && Activity.sprites != null) {
                        Activity.sprites[9].paint(graphics, GameView.width - Activity.sprites[8].width >> 1, n7 - Activity.sprites[8].height - 1);
                    }
                    int n11 = n7;
                    // n11 is the y of each row and advances by rowHeight. The loop stops at the
                    // visible count or at the end of items, whichever comes first.
                    for (int i = Activity.scrollTop; i < Activity.scrollTop + n8 && i < Activity.items.length; ++i, n11 += Activity.rowHeight) {
                        graphics.setColor(0);
                        if (Activity.state != 0 && Activity.state != 1 && Activity.state != 8 && Activity.state != 9 && Activity.state != 11) {
                            continue;
                        }
                        int n12 = 0;
                        int n13 = 0;
                        if (Activity.sprites != null) {
                            if (i == Activity.selectedIndex) {
                                // Left cap: sprites[1] for the highlighted row, sprites[4]
                                // otherwise.
                                Activity.sprites[1].paint(graphics, menuX, n11);
                            } else {
                                Activity.sprites[4].paint(graphics, menuX, n11);
                            }
                            final int width = Activity.sprites[5].width;
                            int n14 = Activity.sprites[3].width;
                            int n15 = Activity.sprites[4].width;
                            // The frame is captured before tiling so every middle tile of the
                            // highlighted row shows the same frame. It advances once per paint,
                            // after the row is drawn.
                            final int currentFrame = Activity.sprites[2].currentFrame;
                            // Tiles fill the width between the two caps. The last tile may extend
                            // under the right cap when the width is not a multiple of the tile
                            // width.
                            for (int n16 = 0; n16 < Activity.menuWidth - n14 - n15; n16 += width) {
                                if (i == Activity.selectedIndex) {
                                    Activity.sprites[2].paintAnimated(graphics, n16 + Activity.menuX + n15, n11, currentFrame, -1, -1);
                                } else {
                                    Activity.sprites[5].paint(graphics, n16 + Activity.menuX + n15, n11);
                                }
                            }
                            if (i == Activity.selectedIndex) {
                                Activity.sprites[2].currentFrame = Activity.sprites[2].nextFrame(Activity.sprites[2].currentFrame);
                                Activity.sprites[0].paint(graphics, Activity.menuX + Activity.menuWidth - n14, n11);
                            } else {
                                Activity.sprites[3].paint(graphics, Activity.menuX + Activity.menuWidth - n14, n11);
                            }
                            n13 = n15;
                            n12 = n14;
                        }
                        if (i == Activity.selectedIndex) {
                            if (Activity.sprites != null) {
                                // Arrow-only mode (sprites[0] height 1): the arrow offset comes
                                // from the text offset and half a line, and the left arrow moves 5
                                // pixels further left.
                                if (Activity.sprites[0].height == 1) {
                                    Activity.arrowOffset = (n9 << 1) + (GameMain.menuFont.getLineHeight() >> 1);
                                    n13 = -10;
                                    n12 += 7;
                                }
                                Activity.sprites[6].paint(graphics, Activity.menuX + (n13 >> 1) - 3, n11 + (Activity.arrowOffset >> 1));
                                Activity.sprites[7].paint(graphics, Activity.menuX + Activity.menuWidth - (n12 >> 1) - Activity.labelOffset + 3, n11 + (Activity.arrowOffset >> 1));
                            } else {
                                // Without sprites, the highlight is a full-width bar one text line
                                // tall behind the selected row.
                                graphics.setColor(7178403);
                                graphics.fillRect(0, n11 + n9, GameView.width, GameMain.menuFont.getLineHeight());
                            }
                        }
                        // Row text is centred on half of (screen width + labelOffset), shifting it
                        // right by half the arrow width.
                        GameMain.menuFont.drawText(graphics, Activity.items[i], GameView.width + Activity.labelOffset >> 1, n11 + n9, 17);
                    }
                    // The lower scroll arrow appears only when rows remain below the last one
                    // drawn.
                    if (Activity.scrollTop + n8 < Activity.items.length && Activity.sprites != null) {
                        Activity.sprites[8].paint(graphics, GameView.width - Activity.sprites[8].width >> 1, n11 - (Activity.arrowOffset >> 1));
                    }
                    // Menu 0 gets no footer; the other list menus do.
                    if (Activity.state == 8 || Activity.state == 9 || Activity.state == 1 || Activity.state == 11) {
                        GameMain.drawFooter(graphics);
                        return;
                    }
                }
            } catch (Exception ex) {}
        }
    }

    /**
     * Handles one tick of input. It clears actionRequested, finishes automatic transitions, then
     * handles up, down, the scores-menu choice, fire, right soft and left soft, in that order.
     * Each flag is cleared when consumed so one press acts once. The order matters: fire in states
     * 12 and 14 sets rightSoftPressed so the right-soft block handles it in the same call.
     */
    public static final void handleInput() {
        Activity.actionRequested = false;
        // The upload result screen closes to the score table on the right soft key.
        if (Activity.state == 5) {
            if (GameLib.rightSoftPressed) {
                GameLib.rightSoftPressed = false;
                Activity.state = 7;
                Activity.dirty = true;
            }
        } else if (Activity.state == 4) {
            Activity.uploadOk = HighScores.submitScores();
            Activity.state = 5;
            GameMain.pendingSound = true;
            Activity.dirty = true;
        }
        if (GameLib.upPressed) {
            Activity.dirty = true;
            GameLib.upPressed = false;
            switch (Activity.state) {
                case 0:
                case 1:
                case 8:
                case 9:
                case 11: {
                    // Moving up past the first visible row pulls scrollTop up with the selection.
                    if (Activity.selectedIndex > 0) {
                        --Activity.selectedIndex;
                        if (Activity.scrollTop > Activity.selectedIndex) {
                            Activity.scrollTop = Activity.selectedIndex;
                        }
                        break;
                    }
                    break;
                }
                case 2:
                case 6:
                case 7:
                case 10:
                case 12:
                case 13:
                case 14: {
                    if (Activity.scrollTop > 0) {
                        --Activity.scrollTop;
                        break;
                    }
                    break;
                }
            }
        }
        if (GameLib.downPressed) {
            Activity.dirty = true;
            GameLib.downPressed = false;
            switch (Activity.state) {
                case 0:
                case 1:
                case 8:
                case 9:
                case 11: {
                    // Example: visibleRows 5, scrollTop 0, moving to index 5: 0 + 5 - 1 = 4 < 5,
                    // so scrollTop becomes 1 and the new row is the last one shown.
                    if (Activity.selectedIndex < Activity.items.length - 1) {
                        ++Activity.selectedIndex;
                        if (Activity.scrollTop + Activity.visibleRows - 1 < Activity.selectedIndex) {
                            ++Activity.scrollTop;
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 2:
                case 6:
                case 10:
                case 12:
                case 13:
                case 14: {
                    // Scrolling stops once the last line is visible. Example: 12 lines and 5
                    // visible rows allow scrollTop up to 7.
                    if (Activity.scrollTop + Activity.visibleRows < Activity.lineCount) {
                        ++Activity.scrollTop;
                        break;
                    }
                    break;
                }
                case 7: {
                    // The score table always has 10 rows, so its scroll limit is 10 minus the
                    // visible rows.
                    if (Activity.scrollTop < 10 - Activity.visibleRows) {
                        ++Activity.scrollTop;
                        break;
                    }
                    break;
                }
            }
        }
        // In the scores menu, fire and the right soft key do the same thing. Both flags are
        // cleared here, so the general fire block below does nothing for state 1.
        if (Activity.state == 1 && (GameLib.firePressed || GameLib.rightSoftPressed)) {
            GameLib.rightSoftPressed = false;
            GameLib.firePressed = false;
            Activity.dirty = true;
            switch (Activity.selectedIndex) {
                case 0: {
                    Activity.state = 7;
                    break;
                }
                case 1: {
                    Activity.state = 15;
                    Activity.dirty = true;
                    break;
                }
                case 2: {
                    Activity.state = 3;
                    Activity.dirty = true;
                    break;
                }
            }
        }
        if (GameLib.firePressed) {
            GameLib.firePressed = false;
            Activity.dirty = true;
            // For menus 0 and 8 the caller acts on the choice. backRequested is true only when the
            // last row is chosen. Menu 8 also clears the saved-game flag.
            if (Activity.state == 0 || Activity.state == 8) {
                if (Activity.state == 8) {
                    LevelManager.hasSavedGame = false;
                }
                Activity.actionRequested = true;
                Activity.backRequested = (Activity.selectedIndex == Activity.items.length - 1);
            } else if (Activity.state == 10) {
                LevelManager.startState();
            } else if (Activity.state == 9) {
                showScoresMenu();
            } else if (Activity.state == 11) {
                Activity.currentGame = Activity.selectedIndex;
                GameMain.setMenu(3);
            } else if (Activity.state == 13) {
                // The exit path runs only when state 13 was reached from the state-12 check.
                if (Activity.previousState == 12) {
                    GameMain.lives = 0;
                    saveProgress(-1);
                    GameView.openUrl(GameMain.wapUrl);
                    GameLib.running = false;
                    return;
                }
            } else if (Activity.state == 12 || Activity.state == 14) {
                GameLib.rightSoftPressed = true;
            }
        }
        if (GameLib.rightSoftPressed) {
            Activity.dirty = true;
            GameLib.rightSoftPressed = false;
            switch (Activity.state) {
                case 0:
                case 8: {
                    LevelManager.hasSavedGame = false;
                    Activity.actionRequested = true;
                    Activity.backRequested = (Activity.selectedIndex == Activity.items.length - 1);
                    break;
                }
                // Confirms the upload query; the upload itself happens on the next call.
                case 3: {
                    Activity.state = 4;
                    break;
                }
                case 7: {
                    // Pages down by jumping to the last line drawn, clamped so the final page
                    // stays full. Example: visibleRows 4: scrollTop 0 then 3 then 6; at 6 + 4 = 10
                    // no further move happens.
                    if (Activity.scrollTop + Activity.visibleRows < 10) {
                        Activity.scrollTop = Activity.lastIndex;
                        if (Activity.scrollTop + Activity.visibleRows > 10) {
                            Activity.scrollTop = 10 - Activity.visibleRows;
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 2:
                case 6: {
                    // The same paging for text pages, using lineCount instead of the fixed 10
                    // table rows.
                    if (Activity.scrollTop + Activity.visibleRows < Activity.lineCount) {
                        Activity.scrollTop = Activity.lastIndex;
                        if (Activity.scrollTop + Activity.visibleRows > Activity.lineCount) {
                            Activity.scrollTop = Activity.lineCount - Activity.visibleRows;
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 9: {
                    showScoresMenu();
                    break;
                }
                case 10: {
                    LevelManager.startState();
                    break;
                }
                case 11: {
                    Activity.currentGame = Activity.selectedIndex;
                    GameMain.setMenu(3);
                    break;
                }
                case 12: {
                    // Without spamTest the key does nothing. Otherwise the Validator result picks
                    // the success (13) or failure (14) page and wraps its text. The return skips
                    // the left soft handling for this call.
                    if (GameMain.spamTest) {
                        Activity.previousState = 12;
                        if (Validator.validate(GameMain.spam3, GameMain.spam2)) {
                            Activity.state = 13;
                            wrapText(GameLib.getProperty("SMS_OK"));
                        } else {
                            Activity.state = 14;
                            wrapText(GameLib.getProperty("SMS_FAIL"));
                        }
                        return;
                    }
                    return;
                }
                case 14: {
                    GameMain.setMenu(9);
                    break;
                }
                case 15: {
                    // Confirms the reset query, then shows the table.
                    HighScores.resetTables(false);
                    Activity.state = 7;
                    break;
                }
            }
        }
        if (GameLib.leftSoftPressed) {
            GameLib.leftSoftPressed = false;
            switch (Activity.state) {
                case 1: {
                    // Leaving the scores menu saves the tables before switching to menu 6.
                    HighScores.save();
                    GameMain.setMenu(6);
                    Activity.dirty = true;
                    break;
                }
                case 2:
                case 9:
                case 10:
                // Leaving these screens restores the menu row count that wrapText or paintScreen
                // replaced with a text-line count. Setting backRequested together with
                // actionRequested reports a choice of the last item.
                case 11: {
                    Activity.currentGame = 0;
                    Activity.backRequested = true;
                    Activity.actionRequested = true;
                    Activity.dirty = true;
                    Activity.visibleRows = Activity.listHeight / Activity.rowHeight;
                    if (Activity.sprites != null) {
                        --Activity.visibleRows;
                    }
                    break;
                }
                case 3: {
                    Activity.state = 1;
                    Activity.dirty = true;
                    break;
                }
                case 6: {
                    GameMain.setMenu(0);
                    Activity.dirty = true;
                    break;
                }
                // Back from the table: the menu row count is restored, and state is set to 1
                // before showScoresMenu so the chosen currentTable is kept.
                case 7: {
                    Activity.state = 1;
                    Activity.visibleRows = Activity.listHeight / Activity.rowHeight;
                    if (Activity.sprites != null) {
                        --Activity.visibleRows;
                    }
                    Activity.dirty = true;
                    Activity.scrollTop = 0;
                    showScoresMenu();
                    break;
                }
                case 8: {
                    GameMain.setMenu(0);
                    Activity.dirty = true;
                    break;
                }
                case 12:
                case 13:
                case 14: {
                    // States 12 and 14, and state 13 when it was reached from 12, end the
                    // application. Lives are zeroed so saveProgress(-1) stores the flag as false,
                    // the URL is opened and the main loop is stopped. A state 13 reached otherwise
                    // returns to menu 0.
                    if (Activity.state != 13 || Activity.previousState == 12) {
                        GameMain.lives = 0;
                        saveProgress(-1);
                        GameView.openUrl(GameMain.wapUrl);
                        GameLib.running = false;
                        return;
                    }
                    GameMain.setMenu(0);
                    Activity.dirty = true;
                    break;
                }
                case 15: {
                    Activity.state = 1;
                    Activity.dirty = true;
                    break;
                }
            }
        }
    }

    /**
     * Writes the one progress record as a byte side, a UTF name, a boolean resumable flag, and
     * then the field set selected by n (0 to 4). Any other n, such as -1, writes only the header
     * and the flag. loadProgress picks the field set by playerSide, so n must match playerSide for
     * the record to read back in step. Exceptions are swallowed, so a failed save keeps the
     * previous record.
     */
    public static final void saveProgress(final int n) {
        try {
            final RecordStore recordStore = RecordStore.openRecordStore("g7", true);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeByte(GameMain.playerSide);
            dataOutputStream.writeUTF(GameMain.playerName);
            // whether a game that can be resumed is stored
            boolean b = true;
            if (n == 0) {
                // For layout 0 the flag is false when points are 0 or when the three-part level,
                // cleared and phase condition holds. For every other n it depends only on lives
                // being positive.
                if ((GameMain.puzzleLevel + 1 == 3 && GameMain.cleared > 5 && GameMain.puzzlePhase == 4) || GameMain.points == 0) {
                    b = false;
                } else {
                    b = true;
                }
            } else {
                b = (GameMain.lives > 0);
            }
            dataOutputStream.writeBoolean(b);
            switch (n) {
                case 0: {
                    // writeByte keeps only the low 8 bits, and readByte returns them signed, so
                    // byte fields round-trip only within -128 to 127.
                    dataOutputStream.writeByte(GameMain.puzzleLevel);
                    dataOutputStream.writeInt(GameMain.points);
                    break;
                }
                case 1: {
                    dataOutputStream.writeByte(GameMain.enemyCount);
                    dataOutputStream.writeInt(GameMain.spawnTimer);
                    dataOutputStream.writeByte(GameMain.collected);
                    dataOutputStream.writeInt(GameMain.spawnInterval);
                    dataOutputStream.writeInt(GameMain.timeLeft);
                    dataOutputStream.writeByte(GameMain.lives);
                    break;
                }
                case 2: {
                    dataOutputStream.writeByte(GameMain.stage);
                    dataOutputStream.writeByte(GameMain.currentTicks);
                    dataOutputStream.writeByte(GameMain.lives);
                    dataOutputStream.writeInt(GameMain.points);
                    dataOutputStream.writeInt(GameMain.spawnTick);
                    break;
                }
                case 3: {
                    dataOutputStream.writeInt(GameMain.points);
                    dataOutputStream.writeByte(GameMain.lives);
                    dataOutputStream.writeInt(GameMain.checkpoint);
                    dataOutputStream.writeInt(GameMain.driverSpeed);
                    break;
                }
                case 4: {
                    dataOutputStream.writeInt(GameMain.points);
                    dataOutputStream.writeByte(GameMain.laneKind);
                    dataOutputStream.writeByte(GameMain.lives);
                    break;
                }
            }
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            // The store holds a single record with ID 1: the first save adds it and later saves
            // overwrite it.
            if (recordStore.getNumRecords() != 0) {
                recordStore.setRecord(1, byteArray, 0, byteArray.length);
            } else {
                recordStore.addRecord(byteArray, 0, byteArray.length);
            }
            recordStore.closeRecordStore();
            dataOutputStream.close();
        } catch (Exception ex) {}
    }

    /**
     * Reads the record written by saveProgress. If the store is empty, or reading fails before the
     * flag, hasSavedGame stays false and the game state is left unchanged.
     */
    public static final void loadProgress() {
        LevelManager.hasSavedGame = false;
        try {
            final RecordStore recordStore = RecordStore.openRecordStore("g7", true);
            if (recordStore.getNumRecords() != 0) {
                // Fields are read in the exact order saveProgress writes them for the same layout.
                // A playerSide outside 0 to 4 leaves the game fields untouched while hasSavedGame
                // stays true.
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
                GameMain.playerSide = dataInputStream.readByte();
                GameMain.playerName = dataInputStream.readUTF();
                // the rest is only present when a game can be resumed
                if (LevelManager.hasSavedGame = dataInputStream.readBoolean()) {
                    switch (GameMain.playerSide) {
                        case 0: {
                            GameMain.puzzleLevel = dataInputStream.readByte();
                            GameMain.points = dataInputStream.readInt();
                            break;
                        }
                        case 1: {
                            GameMain.enemyCount = dataInputStream.readByte();
                            GameMain.spawnTimer = dataInputStream.readInt();
                            GameMain.collected = dataInputStream.readByte();
                            GameMain.spawnInterval = dataInputStream.readInt();
                            GameMain.timeLeft = dataInputStream.readInt();
                            GameMain.lives = dataInputStream.readByte();
                            break;
                        }
                        case 2: {
                            GameMain.stage = dataInputStream.readByte();
                            GameMain.currentTicks = dataInputStream.readByte();
                            GameMain.lives = dataInputStream.readByte();
                            GameMain.points = dataInputStream.readInt();
                            GameMain.spawnTick = dataInputStream.readInt();
                            break;
                        }
                        case 3: {
                            GameMain.points = dataInputStream.readInt();
                            GameMain.lives = dataInputStream.readByte();
                            GameMain.checkpoint = dataInputStream.readInt();
                            GameMain.driverSpeed = dataInputStream.readInt();
                            break;
                        }
                        case 4: {
                            GameMain.points = dataInputStream.readInt();
                            GameMain.laneKind = dataInputStream.readByte();
                            GameMain.lives = dataInputStream.readByte();
                            break;
                        }
                    }
                }
            }
            recordStore.closeRecordStore();
        } catch (Exception ex8) {}
    }

    /**
     * Stores one int under a store named "op1" plus the key, creating the store if needed and
     * overwriting record 1 on later calls. Errors are ignored.
     */
    public static void saveValue(final String str, final int n) {
        try {
            final RecordStore recordStore = RecordStore.openRecordStore("op1" + str, true);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(n);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            if (recordStore.getNumRecords() != 0) {
                recordStore.setRecord(1, byteArray, 0, byteArray.length);
            } else {
                recordStore.addRecord(byteArray, 0, byteArray.length);
            }
            recordStore.closeRecordStore();
            dataOutputStream.close();
        } catch (Exception ex) {}
    }

    /**
     * Returns the int saved by saveValue for the same key, or 0 when the store is empty or reading
     * fails.
     */
    public static int loadValue(final String s, final int n) {
        int value = 0;
        try {
            final RecordStore recordStore = RecordStore.openRecordStore("op1" + s, true);
            if (recordStore.getNumRecords() != 0) {
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
                value = dataInputStream.readInt();
                dataInputStream.close();
            }
            recordStore.closeRecordStore();
            System.gc();
        } catch (Exception ex) {}
        return value;
    }

    /**
     * Looks the key up as a property and wraps the result onto the text page.
     */
    public static final void showMessage(final String s) {
        wrapText(GameLib.getProperty(s));
    }

    /**
     * Splits the text into screen-width lines for the framed pages, resets scrolling and sets
     * dirty. The visibleRows set here is provisional; paintScreen recomputes it from the frame
     * sprites on the next paint.
     */
    public static final void wrapText(String property) {
        // Horizontal margin: 9 pixels, or with sprites the scroll-bar cap width plus two
        // side-border widths.
        int n = 9;
        if (Activity.sprites != null) {
            n = Activity.sprites[21].width + (Activity.sprites[13].width << 1);
        }
        Activity.listBottom = GameView.height - GameMain.menuFont.getLineHeight();
        GameMain.menuFont.getStringWidth("\u0410");
        Activity.listTop = GameMain.menuFont.getLineHeight();
        Activity.lineHeight = GameMain.menuFont.getLineHeight();
        Activity.visibleRows = (Activity.listBottom - Activity.listTop) / Activity.lineHeight;
        Activity.scrollTop = 0;
        final int index;
        // replace the %VER% placeholder with the application version
        if ((index = property.indexOf("%VER%")) != -1) {
            final String verLabel = GameLib.getProperty("VER");
            String version;
            if ((version = GameLib.instance.getAppProperty("MIDlet-Version")) == null) {
                version = "1.0.0";
            }
            property = property.substring(0, index) + verLabel + " " + version + property.substring(index + "%VER%".length());
        }
        // Lines break at '\n' and wherever the text would exceed the width minus the margin.
        Activity.lines = GameMain.menuFont.wrapText(property, '\n', GameView.width - n);
        Activity.lineCount = Activity.lines.length;
        Activity.dirty = true;
    }

    /**
     * Draws the bordered page for text screens and the score table, then sets listTop, listBottom,
     * lineHeight and visibleRows. handleInput scrolls and pages with those values.
     */
    private static void paintScreen(final Graphics graphics) {
        int n;
        // n is the total row count: the wrapped line count for text pages, or the 10 table rows
        // for state 7.
        if (Activity.state == 2 || Activity.state == 10 || (Activity.state == 6 || Activity.state == 12) || Activity.state == 13 || Activity.state == 14) {
            n = Activity.lineCount;
        } else {
            n = 10;
        }
        // With memOk the tiled background is built once and reused. If building fails it is
        // retried on the next paint, and nothing is drawn behind the frame meanwhile.
        if (GameMain.memOk) {
            if (Activity.cachedBackground == null) {
                try {
                    Activity.cachedBackground = GameMain.makeTiledImage(Activity.sprites[27], GameView.width, GameView.height);
                } catch (Exception ex) {}
            }
            if (Activity.cachedBackground != null) {
                GameView.graphics.drawImage(Activity.cachedBackground, 0, 0, 20);
            }
        } else {
            graphics.setColor(16763635);
            graphics.fillRect(0, 0, GameView.width, GameView.height);
            GameMain.fillStripes(graphics, 16430562);
        }
        // frame borders
        final int height2 = Activity.sprites[12].height;
        final int height3 = Activity.sprites[11].height;
        // The bottom border is two tiled rows: sprites[11] sits directly above sprites[12] along
        // the bottom edge.
        for (int width = Activity.sprites[11].width, i = 0; i < GameView.width; i += width) {
            Activity.sprites[11].paint(graphics, i, GameView.height - height2 - height3);
        }
        final int n2 = Activity.sprites[15].width;
        final int height4 = Activity.sprites[12].height;
        for (int j = 0; j < GameView.width; j += n2) {
            Activity.sprites[15].paint(graphics, j, 0);
            Activity.sprites[12].paint(graphics, j, GameView.height - height4);
        }
        final int n3 = Activity.sprites[14].width;
        final int n4 = Activity.sprites[13].height;
        for (int k = 0; k < GameView.height; k += n4) {
            Activity.sprites[13].paint(graphics, 0, k);
            Activity.sprites[14].paint(graphics, GameView.width - n3, k);
        }
        // frame corners
        Activity.sprites[18].paint(graphics, 0, 0);
        final int width2 = Activity.sprites[19].width;
        Activity.sprites[19].paint(graphics, GameView.width - width2, 0);
        final int width3 = Activity.sprites[17].width;
        final int height5 = Activity.sprites[17].height;
        Activity.sprites[17].paint(graphics, GameView.width - width3, GameView.height - height5);
        final int height6 = Activity.sprites[16].height;
        Activity.sprites[16].paint(graphics, 0, GameView.height - height6);
        // The text area runs from below the top-right corner and scroll-bar cap down to above the
        // bottom border rows and the down-key sprite.
        Activity.listTop = Activity.sprites[19].height + Activity.sprites[21].height;
        Activity.listBottom = GameView.height - Activity.sprites[12].height - Activity.sprites[11].height - Activity.sprites[23].height;
        Activity.lineHeight = GameMain.menuFont.getLineHeight();
        if (Activity.state == 7) {
            // Table rows use double spacing, which halves how many fit.
            Activity.lineHeight <<= 1;
        }
        Activity.visibleRows = (Activity.listBottom - Activity.listTop) / Activity.lineHeight;
        // One row is reserved for the player's own score line when finishedFlag is set.
        if (Activity.state == 7 && GameMain.finishedFlag) {
            --Activity.visibleRows;
        }
        final int height7 = GameMain.clipTable[0][3].height;
        if (Activity.softKeyMode == 0) {
            GameMain.clipTable[0][3].paint(graphics, 0, GameView.height - height7);
        } else {
            paintSoftKey(graphics, GameView.height, GameLib.getProperty("BACK"), 2, true);
        }
        final int height8 = Activity.sprites[23].height;
        final int width4 = Activity.sprites[23].width;
        final int n5 = GameView.height - height8;
        // When not all rows fit, a down hint appears, except on states 10, 12 and 14. Those show a
        // continue key instead; state 12 shows it only when spamTest is set.
        if (Activity.visibleRows < n && Activity.state != 10 && Activity.state != 12 && Activity.state != 14) {
            if (Activity.softKeyMode == 0) {
                Activity.sprites[23].paint(graphics, GameView.width - width4, n5);
            } else {
                paintSoftKey(graphics, GameView.height, GameLib.getProperty("DOWN"), 2, false);
            }
        } else if (Activity.state == 10 || (Activity.state == 12 && GameMain.spamTest) || Activity.state == 14) {
            if (Activity.softKeyMode == 0) {
                GameMain.clipTable[0][1].paint(graphics, GameView.width - width4, n5);
            } else {
                paintSoftKey(graphics, GameView.height, GameLib.getProperty("CONT"), 2, false);
            }
        }
        final int width5 = Activity.sprites[13].width;
        final int height9 = Activity.sprites[12].height;
        if (Activity.state == 7) {
            GameMain.menuFont.drawText(graphics, GameLib.getProperty("HS"), GameView.width >> 1, height9, 17);
            GameMain.menuFont.drawText(graphics, GameLib.getProperty("NAME"), width5 + 1, Activity.listTop, 20);
            GameMain.menuFont.drawText(graphics, GameLib.getProperty("SCORES"), GameView.width - Activity.sprites[21].width - 3, Activity.listTop, 24);
        } else if (Activity.state == 2) {
            GameMain.menuFont.drawText(graphics, GameLib.getProperty("HELP"), GameView.width >> 1, height9, 17);
        } else if (Activity.state == 6) {
            GameMain.menuFont.drawText(graphics, GameLib.getProperty("ABOUT"), GameView.width >> 1, height9, 17);
        } else if (Activity.state == 10) {
            GameMain.menuFont.drawText(graphics, GameLib.getProperty("GAME" + (GameMain.playerSide + 1)), GameView.width >> 1, height9, 17);
        } else if (Activity.state == 12) {
            GameMain.menuFont.drawText(graphics, GameMain.spam0, GameView.width >> 1, height9, 17);
        } else if (Activity.state == 13 || Activity.state == 14) {
            GameMain.menuFont.drawText(graphics, GameLib.getProperty("RES"), GameView.width >> 1, height9, 17);
        }
        // The first row starts a line plus 3 pixels below listTop, leaving room for the column
        // headings drawn on state 7.
        int n6 = Activity.listTop + GameMain.menuFont.getLineHeight() + 3;
        // The table data is fetched on every page but is only read when state is 7.
        final String[] names = HighScores.getNames(Activity.currentTable);
        final int[] scores = HighScores.getScores(Activity.currentTable);
        int l;
        // Rows stop at the visible count, at the end of the data, or at listBottom, whichever
        // comes first.
        for (l = Activity.scrollTop; l - Activity.scrollTop < Activity.visibleRows && l < n && n6 < Activity.listBottom; ++l, n6 += Activity.lineHeight) {
            Activity.lastIndex = l;
            if (Activity.state == 7) {
                if (names[l] != null) {
                    GameMain.menuFont.drawText(graphics, names[l], width5 + 1, n6, 20);
                }
                GameMain.menuFont.drawText(graphics, "" + scores[l], GameView.width - Activity.sprites[21].width - 3, n6, 24);
            } else {
                int n8 = 20;
                int n7;
                // About, validation and result pages are centred; help, game text and other pages
                // are left-aligned next to the border.
                if (Activity.state != 6 && Activity.state != 12 && Activity.state != 13 && Activity.state != 14) {
                    n7 = width5 + 1;
                } else {
                    n7 = GameView.width >> 1;
                    n8 = 17;
                }
                if (Activity.lines[l] != null) {
                    GameMain.menuFont.drawText(graphics, Activity.lines[l], n7, n6, n8);
                }
            }
        }
        // visibleRows becomes the number of lines actually drawn, so the page-down and scroll
        // limits in handleInput use what fit on this frame.
        Activity.visibleRows = l - Activity.scrollTop;
        if (Activity.state == 7) {
            if (GameMain.finishedFlag) {
                GameMain.menuFont.drawText(graphics, GameLib.getProperty("YSCORE"), width5 + 3, n6, 20);
                int lineHeight = n6 + Activity.lineHeight;
                // If the player's line plus the bottom border would run past the screen, it moves
                // up half a row.
                if (lineHeight + GameMain.menuFont.getLineHeight() + height9 > GameView.height) {
                    lineHeight -= Activity.lineHeight >> 1;
                }
                GameMain.menuFont.drawText(graphics, GameMain.playerName, (GameView.width >> 1) + 10, lineHeight, 24);
                GameMain.menuFont.drawText(graphics, "" + GameMain.roundScore, (GameView.width >> 1) + 15, lineHeight, 20);
            }
        }
        // scroll bar
        final int width6 = Activity.sprites[20].width;
        final int height10 = Activity.sprites[20].height;
        final int width8 = Activity.sprites[14].width;
        // The scroll-bar track is tiled down the right side, inside the right border, between the
        // two caps.
        for (int n9 = Activity.listTop; n9 < Activity.listBottom; n9 += height10) {
            Activity.sprites[20].paint(graphics, GameView.width - width8 - width6, n9);
        }
        final int width7 = Activity.sprites[21].width;
        final int height11 = Activity.sprites[19].height;
        Activity.sprites[21].paint(graphics, GameView.width - width8 - width7, height11);
        Activity.sprites[26].paint(graphics, GameView.width - width8 - width7, Activity.listBottom);
        final int listTop = Activity.listBottom - Activity.listTop;
        final int height12 = Activity.sprites[22].height;
        int n10;
        // Thumb travel is the track length minus the thumb height, scaled by scrollTop over the
        // scrollable range. Example: track 100, thumb 10, 12 rows, 4 visible, scrollTop 4: 90 * 4
        // / 8 = 45. The equal-count branch avoids dividing by zero; the thumb is not drawn in that
        // case.
        if (n == Activity.visibleRows) {
            n10 = (listTop - height12) * Activity.scrollTop;
        } else {
            n10 = (listTop - height12) * Activity.scrollTop / (n - Activity.visibleRows);
        }
        final int n11 = Activity.sprites[20].width - 1;
        if (Activity.visibleRows < n) {
            Activity.sprites[22].paint(graphics, GameView.width - width8 - n11, n10 + Activity.listTop);
        }
    }

    /**
     * Draws a text button from clipTable[0][0] parts: left cap (0,0), repeated middle (0,1) and
     * right cap (0,2), resting 2 pixels above y n. When b is true, x is an offset from the left
     * edge; otherwise the button is right-aligned with x as the right margin.
     */
    public static void paintSoftKey(final Graphics graphics, final int n, final String s, int x, final boolean b) {
        final SpriteImage spriteAt = GameMain.clipTable[0][0].getSpriteAt(0, 0);
        final int height = spriteAt.height;
        final int width = spriteAt.width;
        final SpriteImage spriteAt2 = GameMain.clipTable[0][0].getSpriteAt(0, 1);
        final int width2 = spriteAt2.width;
        // Example: text 40 px wide with 8-px tiles gives n2 = 3 and n3 = 24. The loop draws n2 + 1
        // = 4 tiles spanning 32 px, and the right cap is drawn over the last tile at x + 24.
        final int n2 = GameMain.font.getStringWidth(s) / width2 - 2;
        final int n3 = n2 * width2;
        final int y = n - height - 2;
        if (b) {
            x += width;
        } else {
            x = GameView.width - x - width - n3;
        }
        for (int i = 0; i <= n2; ++i) {
            GameMain.clipTable[0][0].paintPart(graphics, x + i * width2, y, 0, 1);
        }
        GameMain.clipTable[0][0].paintPart(graphics, x - width, y, 0, 0);
        GameMain.clipTable[0][0].paintPart(graphics, x + n3, y, 0, 2);
        GameMain.font.drawText(graphics, s, x + (n3 >> 1), y + (height >> 1), 65);
    }

    /**
     * Switches to the scores menu. currentTable is taken from the list only when coming from
     * another screen, so returning from the table keeps the chosen table.
     */
    private static void showScoresMenu() {
        // currentTable is taken from the list position only when arriving from another screen;
        // back from the table arrives with state already 1.
        if (Activity.state != 1) {
            Activity.currentTable = Activity.selectedIndex;
        }
        if (Activity.currentTable == GameMain.playerSide) {
            GameMain.finishedFlag = Activity.savedFlag;
        } else {
            GameMain.finishedFlag = false;
        }
        Activity.selectedIndex = 0;
        Activity.state = 1;
        // A GTSOFF value of 1 drops the third entry. The array is sized only when first created,
        // but its labels are refilled on every call.
        final int intProperty = GameLib.getIntProperty("GTSOFF", 0);
        if (GameMain.highlightLabels == null) {
            if (intProperty != 1) {
                GameMain.highlightLabels = new String[3];
            } else {
                GameMain.highlightLabels = new String[2];
            }
        }
        GameMain.highlightLabels[0] = GameLib.getProperty("SHOW");
        GameMain.highlightLabels[1] = GameLib.getProperty("RESET");
        if (intProperty != 1) {
            GameMain.highlightLabels[2] = GameLib.getProperty("DWNLD");
        }
        // The menu width is fitted to these labels before they become the list items.
        measureMenu(GameMain.highlightLabels);
        Activity.items = GameMain.highlightLabels;
        if (GameMain.titleImage != null) {
            Activity.titleHeight = GameMain.titleImage.getHeight();
        } else {
            Activity.titleHeight = 3;
        }
        // Resets selection and scroll and recomputes the row count with the new titleHeight.
        resetLayout();
    }
}
