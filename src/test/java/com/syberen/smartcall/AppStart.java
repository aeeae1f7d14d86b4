/*
 * Runs the app from its launcher activity and keeps a stack of Robolectric activity controllers
 * that mirrors the task. show starts a screen and either keeps the screen it covers in below or
 * destroys it. close pops back to the screen underneath and passes on the result. Each step from
 * start.actions goes through act, which finds a view in the front window (the dialog first),
 * presses or types into it, then calls settle. settle runs the looper, follows any screen the app
 * started or finished, and prints the visible views and any new toast. requests holds one entry
 * for each live screen until close removes it.
 */
package com.syberen.smartcall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import standin.SmartXServer;

/**
 * The start command (README): runs the app under Robolectric from the manifest's launcher activity,
 * with the stand-in server on a loopback port, and prints what each screen shows. The optional
 * property start.actions plays a user: steps separated by ';' -- click:ID, tap:TEXT (a finger on the view
 * showing that text: a list's row, or the nearest clickable view holding it), type:ID=TEXT, menu:ID, back, wait -- on the dialog in front if one shows, where {code:LOGIN} and {activation:LOGIN} in a text stand for the codes the
 * stand-in server issued (it prints them too); a step whose view or text is not shown says so and the
 * run goes on. As on a phone, a disabled view can't be pressed, a
 * click on a text with a link follows the link, and a screen that finishes gives way to the one
 * below it, which gets its result if it asked for one.
 */
public class AppStart extends AppTest {

    /**
     * The controller of the screen in front; show and close replace it, and every other method
     * reads it.
     */
    private ActivityController<? extends Activity> current;
    /** The screens under the one in front, the nearest first. */
    private final Deque<ActivityController<? extends Activity>> below = new ArrayDeque<>();
    /** How each screen was started: its intent and request code (-1 when it gives no result). */
    private final Map<Activity, ShadowActivity.IntentForResult> requests = new HashMap<>();
    /**
     * The number of toasts already printed: settle prints the latest toast only when
     * ShadowToast.shownToastCount has grown past this, e.g. a count of 2 against 1 prints it and
     * stores 2.
     */
    private int toasts = 0;

