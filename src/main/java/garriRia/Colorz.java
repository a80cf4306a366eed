/*
 * Runs a colour picker MIDlet: a canvas paints a hue/saturation/brightness field, and a cross-hair
 * marks the picked spot. Keys and pointer events move the cursor stored in the fields x and y,
 * then repaint, and paint converts that position to RGB through toRgb. A tap or the 5/Fire key
 * switches between the full gradient and a single flat swatch showing its hex value. The Save
 * command writes the cursor to a record store, and construction reads it back, falling back to the
 * centre line when nothing is stored.
 */
package garriRia;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Colorz extends MIDlet implements CommandListener {
    
    private Canvas canvas;
    public Command exitCommand = new Command("Exit", Command.EXIT, 1),
            saveCommand = new Command("Save", Command.SCREEN, 2),
            helpCommand = new Command("Help", Command.SCREEN, 3);
    private RecordStore recordStore;
    public int width;
    /**
     * Half the height of the colour area; e.g. a 240-pixel-wide canvas gives (240-27)/2 = 106, so
     * rows 0..211 are drawn and row 106 is where colour is fully saturated and fully bright.
     */
    public int radius;
    /**
     * Cursor column, kept in 0..width by the wrap in handleKey; it doubles as the hue input.
     */
    public int x;
    /**
     * Cursor row, kept in 0..2*radius by wrapping or clamping; it sets saturation above radius and
     * brightness below it.
     */
    public int y;
    /**
     * Pixels moved per key event; reset to 1 on each press and grown while the key repeats.
     */
    public int step = 1;
    public int gameAction;
    public boolean floodMode = false;
    /**
     * Scratch values that paint overwrites on each pass, so after a repaint they hold the
     * cross-hair's colour, not the cursor's.
     */
    public int hue;
    public int saturation;
    public int brightness;
    public int color;

    public Colorz() {
        init();
    }

    private void init() {
        // show the canvas
        getDisplay().setCurrent(createCanvas());
        width = canvas.getWidth();
        // Must follow createCanvas, which assigns canvas; reading the width before that would
        // dereference null.
        radius = (width - 27) / 2;

        // find and load record store if exists
        try {            
            // Opens the store, creating it when absent, so a first run reaches getRecord instead
            // of failing here.
            recordStore = RecordStore.openRecordStore("ColorzData", true, RecordStore.AUTHMODE_PRIVATE, true);

            // Record 1 holds x and record 2 holds y as decimal text; on a fresh store getRecord
            // throws a RecordStoreException subclass, which sends control to the default below.
            x = Integer.parseInt(new String(recordStore.getRecord(1)));
            y = Integer.parseInt(new String(recordStore.getRecord(2)));
            canvas.repaint();
        } catch (RecordStoreException e) {
                // Default cursor: horizontally centred on the full-colour row.
                x = width / 2;
                y = radius;                
        }
        canvas.repaint();
    }    
    
    public Display getDisplay() {
        return Display.getDisplay(this);
    }
    
    public void exitMIDlet() {
        // Clears the screen before the MIDlet signals it has finished.
        getDisplay().setCurrent(null);
        this.destroyApp(true);
        this.notifyDestroyed();
    }
     
    public void startApp() {
    }
    
    public void pauseApp() {
    }
    
    public void destroyApp(boolean unconditional) {
    }
    
    public void commandAction(Command command, Displayable displayable) {
        if (command == exitCommand) {
            exitMIDlet();
        } else if (command == saveCommand) {
            saveRecords();
        } else if (command == helpCommand) {
            // An Alert shown with setCurrent returns to the canvas once dismissed.
            showHelp(Display.getDisplay(this));
            canvas.repaint();
        }
    }

    private Displayable createCanvas() {
        if (canvas == null) {
            canvas = new Canvas() {
                public final void paint(final Graphics graphics) {
                    // COLORFLOOD mode
                    if (floodMode) {
                        // Same mapping as the gradient below but with the cursor's own position:
                        // above row radius saturation rises with y at full brightness; below it
                        // brightness falls toward zero at the bottom.
                        hue = x;
                        saturation = y >= radius ? radius : y;
                        brightness = y <= radius ? radius : (radius * 2) - y;
                        color = toRgb(hue, saturation, brightness);
                    
                        graphics.setColor(color);
                        graphics.fillRect(0, 0, width, radius * 2);
                        graphics.setColor(0xffffff);
                        String hxColor = Integer.toHexString(color);
                        // Left-pads with zeros so dark colours still show six hex digits, e.g.
                        // 0x80ff shows as 0080ff.
                        while (hxColor.length() < 6) {
                            hxColor = "0" + hxColor;
                        }
                        // Four white copies offset by one pixel each way, then a black copy in the
                        // middle, keep the text readable on any swatch colour.
                        graphics.drawString(hxColor,5,5,0);
                        graphics.drawString(hxColor,7,5,0);
                        graphics.drawString(hxColor,5,7,0);
                        graphics.drawString(hxColor,7,7,0);
                        graphics.setColor(0x000000);
                        graphics.drawString(hxColor,6,6,0);
                    // COLORPICKER mode
                    } else {                        
                        // The loop's own x and y hide the cursor fields, so after the loop x and y
                        // again mean the cursor position.
                        for (int x = 0; x < width; x += 1) {
                            for (int y = 0; y < radius * 2; y += 1) {
                                hue = x;
                                saturation = y >= radius ? radius : y;
                                // The extra -1 makes the last row, 2*radius-1, reach brightness 0,
                                // i.e. black.
                                brightness = y <= radius ? radius : radius * 2 - y - 1;
                                graphics.setColor(toRgb(hue, saturation, brightness));
                                graphics.fillRect(x, y, 1, 1);
                            }
                        }
                    }

                    // cross-hair drawn in the complementary color
                    hue = (x + width / 2) % width;
                    // Half a width away in hue, with saturation and brightness swapped relative to
                    // the field, so the mark contrasts with what is under it.
                    saturation = y < radius ? radius : radius * 2 - y;
                    brightness = y >= radius ? radius : y;
                    graphics.setColor(toRgb(hue, saturation, brightness));

                    // A 17-pixel horizontal bar from x-8; near the left edge it starts at 0, e.g.
                    // x=3 gives a bar from 0 of length 12, ending at x+8.
                    graphics.fillRect(x - 8 < 0 ? 0 : x - 8, y, x + 9 > width ? width - x + 8 : x - 8 < 0 ? x + 9 : 17, 1);
                    // The matching 17-pixel vertical bar, using 2*radius as the bottom limit
                    // instead of width.
                    graphics.fillRect(x, y - 8 < 0 ? 0 : y - 8, 1, y + 9 > 2 * radius ? 2 * radius - y + 8 : y - 8 < 0 ? y + 9 : 17);
                    graphics.fillRoundRect(x - 2, y - 2, 4, 4, 4, 4);
                }    
                
                public final void keyPressed(final int key) {
                    // A fresh press always moves one pixel; only repeats speed up.
                    step = 1;
                    this.handleKey(key);
                }
                
                public final void keyReleased(final int key) {
                }
                
                public final void keyRepeated(final int key) {
                    // Step grows 1,2,3,4,6,8,12,16 and then stays at 16; because it grows before
                    // handleKey runs, the first repeat already moves 2.
                    step += step < 16 ? step < 4 ? 1 : step < 7 ? 2 : 4 : 0;
                    this.handleKey(key);
                }

                public final void pointerDragged(int x, int y) {
                    Colorz.this.x = x;
                    // The pointer can land below the colour area, so y is clamped to its bottom
                    // row instead of wrapped.
                    Colorz.this.y = y > 2 * radius ? 2 * radius : y;
                    repaint();
                }

                public final void pointerPressed(int x, int y) {
                    // Any tap toggles the mode and also moves the cursor to the tapped point.
                    floodMode = !floodMode;
                    Colorz.this.x = x;
                    Colorz.this.y = y > 2 * radius ? 2 * radius : y;
                    repaint();
                }

                public final void pointerReleased(int x, int y) {                
                }
                
                private void handleKey(final int key) {
                    // Each branch tests the raw key code first, so the number keys move the cursor
                    // even on devices that map no game action; only 2, 4, 6 and 8 have arrow-key
                    // equivalents.
                    gameAction = getGameAction(key);
                    if (key == Canvas.KEY_NUM1) {
                        x -= step;
                        y -= step;
                    } else if (key == Canvas.KEY_NUM2 | gameAction == Canvas.UP) {
                        y -= step;
                    } else if (key == Canvas.KEY_NUM3) {
                        x += step;
                        y -= step;
                    } else if (key == Canvas.KEY_NUM4 | gameAction == Canvas.LEFT) {
                        x -= step;
                    } else if (key == Canvas.KEY_NUM5 | gameAction == Canvas.FIRE) {
                         // This toggles floodMode and repaints, the same as a tap.
                         pointerPressed(x, y);
                    } else if (key == Canvas.KEY_NUM6 | gameAction == Canvas.RIGHT) {
                        x += step;
                    } else if (key == Canvas.KEY_NUM7) {
                        x -= step;
                        y += step;
                    } else if (key == Canvas.KEY_NUM8 | gameAction == Canvas.DOWN) {
                        y += step;
                    } else if (key == Canvas.KEY_NUM9) {
                        x += step;
                        y += step;
                    }

                    // at boundary wrap to opposite side
                    x = x < 0 ? width : x > width ? 0 : x;
                    // Leaving one edge places the cursor on the opposite edge, e.g. y=-2 becomes
                    // 2*radius and x=width+1 becomes 0.
                    y = y < 0 ? 2 * radius: y > 2 * radius ? 0 : y;
                    repaint();
                }
            };
            
            canvas.setTitle("Colorz");
            canvas.addCommand(exitCommand);
            canvas.addCommand(saveCommand);
            canvas.addCommand(helpCommand);
            // The MIDlet itself receives Exit, Save and Help from the canvas.
            canvas.setCommandListener(this);
        }
        return canvas;
    }
    
    // convert hue/saturation/brightness to 24-bit RGB value
    private int toRgb(int hue, int saturation, int brightness) {
        // Scales inputs to hue 0..240 across the width, saturation 0..100 and level 0..255 over
        // radius; e.g. width 240, radius 106, cursor (60,106) gives H=60, S=100, L=255.
        int H = hue * 240 / width;
        int S = saturation * 100 / radius;
        int L = brightness * 255 / radius;
        int r = 0, g = 0, b = 0;

        // black
        if (L == 0)
            return 0;
        // shades of gray
        if (S == 0)
            return L + L * 256 + L * 65536;
        
        // color
        if (H < 40) {
            r = L;
            b = L * (100 - S) / 100;
            g = b + (L - b) * H / 40;
        } else if (H < 80) {
            // Each 40-wide hue band keeps one channel at L and one at the saturation floor, and
            // ramps the third; for H=60, S=100, L=255: b=0 and r=255-255*20/40=128, giving
            // 0x80ff00.
            g = L;
            b = L * (100 - S) / 100;
            r = g - ((L - b) * (H - 40) / 40);
        } else if (H < 120) {
            r = L * (100 - S) / 100;
            g = L;
            b = r + ((L - r) * (H - 80) / 40);
        } else if (H < 160) {
            r = L * (100 - S) / 100;
            b = L;
            g = b - ((L - r) * (H - 120) / 40);
        } else if (H < 200) {
            b = L;
            g = L * (100 - S) / 100;
            r = g + ((L - g) * (H - 160) / 40);                    
        } else {
            r = L;
            g = L * (100 - S) / 100;
            b = r - ((L - g) * (H - 200) / 40);
        }
        // Packs the channels as 0xRRGGBB.
        return r * 65536 + g * 256 + b;

    }
    
    private void saveRecords() {
        // Coordinates are stored as decimal text so init can read them back with Integer.parseInt.
        byte[] bufx = ("" + x).getBytes();
        byte[] bufy = ("" + y).getBytes();
        try {
            // Saving does nothing when the store did not open; any exception ends the save without
            // a message.
            if (recordStore != null) {
                // First create record
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(bufx, 0, bufx.length);
                    recordStore.addRecord(bufy, 0, bufy.length);
                // Records have been saved before, just update them
                } else {
                    // Relies on the two records added on first save having IDs 1 and 2, as a new
                    // store numbers them from 1.
                    recordStore.setRecord(1, bufx, 0, bufx.length);
                    recordStore.setRecord(2, bufy, 0, bufy.length);
                }
            }
        } catch (Exception e) {
        }

    }
    
    private static void showHelp(Display display) {
        Alert about = new Alert("Colorz 1.1 Help");
        // FOREVER keeps the help on screen until the user dismisses it.
        about.setTimeout(Alert.FOREVER);

        String str = "Keep a direction key pressed to move faster.\n" +
                     "Press 5 or Fire to toggle between ColorPicker / ColorFlood.\n" +
                     "Hex value of color is shown in ColorFlood.\n" +
                     "New in ver. 1.1: diagonal movement by pressing 1/3/7/9.\n" +
                     "Developed July 2007 by Alex Example.";
        about.setString(str);

        display.setCurrent(about);
    }

}
