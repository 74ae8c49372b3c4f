/*
 * Runs the Indo MIDlet headless in MicroEmulator for each test and checks it from outside. start
 * boots the MIDlet and picks up its QuranCanvas and display access. It then waits for the splash.
 * The emulator changes screens on its own thread, so the helpers poll the current Displayable with
 * a timeout instead of expecting it at once. Key helpers pass game-action key codes straight to
 * the canvas's keyPressed. The static SurahScreen.surah survives between tests, so start zeroes it
 * first.
 */
package indo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The jobs of ../shared/JOBS.md, each through the MIDlet started in MicroEmulator, headless
 * (memory RMS, so each test starts with no serial, launch count or bookmark stored).
 * Behind the serial gate the tests call the canvas's own keyPressed and commandAction.
 */
public class IndoTest {
    Indo midlet;
    QuranCanvas canvas;
    DisplayAccess display;
    SplashCanvas splash;

    @Before
    public void start() throws InterruptedException {
        SurahScreen.surah = 0; // as when the phone loads the classes anew: the tests share one class loader
        // The fields below read Indo.instance and its quranCanvas as soon as main returns, so the
        // MIDlet must have set them by then.
        Headless.main(new String[] {"--usesystemclassloader", "indo.Indo"});
        midlet = Indo.instance;
        canvas = midlet.quranCanvas;
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        splash = (SplashCanvas) waitForNew(SplashCanvas.class, null); // the splash first, as the phone shows it
    }

    /** The emulator shows a Displayable from its event thread: wait until the current one is d. */
    void waitFor(Displayable d) throws InterruptedException {
        // 250 tries at 20 ms gives about five seconds before the assert fails.
        for (int i = 0; i < 250 && midlet.display.getCurrent() != d; i++) {
            Thread.sleep(20);
        }
        assertSame(d, midlet.display.getCurrent());
    }

    /**
     * Returns the first current Displayable of the given type that is not old; a null old accepts
     * any. Passing the previous SurahScreen as old forces a newly made one.
     */
    Displayable waitForNew(Class type, Displayable old) throws InterruptedException {
        Displayable d = midlet.display.getCurrent();
        for (int i = 0; i < 250 && (d == old || !type.isInstance(d)); i++) {
            Thread.sleep(20);
            d = midlet.display.getCurrent();
        }
        assertTrue("showing " + d, type.isInstance(d) && d != old);
        return d;
    }

    void key(int gameAction) {
        // Turns a game action into this device's key code, as a real key press would give.
        canvas.keyPressed(canvas.getKeyCode(gameAction));
    }

    /** Moves the red line down the main menu to item and selects it. */
    void select(String item) {
        // At most five Down presses, relying on the main menu wrapping, so any item is reached
        // from any start.
        for (int i = 0; i < 5 && !item.equals(canvas.currentMenu[canvas.menuIndex]); i++) {
            key(Canvas.DOWN);
        }
        assertEquals(item, canvas.currentMenu[canvas.menuIndex]);
        key(Canvas.FIRE);
    }

    /** The surah under the cursor agrees with its line, column and page, and that page is drawn. */
    void assertCursor(int surah) {
        int perPage = canvas.linesPerColumn * canvas.columnsPerPage;
        assertEquals(surah, canvas.surahIndex);
        assertEquals(surah, (canvas.pageIndex - 1) * perPage
                + (canvas.columnIndex - 1) * canvas.linesPerColumn + canvas.lineIndex);
        int pageStart = ((Integer) canvas.pages.elementAt(canvas.pageIndex - 1)).intValue();
        // The drawn page's text must begin at its recorded offset with the number of the page's
        // first surah, for example "21. " on page 2.
        assertTrue(canvas.text.toString().startsWith(((canvas.pageIndex - 1) * perPage + 1) + ". ", pageStart));
    }

    void assertAlertThenCanvas(String title, String text) throws InterruptedException {
        Alert alert = (Alert) waitForNew(Alert.class, null);
        assertEquals(title, alert.getTitle());
        assertTrue(alert.getString(), alert.getString().indexOf(text) >= 0);
        // Dismisses through the display, as the user's key would, so the emulator itself moves
        // back to the next screen.
        display.commandAction(Alert.DISMISS_COMMAND, alert);
        // the splash was current before: the canvas is shown again, and its first paint puts up the gate
        waitFor(canvas.form);
    }

    String record(String store, int id) throws Exception {
        // false makes a missing store throw, failing the test instead of creating an empty store.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        String s = new String(rs.getRecord(id));
        rs.closeRecordStore();
        return s;
    }

