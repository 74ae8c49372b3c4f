/*
 * Shows the text of one surah, read from a class resource named by its number. The constructor
 * wraps the text into screen-width lines, and paint draws one page of linesPerPage lines at a
 * time. The constructor copies QuranCanvas.surahIndex into the static surah before loadText runs,
 * because loadText builds the resource name from it. Right/3 and Left/1 move the page within
 * bounds. Back shows the QuranCanvas again, and Bookmark writes the surah and page to RMS.
 */
package indo;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Shows the text of one surah (indo/data/N), a page at a time.
 */
public class SurahScreen extends Canvas implements CommandListener {
    /** The surah of the last screen made: the one QuranCanvas holds as surahScreen. */
    static int surah;
    QuranCanvas quranCanvas;
    /**
     * Wrapped lines in reading order, filled once by loadText; paint and keyPressed index into it
     * by page.
     */
    Vector lines;
    /**
     * Integer division drops a partial line, for example a height of 200 with lineHeight 18 gives
     * 11 lines.
     */
    int linesPerPage;
    /**
     * Zero-based; always kept between 0 and the last page that holds a line.
     */
    int page;
    Command backCommand;
    Command bookmarkCommand;

    public SurahScreen(QuranCanvas quranCanvas) {
        this.quranCanvas = quranCanvas;
        // Must come before loadText, which reads surah to name the resource.
        surah = quranCanvas.surahIndex;
        lines = new Vector();
        linesPerPage = getHeight() / quranCanvas.lineHeight;
        page = 0;
        loadText();
        backCommand = new Command("Back", Command.BACK, 0);
        bookmarkCommand = new Command("Bookmark", Command.SCREEN, 1);
        addCommand(backCommand);
        addCommand(bookmarkCommand);
        setCommandListener(this);
    }

    /**
     * Reads the lines of the surah ('\r' between them) and wraps them to the screen width.
     */
    void loadText() {
        // A relative name resolves against this class's package, so surah 2 reads indo/data/2. A
        // missing resource gives null, read throws, the catch swallows it, and lines ends with
        // just one empty string.
        InputStream is = getClass().getResourceAsStream("data/" + surah);
        StringBuffer line = new StringBuffer();
        // Leaves a 2-pixel margin on each side, matching the x of 2 used in paint.
        int width = getWidth() - 4;
        // Length of line up to and including its last space, so a cut there keeps the space on the
        // emitted line; 0 means the line has no space yet.
        int space = 0;
        int c;
        try {
            while ((c = is.read()) != -1) {
                if (c == '\r') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                    space = 0;
                    continue;
                }
                line.append((char) c);
                if (c == ' ') {
                    space = line.length();
                }
                // Example: with "the quic" fitting and "the quick" too wide, space is 4, so "the "
                // is emitted and "quick" stays.
                if (quranCanvas.textFont.stringWidth(line.toString()) > width) {
                    // break after the last space, or before this char in a word too long for a line
                    int cut = space > 0 ? space : line.length() - 1;
                    lines.addElement(line.toString().substring(0, cut));
                    // What remains follows the last space, so it holds no space, which is why
                    // space goes back to 0.
                    line.delete(0, cut);
                    space = 0;
                }
            }
            is.close();
        } catch (Exception e) {
        }
        // Text after the last '\r' is kept, so a file ending in '\r' gives a final empty line.
        lines.addElement(line.toString());
    }

    protected void paint(Graphics g) {
        g.setColor(239, 218, 184);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(quranCanvas.textFont);
        g.setColor(0);
        // The bound on lines.size() leaves the last page partly blank.
        for (int i = 0; i < linesPerPage && page * linesPerPage + i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(page * linesPerPage + i), 2,
                    2 + i * quranCanvas.lineHeight, 0);
        }
    }

    protected void keyPressed(int key) {
        if ((key == getKeyCode(Canvas.RIGHT)) || (key == '3')) {
            // Example: 25 lines at 11 per page gives pages 0 to 2; on page 2, 33 is not below 25,
            // so the page stays.
            if ((page + 1) * linesPerPage < lines.size()) {
                page++;
            }
        } else if ((key == getKeyCode(Canvas.LEFT)) || (key == '1')) {
            if (page > 0) {
                page--;
            }
        }
        repaint();
    }

    public void commandAction(Command com, Displayable dis) {
        if (com == backCommand) {
            Indo.instance.display.setCurrent(quranCanvas);
        } else if (com == bookmarkCommand) {
            saveBookmark();
        }
    }

    /**
     * Keeps the surah and its page in Bookmark2 (records 1 and 2), as QuranCanvas.gotoBookmark reads them.
     */
    void saveBookmark() {
        try {
            // true creates the store on first use.
            RecordStore rs = RecordStore.openRecordStore("Bookmark2", true);
            // Both values are stored as decimal text, for example surah 2 page 1 as "2" and "1".
            byte[] surahRecord = ("" + surah).getBytes();
            byte[] pageRecord = ("" + page).getBytes();
            // In an empty store the two adds get record IDs 1 and 2; later saves overwrite those
            // IDs. Any RMS exception is swallowed with no message.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(surahRecord, 0, surahRecord.length);
                rs.addRecord(pageRecord, 0, pageRecord.length);
            } else {
                rs.setRecord(1, surahRecord, 0, surahRecord.length);
                rs.setRecord(2, pageRecord, 0, pageRecord.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
