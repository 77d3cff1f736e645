package fr.solrivo.smartguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import fr.solrivo.smartguide.ui.activity.MainActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theSplashOpensTheMainScreenOfTheShippedContent() {
        Activity activity = StartApp.start();
        assertTrue(activity instanceof MainActivity);
        List<String> fragments = StartApp.visibleFragments(((MainActivity) activity).getSupportFragmentManager());
        assertTrue(fragments.toString(), fragments.contains("PagerTabFragment"));
        assertTrue(fragments.toString(), fragments.contains("ListPOIFragment"));
        List<String> texts = StartApp.texts(activity.getWindow().getDecorView());
        // the first tab lists the tours' POIs under their headers, and the bar shows its title
        assertTrue(texts.toString(), texts.contains("The weaving rooms"));
        assertTrue(texts.toString(), texts.contains("The loom hall"));
        assertEquals("Tour", texts.get(0));
        // the tabs lead to the GPS map and to the page that links the other screens
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("The valley", "Visit")));
    }
}
