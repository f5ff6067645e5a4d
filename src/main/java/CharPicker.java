/*
 * Lays out a character set as a grid of selectable cells and builds a short string from the cells
 * the user picks. The constructor measures the widest glyph, fills rows left to right, and pushes
 * the grid down to the bottom edge when it is shorter than the space. handleKeys moves the
 * selection and appends characters. paint redraws the text and the grid only while the shared
 * dirty flag is set, then draws a blinking cursor every call. A MenuItem's code serves as its x
 * and its flags as its y.
 */
import javax.microedition.lcdui.Graphics;

public final class CharPicker {

    private int x;
    private int y;
    private int bottom;
    private int width;
    /**
     * Rows of cells; every row has maxrecs slots, so the last row may end in nulls, which the key
     * and paint code skip.
     */
    private MenuItem[][] cells;

    /**
     * Vertical offset added to every cell's y; paint moves it one row step at a time to keep the
     * selected cell inside the clip.
     */
    private int scrollY = 0;

    public String text = "";

    private int maxLength;

    private int row = 0;

    private int col = 0;

    private int cellWidth;

    /**
     * Static, so it is shared by every picker; setting it forces the next paint to redraw text and
     * grid instead of only the cursor.
     */
    public static boolean dirty = true;

    private long lastBlinkTime = 0;

    /**
     * w must be at least one cell wide, since w / cellWidth is used as a divisor below; b is the
     * lowest y the grid may reach.
     */
    public CharPicker(String chars, int slide, int x, int y, int w, int b) {
        dirty = true;

        this.x = x;
        this.y = y;
        this.width = w;
        this.bottom = b;
        this.maxLength = 10;

        // The parameter y shadows the field; only the local advances, one row step past the top,
        // leaving room for the entered text.
        y += GameMain.font.getLineHeight() + 3;
        cellWidth = 0;

        for (int i = 0; i < chars.length(); i++) {
            int wi = GameMain.font.getCharWidth(chars.charAt(i));

            if (wi > cellWidth)
                cellWidth = wi;
        }

        // Cells are the widest glyph plus 3 px, e.g. widest glyph 7 gives 10, and w = 100 then
        // fits 10 per row.
        cellWidth += 3;

        int maxrecs = w / cellWidth;
        // Rounds up: 26 characters at 10 per row give 2 full rows plus a partial one, so 3.
        int rows = chars.length() / maxrecs;

        if (chars.length() != rows * maxrecs)
            rows += 1;

        cells = new MenuItem[rows][];

        // When the grid is shorter than the space, it sits flush against b; e.g. step 15, 3 rows,
        // top 40, b 200 moves y to 155.
        if (cells.length * (GameMain.font.getLineHeight() + 3) < b - y)
            y = b - cells.length * (GameMain.font.getLineHeight() + 3);

        int i = 0;
        int j = 0;

        while (i < chars.length()) {
            int k = 0;
            cells[j] = new MenuItem[maxrecs];
            while (k < maxrecs && i < chars.length()) {
                // A failed MenuItem construction is swallowed, leaving that cell null.
                try {
                    cells[j][k] = new MenuItem(this, chars.charAt(i) + "",
                            x + k * cellWidth, y);
                } catch (Exception e) {
                }

                i++;
                k++;
            }

            y += GameMain.font.getLineHeight() + 3;
            ++j;
        }
    }