    @Test
    public void splashShowsThenAKeyShowsTheCanvas() throws Exception {
        Image shot = Image.createImage(splash.getWidth(), splash.getHeight());
        splash.paint(shot.getGraphics());
        int[] middle = new int[1];
        shot.getRGB(middle, 0, 1, splash.getWidth() / 2, splash.getHeight() / 2, 1, 1);
        // The alpha byte is masked off so only RGB is compared.
        assertTrue("the image /qr in the middle", (middle[0] & 0xFFFFFF) != 0x244424);
        display.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        waitFor(canvas.form);
        // The key press on the splash clears firstRun.
        assertFalse(canvas.firstRun);
    }

    @Test
    public void wrongSerialIsRefusedAndTheFourthQuits() throws Exception {
        display.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        waitFor(canvas.form);
        assertTrue(canvas.serialField.getLabel().startsWith("No. ID : " + canvas.time));
        // On the first launch the count in Recqti record 1 is "1".
        assertEquals("1", record("Recqti", 1));
        for (int attempt = 1; attempt <= 3; attempt++) {
            canvas.serialField.setString("0000");
            display.commandAction(canvas.okCommand, canvas.form);
            Alert alert = (Alert) waitForNew(Alert.class, null);
            assertEquals("Belum cocok", alert.getTitle());
            display.commandAction(Alert.DISMISS_COMMAND, alert);
            waitFor(canvas.form);
        }
        // The field still holds "0000"; this fourth wrong serial ends the MIDlet with no alert.
        display.commandAction(canvas.okCommand, canvas.form);
        assertNull(Indo.instance);
    }

    @Test
    public void cancelOnTheSerialFormQuits() throws Exception {
        display.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        waitFor(canvas.form);
        display.commandAction(canvas.cancelCommand, canvas.form);
        assertNull(Indo.instance);
        // The emulator no longer runs this MIDlet after cancel.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void mainMenuWrapsAndMenuLeavesTheIndex() {
        // Up from the first item wraps to the last.
        key(Canvas.UP);
        assertEquals("Quit", canvas.currentMenu[canvas.menuIndex]);
        key(Canvas.DOWN);
        assertEquals("Index", canvas.currentMenu[canvas.menuIndex]);
        select("Index");
        assertTrue(canvas.inIndex);
        // Menu leaves the index and brings back the main menu with Index still selected.
        canvas.commandAction(canvas.menuCommand, canvas);
        assertFalse(canvas.inIndex);
        assertSame(canvas.mainMenuItems, canvas.currentMenu);
        assertEquals("Index", canvas.currentMenu[canvas.menuIndex]);
    }

    @Test
    public void indexCursorCrossesColumnsAndPagesAndWraps() {
        int lpc = canvas.linesPerColumn;
        assertNotNull(canvas.bookmarkIcon);
        select("Index");
        assertTrue(canvas.inIndex);
        assertCursor(1);
        // lpc presses of Down from surah 1 run off the first column onto the top of the second.
        for (int i = 0; i < lpc; i++) {
            key(Canvas.DOWN);
        }
        assertCursor(lpc + 1);
        key(Canvas.UP);
        assertCursor(lpc);
        // '3' moves one column right on the same line, from surah lpc to 2*lpc; '1' moves back.
        canvas.keyPressed('3');
        assertCursor(2 * lpc);
        canvas.keyPressed('1');
        assertCursor(lpc);
        key(Canvas.LEFT);
        key(Canvas.RIGHT);
        assertCursor(2 * lpc);
        // Bounded by 114 presses so a cursor stuck short of surah 114 fails the assert instead of
        // looping forever.
        for (int i = 0; i < 114 && canvas.surahIndex < 114; i++) {
            key(Canvas.DOWN);
        }
        assertCursor(114);
        key(Canvas.RIGHT);
        assertCursor((113 % lpc) + 1);
        for (int i = 0; i < 114 && canvas.surahIndex < 114; i++) {
            key(Canvas.RIGHT);
        }
        // Down from surah 114 wraps to surah 1.
        key(Canvas.DOWN);
        assertCursor(1);
    }

    /** Opens surah 2, whose test data runs over several pages. */
    SurahScreen openSurah2() throws InterruptedException {
        select("Index");
        // The index opens on surah 1, so one Down gives surah 2.
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        return (SurahScreen) waitForNew(SurahScreen.class, null);
    }

