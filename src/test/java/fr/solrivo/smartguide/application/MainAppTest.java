/*
 * Checks how MainApp builds AppSession objects from JSON: session 0 from the shipped assets at
 * start, and new sessions from given file names or from a folder and a storage type. Each test
 * reads MainApp's static session list. The tests without a session index use session 0. The others
 * call getNewSession with indexes 7, 8 and 9. The date test swaps the default locale and puts it
 * back in a finally block, so later tests in the same JVM keep the device locale.
 */
package fr.solrivo.smartguide.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainAppTest {

    @Test
    public void startLoadsTheShippedContentIntoSessionZero() {
        // No session is built in this test: it relies on the application object having loaded
        // session 0 by the time the test body runs.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApp);
        AppSession session = MainApp.getSession(0);
        assertNotNull(session);
        assertEquals("PagerTabActivity", session.appStructure.action);
        assertEquals("Musée des Tisserands", session.appDescription.title);
        // The counts match the shipped content: 8 POIs and 3 tours.
        assertEquals(8, session.appContent.pois.size());
        assertEquals(3, session.appContent.tours.size());
        POI poi = session.appContent.getPOI(1);
        assertEquals("The loom hall", poi.title);
        // the media role read as an index is resolved to its media
        assertSame(session.appContent.getMedia(1), poi.mainPhoto());
        // the style of the structure reaches the session
        assertEquals("#1565C0", session.BACKGROUND_NAVBAR);
        // the content, with its maps' calibration points and its beacons, serializes whole
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(new java.io.ByteArrayOutputStream())) {
            // The stream writes into memory only; an IOException such as NotSerializableException
            // from any object reachable from the content becomes an AssertionError, which fails
            // the test.
            out.writeObject(session.appContent);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void timestampsReadInEnglishWhateverTheDeviceLanguageAndAnUnknownOneFormatsToNull() {
        java.util.Locale device = java.util.Locale.getDefault();
        // Under a French default locale, a parser that follows the default locale would not know
        // the English day and month names, so this shows the parsing is pinned to English.
        java.util.Locale.setDefault(java.util.Locale.FRANCE);
        try {
            assertEquals("2026-12-18", fr.solrivo.smartguide.utils.CalendarUtils.getFormattedDateString("Fri, 18 Dec 2026 12:00:00 GMT", "yyyy-MM-dd"));
            // Unparseable input gives null rather than an exception.
            assertNull(fr.solrivo.smartguide.utils.CalendarUtils.getFormattedDateString("eleven o'clock", "yyyy-MM-dd"));
        } finally {
            java.util.Locale.setDefault(device);
        }
    }

    @Test
    public void wholeNumbersOfADescriptionStayInteger() {
        // assertEquals compares with equals, which also checks the boxed type, so a Long 1 or
        // Double 1.0 read from the JSON would fail here. The same holds inside a nested list: the
        // second item of global_tours must be Integer 1.
        ViewControllerDescription description = MainApp.getSession(0).appStructure.getViewControllerDescription(1);
        assertEquals(Integer.valueOf(1), description.getDescription("list_cell_type"));
        List<?> tours = (List<?>) description.getDescription("global_tours");
        assertEquals("The weaving rooms", tours.get(0));
        assertEquals(Integer.valueOf(1), tours.get(1));
    }

    @Test
    public void aMissingFileGivesANullPart() {
        Context context = RuntimeEnvironment.getApplication();
        // The six-argument overload takes explicit file names; neither exists in the assets, yet
        // the description part is still created.
        AppSession session = MainApp.getNewSession(7, "", 1, context, "missing_structure.json", "missing_content.json");
        assertNull(session.appStructure);
        assertNull(session.appContent);
        assertNotNull(session.appDescription);
        // with no structure the design keeps its defaults
        assertEquals("#FFFFFF", session.BACKGROUND_NAVBAR);
    }

    @Test
    public void storageTypesResolveToTheirRoots() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File folder = new File(context.getExternalFilesDir(null), "packages/p1");
        // mkdirs returns false if the folder already exists, so this also requires the folder to
        // be new.
        assertTrue(folder.mkdirs());
        try (FileWriter writer = new FileWriter(new File(folder, "app_description.json"))) {
            writer.write("{\"title\": \"Package one\", \"guid\": \"p1\"}");
        }
        // Storage type 3 resolves the folder under the app's external files directory, and the
        // extension directory gets a trailing slash.
        AppSession privateSession = MainApp.getNewSession(8, "packages/p1", 3, context);
        assertEquals("Package one", privateSession.appDescription.title);
        assertEquals("packages/p1/", privateSession.assetManager.getExtensionDirectory());
        // type 1 reads the APK assets and doesn't see the private folder
        assertNull(MainApp.getNewSession(9, "packages/p1", 1, context).appDescription);
        assertTrue(privateSession.assetManager.getExternalPrivateStorageSuffix().startsWith("file://" + context.getExternalFilesDir(null)));
        assertEquals("file:///android_asset/", privateSession.assetManager.getAssetsSuffix());
    }
}
