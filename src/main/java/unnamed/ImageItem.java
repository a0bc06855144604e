/*
 * Shows one image centered in the screen body, loaded from domain object 15 when the model is set,
 * or red 'Broken image' text when no image is held; it reports no content height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageItem extends Panel {
    private Image image;
    
	public ImageItem(Display display) {
    	super(display);
    }

	public int getContentHeight() {
		return 0;
	}

	public int handleKey(int key) {
		switch (key) {
		default:
			return 0;
		case 7:
			return 2;
		case 2:
			return 3;
		}
	}

	public void paint(Graphics g) {
        if (image != null) {
            g.drawImage(image, canvas.getWidth() / 2, canvas.getBodyY() + canvas.getBodyHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
            return;
        }
        g.setColor(0xc00000);
        Display.drawText(g, 0, "Broken image", canvas.getWidth() / 2, canvas.getHeight() / 2, Graphics.BASELINE | Graphics.HCENTER);
	}
	
	public void setSelectedIndex(int index) {
	}

	public void setModel(ScreenDef screen) {
		super.setModel(screen);
        ImageContent imageData = (ImageContent)RequestHandler.loadDomainObject(15);
		// Any exception in loading, including a missing domain object, is logged and leaves the
		// image field unchanged, so paint falls back to the text.
		try {
			image = imageData.getImage();
		}
        catch (Exception x) {
			Logger.logErrorWith("Broken image", x);
		}
	}
	
	public void release() {
		// The image is cleared on release, so it appears only after setModel has loaded it again.
		image = null;
	}
	
	public static void _touch() {
	}
}
