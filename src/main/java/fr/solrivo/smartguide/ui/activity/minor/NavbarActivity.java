/*
 * Hosts a fragment whose class name is the action of the ViewControllerDescription received in the
 * intent, below a toolbar with a back arrow and a title. The fragment gets session index 0 and the
 * description as arguments. The title is the POI title read from session 0 at the description's
 * "poiIdx" entry. setToolbarBackground and unsetToolbarBackground fade the toolbar background and
 * title in or out over 200 ms.
 */
package fr.solrivo.smartguide.ui.activity.minor;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.application.AppSession;
import fr.solrivo.smartguide.application.MainApp;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;

/**
 * Navbar activity displaying the fragment named by the action of the ViewControllerDescription passed in the intent.
 *
 */
public class NavbarActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_navbar);

        // This empty description is kept only when the intent has no extras. If extras exist
        // without "extra_view_controller", it becomes null and the whole block below is skipped.
        ViewControllerDescription viewControllerDescription = new ViewControllerDescription();

        //on recupere les poi et autres infos
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            viewControllerDescription = (ViewControllerDescription) extra.getSerializable("extra_view_controller");
        }

        if (viewControllerDescription != null) {
            //launch the fragment by class name to display fragment passed in parameter
            Fragment fragment = getFragment(viewControllerDescription.action);
            if (fragment != null) {
                Bundle arguments = new Bundle();
                // The session index is fixed at 0 rather than read from the intent.
                arguments.putInt("extra_app_session_idx", 0);
                arguments.putSerializable("extra_view_controller", viewControllerDescription);
                fragment.setArguments(arguments);
                getSupportFragmentManager().beginTransaction().replace(R.id.activity_navbar_layout_container, fragment).commit();
            }
            // The "poiIdx" entry is unboxed to int, so it must be present and an Integer. The
            // title is still set when no fragment could be created.
            int poiIdx = (int) viewControllerDescription.getDescription("poiIdx");
            AppSession appSession = MainApp.getSession(0);
            if (appSession != null) {
                String title = appSession.appContent.getPOI(poiIdx).title;
                ((TextView) findViewById(R.id.partial_navbar_title)).setText(title);
            }
        }

        // Backbutton
        ((ImageView) findViewById(R.id.partial_navbar_back_imageview)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Shows the title and fades in the toolbar background.
     *
     * @param color Requested Color.
     */
    public void setToolbarBackground(int color) {
        ((TextView) findViewById(R.id.partial_navbar_title)).setVisibility(View.VISIBLE);
        ConstraintLayout toolbar = findViewById(R.id.activity_navbar_toolbar);
        Animation anim = new AlphaAnimation(0.00f, 1.00f);
        anim.setDuration(200);

        // Elevation is only applied above LOLLIPOP, that is from API 22.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
            toolbar.setElevation(5f);

        toolbar.startAnimation(anim);
        // The new color is set as the fade-in starts, so it appears while alpha rises from 0 to 1.
        toolbar.setBackgroundColor(color);
    }

    public void unsetToolbarBackground(int color) {
        final ConstraintLayout toolbar = findViewById(R.id.activity_navbar_toolbar);
        ImageView back = findViewById(R.id.partial_navbar_back_imageview);
        // The color change and hiding the title wait for onAnimationEnd, so the toolbar keeps its
        // old look while it fades out.
        Animation anim = new AlphaAnimation(1.00f, 0.00f);
        anim.setDuration(200);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
            toolbar.setElevation(5f);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                toolbar.setBackgroundColor(color);
                ((TextView) findViewById(R.id.partial_navbar_title)).setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        toolbar.startAnimation(anim);
    }

    /**
     * Instantiates a fragment by class name
     *
     * @param classe
     * @return the Fragment object, or null if it could not be created
     */
    private Fragment getFragment(String classe) {
        Fragment fragment = null;
        try {
            // The class must be loadable and have an accessible no-argument constructor. If
            // loading or instantiation fails, the stack trace is printed and null is returned, and
            // onCreate then adds no fragment.
            Class fragmentClass = Class.forName(classe);
            fragment = (Fragment) fragmentClass.newInstance();
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        return fragment;
    }
}
