/*
 * Renders text from up to three bitmap fonts, each a horizontal strip image plus a binary table of
 * characters and glyph widths. loadFonts must run first: it fills charSets, charWidths and
 * charOffsets, which every other method reads. Drawing and measuring look each character up in the
 * fonts in load order and advance by its width plus letterSpacing, so they agree. wrapText relies
 * on getStringWidth to break text into lines that fit a pixel width.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BitmapFont {

    public String[] charSets;
    public Image[] fontImages;
    /**
     * Start x of each glyph in its font strip; entry i+1 is the sum of widths 0 to i, e.g. widths
     * 5, 3 give offsets 0, 5, 8.
     */
    private int[][] charOffsets;
    private byte[][] charWidths;
    /**
     * Shared by all fonts; each table that loads overwrites it, so the last one read wins.
     */
    private int letterSpacing = 0;
    private int fontCount = 0;
    private boolean isLoaded = false;

    public final void loadFonts(MIDlet midlet, String path) {
        this.fontCount = 0;
        this.charSets = new String[3];
        this.fontImages = new Image[this.charSets.length];
        this.charOffsets = new int[3][];
        this.charWidths = new byte[3][];
        for (int n2 = 0; n2 < this.fontImages.length; ++n2) {
            try {
                this.fontImages[n2] = Image.createImage(path + "font_" + n2 + ".png");
                Object o = null;
                StringBuffer sb = new StringBuffer();
                DataInputStream dataInputStream = new DataInputStream(
                        midlet.getClass().getResourceAsStream(path + "font_" + n2 + ".bin"));
                try {
                    // Table layout: a signed count byte, a spacing byte, then for each character a
                    // UTF string and a width byte.
                    byte b = dataInputStream.readByte();
                    this.letterSpacing = dataInputStream.readByte();
                    this.charOffsets[n2] = new int[b + 1];
                    this.charWidths[n2] = new byte[b + 1];
                    for (int i = 0; i < b; ++i) {
                        // Strings are concatenated, so a glyph index matches a position in
                        // charSets only while each entry holds one character.
                        sb.append(dataInputStream.readUTF());
                        this.charWidths[n2][i] = dataInputStream.readByte();
                        this.charOffsets[n2][i + 1] = this.charOffsets[n2][i] + this.charWidths[n2][i];
                    }
                    dataInputStream.close();
                    ++this.fontCount;
                } catch (Exception ex2) {
                }
                this.charSets[n2] = sb.toString();
            } catch (Exception ex) {
            }
        }
    }

    public final void drawText(Graphics graphics, String s, int n, int n2, int n3) {
        if (s.equals("")) {
            return;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Anchor bits follow the MIDP Graphics constants: HCENTER (1) and RIGHT (8) move x left by
        // half or all of the width, e.g. width 50 centred at 120 starts at 95; BASELINE (64) is
        // treated as vertical centring and BOTTOM (32) lifts by a full line.
        if ((n3 & 0x1) == 0x1) {
            n -= this.getStringWidth(s) >> 1;
        }
        if ((n3 & 0x8) == 0x8) {
            n -= this.getStringWidth(s);
        }
        if ((n3 & 0x40) == 0x40) {
            n2 -= this.getLineHeight() >> 1;
        }
        if ((n3 & 0x20) == 0x20) {
            n2 -= this.getLineHeight();
        }
        if (n2 + this.getLineHeight() < 0 || n2 >= GameView.height) {
            return;
        }
        int n4 = n;
        int n5 = n;
        int n6 = 0;
        while (n6 < s.length()) {
            if (s.charAt(n6) != ' ') {
                // The first font containing the character is used; a character found in none is
                // skipped with no advance.
                for (int n7 = 0; n7 < this.fontCount; ++n7) {
                    if ((n4 = this.charSets[n7].indexOf(s.charAt(n6))) != -1) {
                        // Clips to one glyph cell and draws the whole strip shifted left by the
                        // glyph's offset, so only that glyph lands at n5; the saved clip is
                        // restored after each glyph.
                        graphics.clipRect(n5, n2, this.charWidths[n7][n4], this.fontImages[n7].getHeight());
                        graphics.drawImage(this.fontImages[n7], n5 - this.charOffsets[n7][n4], n2, 20);
                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        n5 += this.charWidths[n7][n4] + this.letterSpacing;
                        break;
                    }
                }
            } else {
                // Spaces are not looked up; they advance by font 0's first glyph plus spacing.
                n5 += this.charWidths[0][0] + this.letterSpacing;
            }
            ++n6;
        }
    }

    public final int getLineHeight() {
        return this.fontImages[0].getHeight();
    }

    public final int getCharWidth(char c) {
        int n = 0;
        for (int i = 0; i < this.fontCount; ++i) {
            if ((n = this.charSets[i].indexOf(c)) != -1) {
                return this.charWidths[i][n];
            }
        }
        return 0;
    }

    /**
     * Spacing is counted after the last character too: glyphs 5 and 6 wide with spacing 1 give 13.
     */
    public final int getStringWidth(String s) {
        int n = 0;
        int i = 0;
        while (i < s.length()) {
            if (s.charAt(i) != ' ') {
                for (int j = 0; j < this.fontCount; ++j) {
                    int index;
                    if ((index = this.charSets[j].indexOf(s.charAt(i))) != -1) {
                        n += this.charWidths[j][index] + this.letterSpacing;
                        break;
                    }
                }
            } else {
                n += this.charWidths[0][0] + this.letterSpacing;
            }
            ++i;
        }
        return n;
    }

    /**
     * Splits s into lines narrower than n, breaking after spaces and forcing a break at c; n2 is
     * the word start, n3 its length, s2 the pending line. Example with every glyph 5 wide, spacing
     * 1, n 20: "ab cd" gives "ab " (18) then "cd", since "ab cd" measures 30.
     */
    public final String[] wrapText(String s, char c, int n) {
        int n2 = 0;
        int n3 = 0;
        String s2 = new String("");
        Vector vector = new Vector();
        while (n2 + n3 < s.length()) {
            while (n2 + n3 < s.length() - 1 && s.charAt(n2 + n3) != ' ' && s.charAt(n2 + n3) != c) {
                ++n3;
            }
            boolean b = n2 + n3 == s.length() - 1;
            boolean b2 = s.charAt(n2 + n3) == ' ';
            boolean b3 = s.charAt(n2 + n3) == c;
            // Reaching here means the word ended at c; the line is flushed and c is dropped by
            // skipping past it. A c on the last character falls to the else branch and stays in
            // the text.
            if (!b2 && !b) {
                if (b3) {
                    String substring = s.substring(n2, n2 + n3);
                    String s3;
                    if (this.getStringWidth(s2 + substring) >= n) {
                        vector.addElement(s2);
                        s3 = new String(substring);
                    } else {
                        s3 = s2 + substring;
                    }
                    vector.addElement(s3);
                    s2 = new String("");
                    n2 = n2 + n3 + 1;
                    n3 = 0;
                }
            } else {
                String substring = s.substring(n2, n2 + n3 + 1);
                if (this.getStringWidth(s2 + substring) >= n) {
                    // A pending line already wider than n is split in half by character count, not
                    // width.
                    if (this.getStringWidth(s2) > n) {
                        int n4 = s2.length() / 2;
                        vector.addElement(s2.substring(0, n4));
                        vector.addElement(s2.substring(n4));
                    } else {
                        vector.addElement(s2);
                    }
                    s2 = new String(substring);
                } else {
                    s2 += substring;
                }
                if (b) {
                    vector.addElement(s2);
                }
                n2 = n2 + n3 + 1;
                n3 = 0;
            }
        }
        String[] array = new String[vector.size()];
        vector.copyInto(array);
        return array;
    }

    /**
     * Joins the character sets of all counted fonts except the last.
     */
    public final String getAllChars() {
        String s = "";
        for (int i = 0; i < this.fontCount - 1; ++i) {
            s += this.charSets[i];
        }
        return s;
    }
}
