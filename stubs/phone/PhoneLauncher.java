/*
 * Stand-in for the phone: starts Dcode's MainActivity under Robolectric, the Android host here,
 * with the Termux stand-in installed, prints the texts of its visible views and, where
 * Robolectric's native graphics work, saves a screenshot to target/dcode-start.png.
 * Run it with: mvn -B -q test-compile exec:java
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvinex.dcode.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import termux.TermuxStandIn;

public final class PhoneLauncher {
    private PhoneLauncher() {}

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Phone.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static final class Phone {
        @Test
        public void start() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            try (TermuxStandIn termux = TermuxStandIn.install(app, new File("target/termux/files"))) {
                MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                View root = activity.getWindow().getDecorView();
                print(root);
                try {
                    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()),
                            Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
                    root.draw(new Canvas(bitmap));
                    try (FileOutputStream out = new FileOutputStream("target/dcode-start.png")) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    System.out.println("Screenshot: target/dcode-start.png");
                } catch (Throwable e) {
                    System.out.println("No screenshot: " + e);
                }
            }
        }

        private static void print(View view) {
            if (!view.isShown()) return;
            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                if (text.length() > 0) System.out.println("[" + view.getClass().getSimpleName() + "] " + text);
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
            }
        }
    }
}