    @Test
    public void surahIsReadPageByPageAndShownAgain() throws Exception {
        SurahScreen screen = openSurah2();
        assertSame(canvas.surahScreen, screen);
        assertEquals(2, SurahScreen.surah);

        // the lines of the test data, wrapped to the screen, lose no char
        StringBuffer source = new StringBuffer();
        InputStream is = getClass().getResourceAsStream("/indo/data/2");
        for (int c; (c = is.read()) != -1;) {
            if (c != '\r') {
                source.append((char) c);
            }
        }
        StringBuffer shown = new StringBuffer();
        for (int i = 0; i < screen.lines.size(); i++) {
            String line = (String) screen.lines.elementAt(i);
            // Wrapping leaves a trailing space on a line, so only the trimmed text must fit the
            // screen width.
            assertTrue(line, canvas.textFont.stringWidth(line.trim()) <= screen.getWidth());
            shown.append(line);
        }
        // The wrapped lines joined together equal the source without '\r', so the wrapping drops
        // and duplicates no character.
        assertEquals(source.toString(), shown.toString());

        // Example: 25 lines at 11 per page gives (24)/11 = 2.
        int lastPage = (screen.lines.size() - 1) / screen.linesPerPage;
        assertTrue(lastPage >= 2);
        screen.keyPressed('3');
        assertEquals(1, screen.page);
        // lastPage+1 presses prove the page stops at the last one; the Left loop below does the
        // same at 0.
        for (int i = 0; i <= lastPage; i++) {
            screen.keyPressed(screen.getKeyCode(Canvas.RIGHT));
        }
        assertEquals(lastPage, screen.page);
        screen.keyPressed('1');
        assertEquals(lastPage - 1, screen.page);
        for (int i = 0; i <= lastPage; i++) {
            screen.keyPressed(screen.getKeyCode(Canvas.LEFT));
        }
        assertEquals(0, screen.page);

        display.commandAction(screen.backCommand, screen);
        waitFor(canvas.form);
        assertTrue(canvas.inIndex);
        key(Canvas.FIRE);
        // Select on the same surah shows the very same screen object again.
        waitFor(screen);
    }

    @Test
    public void gotoBookmarkOpensTheSavedSurahAndPage() throws Exception {
        SurahScreen saved = openSurah2();
        saved.keyPressed('3');
        display.commandAction(saved.bookmarkCommand, saved);
        assertEquals("2", record("Bookmark2", 1));
        assertEquals("1", record("Bookmark2", 2));
        display.commandAction(saved.backCommand, saved);
        waitFor(canvas.form);
        // Two Downs in the index move the cursor from surah 2 to 4 before Menu; the later
        // assertCursor(4) shows the cursor survives going to the bookmark.
        key(Canvas.DOWN);
        key(Canvas.DOWN);
        canvas.commandAction(canvas.menuCommand, canvas);

        select("Goto Bookmark");
        SurahScreen opened = (SurahScreen) waitForNew(SurahScreen.class, saved);
        assertSame(canvas.surahScreen, opened);
        assertEquals(2, SurahScreen.surah);
        assertEquals(1, opened.page);
        // Vector.equals compares element by element, so the reopened surah wraps to the same
        // lines.
        assertEquals(saved.lines, opened.lines);

        // back in the index, Select opens the surah under the cursor, and the cursor moves as before
        display.commandAction(opened.backCommand, opened);
        waitFor(canvas.form);
        select("Index");
        assertCursor(4);
        key(Canvas.FIRE);
        // Passing opened as old requires a new screen for surah 4.
        waitForNew(SurahScreen.class, opened);
        assertEquals(4, SurahScreen.surah);
        key(Canvas.UP);
        assertCursor(3);
    }

    @Test
    public void gotoBookmarkWithNothingOrHalfSavedStaysOnTheMenu() throws Exception {
        // With no bookmark stored, nothing opens and no alert appears.
        select("Goto Bookmark");
        assertSame(canvas.mainMenuItems, canvas.currentMenu);
        assertNull(canvas.surahScreen);
        assertFalse(midlet.display.getCurrent() instanceof Alert);

        // a surah and no page: the error alert, the menu again, and the store closed
        RecordStore rs = RecordStore.openRecordStore("Bookmark2", true);
        // Only record 1 exists, so the page record is missing.
        rs.addRecord("2".getBytes(), 0, 1);
        rs.closeRecordStore();
        // The menu index is unchanged, so Fire selects Goto Bookmark again.
        key(Canvas.FIRE);
        assertAlertThenCanvas("Error", "Bookmark is not set");
        assertSame(canvas.mainMenuItems, canvas.currentMenu);
        assertNull(canvas.surahScreen);
        RecordStore.deleteRecordStore("Bookmark2");
    }

    @Test
    public void helpShowsTheKeysThenTheCanvas() throws Exception {
        select("Help");
        assertAlertThenCanvas("Help", "Right key or 3");
    }

    @Test
    public void aboutShowsItsTextThenTheCanvas() throws Exception {
        select("About");
        assertAlertThenCanvas("About", "terjemah Indonesia");
    }

    @Test
    public void quitEndsTheMidlet() {
        // Quit ends the MIDlet straight away: instance cleared and the emulator no longer runs it.
        select("Quit");
        assertNull(Indo.instance);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
