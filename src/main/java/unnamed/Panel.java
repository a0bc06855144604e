package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base for screens drawn on a shared Display canvas. The static MenuCommand entries are the
 * input-mode commands that executeCommand looks up by label.
 */
public abstract class Panel {

     public final Display canvas;
     public ScreenDef model;
     public int domain;
     public static final MenuCommand nativeMode = new MenuCommand("Native", 8, 0, 20);
     public static final MenuCommand textMode = new MenuCommand("Text", 8, 0, 19);
     public static final MenuCommand numericMode = new MenuCommand("123", 8, 0, 18);
     public static final MenuCommand symbolMode = new MenuCommand("Symbols", 8, 0, 17);
     public static final MenuCommand nextValueCommand = new MenuCommand("Next value", 8, 0, 16);
     public static final MenuCommand deleteCommand = new MenuCommand("Delete", 100, 0, 15);
     public final Graphics graphics;
     public static final short[] textLineEnds = new short[200];
     public static final short[] lineEnds = new short[200];
     public Panel(final Display canvas) {
          this.canvas = canvas;
          this.graphics = this.canvas.canvasGraphics;
     }
     
     public final void addCommand(final MenuCommand command) {
          canvas.addCommand(command);
     }
     
     public final void requestRepaint() {
          canvas.setForceRepaint(false);
     }
     
     public final void setTitle(final String text) {
          canvas.setTitle(text);
     }
     
     // a body that painted part of itself has the run loop flush it to the display
     public final void requestFlush(final Graphics g) {
          canvas.setForceRepaint(true);
     }
     
     public static final Font getFont(final int fontIndex) {
          return Display.fonts[fontIndex];
     }
     
     public void paintContent(final Graphics g) {
          // the body leaves its clip behind; the title bar lies outside it
          canvas.clipAll(g);
          canvas.drawTitle(g, canvas.getTitle());
     }
     
     public abstract void paint(Graphics g);
     public abstract int handleKey(final int key) ;
     public abstract int getContentHeight();
     public void executeCommand(final MenuCommand command) {
          canvas.doEvent(findEvent(command), null);
     }
     
     /**
      * Runs between resetMenu and assignSoftKeys, which rebuild the canvas commands.
      */
     public void setModel(final ScreenDef screen) {
          canvas.resetMenu();
          this.model = screen;
          this.domain = this.model.getBindingValue();
          final String stitle = RequestHandler.processKeys(screen.title, this.domain);
          setTitle(stitle);
          Event[] commands = this.model.commands;
          for (int i = 0; i < commands.length; i++) {
               canvas.addCommand(commands[i].build(i));
          }
          canvas.assignSoftKeys();
     }
     
     public void onTick(final long currentTime) { }
     /**
      * Matches by label only and returns the first match, or null when none is found.
      */
     public Event findEvent(final MenuCommand menuCommand) {
          final String label = menuCommand.label;
          final Event[] commands = model.getCommands();
          for (int i = 0; i < commands.length; i++) {
               final Event command = commands[i];
               if (label.equals(command.label)) {
                    return command;
               }
          }
          return null;
     }
     
     public void onResize() { }
     
     public void release() { }
     public abstract void setSelectedIndex(int index);
     /**
      * Overwrites the selected index of the most recent history entry. When historyCount is 0 the index is
      * -1 and the call throws.
      */
     public static void saveSelectedIndex(final int index) {
          Display.historySelections[Display.historyCount - 1] = (short) index;
     }
     
     public static void _touch() { }
     
}
