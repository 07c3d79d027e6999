package adfilter;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Splash window: the image centred on the screen for a while; a click inside the hot area opens
 * the URL. Building one only records its arguments, so no window is made before show.
 */
final class SplashScreen extends MouseAdapter implements Runnable
{
	private final String image;		// path relative to the install folder
	private final Rectangle hotArea;
	private final String url;
	private Window window;
	private int millis;

	SplashScreen(String image, Rectangle hotArea, String url) {
		this.image = image;
		this.hotArea = hotArea;
		this.url = url;
	}

	/** Shows the splash, which closes itself after millis milliseconds. */
	void show(int millis) {
		final Image img = Toolkit.getDefaultToolkit().getImage(AppConfig.installPath + "/" + image);
		Frame owner = new Frame();
		MediaTracker tracker = new MediaTracker(owner);
		tracker.addImage(img, 0);
		try { tracker.waitForID(0); } catch (InterruptedException e) {}

		window = new Window(owner) {
			public void paint(Graphics g) {
				g.drawImage(img, 0, 0, this);
			}
		};
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		int w = img.getWidth(null), h = img.getHeight(null);
		window.setBounds((screen.width - w) / 2, (screen.height - h) / 2, w, h);
		window.addMouseListener(this);
		window.setVisible(true);
		this.millis = millis;
		new Thread(this, "Splash").start();
	}

	public void run() {
		try { Thread.sleep(millis); } catch (InterruptedException e) {}
		window.dispose();
		window.getOwner().dispose();
	}

	public void mouseClicked(MouseEvent e) {
		if (hotArea.contains(e.getPoint()))
			WinExt.openUrl(url);
	}
}
