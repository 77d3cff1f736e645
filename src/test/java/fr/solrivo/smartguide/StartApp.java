package fr.solrivo.smartguide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;

import fr.solrivo.smartguide.ui.activity.SplashActivity;
import fr.solrivo.smartguide.ui.activity.base.BaseActivity;
import fr.solrivo.smartguide.utils.packages.manager.SMAPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app the way Android does, under Robolectric: the launcher activity on the shipped
 * content, the splash's 5 seconds, then the screen that follows. Prints the activity, the visible
 * fragments and the texts on screen, and draws the screen into target/screenshots/start.png.
 * Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /**
     * A new process: the session index that the activities share is back to the main session's, and
     * the package manager is made anew.
     */
    public static void newProcess() {
        try {
            Field sessionIdx = BaseActivity.class.getDeclaredField("appSessionIdx");
            sessionIdx.setAccessible(true);
            sessionIdx.setInt(null, 0);
            Field packageManager = SMAPackageManager.class.getDeclaredField("instance");
            packageManager.setAccessible(true);
            packageManager.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The lifecycle of the screen that the last start opened. */
    public static ActivityController<? extends Activity> controller;

    /**
     * Launches the splash, lets its timer run and opens the screen it starts.
     */
    public static Activity start() {
        newProcess();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent next = shadowOf(splash).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> nextClass = (Class<? extends Activity>) loadClass(next.getComponent().getClassName());
        controller = Robolectric.buildActivity(nextClass, next).setup().visible();
        Activity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    /**
     * Lets the main looper run for the given time.
     */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The system's answer to the activity's last permission request, as the visitor gives it in
     * the permission dialog.
     */
    public static void answerPermissions(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        if (allow)
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        else
            java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        try {
            java.lang.reflect.Method dispatch = Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
            dispatch.setAccessible(true);
            dispatch.invoke(activity, request.requestCode, answer);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Taps a tab of the main screen and returns its page of the given class.
     */
    public static <T extends Fragment> T openTab(FragmentActivity activity, int tab, Class<T> pageClass) {
        ((TabLayout) activity.findViewById(R.id.tab)).getTabAt(tab).select();
        idle(1000);
        for (Fragment page : current(activity).getChildFragmentManager().getFragments())
            if (pageClass.isInstance(page))
                return pageClass.cast(page);
        return null;
    }

    /**
     * The screen shown in the main activity's navigation host.
     */
    public static Fragment current(FragmentActivity activity) {
        return activity.getSupportFragmentManager().getPrimaryNavigationFragment().getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private static Class<?> loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static List<String> visibleFragments(FragmentManager manager) {
        List<String> names = new ArrayList<>();
        for (Fragment fragment : manager.getFragments()) {
            if (fragment.isVisible()) {
                names.add(fragment.getClass().getSimpleName());
                names.addAll(visibleFragments(fragment.getChildFragmentManager()));
            }
        }
        return names;
    }

    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown())
            return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    @Test
    public void start_theApp() throws Exception {
        Activity activity = start();
        View root = activity.getWindow().getDecorView().getRootView();
        System.out.println("Activity: " + activity.getClass().getName());
        if (activity instanceof FragmentActivity)
            System.out.println("Fragments: " + visibleFragments(((FragmentActivity) activity).getSupportFragmentManager()));
        System.out.println("Texts on screen: " + texts(root));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
