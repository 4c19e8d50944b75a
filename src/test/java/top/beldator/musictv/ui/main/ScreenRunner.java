package top.beldator.musictv.ui.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import top.beldator.musictv.settings.BackendMode;
import top.beldator.musictv.settings.BackendPreferences;
import top.beldator.musictv.settings.LxServerPreferences;
import top.beldator.musictv.testing.StubServers;

/**
 * Starts the app in its host: launches MainActivity under Robolectric with MusicService bound, as
 * Android would. Optional: -Dserver=URL -Duser= -Dpassword= connect it to an LXserver (-Dmode=direct
 * chooses the direct-source mode instead), -Dtab=tabSettings opens that tab (an R.id name),
 * -Dopen=btnImportPlaylist clicks that view and shows the screen it starts, and -Dinput=text types
 * into the screen's first text field and submits it (-Dsubmit=btnImportResolve: with that button).
 * Prints the visible text and saves a PNG of the window. Run it with the README's start command;
 * the suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class ScreenRunner {

    @Test
    public void showScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        if (!System.getProperty("server", "").isEmpty()) {
            LxServerPreferences.saveConfig(app, System.getProperty("server"),
                    System.getProperty("user", ""), System.getProperty("password", ""), "");
            BackendPreferences.setMode(app, BackendMode.LXSERVER);
        } else if ("direct".equals(System.getProperty("mode"))) {
            BackendPreferences.setMode(app, BackendMode.DIRECT_SOURCE);
        }
        StubServers.musicService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String tab = System.getProperty("tab", "");
        if (!tab.isEmpty()) {
            activity.findViewById(id(activity, tab)).performClick();
        }
        settle();
        Activity shown = activity;
        String open = System.getProperty("open", "");
        if (!open.isEmpty()) {
            activity.findViewById(id(activity, open)).performClick();
            Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                shown = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                        .asSubclass(Activity.class), started).setup().get();
            }
            settle();
        }
        EditText field = StubServers.firstEditText(shown.findViewById(android.R.id.content));
        if (field != null && !System.getProperty("input", "").isEmpty()) {
            field.setText(System.getProperty("input"));
            String submit = System.getProperty("submit", "");
            if (submit.isEmpty()) {
                field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            } else {
                shown.findViewById(id(shown, submit)).performClick();
            }
            settle();
        }
        View root = shown.getWindow().getDecorView();
        printText(root, "");

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("screen.png", "target/screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: " + png);
    }

    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    /** Lets the main looper run, and answers from the stand-ins arrive, for about two seconds. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }

    private static void printText(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printText(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
