/*
 * Robolectric tests for the Android-facing pieces of app.net: ParcelData sent through a Parcel,
 * the transition runnable's callbacks and epicenter, and click listeners and callbacks tied to a
 * shown AlertDialog. Before each test, setUp builds a resumed Activity and shows a dialog, so
 * every test that dismisses or keeps the dialog starts from the same visible state. The helper
 * callbacks (fragments, listener, confirm callback) all append to the shared told list. Each test
 * then compares that list with the calls and order it expects.
 */
package app.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import arm.Stream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KitAndroidTest {
    private Activity activity;
    private AlertDialog dialog;
    /**
     * Each test's call log; JUnit makes a new instance per test, so it starts empty every time.
     */
    private final List<String> told = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() drives the activity through create, start and resume, so views and dialogs can
        // attach to its window.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        dialog = new AlertDialog.Builder(activity).create();
        // Shown here so each test can check whether a listener dismissed it; isShowing starts out
        // true.
        dialog.show();
    }

    /**
     * Writes data, rewinds the parcel and reads a copy through the CREATOR, then recycles the
     * parcel once the copy exists.
     */
    private static ParcelData roundTrip(ParcelData data) {
        Parcel parcel = Parcel.obtain();
        data.writeToParcel(parcel, 0);
        // Without rewinding to 0 the CREATOR would start reading past the bytes just written.
        parcel.setDataPosition(0);
        // The CREATOR's result is typed as Stream, so it is cast back to ParcelData on return.
        Stream back = ParcelData.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return (ParcelData) back;
    }

    // ParcelData through a Parcel and its CREATOR, filled and empty.
    @Test
    public void parcelDataRoundTrips() {
        ParcelData data = new ParcelData();
        data.entries = new Entry[] {new Entry(), new Entry()};
        data.ids = new int[] {4, 7};
        data.tags = new Message[] {new Message()};
        data.sequenceNumber = 9;
        data.count = 2;
        ParcelData back = roundTrip(data);
        assertEquals(2, back.entries.length);
        assertArrayEquals(new int[] {4, 7}, back.ids);
        assertEquals(1, back.tags.length);
        assertEquals(9, back.sequenceNumber);
        assertEquals(2, back.count);

        // A fresh ParcelData keeps its arrays null across the parcel, and its sequenceNumber comes
        // back as -1.
        ParcelData empty = roundTrip(new ParcelData());
        assertNull(empty.entries);
        assertNull(empty.ids);
        assertNull(empty.tags);
        assertEquals(-1, empty.sequenceNumber);
        // newArray only sizes the array: 3 in gives length 3.
        assertEquals(3, ParcelData.CREATOR.newArray(3).length);
    }

    /**
     * A fragment whose shared-element callbacks log its name with start or end, so the order of
     * calls can be checked.
     */
    private Fragment fragment(String name) {
        return new Fragment() {
            @Override
            public void onSharedElementStart(Transition t) {
                told.add(name + " start");
            }

            @Override
            public void onSharedElementEnd(Transition t) {
                told.add(name + " end");
            }
        };
    }

    // The entered fragment hears the end; the epicenter becomes the shared element's bounds.
    @Test
    public void transitionRunnableEndsTransitionAndSetsEpicenter() {
        View shared = new View(activity);
        FrameLayout root = new FrameLayout(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(100, 50);
        params.leftMargin = 10;
        params.topMargin = 20;
        root.addView(shared, params);
        activity.setContentView(root);
        // Idling the main looper runs the pending layout pass, so shared has its bounds before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        // The epicenter is in screen coordinates. With the root at (x, y), the 100x50 view with
        // margins 10 and 20 spans x+10 to x+110 and y+20 to y+70.
        root.getLocationOnScreen(at);
        Rect epicenter = new Rect();
        new TransitionRunnable(fragment("in"), fragment("out"), false, new Transition(), shared,
                new CallbackHolder(), epicenter).run();
        assertEquals(new Rect(at[0] + 10, at[1] + 20, at[0] + 110, at[1] + 70), epicenter);

        // This second run passes true, with no shared view and no holder. After both runs the log
        // holds exactly one end per fragment and no start.
        new TransitionRunnable(fragment("in"), fragment("out"), true, new Transition(), null,
                null, epicenter).run();
        assertEquals(List.of("in end", "out end"), told);
    }

    /**
     * A listener that logs the confirmed card or the cancel into told.
     */
    private Listener listener() {
        return new Listener() {
            @Override
            public void onConfirm(String card) {
                told.add("confirm " + card);
            }

            @Override
            public void onCancel() {
                told.add("cancel");
            }
        };
    }

    // The input dialog's buttons reach DialogHandler; an empty entry keeps the dialog up.
    @Test
    public void cardKeyInputButtonsReachHandler() {
        EditText input = new EditText(activity);
        DialogHandler handler = new DialogHandler();
        // With the input still empty, the confirm click logs nothing and leaves the dialog
        // showing.
        new ConfirmClickListener(handler, input, listener(), dialog).onClick(input);
        assertTrue(dialog.isShowing());
        // Surrounding spaces are trimmed before the listener hears the card, so " abc " arrives as
        // "abc".
        input.setText(" abc ");
        new ConfirmClickListener(handler, input, listener(), dialog).onClick(input);
        assertFalse(dialog.isShowing());
        // Cancel comes after the dialog is already dismissed and still reaches onCancel.
        new CancelClickListener(handler, input, listener(), dialog).onClick(input);
        assertEquals(List.of("confirm abc", "cancel"), told);
    }

    // The popup's video button closes it and opens the item's video.
    @Test
    public void dialogClickDismissesAndOpensVideo() {
        ItemData item = new ItemData();
        // The video string becomes the data of an ACTION_VIEW intent.
        item.video = "http://example.com/v.mp4";
        View view = new View(activity);
        new DialogClickListener(item, view, dialog).onClick(view);
        assertFalse(dialog.isShowing());
        // Robolectric records started activities instead of launching them; this pulls the one the
        // click started.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(item.video, started.getDataString());
    }

    // A registration answer without a token is refused; the popup stays up.
    @Test
    public void registrationWithoutTokenIsRefused() {
        ConfirmCallback adapter = new ConfirmCallback() {
            @Override
            public void onConfirmed(CardToken token) {
                told.add("confirmed");
            }

            @Override
            public void onRefused(String msg) {
                told.add("refused " + msg);
            }
        };
        CardTokenResponse refused = new CardTokenResponse();
        refused.setMsg("no");
        EventListener result = new DialogResultCallback(new PopupManager(), adapter, null, dialog);
        // The first answer carries a message but no data.
        result.onResultReceived(refused);
        // With a token added and the same message, the answer is still refused with "no", and
        // neither answer dismisses the dialog.
        refused.setData(new CardToken());
        result.onResultReceived(refused);
        assertTrue(dialog.isShowing());
        assertEquals(List.of("refused no", "refused no"), told);
    }
}
