/*
 * Tests the Fruits_list slideshow with ten saved items. The test expects six items a page,
 * starting at the first, the page to change every 8 seconds of looper time and wrap round, and the
 * cycle to stop once the screen is left. Images 1 to 3 are cached in imageDir and the rest come
 * from TestServer, so both image paths are exercised.
 */
package com.example.gpsbo.frutandveg.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Fruits_listTest {

    /**
     * View ids by slot, indexed slot - 1 as assertSlot and the image checks use them.
     */
    private static final int[] IMAGES = {R.id.fruitsImage1, R.id.fruitsImage2, R.id.fruitsImage3,
            R.id.fruitsImage4, R.id.fruitsImage5, R.id.fruitsImage6};
    private static final int[] NAMES = {R.id.friutsName1, R.id.friutsName2, R.id.friutsName3,
            R.id.friutsName4, R.id.friutsName5, R.id.friutsName6};
    private static final int[] PRICES = {R.id.fruitsPrice1, R.id.fruitsPrice2, R.id.fruitsPrice3,
            R.id.fruitsPrice4, R.id.fruitsPrice5, R.id.fruitsPrice6};
    private static final int[] UNITS = {R.id.fruitsUnit1, R.id.fruitsUnit2, R.id.fruitsUnit3,
            R.id.fruitsUnit4, R.id.fruitsUnit5, R.id.fruitsUnit6};

    @Test
    public void showsSixItemsAPageEveryEightSecondsAndStopsOnBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FruitvegDataSource dataSource = new FruitvegDataSource(context);
        dataSource.open();
        File imageDir = context.getDir("imageDir", Context.MODE_PRIVATE);
        for (int i = 1; i <= 10; i++) {
            // Item i is saved with price i*10 and quantity i, which assertSlot turns into the
            // expected texts.
            dataSource.save("item" + i + ".png", "Item " + i, String.valueOf(i * 10), String.valueOf(i), "kg");
            // Items 1 to 3 are cached; the others are only on the server, for Picasso.
            TestServer.files.put("/images/item" + i + ".png", TestServer.PNG);
            if (i <= 3) {
                // The same private imageDir that Databaseload caches into.
                Files.write(new File(imageDir, "item" + i + ".png").toPath(), TestServer.PNG);
            }
        }
        Fruits_list slideshow = Robolectric.setupActivity(Fruits_list.class);

        for (int slot = 1; slot <= 6; slot++) {
            assertSlot(slideshow, slot, slot);
        }
        for (int slot = 1; slot <= 3; slot++) {
            // Cached images are expected to be drawn as soon as setup returns, without running the
            // looper.
            assertNotNull(((ImageView) slideshow.findViewById(IMAGES[slot - 1])).getDrawable());
        }
        // Slot 4 holds item 4, which has no cached file, so its image arrives only after Picasso's
        // background fetch; runUntil keeps the looper and its clock moving meanwhile.
        assertTrue("Picasso loads the uncached image", MainLooper.runUntil(
                () -> ((ImageView) slideshow.findViewById(IMAGES[3])).getDrawable() != null, 10000));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // Ten items make two pages: items 1 to 6, then items 7 to 10 in slots 1 to 4; slots 5 and
        // 6 are not checked here.
        for (int slot = 1; slot <= 4; slot++) {
            assertSlot(slideshow, slot, slot + 6);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // After the second page the first comes again, so slot 1 shows item 1.
        assertSlot(slideshow, 1, 1);

        slideshow.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertSlot(slideshow, 1, 1);

        // Left another way (finish, rotation): the cycle ends with the screen.
        Fruits_list destroyed = Robolectric.buildActivity(Fruits_list.class).setup().destroy().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertSlot(destroyed, 1, 1);
    }

    private static void assertSlot(Fruits_list slideshow, int slot, int item) {
        assertEquals("Item " + item, ((TextView) slideshow.findViewById(NAMES[slot - 1])).getText().toString());
        // Price text is the rupee sign, two spaces and the value, so item 7 gives "₹  70"; its
        // unit text reads "kg / 7".
        assertEquals("\u20b9  " + item * 10, ((TextView) slideshow.findViewById(PRICES[slot - 1])).getText().toString());
        assertEquals("kg / " + item, ((TextView) slideshow.findViewById(UNITS[slot - 1])).getText().toString());
    }
}