    public final void paint(Graphics g) {
        if (dirty) {
            int topSpace = y;

            // If the grid starts more than three row steps below the top, the text drops by half
            // the gap: top 20, grid at 100, step 15 puts it at 60.
            if (cells[0][0] != null && (cells[0][0].flags - topSpace) > (GameMain.font.getLineHeight() + 3) * 3) {
                topSpace += (cells[0][0].flags - topSpace) >> 1;
            }

            if (text != null) {
                GameMain.font.drawText(g, text, x + (width >> 1), topSpace, Graphics.HCENTER | Graphics.TOP);
            }

            if (cells[0][0] != null)
                topSpace = cells[0][0].flags - 5;

            int clipy = topSpace;
            g.setClip(x - 5, clipy, width + 10, bottom - topSpace);

            // Scrolls at most one row step per redraw, down when the cell nears bottom and up when
            // it rises above the clip top.
            if (cells[row][col] != null) {
                if (cells[row][col].flags + scrollY > bottom - (GameMain.font.getLineHeight() + 3)) {
                    scrollY -= GameMain.font.getLineHeight() + 3;
                } else if (cells[row][col].flags + scrollY < clipy) {
                    scrollY += GameMain.font.getLineHeight() + 3;
                }
            }

            for (int j = 0; j < cells.length; j++) {
                for (int k = 0; k < cells[j].length; k++) {
                    if (cells[j][k] != null) {
                        MenuItem cell = cells[j][k];
                        GameMain.font.drawText(g, cell.label, cell.code, cell.flags + scrollY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

            dirty = false;
        }

        g.setClip(x - 5, y, width + 10, bottom);

        // A 500 ms cycle: the cursor is bright red for the first 250 ms and dark red for the rest.
        if (System.currentTimeMillis() - lastBlinkTime > 500)
            lastBlinkTime = System.currentTimeMillis();

        if (System.currentTimeMillis() - lastBlinkTime > 250)
            g.setColor(155, 0, 0);
        else
            g.setColor(255, 0, 0);

        if (cells[row][col] != null) {
            int wi = GameMain.font.getStringWidth(cells[row][col].label) + 2;

            g.drawRect(cells[row][col].code - 2,
                    cells[row][col].flags + scrollY - 2, wi,
                    GameMain.font.getLineHeight() + 4);
        }
    }

    public final void handleKeys() {
        // Only one key is handled per call, in the order left, up, right, down, fire, and each
        // clears its own flag so it acts once.
        if (GameLib.leftPressed) {

            GameLib.leftPressed = false;

            if (col - 1 >= 0) {
                col -= 1;
            } else {
                // Wrapping left from column 0 goes to the last filled cell; in a last row holding
                // 6 of 10 cells the scan stops at index 5.
                if (cells[row][cells[row].length - 1] != null) {
                    col = cells[row].length - 1;
                } else {
                    // shift to closest availible
                    int k = cells[row].length - 1;

                    while (cells[row][k] == null)
                        k--;

                    col = k;
                }
            }

            dirty = true;
            GameMain.fullRepaint = true;
        } else if (GameLib.upPressed) {

            GameLib.upPressed = false;

            if (row - 1 >= 0)
                row -= 1;

            dirty = true;
            GameMain.fullRepaint = true;
        } else if (GameLib.rightPressed) {

            GameLib.rightPressed = false;

            // wrap to the first column at the end or before an empty cell
            if (col + 1 < cells[row].length) {
                if (cells[row][col + 1] != null) {
                    col += 1;
                } else {
                    col = 0;
                }
            } else {
                col = 0;
            }

            dirty = true;
            GameMain.fullRepaint = true;
        } else if (GameLib.downPressed) {

            GameLib.downPressed = false;

            // Down moves only if the same column exists in the next row, so the selection never
            // lands in the empty tail of the last row.
            if (row + 1 < cells.length && cells[row + 1][col] != null)
                row += 1;

            dirty = true;
            GameMain.fullRepaint = true;
        } else if (GameLib.firePressed) {

            GameLib.firePressed = false;

            // Appends only while the text is under ten characters.
            if (text.length() < maxLength)
                if (cells[row][col] != null)
                    text += cells[row][col].label;

            dirty = true;
            GameMain.fullRepaint = true;
        }
    }

    public final String getText() {
        return text;
    }

    /**
     * Does nothing to an empty string, but still marks the picker for redraw.
     */
    public final void deleteLast() {
        if (text.length() != 0)
            text = text.substring(0, text.length() - 1);

        dirty = true;
    }
}
