/*
 * Runs the Colorz MIDlet headless in MicroEmulator and drives it through the emulator's display
 * access, feeding in keys, pointer events and commands. After each event, settle waits for the
 * event thread, and only then does the test read the MIDlet's fields or paint its screen into an
 * image. Before each test the .microemulator directory is deleted and start runs the MIDlet
 * afresh, looking up the running instance, its display and its canvas. A test may call start again
 * to check what a restart reads back from the record store.
 */
package garriRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Drives the real MIDlet inside MicroEmulator, the way the emulator's window does. */
public class ColorzTest {

    private Colorz midlet;
    private DisplayAccess display;
    /**
     * Only settle uses this LCDUI Display, for callSerially. The emulator-side display field
     * injects input and paints.
     */
    private Display events;
    private Canvas canvas;

    @Before
    public void startWithEmptyStore() throws Exception {
        // Runs before every test. This includes the restart test, whose second start within the
        // same test must find the records saved earlier in it.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        start();
    }

    /**
     * Deletes depth first, because File.delete fails on a non-empty directory. listFiles gives
     * null for a plain file or a missing path, so the loop is skipped and only the delete runs,
     * whose false result is ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    private void start() throws Exception {
        // The MIDlet is loaded by the system class loader, so its package-visible fields can be
        // read here, and record stores are kept in files so they outlast a restart.
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "garriRia.Colorz"});
        midlet = (Colorz) MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        events = display.getDisplay();
        // Waits before reading the current displayable, so that whatever the MIDlet set during
        // startup has been handled first.
        settle();
        canvas = (Canvas) display.getCurrent();
    }

    /** Waits until the emulator's event thread has handled every event queued so far. */
    private void settle() throws InterruptedException {
        // callSerially queues the runnable behind every event already pending, so the count
        // reaches zero only after those events have run.
        final CountDownLatch done = new CountDownLatch(1);
        events.callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        // A timeout makes await return false, which fails the test instead of letting it hang.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private void press(int key) throws InterruptedException {
        display.keyPressed(key);
        settle();
    }

    private void drag(int x, int y) throws InterruptedException {
        display.pointerDragged(x, y);
        settle();
    }

    private void command(Command command) throws InterruptedException {
        display.commandAction(command, canvas);
        settle();
    }