    @Test
    public void start() throws Exception {
        // The launcher intent names its activity explicitly, and request code -1 means close never
        // passes a result back for it.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        show(new ShadowActivity.IntentForResult(launcher, -1));
        // An empty or missing property yields one blank step, which is skipped; steps are trimmed,
        // so "click:a ; back" runs two steps.
        String actions = System.getProperty("start.actions", "");
        for (String step : actions.split(";")) {
            if (!step.trim().isEmpty()) {
                act(step.trim());
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void show(ShadowActivity.IntentForResult request) throws Exception {
        Intent intent = request.intent;
        // The class is loaded from the intent's explicit component; settle passes only intents
        // that have one.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> previous = current;
        // The order follows the platform's lifecycle: the covered screen pauses before the new one
        // is created and resumed, and it stops only after that.
        if (previous != null) {
            previous.pause();
        }
        current = Robolectric.buildActivity(type, intent).setup();
        // Keyed by the activity instance, so close can find the request code and intent of the
        // screen that finished.
        requests.put(current.get(), request);
        if (previous != null) {
            previous.stop();
            // A screen that called finish while starting the next one is destroyed rather than
            // kept, so back never returns to it.
            if (previous.get().isFinishing()) {
                previous.destroy();
            } else {
                below.push(previous);
            }
        }
        // With FLAG_ACTIVITY_CLEAR_TASK every screen below, including the one just pushed, is
        // destroyed, leaving the new screen alone in the task.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            below.forEach(ActivityController::destroy);
            below.clear();
        }
        // settle may call show or close again when the new screen at once starts or finishes
        // another, so a chain of screens is followed to its end before anything is printed.
        settle();
    }

    /** Closes the finished screen in front and brings back the one below, with the result it asked for. */
    private void close() throws Exception {
        // Kept so that its result code and result intent can still be read after it is destroyed.
        Activity finished = current.get();
        current.pause().stop().destroy();
        // settle calls close only when below is not empty, so pop always finds a screen.
        current = below.pop();
        // A result is delivered between restart and resume, as the platform delivers
        // onActivityResult before onResume.
        current.restart();
        ShadowActivity.IntentForResult request = requests.remove(finished);
        // Request code -1 comes from a plain start and gets nothing; zero or more gets the
        // finished screen's result code and intent.
        if (request.requestCode >= 0) {
            // The shadow matches the request to the intent the caller started, which is the intent
            // kept in requests.
            shadowOf(current.get()).receiveResult(request.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        }
        current.resume();
        settle();
    }

    /**
     * A step is split at its first ':' only, so "tap:Time: 10:00" taps the text "Time: 10:00";
     * "back" and "wait" have only the verb.
     */
    private void act(String step) throws Exception {
        System.out.println("> " + step);
        // Captured before the step; menu and back act on this screen even while a dialog is in
        // front.
        Activity activity = current.get();
        String[] parts = step.split(":", 2);
        switch (parts[0]) {
            case "click":
                press(shown(front().findViewById(id(parts[1])), parts[1]));
                break;
            case "tap":
                press(shown(withText(front(), parts[1]), parts[1]));
                break;
            case "type":
                // Split at the first '=', so the typed text may itself contain '='; the text is
                // expanded for {code:…} and {activation:…}.
                String[] field = parts[1].split("=", 2);
                View input = shown(front().findViewById(id(field[0])), field[0]);
                // A missing or hidden field makes the step do nothing; the cast expects the field
                // to be a TextView such as an EditText.
                if (input != null) {
                    ((TextView) input).setText(expand(field[1]));
                }
                break;
            case "menu":
                shadowOf(activity).clickMenuItem(id(parts[1]));
                break;
            case "back":
                // This goes to the activity, not to a dialog that may be showing.
                activity.onBackPressed();
                break;
            case "wait":
                // With a condition that never holds, this runs the looper for the whole 1.5 s, so
                // replies from other threads can arrive.
                waitFor(() -> false, 1500);
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
        // Every step ends here, even one that did nothing, so the front screen is printed after
        // each step.
        settle();
    }

    /** The view if the window in front shows it, else null after saying so. */
    private static View shown(View view, String what) {
        // isShown holds only when the view and all its ancestors are visible and attached.
        if (view == null || !view.isShown()) {
            System.out.println("   " + what + " is not on the window in front: nothing done");
            return null;
        }
        return view;
    }

    /**
     * Presses a view as a finger would: the nearest clickable view holding it, or the list's item
     * click for a row; not when that is disabled; on a link, the link too.
     */
    private void press(View view) {
        if (view == null) {
            return;
        }
        View target = view;
        // Climbs from the view until it reaches a clickable ancestor or a direct child of an
        // AdapterView (a row). If it reaches the root, whose parent is not a View, it falls back
        // to the view itself. Example: a TextView in a plain layout inside a clickable FrameLayout
        // presses the FrameLayout.
        while (!target.isClickable() && !(target.getParent() instanceof AdapterView)) {
            if (!(target.getParent() instanceof View)) {
                target = view;
                break;
            }
            target = (View) target.getParent();
        }
        // Only the target's enabled state counts, not that of the inner view that holds the text.
        if (!target.isEnabled()) {
            System.out.println("   " + name(target, target.getResources()) + " is disabled: nothing pressed");
            return;
        }
        // A row that is not itself clickable goes through the list's item click, with its position
        // and id, as a touch would; a clickable view gets performClick.
        if (!target.isClickable() && target.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) target.getParent();
            int position = list.getPositionForView(target);
            list.performItemClick(target, position, list.getItemIdAtPosition(position));
        } else {
            target.performClick();
        }
        // After the press, a text with ClickableSpans also runs the first span's onClick; further
        // links in the same text are never followed.
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
            Spanned text = (Spanned) ((TextView) view).getText();
            ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
            if (links.length > 0) {
                links[0].onClick(view);
            }
        }
    }

    /** Lets replies arrive, follows a screen the app opened or closed, and prints the screen in front. */
    private void settle() throws Exception {
        // Real time for replies posted from other threads to reach the main looper before the
        // screen is read.
        waitFor(() -> false, 300);
        // This consumes the next started intent; one without a component is dropped, and printing
        // goes on.
        ShadowActivity.IntentForResult next = shadowOf(current.get()).getNextStartedActivityForResult();
        if (next != null && next.intent.getComponent() != null) {
            // show settles again and prints, so returning here avoids printing the screen that was
            // covered.
            show(next);
            return;
        }
        // A finished screen with nothing below it stays in front and is printed with "
        // (finished)".
        if (current.get().isFinishing() && !below.isEmpty()) {
            close();
            return;
        }
        // Frames are drawn as on a screen, so that scrolls (a pager's turn of the page) end.
        for (int frame = 0; frame < 40; frame++) {
            // Forty frames of 16 ms move the main looper's clock on by 640 ms, with the whole
            // window drawn before each frame.
            current.get().getWindow().getDecorView().draw(new Canvas());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        System.out.println("== " + current.get().getClass().getSimpleName() + (current.get().isFinishing() ? " (finished)" : ""));
        print(current.get().getWindow().getDecorView(), current.get().getResources());
        if (dialog() != null) {
            System.out.println("-- dialog");
            print(dialog().getWindow().getDecorView(), current.get().getResources());
        }
        // This is only the latest toast: two toasts in one step print just the last one, while the
        // count jumps by two.
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("-- toast \"" + toast + "\"");
        }
    }

    /**
     * Only the most recently created dialog is considered, and only while it is showing.
     */
    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The window the user sees in front: the dialog if one shows, else the screen. */
    private View front() {
        // The root that click, tap and type search for views.
        return dialog() != null ? dialog().getWindow().getDecorView() : current.get().getWindow().getDecorView();
    }

    /**
     * Depth-first search in child order for the first shown TextView whose whole text equals the
     * string, case included; contentEquals ignores spans, and partial matches do not count.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void print(View view, Resources resources) {
        // A view that is hidden, or has no visible rectangle (for example a pager page off
        // screen), is skipped together with its whole subtree, because the return comes before the
        // recursion.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // A TextView is printed when it has an id or some text; an empty EditText shows its hint
        // in brackets, followed by any error and a "(disabled)" mark.
        if (view instanceof TextView && (view.getId() != View.NO_ID || ((TextView) view).length() > 0)) {
            TextView text = (TextView) view;
            String value = text.getText().length() > 0 || !(view instanceof EditText) ? text.getText().toString()
                    : "[" + text.getHint() + "]";
            System.out.println("   " + name(view, resources) + "  " + view.getClass().getSimpleName() + "  \"" + value + "\""
                    + (text.getError() != null ? "  error \"" + text.getError() + "\"" : "") + (view.isEnabled() ? "" : "  (disabled)"));
        } else if (view.getId() != View.NO_ID && !(view instanceof ViewGroup)) {
            // Other views are printed only when they have an id and are not groups; groups
            // themselves are never printed, only their children.
            System.out.println("   " + name(view, resources) + "  " + view.getClass().getSimpleName() + (view.isEnabled() ? "" : "  (disabled)"));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), resources);
            }
        }
    }

    private static String name(View view, Resources resources) {
        try {
            // Gives the resource entry name of the id, "-" when there is no id, and "#" plus the
            // number for an id that is not a resource, such as one generated at run time.
            return view.getId() == View.NO_ID ? "-" : resources.getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return "#" + view.getId();
        }
    }

    private int id(String name) {
        // getIdentifier returns 0 when the app has no such id, and the lookup then falls back to
        // the framework's ids, so names used by platform views also work; it returns 0 if neither
        // has the name.
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
    }

    private static String expand(String text) {
        // Matches {code:LOGIN} or {activation:LOGIN}, where LOGIN runs up to the next '}'. Each
        // match is replaced by SmartXServer.lastCode or lastActivationCode for that login, and
        // String.valueOf turns a missing code into "null". E.g. "{code:+628123456789}" becomes the
        // last code issued to that number.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\{(code|activation):([^}]*)}").matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String value = m.group(1).equals("code") ? SmartXServer.lastCode(m.group(2)) : SmartXServer.lastActivationCode(m.group(2));
            m.appendReplacement(out, String.valueOf(value));
        }
        return m.appendTail(out).toString();
    }
}
