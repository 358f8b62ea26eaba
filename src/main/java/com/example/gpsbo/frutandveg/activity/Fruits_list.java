/*
 * Shows the stored catalogue items six at a time as a slideshow that advances every 8 seconds and
 * wraps back to the start. onCreate binds six slots of image, name, price and unit views, reads
 * every item from the database and calls loadAllData(0,5). Each call fills the slots and posts a
 * runnable that calls it again with the next window of items. Images come from the imageDir files
 * written by the loading screen when a file is present, otherwise from the server through Picasso.
 * Going back, or destroying the screen, removes the pending runnable.
 */
package com.example.gpsbo.frutandveg.activity;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class Fruits_list extends AppCompatActivity {

    /**
     * Slot k (1 to 6) shows item index+k-1 of the current page.
     */
    private ImageView fruitsImage1,fruitsImage2,fruitsImage3,
            fruitsImage4,fruitsImage5,fruitsImage6;

    private TextView friutsName1,fruitsPrice1,fruitsUnit1;

    private TextView friutsName2,fruitsPrice2,fruitsUnit2;

    private TextView friutsName3,fruitsPrice3,fruitsUnit3;

    private TextView friutsName4,fruitsPrice4,fruitsUnit4;

    private TextView friutsName5,fruitsPrice5,fruitsUnit5;

    private TextView friutsName6,fruitsPrice6,fruitsUnit6;

    private FruitvegDataSource fruitvegDataSource;
    /**
     * Loaded once in onCreate; the slideshow never reloads it.
     */
    private List<FruitsModel> allFruits = new ArrayList<FruitsModel>();
    /**
     * Created with the activity on the main thread, so the runnables posted to it update views
     * there.
     */
    private Handler handler = new Handler();
    /**
     * Holds only the most recently posted page change, which is the one removeCallbacks cancels.
     */
    private Runnable runnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fruits_linlay);

        try {
            getSupportActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }

        fruitsImage1 = findViewById(R.id.fruitsImage1);
        friutsName1 = findViewById(R.id.friutsName1);
        fruitsPrice1 = findViewById(R.id.fruitsPrice1);
        fruitsUnit1 = findViewById(R.id.fruitsUnit1);

        fruitsImage2 = findViewById(R.id.fruitsImage2);
        friutsName2 = findViewById(R.id.friutsName2);
        fruitsPrice2 = findViewById(R.id.fruitsPrice2);
        fruitsUnit2 = findViewById(R.id.fruitsUnit2);

        fruitsImage3 = findViewById(R.id.fruitsImage3);
        friutsName3 = findViewById(R.id.friutsName3);
        fruitsPrice3 = findViewById(R.id.fruitsPrice3);
        fruitsUnit3 = findViewById(R.id.fruitsUnit3);

        fruitsImage4 = findViewById(R.id.fruitsImage4);
        friutsName4 = findViewById(R.id.friutsName4);
        fruitsPrice4 = findViewById(R.id.fruitsPrice4);
        fruitsUnit4 = findViewById(R.id.fruitsUnit4);

        fruitsImage5 = findViewById(R.id.fruitsImage5);
        friutsName5 = findViewById(R.id.friutsName5);
        fruitsPrice5 = findViewById(R.id.fruitsPrice5);
        fruitsUnit5 = findViewById(R.id.fruitsUnit5);

        fruitsImage6 = findViewById(R.id.fruitsImage6);
        friutsName6 = findViewById(R.id.friutsName6);
        fruitsPrice6 = findViewById(R.id.fruitsPrice6);
        fruitsUnit6 = findViewById(R.id.fruitsUnit6);

        allFruits.clear();
        try{
            if(fruitvegDataSource==null) {
                fruitvegDataSource = new FruitvegDataSource(this);
                fruitvegDataSource.open();
            }
        }catch (Exception e){e.printStackTrace();}
        // If open threw, the catch only logs it and the read still goes ahead on the source that
        // was created.
        allFruits = fruitvegDataSource.getDataItems();
        System.out.println("allFruits=================="+allFruits.size());
        // The first page shows items 0 to 5.
        loadAllData(0,5);
    }

    /**
     * Fills slot k with item index+k-1 when that item exists, then schedules the next page. In
     * every call shown, lastCount is index+5, the last item of the page. A slot with no matching
     * item is not reset and keeps what the previous page put there.
     */
    private void loadAllData(final int index,final int lastCount){
        boolean hasNextSlide=false;
        int index2 = index+1;
        int index3 = index+2;
        int index4 = index+3;
        int index5 = index+4;
        int index6 = index+5;

        // Scans from the start of the list on every call and stops just past lastCount. For
        // (6,11), the scan breaks at i = 12, or ends sooner when the list is shorter.
        for (int i = 0; i < allFruits.size(); i++) {
            FruitsModel model = allFruits.get(i);

                if(index==i){
                    String imgName = model.getItemimage();
                    // Prefers the local copy: a file in imageDir with exactly this name is one
                    // that allImageDownload saved.
                    if(listValidFiles(imgName).size()>0){
                        ContextWrapper contextWrapper = new ContextWrapper(this);
                        File directory = contextWrapper.getDir("imageDir", Context.MODE_PRIVATE);
                        // decodeFile returns null when the file cannot be decoded, which leaves
                        // the slot's image empty.
                        Bitmap b = BitmapFactory.decodeFile(directory.getAbsolutePath() + "/" + imgName);
                        fruitsImage1.setImageBitmap(b);
                    }else {
                        System.out.println("img not found else............");
                        try {
                            // Falls back to fetching the image from the server by the same name.
                            // Picasso loads it into the view asynchronously.
                            Picasso.with(this).load(AppUtils.IMAGE_PATH + imgName).into(fruitsImage1);
                        }catch (Exception e){
                            Toast.makeText(this,i+"...error..."+e.getMessage(),Toast.LENGTH_LONG).show();
                        }
                    }

                    friutsName1.setText(model.getItemname());
                    // The price gets a currency-sign prefix, and the unit is shown as "baseunit /
                    // baseqty".
                    fruitsPrice1.setText("\u20b9  "+model.getItemprice());
                    fruitsUnit1.setText(model.getBaseunit()+" / "+model.getBaseqty());
                }

            if(index2==i){
                String imgName = model.getItemimage();
                if(listValidFiles(imgName).size()>0){
                    ContextWrapper contextWrapper = new ContextWrapper(this);
                    File directory = contextWrapper.getDir("imageDir", Context.MODE_PRIVATE);
                    Bitmap b = BitmapFactory.decodeFile(directory.getAbsolutePath() + "/" + imgName);
                    fruitsImage2.setImageBitmap(b);
                }else {
                    try {
                        Picasso.with(this).load(AppUtils.IMAGE_PATH + imgName).into(fruitsImage2);
                    }catch (Exception e){
                        Toast.makeText(this,i+"...error..."+e.getMessage(),Toast.LENGTH_LONG).show();
                    }
                }

                friutsName2.setText(model.getItemname());
                fruitsPrice2.setText("\u20b9  "+model.getItemprice());
                fruitsUnit2.setText(model.getBaseunit()+" / "+model.getBaseqty());
            }

            if(index3==i){
                String imgName = model.getItemimage();
                if(listValidFiles(imgName).size()>0){
                    ContextWrapper contextWrapper = new ContextWrapper(this);
                    File directory = contextWrapper.getDir("imageDir", Context.MODE_PRIVATE);
                    Bitmap b = BitmapFactory.decodeFile(directory.getAbsolutePath() + "/" + imgName);
                    fruitsImage3.setImageBitmap(b);
                }else {
                    try {
                        Picasso.with(this).load(AppUtils.IMAGE_PATH + imgName).into(fruitsImage3);
                    }catch (Exception e){
                        Toast.makeText(this,i+"...error..."+e.getMessage(),Toast.LENGTH_LONG).show();
                    }
                }

                friutsName3.setText(model.getItemname());
                fruitsPrice3.setText("\u20b9  "+model.getItemprice());
                fruitsUnit3.setText(model.getBaseunit()+" / "+model.getBaseqty());
            }

            if(index4==i){
                String imgName = model.getItemimage();
                if(listValidFiles(imgName).size()>0){
                    ContextWrapper contextWrapper = new ContextWrapper(this);
                    File directory = contextWrapper.getDir("imageDir", Context.MODE_PRIVATE);
                    Bitmap b = BitmapFactory.decodeFile(directory.getAbsolutePath() + "/" + imgName);
                    fruitsImage4.setImageBitmap(b);
                }else {
                    try {
                        Picasso.with(this).load(AppUtils.IMAGE_PATH + imgName).into(fruitsImage4);
                    }catch (Exception e){
                        Toast.makeText(this,i+"...error..."+e.getMessage(),Toast.LENGTH_LONG).show();
                    }
                }

                friutsName4.setText(model.getItemname());
                fruitsPrice4.setText("\u20b9  "+model.getItemprice());
                fruitsUnit4.setText(model.getBaseunit()+" / "+model.getBaseqty());
            }

            if(index5==i){
                String imgName = model.getItemimage();
                if(listValidFiles(imgName).size()>0){
                    ContextWrapper contextWrapper = new ContextWrapper(this);
                    File directory = contextWrapper.getDir("imageDir", Context.MODE_PRIVATE);
                    Bitmap b = BitmapFactory.decodeFile(directory.getAbsolutePath() + "/" + imgName);
                    fruitsImage5.setImageBitmap(b);
                }else {
                    try {
                        Picasso.with(this).load(AppUtils.IMAGE_PATH + imgName).into(fruitsImage5);
                    }catch (Exception e){
                        Toast.makeText(this,i+"...error..."+e.getMessage(),Toast.LENGTH_LONG).show();
                    }
                }

                friutsName5.setText(model.getItemname());
                fruitsPrice5.setText("\u20b9  "+model.getItemprice());
                fruitsUnit5.setText(model.getBaseunit()+" / "+model.getBaseqty());
            }

            if(index6==i){
                String imgName = model.getItemimage();
                if(listValidFiles(imgName).size()>0){
                    ContextWrapper contextWrapper = new ContextWrapper(this);
                    File directory = contextWrapper.getDir("imageDir", Context.MODE_PRIVATE);
                    Bitmap b = BitmapFactory.decodeFile(directory.getAbsolutePath() + "/" + imgName);
                    fruitsImage6.setImageBitmap(b);
                }else {
                    try {
                        Picasso.with(this).load(AppUtils.IMAGE_PATH + imgName).into(fruitsImage6);
                    }catch (Exception e){
                        Toast.makeText(this,i+"...error..."+e.getMessage(),Toast.LENGTH_LONG).show();
                    }
                }

                friutsName6.setText(model.getItemname());
                fruitsPrice6.setText("\u20b9  "+model.getItemprice());
                fruitsUnit6.setText(model.getBaseunit()+" / "+model.getBaseqty());
            }

            // This test comes after the slot checks, so item lastCount is still shown before the
            // loop stops.
            if(i>lastCount){
                System.out.println("breakkkkkkkkkkk=========");
                break;
            }
        }

        // More items follow only when lastCount+1 < size. With 10 items: (0,5) gives 6<10, so
        // the next call is (6,11), which fills slots 1 to 4 with items 6 to 9. Then 12<10 is
        // false, so the cycle returns to (0,5). With 6 items, 6<6 is false: no empty page.
        if(lastCount+1<allFruits.size())hasNextSlide = true;

        // A copy is needed because the anonymous Runnable may only capture effectively final
        // locals.
        final boolean finalHasNextSlide = hasNextSlide;
        // Overwrites the field so that cancelling always targets the newest post.
        runnable = new Runnable() {
            public void run() {
                try {
                    if(finalHasNextSlide) {
                        loadAllData(index + 6, lastCount + 6);
                    }else loadAllData(0,5);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Waits 8000 ms between pages. Each call posts exactly one runnable, so only one slideshow
        // cycle is pending at a time.
        handler.postDelayed(runnable, 8000);
    }

    /**
     * Returns a list holding fileName if imageDir contains a file with exactly that name, and an
     * empty list otherwise. The filter collects matches into files but returns false, so list()
     * itself returns an empty array and the result comes only from files. Exceptions are logged
     * and give an empty list, which sends the caller to the network fallback.
     */
    private List<String> listValidFiles(final String fileName) {
        final List<String> files = new ArrayList<String>();
        files.clear();
        try {
            ContextWrapper cw = new ContextWrapper(this);
            if (cw != null) {
                File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                directory.list( new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        if(name.equals(fileName)) {
                            files.add(name);
                        }
                        return false;
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return files;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        try {
            // Cancels the next page change as the screen closes.
            handler.removeCallbacks(runnable);
            System.out.println("activity backkkkkkkk----------");
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the 8-second cycle and releases the database once the screen is gone.
        handler.removeCallbacks(runnable);
        fruitvegDataSource.close();
    }
}