    private Image screen() {
        // The image is as wide as the MIDlet's width and 2 * radius high, so screen() covers the
        // colour area only.
        Image image = Image.createImage(midlet.width, 2 * midlet.radius);
        display.paint(image.getGraphics());
        return image;
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masks off the alpha byte so results compare directly with 0xRRGGBB constants.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void startShowsPickerAtCentre() {
        assertEquals("Colorz", canvas.getTitle());
        assertEquals(midlet.width / 2, midlet.x);
        assertEquals(midlet.radius, midlet.y);
        Image image = screen();
        assertEquals(0xffffff, pixel(image, midlet.width - 1, 0));
        assertEquals(0xff0000, pixel(image, 0, midlet.radius));
        // (width * 4 + 5) / 6 rounds width * 4 / 6 up: for a width of 176 it gives 709 / 6 = 118.
        assertEquals(0x0000ff, pixel(image, (midlet.width * 4 + 5) / 6, midlet.radius));
    }

    @Test
    public void keysMoveThePointByStep() throws Exception {
        // Each row holds a key code, the expected change in x and the expected change in y. Arrow
        // keys come from getKeyCode because their codes are device-specific, and 0, * and # must
        // move nothing.
        int[][] moves = {
            {Canvas.KEY_NUM1, -1, -1}, {Canvas.KEY_NUM2, 0, -1}, {Canvas.KEY_NUM3, 1, -1},
            {Canvas.KEY_NUM4, -1, 0}, {Canvas.KEY_NUM6, 1, 0},
            {Canvas.KEY_NUM7, -1, 1}, {Canvas.KEY_NUM8, 0, 1}, {Canvas.KEY_NUM9, 1, 1},
            {canvas.getKeyCode(Canvas.UP), 0, -1}, {canvas.getKeyCode(Canvas.DOWN), 0, 1},
            {canvas.getKeyCode(Canvas.LEFT), -1, 0}, {canvas.getKeyCode(Canvas.RIGHT), 1, 0},
            {Canvas.KEY_NUM0, 0, 0}, {Canvas.KEY_STAR, 0, 0}, {Canvas.KEY_POUND, 0, 0},
        };
        for (int i = 0; i < moves.length; i++) {
            int x = midlet.x, y = midlet.y;
            press(moves[i][0]);
            assertEquals("x after key " + moves[i][0], x + moves[i][1], midlet.x);
            assertEquals("y after key " + moves[i][0], y + moves[i][2], midlet.y);
        }
        // No key in the table toggles flood mode, so it stays off.
        assertFalse(midlet.floodMode);
    }

    @Test
    public void holdingAKeyGrowsTheStepAndPressingResetsIt() throws Exception {
        press(Canvas.KEY_NUM6);
        int x = midlet.x;
        // Each repeat grows the step before moving, up to a cap of 16. The starting x is taken
        // after the press of 6, so every repeat of 4 subtracts exactly the step shown.
        int[] steps = {2, 3, 4, 6, 8, 12, 16, 16};
        for (int i = 0; i < steps.length; i++) {
            display.keyRepeated(Canvas.KEY_NUM4);
            settle();
            assertEquals(steps[i], midlet.step);
            x -= steps[i];
            assertEquals(x, midlet.x);
        }
        // A fresh press sets the step back to 1, so this move is a single pixel.
        press(Canvas.KEY_NUM4);
        assertEquals(1, midlet.step);
        assertEquals(x - 1, midlet.x);
    }

    @Test
    public void leavingAnEdgeLandsOnTheOppositeLimit() throws Exception {
        // From (0, 0), key 1 tries to step to (-1, -1) and wraps to (width, 2 * radius). Key 9
        // from there wraps back to (0, 0), so width and 2 * radius are reachable values.
        drag(0, 0);
        press(Canvas.KEY_NUM1);
        assertEquals(midlet.width, midlet.x);
        assertEquals(2 * midlet.radius, midlet.y);
        press(Canvas.KEY_NUM9);
        assertEquals(0, midlet.x);
        assertEquals(0, midlet.y);
    }

    @Test
    public void fiveFireAndTapToggleFloodAndDragOnlyMoves() throws Exception {
        // Both 5 and Fire toggle flood mode. A pointer press toggles it and also moves, while a
        // drag only moves.
        press(Canvas.KEY_NUM5);
        assertTrue(midlet.floodMode);
        press(canvas.getKeyCode(Canvas.FIRE));
        assertFalse(midlet.floodMode);
        display.pointerPressed(10, 20);
        settle();
        assertTrue(midlet.floodMode);
        assertEquals(10, midlet.x);
        assertEquals(20, midlet.y);
        drag(30, 40);
        assertTrue(midlet.floodMode);
        assertEquals(30, midlet.x);
        assertEquals(40, midlet.y);
        // Below the colour area the point stays on its bottom row.
        drag(30, canvas.getHeight() - 1);
        assertEquals(2 * midlet.radius, midlet.y);
        // This press also toggles flood mode off, but only the clamped y is checked.
        display.pointerPressed(30, canvas.getHeight() - 1);
        settle();
        assertEquals(2 * midlet.radius, midlet.y);
    }

    @Test
    public void floodFillsWithThePickedColour() throws Exception {
        int width = midlet.width, radius = midlet.radius;
        // Each row holds x, y and the colour expected there. For a width of 176, (176 + 5) / 6 =
        // 30 is the second hue column, where yellow is expected.
        int[][] points = {
            {0, radius, 0xff0000}, {(width + 5) / 6, radius, 0xffff00},
            {(width * 2 + 5) / 6, radius, 0x00ff00}, {(width * 3 + 5) / 6, radius, 0x00ffff},
            {(width * 4 + 5) / 6, radius, 0x0000ff}, {(width * 5 + 5) / 6, radius, 0xff00ff},
            {(width + 11) / 12, radius / 2, 0xffbf7f}, {width / 2, radius + radius / 2, 0x007f7f},
            {width / 3, 0, 0xffffff}, {width / 3, 2 * radius, 0x000000},
        };
        // Flood mode is switched on once; the drags that follow move the point without toggling
        // it.
        press(Canvas.KEY_NUM5);
        for (int i = 0; i < points.length; i++) {
            drag(points[i][0], points[i][1]);
            Image image = screen();
            String at = "at " + points[i][0] + "," + points[i][1];
            // Compares hex strings so that a failure shows readable colours.
            assertEquals(at, Integer.toHexString(points[i][2]), Integer.toHexString(midlet.color));
            // The bottom-right pixel of the colour area must show the picked colour while flood
            // mode is on.
            assertEquals(at, points[i][2], pixel(image, width - 1, 2 * radius - 1));
        }
    }

    @Test
    public void floodShowsTheHexValueWithLeadingZeros() throws Exception {
        press(Canvas.KEY_NUM5);
        Image flood = screen();
        // At the starting centre the colour is 0x00ffff, whose text needs two leading zeros.
        assertEquals(0x00ffff, midlet.color);
        // The black copy of the text is drawn last, so its pixels are those of the plain string.
        Image expected = Image.createImage(midlet.width, 2 * midlet.radius);
        // Anchor 0 counts as TOP|LEFT in MIDP Graphics, so the text starts at (6, 6).
        expected.getGraphics().drawString("00ffff", 6, 6, 0);
        int blacks = 0;
        for (int x = 0; x < midlet.width; x++) {
            for (int y = 0; y < 40; y++) {
                boolean black = pixel(expected, x, y) == 0;
                assertEquals(x + "," + y, black, pixel(flood, x, y) == 0);
                blacks += black ? 1 : 0;
            }
        }
        // Requires the reference text to have drawn some black pixels, so the match above cannot
        // pass on two empty areas.
        assertTrue(blacks > 20);
    }

    @Test
    public void crossHairArmsKeepTheirLengthNearTheLeftAndTopEdges() throws Exception {
        drag(3, midlet.radius);
        Image image = screen();
        // Takes the cross-hair colour from a pixel 5 above the point. The arm must reach exactly 8
        // pixels to the right and no further.
        int mark = pixel(image, 3, midlet.radius - 5);
        assertEquals(mark, pixel(image, 3 + 8, midlet.radius));
        assertTrue(mark != pixel(image, 3 + 9, midlet.radius));
        drag(midlet.width / 2, 3);
        image = screen();
        mark = pixel(image, midlet.width / 2 - 5, 3);
        assertEquals(mark, pixel(image, midlet.width / 2, 3 + 8));
        assertTrue(mark != pixel(image, midlet.width / 2, 3 + 9));
    }

    /** The record count, then records 1 and 2, read afresh from the store. */
    private static String saved() throws Exception {
        // Passing false opens without creating, so this throws if nothing was saved.
        RecordStore store = RecordStore.openRecordStore("ColorzData", false);
        try {
            // A result of "2:" + x + "," + y means exactly two records, the first holding x and
            // the second holding y.
            return store.getNumRecords() + ":" + new String(store.getRecord(1)) + "," + new String(store.getRecord(2));
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void saveStoresThePositionAndTheNextStartReadsItBack() throws Exception {
        press(Canvas.KEY_NUM3);
        // Saving twice checks that the second save replaces both records instead of adding new
        // ones.
        command(midlet.saveCommand);
        assertEquals("2:" + midlet.x + "," + midlet.y, saved());
        press(Canvas.KEY_NUM9);
        command(midlet.saveCommand);
        assertEquals("2:" + midlet.x + "," + midlet.y, saved());
        int x = midlet.x, y = midlet.y;
        // A second Headless start replaces midlet, display and canvas with the new instance, which
        // must read back the saved position.
        start();
        assertEquals(x, midlet.x);
        assertEquals(y, midlet.y);
    }

    @Test
    public void helpShowsTheHelpAlert() throws Exception {
        command(midlet.helpCommand);
        Alert alert = (Alert) display.getCurrent();
        assertEquals("Colorz 1.1 Help", alert.getTitle());
        assertTrue(alert.getString().indexOf("Press 5 or Fire to toggle") >= 0);
    }

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        // No settle here, because callSerially would never run on the destroyed MIDlet's display.
        display.commandAction(midlet.exitCommand, canvas);
        // A destroyed MIDlet's display runs nothing more, so wait on the emulator instead.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(100);
        }
        // Polls every 100 ms, up to 100 times (about 10 seconds), for the emulator to drop this
        // MIDlet.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
