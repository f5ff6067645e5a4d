/*
 * Keeps five high score tables of ten name and score pairs in static arrays, sorted highest first.
 * initDefaults must run first, because resetTables returns without change until the default arrays
 * exist. load and save move all five tables through one record in the highscores1 record store,
 * and load falls back to the defaults. submitScores posts the table picked by
 * Activity.currentTable and overwrites it with the server's ten entries. insertScore ranks a new
 * score into a table.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

public final class HighScores {

    private static String[] defaultNames;
    private static int[] defaultScores;
    /**
     * Indexed [table][rank], rank 0 being the highest score.
     */
    private static String[][] nameTable;
    private static int[][] scoreTable;
    /**
     * Base request URL; submitScores appends the one-based table number to its last parameter
     * value, then a count of ten.
     */
    static String submitUrl = "http://scores.example/servlet/submit_scores_binary?id=120&table=scores";
    public static String defaultName;

    /**
     * Every default name is the DEFN property and every default score is zero; all five tables are
     * then filled with them.
     */
    public static void initDefaults() {
        defaultNames = new String[10];
        String defName = GameLib.getProperty("DEFN");

        for (int i = 0; i < 10; i++)
            defaultNames[i] = defName;

        defaultScores = new int[10];
        defaultName = GameLib.getProperty("DEFN");

        resetTables(true);

    }

    /**
     * Reads record 1 as five tables of ten UTF name and int score pairs, the same order save()
     * writes. A short or corrupt record gives the default tables.
     */
    public static void load() {
        RecordStore rs = null;

        try {
            // Passing true creates the store when it does not exist yet.
            rs = RecordStore.openRecordStore("highscores1", true);
            if (rs.getNumRecords() != 0) {
                byte[] record = rs.getRecord(1);

                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));

                // Fresh arrays replace the tables before reading, so a read that fails partway is
                // caught and replaced by defaults.
                nameTable = new String[5][10];
                scoreTable = new int[5][10];

                for (int t = 0; t < 5; t++) {
                    for (int i = 0; i < 10; i++) {
                        nameTable[t][i] = dis.readUTF();
                        scoreTable[t][i] = dis.readInt();
                    }
                }

            } else {
                // no stored record yet: fill with default scores
                resetTables(true);
            }
        } catch (Exception e) {
            resetTables(true);
        } finally {
            try {
                if (rs != null)
                    rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * With all set, rebuilds all five tables; otherwise overwrites only Activity.currentTable in
     * the existing arrays, which must already exist.
     */
    public static void resetTables(boolean all) {

        // fill in the tables with default values
        if (defaultNames == null || defaultScores == null)
            return;
        if (all) {
            nameTable = new String[5][10];
            scoreTable = new int[5][10];

            for (int t = 0; t < 5; t++) {
                // Only the first ten passes store anything; the index clamps let a default array
                // shorter than ten repeat its last entry.
                for (int i = 0; i < 10 * 2; i++) {
                    int ni = i % 10;

                    if (ni >= defaultNames.length)
                        ni = defaultNames.length - 1;

                    int si = i;

                    if (i >= defaultScores.length)
                        si = defaultScores.length - 1;

                    if (i < 10) {
                        nameTable[t][i] = defaultNames[ni];
                        scoreTable[t][i] = defaultScores[si];
                    }
                }

            }
        } else {
            for (int i = 0; i < 10 * 2; i++) {
                int ni = i % 10;

                if (ni >= defaultNames.length)
                    ni = defaultNames.length - 1;

                int si = i;

                if (i >= defaultScores.length)
                    si = defaultScores.length - 1;

                if (i < 10) {
                    nameTable[Activity.currentTable][i] = defaultNames[ni];
                    scoreTable[Activity.currentTable][i] = defaultScores[si];
                }
            }
        }
    }

    /**
     * Writes the pairs in the same table and rank order load reads; exceptions are discarded, so
     * the caller gets no sign of failure.
     */
    public static void save() {
        if (nameTable == null || scoreTable == null)
            return;

        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore("highscores1", true);

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(byteStream);

            for (int t = 0; t < 5; t++) {
                for (int i = 0; i < 10; i++) {
                    dos.writeUTF(nameTable[t][i]);
                    dos.writeInt(scoreTable[t][i]);
                }
            }

            byte[] data = byteStream.toByteArray();
            dos.close();

            // The first save adds the record, which becomes record 1 that load and later saves
            // use.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (rs != null)
                    rs.closeRecordStore();
            } catch (Exception e) {
            }
        }

    }

    public static boolean submitScores() {

        // These alias the live tables, so the server response is written straight into them.
        String[][] oldNames = nameTable;
        int[][] oldScores = scoreTable;

        String req = submitUrl + (Activity.currentTable + 1) + "&count=10";

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(byteStream);

        try {
            dos.writeInt(10); // count   
            for (int i = 0; i < 10; i++) {
                dos.writeUTF(nameTable[Activity.currentTable][i]);
                dos.writeInt(scoreTable[Activity.currentTable][i]);
            }
            dos.close();
        } catch (IOException e) {
        }

        byte[] data = byteStream.toByteArray();

        HttpConnection hc = null;
        DataInputStream dis = null;
        OutputStream os = null;

        try {
            hc = (HttpConnection) Connector.open(req, Connector.READ_WRITE, true);
            hc.setRequestMethod(HttpConnection.POST);
            hc.setRequestProperty("Connection", "close");
            hc.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
            hc.setRequestProperty("Accept-Language", "en");
            hc.setRequestProperty("Accept", "*/*");
            hc.setRequestProperty("Content-Language", "en-US");
            hc.setRequestProperty("Content-Length", Integer.toString(data.length));

            os = hc.openOutputStream();
            os.write(data);
            os.close();

            os = null;

            dis = hc.openDataInputStream();

            // Each of the ten pairs replaces the current table's entry as it is read; an empty
            // name or "empty" becomes the DEFN name.
            if (dis != null) {
                for (int i = 0; i < 10; i++) {
                    oldNames[Activity.currentTable][i] = dis.readUTF();
                    oldScores[Activity.currentTable][i] = dis.readInt();

                    if (oldNames[Activity.currentTable][i].equals("") || oldNames[Activity.currentTable][i].equals("empty"))
                        oldNames[Activity.currentTable][i] = GameLib.getProperty("DEFN");
                }
                dis.close();
                dis = null;
            }

            hc.close();

        } catch (Exception e) {
            if (dis != null)
                try {
                    dis.close();
                } catch (Exception e1) {
                }

            if (os != null)
                try {
                    os.close();
                } catch (Exception e1) {
                }

            if (hc != null)
                try {
                    hc.close();
                } catch (Exception e1) {
                }

            // Any failure returns false after closing whatever is open; entries already read from
            // the response stay in the table.
            return false;
        } finally {
            if (dis != null)
                try {
                    dis.close();
                } catch (Exception e) {
                }
        }

        return true;
    }

    /**
     * Returns true and stores the score under GameMain.playerName only if it beats rank 9.
     */
    public static boolean insertScore(int score, int table) {
        // returns true if scores are worthy of being ranked
        int[] scores = scoreTable[table];
        String[] names = nameTable[table];

        if (score > scores[9]) {

            // Lower scores shift down until a score at least as high is found; inserting 35 into
            // 50, 40, 30, … lands at rank 2 and drops the old last entry.
            int where = 9;

            // shift lower scores down to make room
            while (where > 0 && score > scores[where - 1]) {
                scores[where] = scores[where - 1];
                names[where] = names[where - 1];
                --where;
            }

            names[where] = GameMain.playerName;
            scores[where] = score;

            return true;
        }

        return false;
    }

    /**
     * Returns the live array, so changes made by a caller alter the stored table.
     */
    public static int[] getScores(int level) {
        return scoreTable[level];
    }

    public static String[] getNames(int level) {
        return nameTable[level];
    }
}
