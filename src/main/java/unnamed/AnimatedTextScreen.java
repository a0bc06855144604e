/*
 * Shows a screen of expanded text under a two-frame animation and keeps an elapsed-time key
 * current. setModel turns type 5 fields into text through RequestHandler.processKeys, loads the
 * frames from a type 7 field, wraps the text and restarts the clock. onTick then flips the frame
 * at most once a second and, while AudioPlayer runs, writes the elapsed time to the $timer$ global
 * and re-expands the title.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedTextScreen extends Panel {
    private String text;
    private int lineCount;
    /**
     * Static, so every instance shares the same two frames; createAnimation fills them, release
     * sets them back to null, and paint draws whichever slot frameIndex selects.
     */
    private static final Image[] animationFrames = new Image[2];
    private int frameIndex;
    private long lastTick;
    private static long startTime;

    public AnimatedTextScreen(Display display) {
        super(display);
    }

    public static void markStartTime() {
        startTime = System.currentTimeMillis();
    }

    public final void setModel(ScreenDef screenDef) {
        // init timer
        PersistentStore.setGlobal("$timer$", "00:00");
        super.setModel(screenDef);
        Event[] fields = screenDef.getFields();
        // Text is rebuilt from empty and every field, including a type 7 animation field, adds one
        // newline, so fields [5 "Hi", 7 "a;b"] give "Hi\n\n".
        text = "";
        for (int i = 0; i < fields.length; i++) {
            Event field;
            int type = (field = fields[i]).code;
            String content = field.label;
            switch (type) {
                case 5:
                    text += RequestHandler.processKeys(content, domain);
                    break;
                case 7:
                    createAnimation(content);
                    break;
                default:
                    Logger.assertTrue(false, "unsupported field type in DisplayInfo screen: " + type);
            }
            text += '\n';
        }

        StringBuffer sb = new StringBuffer(text);
        // Wraps the text to the canvas width, storing break offsets in textLineEnds and returning the
        // line count. 40 is passed as the final limit.
        lineCount = Display.wrapText(sb, textLineEnds, 0, canvas.getBodyWidth(), 40);
        text = sb.toString();
        // With lastTick at zero, the first onTick whose time exceeds 1000 advances the frame at
        // once.
        lastTick = 0;
        frameIndex = 0;
        markStartTime();
    } 

    public static void touch() {
    }

    /**
     * content is a ;-separated list of image file names whose count must equal
     * animationFrames.length; part i is loaded into frame i, so "a.png;b.png" puts a.png in frame
     * 0 and b.png in frame 1.
     */
    private static void createAnimation(String content) {

        DelimitedReader reader;
        Logger.assertTrue(
            (reader = new DelimitedReader(content, ";")).countParts() == animationFrames.length, 
            "DisplayPlayer.createAnimation: number of animations != " 
            + animationFrames.length
        );
        int i = 0;
        String filename;
        Image image;
        for (; i < animationFrames.length; i++) {
            Logger.assertTrue(
                (image = Display.loadImage(filename = reader.nextPart())) != null,
                "can't create image:" + filename
            );
            animationFrames[i] = image;
        }
    }

    public final void onTick(long time) {
        // redraw animation every second
        if (lastTick + 1000 < time) {
            frameIndex = (frameIndex + 1) % animationFrames.length;

            if (AudioPlayer.isRunning()) {
                // update elapsed timer while the audio player runs
                PersistentStore.setGlobal(
                    "$timer$", 
                    StringUtil.formatMinutes((int)((System.currentTimeMillis() - startTime) / 1000))
                );
                // Re-expanding model.title after $timer$ changes lets any $timer$ key in the title
                // show the new value.
                setTitle(RequestHandler.processKeys(model.title, domain));
            }

            lastTick = time;
            requestRepaint(); 
        }
    }
        
    /**
     * Key 2 yields 3. Keys 3 and 6 lower the volume and 4 and 5 raise it, and all of these
     * except 2 return 0.
     */
    public final int handleKey(int key) { 
        // some inputs adjust the volume
        int result = 0;
        switch (key) {
            case 2:
                result = 3;
                break;
            case 3:
            case 6:
                AudioPlayer.setVolumeStep(-1);
                break;
            case 4:
            case 5:
                AudioPlayer.setVolumeStep(+1);
                break;
            default:
                break;
        }
        return result;
    }

    public final void paint(Graphics g) {
        // center image and text block vertically, center all horizontally
        int height = canvas.getBodyHeight() - (canvas.itemHeight * lineCount);
        int top = canvas.getBodyY();
        g.drawImage(animationFrames[frameIndex], canvas.screenWidth / 2, top + height / 2, Graphics.HCENTER | Graphics.VCENTER);
        g.setColor(4007035);

        int previousBreak = 0;
        for (int i = 0; i < lineCount; i++) {
            // textLineEnds[i] is the end offset of line i. Each line starts where the previous line
            // ended.
            int linebreak = textLineEnds[i];
            Display.drawSubstringFont(
                g, 0, text,
                previousBreak,
                linebreak - previousBreak,
                canvas.screenWidth / 2, top + height, Graphics.TOP | Graphics.HCENTER
            );
            previousBreak = linebreak;
            height += canvas.itemHeight;
        }
    }

    /**
     * Counts only the wrapped text rows; the animation frame adds nothing.
     */
    public final int getContentHeight() {
        return lineCount * canvas.itemHeight; 
    }

    public final void setSelectedIndex(int index) {
        // ignored
    }

    /**
     * Clears the shared static frames, so they stay null for every instance until createAnimation
     * runs again.
     */
    public final void release() {
        // free images
        for (int i = 0; i < animationFrames.length; i++) {
            animationFrames[i] = null;
        }
    }
}
