/*
 * Drives the Databaseload screen under Robolectric against TestServer's in-memory files map. Each
 * test fills that map with fruits.json, vegs.json and images, starts the activity, lets the main
 * looper run through MainLooper, then checks the item table through FruitvegDataSource, the
 * downcount text, the imageDir cache and whichever activity was started next. The @Before step
 * clears the map and grants storage, so loading starts without a permission prompt; only the
 * permission test withdraws that grant.
 */
package com.example.gpsbo.frutandveg.activity;

import static com.example.gpsbo.frutandveg.activity.TestServer.PNG;
import static com.example.gpsbo.frutandveg.activity.TestServer.files;
import static com.example.gpsbo.frutandveg.activity.TestServer.item;
import static com.example.gpsbo.frutandveg.activity.TestServer.items;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseloadTest {

    /**
     * Same order as the answer built in answerPermissionRequest, whose results array pairs with
     * these by index.
     */
    private static final String[] STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void clearServerAndGrantStorage() {
        // files is static, so without this one test's bodies would still be served in the next.
        files.clear();
        // With both granted, PermissionManager.ask finds nothing missing and reports every
        // permission accepted without a platform request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    @Test
    public void storesFruitsThenVegetablesCachesImagesAndOpensSlideshow() throws Exception {
        // Fruits are stored before vegetables, which gives the expected order Apple, Banana,
        // Carrot below.
        files.put("/fruits.json", items(item("Apple"), item("Banana")));
        files.put("/vegs.json", items(item("Carrot")));
        for (String name : new String[] {"Apple", "Banana", "Carrot"}) {
            files.put("/images/" + name + ".png", PNG);
        }
        // A second start empties the table first, so no row is stored twice.
        for (int run = 0; run < 2; run++) {
            Databaseload loader = Robolectric.setupActivity(Databaseload.class);
            Intent next = awaitNextActivity(loader);

            assertEquals(Fruits_list.class.getName(), next.getComponent().getClassName());
            assertTrue(loader.isFinishing());
            assertEquals("Image Downloading item 2", ((TextView) loader.findViewById(R.id.downcount)).getText().toString());
        }
        assertEquals(List.of("Apple", "Banana", "Carrot"), storedNames());
        // A length above zero shows the PNG bytes were written, not just an empty file created.
        File imageDir = context.getDir("imageDir", Context.MODE_PRIVATE);
        for (String name : new String[] {"Apple", "Banana", "Carrot"}) {
            assertTrue(name, new File(imageDir, name + ".png").length() > 0);
        }
    }

    @Test
    public void noServerOrEmptyAnswerShowsTheFailureAndOpensNothing() throws Exception {
        // With nothing listening, the fruits request fails to connect.
        TestServer.stop();
        try {
            assertLoadFails(List.of(), "Fruits Download failed");
        } finally {
            // start() binds again to the port kept from the first start, which AppUtils has
            // already read, so later loads still reach the server.
            TestServer.start();
        }
        // TestServer answers 200 with no body here, so the test expects an empty reply to count as
        // a failed download too.
        files.put("/fruits.json", new byte[0]);
        files.put("/vegs.json", items(item("Carrot")));
        assertLoadFails(List.of(), "Fruits Download failed");
        files.put("/fruits.json", items(item("Apple")));
        // Now vegs.json gets 404, while the fruits stage has already stored Apple, which the
        // expected list keeps.
        files.remove("/vegs.json");
        assertLoadFails(List.of("Apple"), "Veg Download failed");
    }

    /**
     * Seeds an Old row first: every caller expects it gone, so the table is emptied even when the
     * load then fails.
     */
    private void assertLoadFails(List<String> stored, String shown) throws Exception {
        FruitvegDataSource dataSource = new FruitvegDataSource(context);
        dataSource.open();
        dataSource.save("old.png", "Old", "1", "1", "kg");
        Databaseload loader = Robolectric.setupActivity(Databaseload.class);
        // The condition is never true, so this just runs the looper for 1.5 s of real time; a
        // failed load gives no finish to wait for.
        MainLooper.runUntil(() -> false, 1500);

        assertEquals(stored, storedNames());
        assertEquals(shown, ((TextView) loader.findViewById(R.id.downcount)).getText().toString());
        assertNull(shadowOf(loader).getNextStartedActivity());
        assertFalse(loader.isFinishing());
    }

    @Test
    public void itemLackingAKeyStopsItsStage() throws Exception {
        // Has every key but itemprice.
        String noPrice = "{\"itemimage\":\"x.png\",\"itemname\":\"NoPrice\",\"baseqty\":\"1\",\"baseunit\":\"kg\"}";
        // Apple is stored, then NoPrice stops the fruits stage, so neither Cherry nor any
        // vegetable is stored and no screen opens.
        files.put("/fruits.json", items(item("Apple"), noPrice, item("Cherry")));
        files.put("/vegs.json", items(item("Carrot")));
        Databaseload loader = Robolectric.setupActivity(Databaseload.class);
        MainLooper.runUntil(() -> false, 1500);
        assertEquals(List.of("Apple"), storedNames());
        assertNull(shadowOf(loader).getNextStartedActivity());

        files.put("/fruits.json", items(item("Apple")));
        // A second start empties the table again; Apple and Carrot are stored, and the failure
        // before Pea stops the vegetable stage.
        files.put("/vegs.json", items(item("Carrot"), noPrice, item("Pea")));
        loader = Robolectric.setupActivity(Databaseload.class);
        MainLooper.runUntil(() -> false, 1500);
        assertEquals(List.of("Apple", "Carrot"), storedNames());
        assertNull(shadowOf(loader).getNextStartedActivity());
    }

    @Test
    public void imagesThatFailOrLeadOutOfImageDirAreSkipped() throws Exception {
        // TestServer normalises /images/../x.jpg to /x.jpg and serves it, while Ghost.png is not
        // in the map and gets 404.
        files.put("/fruits.json", items(item("Apple"), item("Escape", "../x.jpg"), item("Ghost")));
        files.put("/vegs.json", items(item("Carrot")));
        files.put("/images/Apple.png", PNG);
        files.put("/x.jpg", PNG);
        files.put("/images/Carrot.png", PNG);
        Databaseload loader = Robolectric.setupActivity(Databaseload.class);

        // Neither bad image stops the load; it still finishes and opens Fruits_list.
        assertEquals(Fruits_list.class.getName(), awaitNextActivity(loader).getComponent().getClassName());
        File imageDir = context.getDir("imageDir", Context.MODE_PRIVATE);
        assertTrue(new File(imageDir, "Apple.png").exists());
        assertTrue(new File(imageDir, "Carrot.png").exists());
        assertFalse(new File(imageDir, "Ghost.png").exists());
        // Where ../x.jpg would land if the item's image name were joined to imageDir as it stands.
        assertFalse(new File(imageDir.getParentFile(), "x.jpg").exists());
    }

    @Test
    public void asksForStoragePermissionsAndAgainAfterADenial() throws Exception {
        // Denied, so ask() finds both missing and sends a platform request.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        Databaseload loader = Robolectric.setupActivity(Databaseload.class);
        assertArrayEquals(STORAGE, shadowOf(loader).getLastRequestedPermission().requestedPermissions);

        // A denial that may be asked again: the ask-again dialog, whose ALLOW asks again.
        PackageManager packageManager = context.getPackageManager();
        for (String permission : STORAGE) {
            // With the rationale flag true, handleResult counts the denial as not forever and,
            // when askagain and a callback are set, goes to the ask-again callback instead of
            // reporting.
            shadowOf(packageManager).setShouldShowRequestPermissionRationale(permission, true);
        }
        answerPermissionRequest(loader, PackageManager.PERMISSION_DENIED);
        AlertDialog askAgain = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Permission Request", shadowOf(askAgain).getTitle().toString());
        // The positive button leads to a second platform request, checked below.
        askAgain.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(STORAGE, shadowOf(loader).getLastRequestedPermission().requestedPermissions);

        // Denied for good ("don't ask again"), then CANCEL: the retry dialog with the app's name.
        for (String permission : STORAGE) {
            // Rationale false now makes handleResult put each denial in the denied-forever list.
            shadowOf(packageManager).setShouldShowRequestPermissionRationale(permission, false);
        }
        answerPermissionRequest(loader, PackageManager.PERMISSION_DENIED);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog retry = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("You haven't allowed all permission requested by " + context.getString(R.string.app_name),
                shadowOf(retry).getMessage().toString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // Once both are granted, a new loader requests nothing, so its last requested permission
        // is null.
        assertNull(shadowOf(Robolectric.setupActivity(Databaseload.class)).getLastRequestedPermission());
    }

    /** Answers the pending request the way the platform's permission screen does. */
    private static void answerPermissionRequest(Databaseload loader, int result) {
        // Robolectric records requestPermissions as a started activity with this action.
        Intent request = shadowOf(loader).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        // Both permissions get the same result, index by index with STORAGE; receiveResult
        // delivers this as the platform's answer to the request.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", STORAGE)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result, result});
        shadowOf(loader).receiveResult(request, Activity.RESULT_OK, answer);
    }

    private static Intent awaitNextActivity(Databaseload loader) throws InterruptedException {
        // finish() and startActivity run in the same message, so the intent is there once finishing.
        assertTrue("Databaseload never finished", MainLooper.runUntil(loader::isFinishing, 20000));
        return shadowOf(loader).getNextStartedActivity();
    }

    /**
     * Reads through the app's own getDataItems, so the expected lists also check its _id ordering.
     */
    private List<String> storedNames() {
        FruitvegDataSource dataSource = new FruitvegDataSource(context);
        dataSource.open();
        List<String> names = new ArrayList<>();
        for (FruitsModel model : dataSource.getDataItems()) {
            names.add(model.getItemname());
        }
        return names;
    }
}
