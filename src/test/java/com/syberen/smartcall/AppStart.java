package com.syberen.smartcall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.SmartXServer;

/**
 * The start command (README): runs the app under Robolectric from the manifest's launcher activity,
 * with the stand-in server on a loopback port, and prints what each screen shows. The optional
 * property start.actions plays a user: steps separated by ';' -- click:ID, tap:TEXT (the view showing
 * that text), type:ID=TEXT, menu:ID, back, wait -- on the dialog in front if one shows, where {code:LOGIN} and {activation:LOGIN} in a text stand for the codes the
 * stand-in server issued (it prints them too).
 */
public class AppStart extends AppTest {

    private ActivityController<? extends Activity> current;
    private int toasts = 0;

    @Test
    public void start() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        show(launcher);
        String actions = System.getProperty("start.actions", "");
        for (String step : actions.split(";")) {
            if (!step.trim().isEmpty()) {
                act(step.trim());
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void show(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        current = Robolectric.buildActivity(type, intent).setup();
        settle();
    }

    private void act(String step) throws Exception {
        System.out.println("> " + step);
        Activity activity = current.get();
        String[] parts = step.split(":", 2);
        switch (parts[0]) {
            case "click":
                front().findViewById(id(parts[1])).performClick();
                break;
            case "tap":
                withText(front(), parts[1]).performClick();
                break;
            case "type":
                String[] field = parts[1].split("=", 2);
                ((TextView) front().findViewById(id(field[0]))).setText(expand(field[1]));
                break;
            case "menu":
                shadowOf(activity).clickMenuItem(id(parts[1]));
                break;
            case "back":
                activity.onBackPressed();
                break;
            case "wait":
                waitFor(() -> false, 1500);
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
        settle();
    }

    /** Lets replies arrive, follows a screen the app opened, and prints the screen in front. */
    private void settle() throws Exception {
        waitFor(() -> false, 300);
        Intent next = nextStarted();
        if (next != null && next.getComponent() != null) {
            show(next);
            return;
        }
        System.out.println("== " + current.get().getClass().getSimpleName() + (current.get().isFinishing() ? " (finished)" : ""));
        print(current.get().getWindow().getDecorView(), current.get().getResources());
        if (dialog() != null) {
            System.out.println("-- dialog");
            print(dialog().getWindow().getDecorView(), current.get().getResources());
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("-- toast \"" + toast + "\"");
        }
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The window the user sees in front: the dialog if one shows, else the screen. */
    private View front() {
        return dialog() != null ? dialog().getWindow().getDecorView() : current.get().getWindow().getDecorView();
    }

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
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && (view.getId() != View.NO_ID || ((TextView) view).length() > 0)) {
            TextView text = (TextView) view;
            String value = text.getText().length() > 0 || !(view instanceof EditText) ? text.getText().toString()
                    : "[" + text.getHint() + "]";
            System.out.println("   " + name(view, resources) + "  " + view.getClass().getSimpleName() + "  \"" + value + "\"");
        } else if (view.getId() != View.NO_ID && !(view instanceof ViewGroup)) {
            System.out.println("   " + name(view, resources) + "  " + view.getClass().getSimpleName());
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
            return view.getId() == View.NO_ID ? "-" : resources.getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return "#" + view.getId();
        }
    }

    private int id(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
    }

    private static String expand(String text) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\{(code|activation):([^}]*)}").matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String value = m.group(1).equals("code") ? SmartXServer.lastCode(m.group(2)) : SmartXServer.lastActivationCode(m.group(2));
            m.appendReplacement(out, String.valueOf(value));
        }
        return m.appendTail(out).toString();
    }
}
