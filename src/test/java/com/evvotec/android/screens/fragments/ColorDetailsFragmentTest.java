/*
 * Robolectric tests that launch ColorDetailsActivity with a ColorPicker in its intent and check
 * how the details screen presents it and saves it to palettes. The first two tests cover the
 * screen itself: the background is the colour, text and icons are tinted black or white by
 * lightness, and rules decide which of the name, code and fandeck views and action buttons are
 * shown. The rest follow the favourites flow. Each must call openPaletteList before choosePalette,
 * because rows exist only once the favourites button has shown the list. Results are read back
 * from the list adapter's cursor and, independently of the UI, from the client SQLite database.
 */
package com.evvotec.android.screens.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvotec.android.R;
import com.evvotec.android.TestSupport;
import com.evvotec.android.database.client.ClientDBHelper;
import com.evvotec.android.screens.activities.ColorDetailsActivity;
import com.evvotec.android.screens.home.bean.ColorPicker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ColorDetailsFragmentTest {

    /**
     * JUnit applies this rule around every test method in the class.
     */
    @Rule
    public TestSupport support = new TestSupport();

    /**
     * Id 3041, fandeck 12, "Heritage" and "Strip 4" are fixed, so only name, code and hex value
     * vary; tests change any other field (fandeck_id, fandeck_name) on the returned object before
     * starting the activity.
     */
    static ColorPicker color(String name, String code, String value) {
        ColorPicker color = new ColorPicker();
        color.color_name = name;
        color.color_code = code;
        color.color_id = 3041;
        color.color_value = value;
        color.fandeck_id = 12;
        color.fandeck_name = "Heritage";
        color.strip_name = "Strip 4";
        return color;
    }

    static ColorPicker sandDune() {
        return color("Sand Dune", "SD-3041", "#E8D9B5");
    }

    /**
     * setup() drives the activity through create, start and resume, and the idle call lets work
     * posted during that finish before any view is read. The controller is returned rather than
     * the activity so the lifecycle test can pause and resume the same instance.
     */
    static ActivityController<ColorDetailsActivity> start(ColorPicker color, boolean showNames) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ColorDetailsActivity.class)
                .putExtra("COLOR_PICKER_EXTRA", color);
        // The extra is put only for false, so every call with true leaves it out and relies on the
        // activity's default for a missing extra, which the tests expect to show names.
        if (!showNames) {
            intent.putExtra("KEY_SHOW_COLOR_NAME_IN_DETAILS", false);
        }
        ActivityController<ColorDetailsActivity> controller = Robolectric.buildActivity(ColorDetailsActivity.class, intent).setup();
        TestSupport.idle();
        return controller;
    }

    /**
     * Only VISIBLE counts, so INVISIBLE and GONE both read as hidden; an id absent from the layout
     * throws a NullPointerException here.
     */
    private static boolean shown(ColorDetailsActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The favourites button toggles the list (a second click closes it, as a later test shows), so
     * this must be called only while the list is closed; it polls until paletteLayout is visible
     * instead of idling once.
     */
    private static void openPaletteList(ColorDetailsActivity activity) throws Exception {
        activity.findViewById(R.id.favoritesButton).performClick();
        TestSupport.idleUntil(() -> shown(activity, R.id.paletteLayout));
    }

    private static void choosePalette(ColorDetailsActivity activity, int position) {
        ListView list = activity.findViewById(R.id.paletteListView);
        // No row view is passed; the item id is taken from the adapter so the click listener
        // receives the same position and id a real tap would.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        TestSupport.idle();
    }

    /**
     * Each adapter item is a Cursor row whose column 1 holds the listed name, and the create entry
     * is one of these rows, e.g. "Living room, Create new favourite" after one save.
     */
    private static String paletteNames(ColorDetailsActivity activity) {
        ListView list = activity.findViewById(R.id.paletteListView);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            names.append(i == 0 ? "" : ", ").append(row.getString(1));
        }
        return names.toString();
    }

    /**
     * Counts colour rows joined to the named palette through a new ClientDBHelper, giving 0 when
     * no palette has that name; the cursor is closed before returning.
     */
    private static int colorsIn(ColorDetailsActivity activity, String palette) {
        SQLiteDatabase db = new ClientDBHelper(activity).getReadableDatabase();
        // The palette name is bound as a query argument instead of being joined into the SQL text.
        Cursor cursor = db.rawQuery("SELECT color.color_name FROM color JOIN palette ON palette._id = color.palette_id"
                + " WHERE palette.name = ?", new String[] { palette });
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void showsTheColourWithReadableTexts() {
        ColorDetailsActivity light = start(sandDune(), true).get();
        // The parent of the actions bar is the screen view whose background carries the colour.
        View screen = (View) light.findViewById(R.id.colorActionsBar).getParent();
        assertEquals(Color.parseColor("#E8D9B5"), ((ColorDrawable) screen.getBackground()).getColor());
        assertEquals("Sand Dune", ((TextView) light.findViewById(R.id.colorNameTextView)).getText().toString());
        assertEquals("SD-3041", ((TextView) light.findViewById(R.id.colorCodeTextView)).getText().toString());
        assertEquals("Heritage", ((TextView) light.findViewById(R.id.fandeckNameTextView)).getText().toString());
        // Light Sand Dune (#E8D9B5) is expected to get black text and black-tinted icons; the dark
        // colour started below (#1F3448) gets white for both.
        assertEquals(Color.BLACK, ((TextView) light.findViewById(R.id.colorNameTextView)).getCurrentTextColor());
        assertEquals(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP),
                ((ImageView) light.findViewById(R.id.shareButton)).getColorFilter());

        ColorDetailsActivity dark = start(color("Harbour Blue", "HB-2210", "#1F3448"), true).get();
        assertEquals(Color.WHITE, ((TextView) dark.findViewById(R.id.colorCodeTextView)).getCurrentTextColor());
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP),
                ((ImageView) dark.findViewById(R.id.favoritesButton)).getColorFilter());
    }

    @Test
    public void nameCodeAndFandeckFollowTheVisibilityRules() {
        ColorDetailsActivity hidden = start(sandDune(), false).get();
        assertEquals(View.GONE, hidden.findViewById(R.id.colorNameTextView).getVisibility());
        assertEquals(View.GONE, hidden.findViewById(R.id.fandeckNameTextView).getVisibility());
        assertEquals(View.GONE, hidden.findViewById(R.id.colorInfoLayout).getVisibility());

        // When name and code are equal, only the name stays visible and the code view is gone.
        ColorDetailsActivity sameCode = start(color("3041", "3041", "#E8D9B5"), true).get();
        assertTrue(shown(sameCode, R.id.colorNameTextView));
        assertEquals(View.GONE, sameCode.findViewById(R.id.colorCodeTextView).getVisibility());

        // An empty name with a null code hides the whole info layout, and an empty fandeck name
        // hides the fandeck view, so empty and null both count as missing.
        ColorPicker unnamed = color("", null, "#E8D9B5");
        unnamed.fandeck_name = "";
        ColorDetailsActivity empty = start(unnamed, true).get();
        assertEquals(View.GONE, empty.findViewById(R.id.colorInfoLayout).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.fandeckNameTextView).getVisibility());

        ColorPicker measured = sandDune();
        // Without a fandeck id both favourites and share buttons are gone, so this screen offers
        // no way to save the colour to a palette.
        measured.fandeck_id = null;
        ColorDetailsActivity virtual = start(measured, true).get();
        assertEquals(View.GONE, virtual.findViewById(R.id.favoritesButton).getVisibility());
        assertEquals(View.GONE, virtual.findViewById(R.id.shareButton).getVisibility());
    }

    @Test
    public void colourIsAddedToANewPalette() throws Exception {
        ColorDetailsActivity activity = start(sandDune(), true).get();
        openPaletteList(activity);
        // Before any palette is saved, the list holds only the create entry.
        assertEquals("Create new favourite", paletteNames(activity));

        // Row 0 is the create entry here, so choosing it opens the name panel instead of saving.
        choosePalette(activity, 0);
        assertTrue(shown(activity, R.id.createPaletteLayout));
        EditText name = activity.findViewById(R.id.paletteNameEditText);
        name.setText("Living room");
        // Done saves a palette with this name holding the colour, shows the success toast and
        // closes both panels.
        activity.findViewById(R.id.doneNewPaletteButton).performClick();

        assertEquals(1, colorsIn(activity, "Living room"));
        assertEquals(activity.getString(R.string.alert_added_color_sucessfully), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.createPaletteLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.paletteLayout).getVisibility());

        // The new palette is listed next time, and the keyboard's Done creates one too.
        openPaletteList(activity);
        // Saved palettes are listed ahead of the create entry, which has moved to position 1.
        assertEquals("Living room, Create new favourite", paletteNames(activity));
        choosePalette(activity, 1);
        // The EditText found earlier is reused; the test expects the create panel to keep the same
        // view between openings.
        name.setText("Hall");
        // A full Enter press, down then up, on the name field is expected to create the palette
        // just as the Done button does.
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(1, colorsIn(activity, "Hall"));
        assertEquals(View.GONE, activity.findViewById(R.id.createPaletteLayout).getVisibility());
    }

    @Test
    public void colourAlreadyInThePaletteIsNotAddedAgain() throws Exception {
        ColorDetailsActivity activity = start(sandDune(), true).get();
        openPaletteList(activity);
        choosePalette(activity, 0);
        ((EditText) activity.findViewById(R.id.paletteNameEditText)).setText("Kitchen");
        activity.findViewById(R.id.doneNewPaletteButton).performClick();

        openPaletteList(activity);
        // "Kitchen" is now row 0 and already holds the colour, so it shows the "already added"
        // toast, keeps the count at 1 and leaves the list open.
        choosePalette(activity, 0);
        assertEquals(activity.getString(R.string.alert_color_added_already), ShadowToast.getTextOfLatestToast());
        assertEquals(1, colorsIn(activity, "Kitchen"));
        assertTrue(shown(activity, R.id.paletteLayout));

        // Favourites again closes the open list.
        activity.findViewById(R.id.favoritesButton).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.paletteLayout).getVisibility());
    }

    @Test
    public void blankNameKeepsThePanelOpenAndCancelClosesIt() throws Exception {
        ColorDetailsActivity activity = start(sandDune(), true).get();
        openPaletteList(activity);
        choosePalette(activity, 0);
        ((EditText) activity.findViewById(R.id.paletteNameEditText)).setText("   ");
        activity.findViewById(R.id.doneNewPaletteButton).performClick();
        assertTrue(shown(activity, R.id.createPaletteLayout));

        activity.findViewById(R.id.cancelNewPaletteButton).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.createPaletteLayout).getVisibility());
        // After Cancel the palette table is empty, which also shows that the blank Done created no
        // palette.
        assertEquals(0, new ClientDBHelper(activity).getReadableDatabase().rawQuery("SELECT * FROM palette", null).getCount());
    }

    @Test
    public void openListIsShownAgainAfterAPauseOnlyIfItWasOpen() throws Exception {
        ActivityController<ColorDetailsActivity> controller = start(sandDune(), true);
        ColorDetailsActivity activity = controller.get();
        openPaletteList(activity);
        // A full pause, stop, start and resume with the list open must show it again.
        controller.pause().stop().start().resume();
        TestSupport.idleUntil(() -> shown(activity, R.id.paletteLayout));

        activity.findViewById(R.id.favoritesButton).performClick();
        controller.pause().stop().start().resume();
        // Absence can't be awaited with idleUntil, so a fixed 200 ms wait plus an idle gives any
        // late re-show a chance to happen before asserting the list stays gone.
        Thread.sleep(200);
        TestSupport.idle();
        assertEquals(View.GONE, activity.findViewById(R.id.paletteLayout).getVisibility());
    }
}
