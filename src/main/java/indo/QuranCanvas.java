/*
 * Shows a centred text menu and a paged, multi-column index of 114 entries read from a bundled
 * text resource, and shows content only while a stored serial or a launch counter allows it. The
 * constructor derives lines per column and columns per page from font and screen sizes, splits the
 * text into pages by counting '\r' line breaks, then builds a date-based ID, the expected serial
 * and the form used to enter it. paint runs the startup check once, then draws either the menu, or
 * the cached page image plus a bookmark icon at the cursor, or hands the display to the serial
 * form. keyPressed moves surahIndex, lineIndex, columnIndex, columnCounter and pageIndex together,
 * and commandAction serves both this canvas and the form, which share this listener.
 */
package indo;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class QuranCanvas extends Canvas implements CommandListener {
    final String[] mainMenuItems = {
        "Index", "Goto Bookmark", "Help", "About", "Quit"};
    final String[] indexMenuItems = {
        "Souar"};
    Font menuFont;
    Font textFont;
    /**
     * keyPressed tests this by reference against mainMenuItems and indexMenuItems, so it must
     * always point at one of those two arrays.
     */
    String currentMenu[];
    int menuLineHeight;
    int menuIndex;
    int linesPerColumn;
    int columnsPerPage;
    /**
     * Page numbers are 1-based: page n spans text offsets pages[n-1] up to pages[n].
     */
    int pageIndex;
    int columnIndex;
    int lineIndex;
    /**
     * Cursor state: columnIndex and lineIndex are 1-based positions on the page, and surahIndex is
     * the 1..114 entry under the cursor.
     */
    int surahIndex;
    /**
     * Columns needed for all 114 entries, for example 10 when linesPerColumn is 12 (114/12 = 9,
     * remainder 6 adds one).
     */
    int lastColumnIndex;
    /**
     * The cursor's column counted across all pages, from 1 to lastColumnIndex.
     */
    int columnCounter;
    int topMargin;
    int leftMargin;
    int columnWidth;
    int lineHeight;
    int ayatCount;
    int launchCount=0;
    StringBuffer text;
    boolean marked;
    boolean inIndex;
    Command selectCommand;
    Command menuCommand;
    Image pageBuffer;
    Image bookmarkIcon;
    /**
     * Character offsets into text where pages start, beginning with 0, so pages.size()-1 is the
     * page count.
     */
    Vector pages;
    final int ySpacing = 25;
    public SurahScreen surahScreen;
    

    //// Trial and serial number generation
    private Date now;
    Calendar calendar = Calendar.getInstance();
    /**
     * time is the ID shown on the serial form, and top is the serial expected for it.
     */
    String time = "";
    String top = "";
    boolean unlocked = false;
    boolean firstRun = true;
    int wrongAttempts = 0;
    Form form;
    TextField serialField;
    Command okCommand, cancelCommand;

    ////

    public QuranCanvas() {
        menuFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        textFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_SMALL);
        pageIndex = 1;
        columnIndex = 1;
        lineIndex = 1;
        surahIndex = 1;
        columnCounter = 1;
        ayatCount = 0;
        text = new StringBuffer();
        marked = true;
        inIndex = false;
        pages = new Vector();
        try {
            // An exception from init is only printed, and construction continues.
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // buildDate must run first because buildSerialCode and buildSerialForm both read time.
        buildDate();
        buildSerialCode();
        buildSerialForm();
    }

    private void init() throws Exception {
        setCommandListener(this);
        menuLineHeight = menuFont.getHeight() + 2;
        currentMenu = mainMenuItems;
        menuIndex = 0;
        leftMargin = 15;
        columnWidth = textFont.stringWidth("000. Al-Muzzammil");
        if (columnWidth > getWidth() - leftMargin) {
            columnWidth = getWidth() - leftMargin;
        }
        lineHeight = textFont.getHeight() + 5;
        linesPerColumn = getHeight() / lineHeight;
        // Centres the unused height, for example height 200 with lineHeight 18 gives 11 lines
        // using 198 pixels and a topMargin of 1.
        topMargin = (getHeight() - (linesPerColumn * lineHeight)) / 2;
        columnsPerPage = getWidth() / (leftMargin + columnWidth);
        lastColumnIndex = 114 / linesPerColumn +
                (114 % linesPerColumn != 0 ? 1 : 0);
        // Page 1 starts at offset 0; loadText appends the later page boundaries.
        pages.addElement(new Integer(0));
        selectCommand = new Command("Select.", Command.OK, 0);
        menuCommand = new Command("Menu", Command.OK, 1);
        addCommand(selectCommand);
        addCommand(menuCommand);
        // A failure here throws out of init before pageBuffer and loadText, leaving pages holding
        // only offset 0.
        bookmarkIcon = Image.createImage("/indo/data/0");
        pageBuffer = Image.createImage(getWidth(), getHeight());
        // Must come after linesPerColumn and columnsPerPage are set, because loadText uses them to
        // place page breaks.
        loadText();
    }

    public void commandAction(Command com, Displayable dis) {

        if (com == okCommand) {
            checkSerial();
        }
        if (com == cancelCommand) {
            Indo.quitApp();
        }

        if (com == selectCommand) {
            // The menu entry is matched by its text; in index mode currentMenu holds only "Souar",
            // so it falls through to the last branch.
            if (currentMenu[menuIndex].equals("Index")) {
                // Renders the current page into pageBuffer before switching paint to index mode.
                drawPage(((Integer) pages.elementAt(pageIndex - 1)).intValue(),
                        ((Integer) pages.elementAt(pageIndex)).intValue());
                inIndex = true;
                currentMenu = indexMenuItems;
                repaint();
            } else if (currentMenu[menuIndex].equals("Goto Bookmark")) {
                gotoBookmark();
            } else if (currentMenu[menuIndex].equals("Quit")) {
                try {
                    Indo.quitApp();
                } catch (Exception e) {
                }
            } else if (currentMenu[menuIndex].equals("Help")) {
                Alert alert = new Alert("Help");
                alert.setTimeout(Alert.FOREVER);
                alert.setString("Use the Right key or 3 for the next screen, \nUse the Left key or 1 for the previous screen.");
                Indo.instance.display.setCurrent(alert, this);
            } else if (currentMenu[menuIndex].equals("About")) {
                Alert alert = new Alert("About");
                alert.setTimeout(Alert.FOREVER);
                alert.setString("Modifikasi ke\nterjemah Indonesia\noleh\nhttp://terjemah-app.example\ndari Moshaf Quran\n www.quran-reader.example");
                Indo.instance.display.setCurrent(alert, this);
            } else if (currentMenu[0].equals("Souar")) {
                if (surahIndex == SurahScreen.surah) {
                    Indo.instance.display.setCurrent(surahScreen);
                } else {
                    surahScreen = new SurahScreen(this);
                    Indo.instance.display.setCurrent(surahScreen);
                }
            } 
        } else if (com == menuCommand) {
            // Leaves index mode; menuIndex is kept, so the menu shows its previous highlight.
            inIndex = false;
            currentMenu = mainMenuItems;
            repaint();
        }
    }

    public void keyPressed(int key) {
        // Each direction accepts the game-action key code, a raw code from -1 to -5, and for left
        // and right also the characters '1' and '3'.
        if ((key == getKeyCode(Canvas.DOWN)) || key == -2) {
            if (currentMenu == mainMenuItems) {
                if (menuIndex < currentMenu.length - 1) {
                    menuIndex++;
                } else {
                    menuIndex = 0;
                }
            } else if (currentMenu == indexMenuItems) {
                lineIndex++;
                surahIndex++;
                if (lineIndex > linesPerColumn || surahIndex > 114) {
                    lineIndex = 1;
                    if (surahIndex > 114) {
                        surahIndex = 1;
                        // Past entry 114, columnIndex 0 lets the RIGHT handler's wrap push the
                        // column past columnsPerPage, which from the last page goes back to page
                        // 1.
                        columnIndex = 0;
                    }
                    surahIndex -= linesPerColumn;
                    keyPressed(getKeyCode(Canvas.RIGHT));
                }
            }
            repaint();
        } else if ((key == getKeyCode(Canvas.UP)) || key == -1) {
            if (currentMenu == mainMenuItems) {
                if (menuIndex > 0) {
                    menuIndex--;
                } else {
                    menuIndex = currentMenu.length - 1;
                }
            } else if (currentMenu == indexMenuItems) {
                surahIndex--;
                // Entry 1 is the top limit, so the cursor stays there and no repaint happens.
                if (surahIndex < 1) {
                    surahIndex = 1;
                    return;
                } else {
                    lineIndex--;
                    if (lineIndex < 1 || surahIndex < 1) {
                        if (surahIndex < 1) {
                            surahIndex = 114;
                        }
                        lineIndex = linesPerColumn;
                        // continue at the bottom of the previous column
                        surahIndex += linesPerColumn;
                        keyPressed(getKeyCode(Canvas.LEFT));
                    }
                }
            }
            repaint();
        } else if ((key == getKeyCode(Canvas.FIRE)) || key == -5) {
            // FIRE acts as the Select command.
            commandAction(selectCommand, this);
        } else if ((key == getKeyCode(Canvas.RIGHT)) || (key == '3') ||
                key == -4) {
            if (currentMenu.equals(indexMenuItems)) {
                columnCounter++;
                // On the last entry or past the last column, the cursor goes back to the first
                // column at its current line, and adding columnsPerPage to columnIndex forces the
                // page change below.
                if (surahIndex == 114 || columnCounter > lastColumnIndex) {
                    surahIndex = lineIndex;
                    columnIndex += columnsPerPage;
                    columnCounter = 1;
                } else {
                    surahIndex += linesPerColumn;
                }
                columnIndex++;
                if (surahIndex > 114) {
                    surahIndex -= linesPerColumn;
                    while (surahIndex < 114 && columnCounter <= lastColumnIndex) {
                        lineIndex++;
                        surahIndex++;
                        if (lineIndex > linesPerColumn) {
                            lineIndex = 1;
                            break;
                        }
                    }
                }
                // Past the last column of a page, the next page is rendered into pageBuffer,
                // wrapping from the last page to page 1.
                if (columnIndex > columnsPerPage) {
                    columnIndex = 1;
                    pageIndex++;
                    if (pageIndex > pages.size() - 1) {
                        pageIndex = 1;
                    }
                    drawPage(((Integer) pages.elementAt(pageIndex - 1)).intValue(),
                            ((Integer) pages.elementAt(pageIndex)).intValue());
                }
                repaint();
            }
        } else if ((key == getKeyCode(Canvas.LEFT)) || (key == '1') ||
                key == -3) {
            // One column back is linesPerColumn entries back; if that would go below entry 1, both
            // changes are undone and nothing is repainted.
            columnCounter--;
            surahIndex -= linesPerColumn;
            if (surahIndex < 1) {
                surahIndex += linesPerColumn;
                columnCounter++;
            } else {
                columnIndex--;
                // Before the first column, the cursor goes to the last column of the previous
                // page, wrapping from page 1 to the last page.
                if (columnIndex < 1) {
                    columnIndex = columnsPerPage;
                    pageIndex--;
                    if (pageIndex < 1) {
                        pageIndex = pages.size() - 1;
                    }
                    drawPage(((Integer) pages.elementAt(pageIndex - 1)).intValue(),
                            ((Integer) pages.elementAt(pageIndex)).intValue());
                }
                repaint();
            }
        }
    }

    protected void paint(Graphics g) {
        //// trial and serial key check
        if (firstRun) {
            // The startup check runs only on the first paint, since it sets firstRun to false.
            checkStartup();
        }
        if (unlocked) {
            g.setFont(menuFont);
            if (inIndex) {
                g.drawImage(pageBuffer, 0, 0, 0);
                g.drawImage(bookmarkIcon, 2 +
                        (columnIndex - 1) * (leftMargin + columnWidth),
                        topMargin + (lineIndex - 1) *
                        lineHeight, 0);
            } else {
                g.setColor(239, 218, 184);
                g.fillRect(0, 0, getWidth(), getHeight());

                // Centres the menu block vertically; the highlighted item is drawn in red and the
                // others in black.
                int yPos = (getHeight() - (currentMenu.length * menuLineHeight)) / 2;

                for (int i = 0; i < currentMenu.length; i++) {
                    if (i == menuIndex) {
                        g.setColor(0xff0000);
                    } else {
                        g.setColor(0);
                    }
                    g.drawString(currentMenu[i],
                            (getWidth() - menuFont.stringWidth(currentMenu[i])) / 2,
                            yPos, 0);
                    yPos += menuLineHeight;
                }
            }
        } else {
           // While locked, each paint hands the display to the serial form, so returning to this
           // canvas shows the form again.
           Indo.instance.display.setCurrent(form);
        }
    }
    /**
     * Reads records 1 and 2 of the bookmark store as decimal strings holding the surah and page;
     * an empty store returns quietly, and any error closes the store, goes back to the main menu
     * and shows an alert.
     */
    void gotoBookmark() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("Bookmark2", true);
            if (rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                return;
            }
            int surah = Integer.parseInt(new String(rs.getRecord(1)));
            int page = Integer.parseInt(new String(rs.getRecord(2)));
            rs.closeRecordStore();
            go(surah, page);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                rs.closeRecordStore();
            } catch (Exception ex) {
            }
            currentMenu = mainMenuItems;
            commandAction(menuCommand, this);
            Alert alert = new Alert("Error");
            alert.setTimeout(Alert.FOREVER);
            alert.setString("Bookmark is not set");
            Indo.instance.display.setCurrent(alert, this);
        }
    }
   
    /**
     * SurahScreen is built while surahIndex holds the requested surah, and the cursor value is
     * then restored so the index view does not move.
     */
    public void go(int surah, int page) {
        // the index cursor stays on its own surah
        int cursor = surahIndex;
        surahIndex = surah;
        surahScreen = new SurahScreen(this);
        surahIndex = cursor;
        surahScreen.page = page;
        Indo.instance.display.setCurrent(surahScreen);
    }

    /**
     * Copies every character of the resource into text while counting '\r'; after each
     * linesPerColumn*columnsPerPage line breaks, the offset just past that '\r' becomes the next
     * page start, for example 20 breaks per page when there are 10 lines and 2 columns.
     */
    void loadText() {
        InputStream is = getClass().getResourceAsStream("data/index");
        int count = 0;
        int c, k = 0;
        try {
            while ((c = is.read()) != -1) {
                if (c == '\r') {
                    count++;
                }
                if (count == linesPerColumn * columnsPerPage) {
                    pages.addElement(new Integer(k+1));
                    count = 0;
                }
                text.append((char) c);
                k++;
            }
            is.close();
        } catch (Exception e) {
        }
        // Ends the last line; leftover lines then add a final boundary at text.length()-1, just
        // before this appended character.
        text.append('\r');
        if (count != 0) {
            pages.addElement(new Integer(text.length() - 1));
        }
    }

    int getWidth(char c) {
        // A line break has no width, so drawing it does not shift x.
        if (c == '\r') {
            return 0;
        }
        return textFont.charWidth(c);
    }

    void drawPage(int sIndex, int eIndex) {
        char c;
        int y = topMargin, columnX = leftMargin, x = columnX;
        Graphics g = pageBuffer.getGraphics();
        g.setFont(textFont);
        g.setColor(0);
        g.setColor(239, 218, 184);
        g.fillRect(0, 0, getWidth(), getHeight());
        for (int i = sIndex; i < eIndex; i++) {
            // When the next line would not fit, drawing moves to the top of the next column to the
            // right.
            if (y+lineHeight > getHeight()) {
                y = topMargin;
                columnX = columnX + leftMargin + columnWidth;
                x = columnX;
            }
            c = text.charAt(i);
            // Characters 0x2E to 0x39 (the period, the slash and the digits) are drawn blue
            // (setColor(255) is 0x0000FF), and the rest black.
            if (c > 0x2D && c < 0x3A) {
                g.setColor(255);
            } else {
                g.setColor(0);
            }
            g.drawChar(c, x, y, 0);
            x += getWidth(c);
            if (c == '\r') {
                y = y + lineHeight;
                x = columnX;
            }
        }
    }

    /**
     * Stores count as a decimal string in record 1, adding that record the first time.
     */
    void saveRecord(int count) {  
        try {
            RecordStore rs = RecordStore.openRecordStore("Recqti", true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord((count+"").getBytes(), 0, (count+"").getBytes().length);
            } else {
                rs.setRecord(1, (count+"").getBytes(), 0, (count+"").getBytes().length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("rec gagal");
        }

    }
    /** 
     * Loads the stored launch count
     */
    void loadRecord() {
        try {
            RecordStore rs = RecordStore.openRecordStore("Recqti", true);
            // With an empty store, launchCount keeps its current value.
            if (rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                return;
            }
            launchCount = Integer.parseInt(new String(rs.getRecord(1)));
        } catch (Exception e) {
        }
    }

    void buildSerialForm() {
        form = new Form("Serial Number");
        form.setCommandListener(this);
        // The field shows the ID from buildDate and takes at most 8 characters; the expected
        // serial is a 3-character prefix plus 2 digits.
        serialField = new TextField(
                "No. ID : " + time + "\nDapatkan Serial Number di \nhttp://terjemah-app.example", ""
                ,8, TextField.ANY);
form.append(serialField);
        okCommand = new Command("Ok", Command.BACK, 0);
        cancelCommand = new Command("Cancel", Command.BACK, 1);
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        setCommandListener(this);

    }
    void checkSerial() {
        // The check is an exact string match; on success the serial is stored, the launch count is
        // reset to 0 and saved, and this canvas is shown.
        if (serialField.getString().equals(top)) {
            saveSerial();
            unlocked = true;
            launchCount = 0;
            saveRecord(launchCount);
            Indo.instance.display.setCurrent(this);
        } else {
            wrongAttempts++;
            Alert l = new Alert("Belum cocok",
                    "Serial Number belum cocok.\nCoba lagi..!",
                    null, AlertType.ERROR);
            l.setTimeout(Alert.FOREVER);
            Indo.instance.display.setCurrent(l, this);
            unlocked = false;
            // The app quits on the fourth wrong entry; before that, the alert returns to this
            // canvas, whose paint shows the form again.
            if (wrongAttempts > 3) {
                Indo.quitApp();
            }
        }
    }
    void saveSerial() {
        try {
            RecordStore rs = RecordStore.openRecordStore("QTerjemah1", true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(("" + serialField.getString()).getBytes(), 0, ("" + serialField.getString()).getBytes().length);
            } else {
                rs.setRecord(1, ("" + serialField.getString()).getBytes(), 0, ("" + serialField.getString()).getBytes().length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    void checkStartup() {
        String key = "";
        try {
            RecordStore rs = RecordStore.openRecordStore("QTerjemah1", true);
            // Any stored serial record unlocks the app here; the launch count below can still lock
            // it.
            if (rs.getNumRecords() > 0) {
                key = new String(rs.getRecord(1));
                rs.closeRecordStore();
                unlocked = true;
            }
        } catch (Exception e) {
        }
        loadRecord();
        launchCount++;
        // Above 10 launches the app is locked and the count is not saved, so the stored value
        // stays 10 and every later launch reads 11.
        if (launchCount > 10) {
            unlocked = false;
        } else {
            saveRecord(launchCount);
        }

        firstRun = false;
    }
    void buildDate() {
        String day = "", month = "";

        now = new Date();
        calendar.setTime(now);

        if (calendar.get(Calendar.DAY_OF_MONTH) < 10) {
            day = "0" + calendar.get(Calendar.DAY_OF_MONTH);
        } else {
            day = "" + calendar.get(Calendar.DAY_OF_MONTH);
        }
        // Calendar.MONTH is 0-based, so month is 00 to 11, and time is always 5 characters:
        // weekday digit, day, month, for example weekday 4, day 5 and month value 2 give "40502".
        if (calendar.get(Calendar.MONTH) < 10) {
            month = "0" + calendar.get(Calendar.MONTH);
        } else {
            month = "" + calendar.get(Calendar.MONTH);
        }
        time = calendar.get(Calendar.DAY_OF_WEEK) + "" + day + "" + month;
    }

    // expected serial: weekday prefix followed by day + month of the ID
    void buildSerialCode() {
        String day = time;
        String serial = "";
        int tHigh, tLow;

        // The weekday digit is 1 to 7, and 7 falls to the else branch.
        if (day.charAt(0) == '1') {
            serial = "41A";
        } else if (day.charAt(0) == '2') {
            serial = "51S";
        } else if (day.charAt(0) == '3') {
            serial = "53S";
        } else if (day.charAt(0) == '4') {
            serial = "12R";
        } else if (day.charAt(0) == '5') {
            serial = "14K";
        } else if (day.charAt(0) == '6') {
            serial = "10J";
        } else {
            serial = "54S";
        }
        // Characters 1-2 and 3-4 of time are summed and padded to two digits, for example "40502"
        // gives 5 + 2 = 7, so the prefix is followed by "07".
        tHigh = Integer.parseInt(day.substring(1, 3));
        tLow = Integer.parseInt(day.substring(3, 5));
        if ((tHigh + tLow) < 10) {
            top = serial + "0" + (tHigh + tLow);
        } else {
            top = serial + (tHigh + tLow);

        }
    }

}
