import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;

/** Runs the MIDlet in MicroEmulator's Headless mode and presses its keys as a user does. */
final class Phone {

    /**
     * The soft key, fire and direction codes are as the emulator hands them on. NONE is the value
     * heldKey holds once the game has taken a key.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, NONE = 268435455;

    /**
     * The emulator starts once per JVM. Later Phones restart the MIDlet on this instance instead
     * of launching it again.
     */
    private static Object common;
    final ClassLoader loader;
    final MIDlet midlet;

    /** Starts the MIDlet; with fresh, on an empty record store. */
    Phone(boolean fresh) throws Exception {
        MIDlet running = MIDletBridge.getCurrentMIDlet();
        // A running Gamelet is stopped through its own class loader, and the wait keeps it from
        // being taken for the new one.
        if (running != null && running.getClass().getName().equals("Gamelet")) {
            running.getClass().getClassLoader().loadClass("GameScreen").getMethod("requestStop").invoke(null);
            until("the last MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != running);
        }
        if (common == null) {
            // The device is 240 wide and 320 high, which the landscape test's 320 × 240 frame
            // depends on. The MIDlet is loaded from target/classes, so that directory must be
            // compiled first.
            Headless.main(new String[] { "--quiet", "--resizableDevice", "240", "320", "--appclasspath", "target/classes", "Gamelet" });
            // Common keeps its instance in a private field. It is needed to swap the record store
            // and restart the MIDlet.
            Field instance = Class.forName("org.microemu.app.Common").getDeclaredField("instance");
            instance.setAccessible(true);
            common = instance.get(null);
        } else {
            if (fresh) {
                // Only a fresh start swaps in an empty in-memory store. Otherwise the last
                // MIDlet's records stay for the next start.
                MemoryRecordStoreManager store = new MemoryRecordStoreManager();
                store.init(MIDletBridge.getMicroEmulator());
                call(common, "setRecordStoreManager", store);
            }
            call(common, "initMIDlet", true);
        }
        until("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Gamelet"));
        midlet = MIDletBridge.getCurrentMIDlet();
        // Classes named by string are loaded through this loader, so their statics are the ones
        // the running MIDlet uses.
        loader = midlet.getClass().getClassLoader();
    }

    /** Starts on a fresh record store and goes through the sound prompt and the title to the menu. */
    static Phone atMenu() throws Exception {
        Phone phone = new Phone(true);
        phone.at("the sound prompt", 4);
        // Left soft answers the sound prompt with sound on.
        phone.press(LEFT_SOFT);
        phone.at("the title", 0);
        phone.press(FIRE);
        phone.menuReady();
        return phone;
    }

    /** Presses and releases a key on the canvas, as the phone hands it on, and waits for a frame to take it. */
    void press(int... keys) {
        Object canvas = get(midlet, "canvas");
        for (int key : keys) {
            call(canvas, "keyPressed", key);
            // The key is released only after the game loop has taken it, because heldKey returns
            // to NONE. Releasing sooner could lose the press.
            until("key " + key + " is taken", () -> (Integer) get("GameScreen", "heldKey") == NONE);
            call(canvas, "keyReleased", key);
            // Waits for the frame, so what the key changed is in place before the next key or
            // assertion.
            frame();
        }
    }

    /** Waits until a frame has ended, or the MIDlet has stopped. */
    void frame() {
        Object ticks = get("GameScreen", "idleTicks");
        // idleTicks changes once a frame. Checking stopped keeps a key that ends the MIDlet from
        // holding the wait for the full minute.
        until("a frame", () -> !get("GameScreen", "idleTicks").equals(ticks) || (Boolean) get("GameScreen", "stopped"));
    }

    /** Waits until the main menu's slider stands and takes keys. */
    void menuReady() {
        // Mode 2 is the main menu. Keys pressed before animTick reaches 5 are not taken.
        until("the menu", () -> mode() == 2 && (Integer) get("MenuScreen", "animTick") >= 5);
    }

    /** Presses a key in the main menu once it takes keys. */
    void menuKey(int key) {
        menuReady();
        press(key);
    }

    /** Chooses a main menu item: right to it, then fire. */
    void choose(int item) {
        // Only right is pressed, which reaches any item because the menu wraps.
        while (!get(board(), "menuIndex").equals(item)) {
            menuKey(RIGHT);
        }
        menuKey(FIRE);
    }

    /** Starts a round on the game with the decks and dealer given, both teams at level 2, and puts these cards in the hands from seat 0. */
    Object deal(int decks, int dealer, int[]... cards) {
        Object game = game();
        set(board(), "difficulty", decks);
        set(game, "dealer", dealer);
        set(game, "levels", new int[] { 1, 1 });
        // startRound comes first, then the given cards overwrite the start of each hand and counts
        // cut the hand to them. Seats past the cards given keep what startRound left.
        call(game, "startRound");
        int[][] hands = (int[][]) get(game, "hands");
        for (int s = 0; s < cards.length; s++) {
            System.arraycopy(cards[s], 0, hands[s], 0, cards[s].length);
            ((int[]) get(game, "counts"))[s] = cards[s].length;
        }
        return get(game, "round");
    }

    /** The phone's screen as it was last painted. */
    static java.awt.image.BufferedImage screen() {
        try {
            Field context = Class.forName("org.microemu.app.Common").getDeclaredField("emulatorContext");
            context.setAccessible(true);
            org.microemu.EmulatorContext emulator = (org.microemu.EmulatorContext) context.get(common);
            // This works only on MicroEmulator's J2SE device, whose display image wraps a
            // BufferedImage.
            return (java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) emulator.getDisplayComponent().getDisplayImage()).getImage();
        } catch (Exception ex) {
            // Reflection failures become AssertionError so a test can call these without checked
            // exceptions.
            throw new AssertionError(ex);
        }
    }

    /** Waits for a mode, then for the frame that entered it to end. */
    void at(String what, int mode) {
        until(what, () -> mode() == mode);
        // The frame that entered the mode ends before any key is pressed.
        frame();
    }

    int mode() {
        return (Integer) get("MenuScreen", "mode");
    }

    Object board() {
        return get(get(midlet, "canvas"), "board");
    }

    Object game() {
        return get(board(), "dialog");
    }

    /** A field of an object, or a static one of a class named by a string. */
    private Field field(Object target, String name) throws Exception {
        // Only fields declared on the object's own class are found, not inherited ones. call, by
        // contrast, searches superclasses.
        Field field = (target instanceof String ? loader.loadClass((String) target) : target.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    Object get(Object target, String name) {
        try {
            // A class name means a static field, so the receiver is null.
            return field(target, name).get(target instanceof String ? null : target);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof String ? null : target, value);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    /** Calls a method of an object, or a static one of a class named by a string. */
    Object call(Object target, String name, Object... args) {
        try {
            Class<?> type = target instanceof String ? loader.loadClass((String) target) : target.getClass();
            // Methods are matched by name and argument count only, searching up through
            // superclasses. The first match wins, and invoke unboxes the arguments.
            for (; type != null; type = type.getSuperclass()) {
                for (Method method : type.getDeclaredMethods()) {
                    if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                        method.setAccessible(true);
                        return method.invoke(target instanceof String ? null : target, args);
                    }
                }
            }
            throw new NoSuchMethodException(name);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    /** Polls a condition every 10 ms for up to a minute. */
    static void until(String what, BooleanSupplier condition) {
        // fail throws, so a condition that never holds ends the loop after 60 s.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }
}
