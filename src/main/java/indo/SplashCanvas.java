package indo;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Hiển thị một màn hình Splash tĩnh.
 */
public class SplashCanvas extends Canvas {
    
    /** Màn hình hiển thị. */
    private Display display;
    
    /** Màn hình tiếp theo mà chúng ta sẽ hiển thị. */
    private Displayable next;
    
    /** Dùng để đóng SplashCanvas sau một khoảng thời gian. */
    private Timer timer = new Timer();
    
    /** Ảnh hiển thị: */

    private Image gambar = null;

    /** Chiều cao màn hình. */
    private int screenHeight;

    /** Tác vụ mà qua đó màn hình Splash Screen bị đóng. */
    private static class CountDown extends TimerTask {
        /** The splash screen. */
        private final SplashCanvas owner;
        
        /**
         * Tạo một CountDown
         * @param owner màn hình Splash
         */
        private CountDown(SplashCanvas owner) {
            this.owner = owner;
        }
        
        /**
         * Khi hết thời gian, chuyển tới màn hình tiếp theo.
         */
        public void run() {
            owner.dismiss();
        }
    }
    private int imgHeight = 0, imgWidth = 0;
    Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    int appNameWidth = 0, textHeight = 0;

    String appName = "Terjemah Qur'an Indonesia", siteUrl = "terjemah-app.example";


    /**
     * Tạo một Splash Canvas sẽ được hiển thị trước màn hình chính.
     * @param display màn hình hiển thị.
     * @param next màn hình tiếp theo.
     */
    public SplashCanvas(Display display, Displayable next) {

        appNameWidth = font.stringWidth(appName);
        textHeight = font.getHeight();
        // Full screen mode is set before showing, so that getWidth and getHeight in paint cover
        // the whole display.
        setFullScreenMode(true);

        this.display = display;
        this.next = next;

        // The splash makes itself current, so the caller only has to construct it.
        display.setCurrent(this);
    }

    protected void keyPressed(int keyCode) {
        dismiss();
    }

    protected void paint(Graphics g) {

        g.setFont(font);
        g.setColor(0x244424);// hijau tua
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFF00); // kuning
        g.drawRect(1, 1, getWidth() - 3, getHeight() - 5);
        g.setColor(0xFFFFFF);// putih
        /* Vẽ tên ứng dụng */
        g.drawString(appName, (getWidth() - appNameWidth) / 2, 3, Graphics.TOP |
                Graphics.LEFT);

        /* Vẽ ảnh */
        if (gambar != null) {
            g.drawImage(gambar, (getWidth() - imgWidth) / 2,
                    (getHeight() - imgHeight) / 2, Graphics.TOP | Graphics.LEFT);
        }

        /*Vẽ liên kết URL ở phía dưới màn hình */
        g.setColor(0xFFFF00);// kuning
        // The footer strip sits textHeight + 6 pixels above the bottom edge, and the URL is
        // centred on it.
        g.fillRect(4, (getHeight() - (textHeight + 6)),
                getWidth() - 8, textHeight);
        g.setColor(0x0);
        g.drawString(siteUrl, (getWidth() - font.stringWidth(siteUrl)) / 2,
                (getHeight() - (textHeight + 6)), Graphics.TOP | Graphics.LEFT);
        g.setColor(0x0);
    }

    protected void pointerPressed(int x, int y) {
        dismiss();
    }

    protected void showNotify() {
        if (gambar == null) {
            try {
                // A missing "/qr" resource leaves gambar null, and paint then skips the image.
                gambar = Image.createImage("/qr");
            } catch (Exception ex) {
            }
        }
        /* Lấy kích thước của ảnh */
        if (gambar != null) {
            imgHeight = gambar.getHeight();
            imgWidth = gambar.getWidth();
        }

        /* Lấy kích thước màn hình */
        screenHeight = getHeight();
        // showNotify runs each time the canvas becomes visible and schedules the timeout again,
        // about 20 seconds.
        timer.schedule(new CountDown(this), 20000L);/* Đếm lùi 20 giây. */
    }

    /**
     * Hủy bỏ SplashCanvas và hiển thị màn hình tiếp theo.
     */
     private void dismiss() {
         // Cancelling the timer stops a pending countdown, so a key press and the timeout don't
         // both switch screens.
         timer.cancel();
         display.setCurrent(next);
     }
 }
