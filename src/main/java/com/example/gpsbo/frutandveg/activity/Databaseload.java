/*
 * Downloads the produce catalogue into the local database and saves a copy of each item's image
 * before it opens the list screen. The work runs as a chain of stages started from onCreate: the
 * fruit list, then the vegetable list, then one image per stored item. Each stage fetches on its
 * own worker thread and hands the result to a Handler on the main thread. That handler saves the
 * result, updates the progress text and starts the next stage. Stored items are cleared first, so
 * every launch rebuilds the catalogue, and storage permissions are requested alongside through
 * PermissionManager, with this activity as the result callback.
 */
package com.example.gpsbo.frutandveg.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Databaseload extends AppCompatActivity implements FullCallback {

    /**
     * Shared by every stage. It is opened in onCreate, and the vegetable stage opens it again only
     * if it is still null.
     */
    private FruitvegDataSource fruitvegDataSource;
    /**
     * Filled from the database when the vegetable stage ends. allImageDownload walks it by index,
     * so it must not change while images are downloading.
     */
    private List<FruitsModel> allFruits = new ArrayList<FruitsModel>();
    /**
     * Progress label. Only the handlers write to it, and they run on the main thread.
     */
    private TextView downcount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dataload);

        try {
            getSupportActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The permission prompt does not block this method, so the downloads below start whether
        // or not permission is granted.
        askRequiredPermissions();
        downcount = findViewById(R.id.downcount);
        downcount.setText("");

        try {
            if (fruitvegDataSource == null) {
                fruitvegDataSource = new FruitvegDataSource(this);
                fruitvegDataSource.open();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Empties the stored items so the download replaces the previous catalogue instead of
            // adding to it.
            fruitvegDataSource.deleteall();
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.out.println("open activity databaseload=============----");
        loadAllDatafruits();
    }

    /**
     * Fetches the fruit list on a worker thread, then saves each entry on the main thread. Only
     * reaching the last entry calls loadAllDatavegs, so an empty "items" array or a parse error
     * ends the chain with nothing more loaded.
     */
    private void loadAllDatafruits() {
        System.out.println("open loadAllDatafruits=============----");

        try {
            fruitvegDataSource.deleteall();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Thread thread = new Thread() {
            // The worker sets this before sending the message, and the handler reads this field
            // rather than the bundle's "text" entry.
            String res = "";

            public void run() {
                Message msg = Message.obtain();
                msg.what = 2;
                try {
                    // A blocking GET is allowed here because run executes off the main thread.
                    res = CustomHttpClient.executeHttpGet(AppUtils.Fruit_URL_DATA);
                    Bundle b = new Bundle();
                    b.putString("text", res);
                    msg.setData(b);
                } catch (Exception e) {
                    // A failed request leaves res empty. The handler stores nothing for it, shows
                    // the failure, and the chain of stages stops here.
                    res = "";
                    Bundle b = new Bundle();
                    b.putString("text", res);
                    msg.setData(b);
                    e.printStackTrace();
                }
                // A message is sent after success and after failure alike, so the handler runs
                // exactly once per fetch.
                resultHandler.sendMessage(msg);
            }

            // The handler is built while the Thread object is being constructed, on the thread
            // that calls loadAllDatafruits (the main thread, from onCreate). It is therefore bound
            // to the main looper, which lets handleMessage touch views.
            private Handler resultHandler = new Handler() {
                @Override
                public void handleMessage(Message msgg) {
                    super.handleMessage(msgg);

                    if (msgg.what == 2) {
                        String itemname = "", itemimage = "", itemprice = "",
                                baseunit = "", baseqty = "";
                        if (res != null && !res.equals("")) {
                            try {
                                JSONObject jobbj = new JSONObject(res);
                                JSONArray jarr = jobbj.getJSONArray("items");
                                // Every entry needs all five string keys. getString throws
                                // JSONException for a missing key, which abandons the rest of the
                                // loop and leaves the earlier entries saved.
                                for (int i = 0; i < jarr.length(); i++) {
                                    JSONObject b = jarr.getJSONObject(i);
                                    itemimage = b.getString("itemimage");
                                    itemname = b.getString("itemname");
                                    baseqty = b.getString("baseqty");
                                    itemprice = b.getString("itemprice");
                                    baseunit = b.getString("baseunit");
                                    fruitvegDataSource.save(itemimage, itemname,
                                            itemprice, baseqty, baseunit);

                                    // The count shown starts at 1: the first entry displays "item
                                    // 1".
                                    downcount.setText("Fruits Downloading item " + (i + 1));
                                    // Only the last entry starts the vegetable stage. With 3
                                    // entries, it fires at i = 2.
                                    if ((i + 1) == jarr.length()) {
                                        System.out.println("fruits endd=================" + (i + 1));
                                        loadAllDatavegs();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            downcount.setText("Fruits Download failed");
                        }
                    }
                }
            };
        };
        thread.start();
    }

    /**
     * Follows the same pattern as loadAllDatafruits for the vegetable URL and saves into the same
     * data source. After its last entry, it reads every stored item back and starts the image
     * downloads.
     */
    private void loadAllDatavegs() {
        System.out.println("open loadAllDatavegs=============----");
        Thread thread = new Thread() {
            String res = "";

            public void run() {
                Message msg = Message.obtain();
                msg.what = 2;
                try {
                    res = CustomHttpClient.executeHttpGet(AppUtils.Veg_URL_DATA);
                    Bundle b = new Bundle();
                    b.putString("text", res);
                    msg.setData(b);
                } catch (Exception e) {
                    res = "";
                    Bundle b = new Bundle();
                    b.putString("text", res);
                    msg.setData(b);
                    e.printStackTrace();
                }

                resultHandler.sendMessage(msg);
            }

            private Handler resultHandler = new Handler() {
                @Override
                public void handleMessage(Message msgg) {
                    super.handleMessage(msgg);

                    if (msgg.what == 2) {
                        String itemname = "", itemimage = "", itemprice = "",
                                baseunit = "", baseqty = "";
                        if (res != null && !res.equals("")) {
                            try {
                                JSONObject jobbj = new JSONObject(res);
                                JSONArray jarr = jobbj.getJSONArray("items");
                                for (int i = 0; i < jarr.length(); i++) {
                                    JSONObject b = jarr.getJSONObject(i);
                                    itemimage = b.getString("itemimage");
                                    itemname = b.getString("itemname");
                                    baseqty = b.getString("baseqty");
                                    itemprice = b.getString("itemprice");
                                    baseunit = b.getString("baseunit");
                                    fruitvegDataSource.save(itemimage, itemname,
                                            itemprice, baseqty, baseunit);

                                    downcount.setText("Veg Downloading item " + (i + 1));
                                    if ((i + 1) == jarr.length()) {
                                        System.out.println("vegs endd=================" + (i + 1));

                                        // Guards the read below in case onCreate never created the
                                        // source.
                                        try {
                                            if (fruitvegDataSource == null) {
                                                fruitvegDataSource = new FruitvegDataSource(Databaseload.this);
                                                fruitvegDataSource.open();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        allFruits.clear();
                                        // Replaces the list with what the database now holds from
                                        // both stages. These are the positions allImageDownload
                                        // walks.
                                        allFruits = fruitvegDataSource.getDataItems();
                                        System.out.println("allFruits==================" + allFruits.size());
                                        // With no stored items, no image stage starts and the
                                        // screen stays on the last progress text.
                                        if (allFruits.size() > 0) {
                                            allImageDownload(0);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            downcount.setText("Veg Download failed");
                        }
                    }
                }
            };
        };
        thread.start();
    }

    /**
     * Downloads the image for allFruits[position] on a worker thread and writes it into the
     * private imageDir on the main thread, then calls itself for the next position. Each call
     * starts only after the previous message is handled, so images are fetched strictly in order.
     * After the last one, the activity finishes and opens Fruits_list.
     */
    private void allImageDownload(final int position) {

        Thread thread = new Thread() {
            int currentPosition = position;
            Bitmap downloadedBitmap = null;
            String imageName = "";

            public void run() {

                // short pause before each download
                try {
                    // Three steps of 100 ms, which gives about 300 ms before each fetch.
                    for (int i = 0; i < 300; i += 100) {
                        Thread.sleep(100);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Runs on the worker thread. An index out of range or a failed request leaves
                    // downloadedBitmap null, but the message below is still sent, so the chain
                    // moves on.
                    FruitsModel model = allFruits.get(currentPosition);
                    imageName = model.getItemimage();

                    try {
                        URL url = new URL(AppUtils.IMAGE_PATH + imageName);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setDoInput(true);
                        connection.connect();
                        InputStream input = connection.getInputStream();
                        // decodeStream returns null for data it cannot decode, and the save step
                        // skips that case as well.
                        downloadedBitmap = BitmapFactory.decodeStream(input);
                        input.close();
                        connection.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Message msg = Message.obtain();
                msg.what = 2;
                Bundle b = new Bundle();
                b.putString("text", "done");
                msg.setData(b);
                resultHandler.sendMessage(msg);
            }

            private Handler resultHandler = new Handler() {
                @Override
                public void handleMessage(Message msgg) {
                    super.handleMessage(msgg);

                    if (msgg.what == 2) {

                        try {
                            // Only a decoded image is written. Without one, the handler goes
                            // straight to advancing the position.
                            if (downloadedBitmap != null) {
                                ContextWrapper cw = new ContextWrapper(Databaseload.this);
                                if (cw != null) {
                                    File file = cw.getDir("imageDir", Context.MODE_PRIVATE);
                                    // The file name comes from the server's itemimage value, so
                                    // the path is checked against the directory before anything is
                                    // written.
                                    File mypath = new File(file, imageName);
                                    if (isInsideDir(file, mypath)) {
                                        if (mypath.exists()) {
                                            // Removes any earlier copy so the new download
                                            // replaces it.
                                            mypath.delete();
                                        }
                                        try {
                                            final FileOutputStream out = new FileOutputStream(mypath);
                                            // handleMessage already runs on the main thread, so
                                            // runOnUiThread executes this runnable at once and
                                            // compress finishes before the flush and close below.
                                            Databaseload.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Saves as JPEG at quality 90 whatever the source
                                                    // format. Fruits_list later decodes the file by this
                                                    // same name.
                                                    downloadedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                                                }
                                            });
                                            out.flush();
                                            out.close();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                } else {
                                    Toast.makeText(Databaseload.this, "...sdacard null...", Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            // Shows currentPosition before it is incremented, so the first image
                            // displays 0.
                            downcount.setText("Image Downloading item " + currentPosition);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Advances the chain. With 4 items, positions 0 to 3 are fetched; after
                        // position 3 the new value 4 is not below 4, so the list screen opens.
                        currentPosition++;
                        if (currentPosition < allFruits.size()) {
                            allImageDownload(currentPosition);
                        } else {
                            // Because this screen is finished, going back from the list does not
                            // return here.
                            finish();
                            Intent intent = new Intent(Databaseload.this, Fruits_list.class);
                            startActivity(intent);
                        }
                    }
                }
            };
        };
        thread.start();
    }

    /**
     * Resolves both paths with getCanonicalPath, which removes ".." segments and symlinks, then
     * checks for a prefix that ends in the separator. For example, with dir /d/app_imageDir, the
     * name "../x.jpg" resolves to /d/x.jpg and fails. The added separator also stops
     * /d/app_imageDir2/x.jpg from matching. An IOException from resolving a path is caught by the
     * handler's outer try.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Asks for both storage permissions when either one is missing, and only on API 23 and later,
     * where runtime grants exist. When askagain triggers a repeat request, it goes through
     * showDialog, and the outcome arrives in result(...).
     */
    private void askRequiredPermissions() {
        if (!PermissionUtils.isGranted(this, PermissionEnum.WRITE_EXTERNAL_STORAGE)
                || !PermissionUtils.isGranted(this, PermissionEnum.READ_EXTERNAL_STORAGE)) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ArrayList<PermissionEnum> permissionEnums = new ArrayList<>();
                permissionEnums.add(PermissionEnum.WRITE_EXTERNAL_STORAGE);
                permissionEnums.add(PermissionEnum.READ_EXTERNAL_STORAGE);
                PermissionManager.with(Databaseload.this)
                        .permissions(permissionEnums)
                        .askagain(true)
                        .askagainCallback(new AskagainCallback() {
                            @Override
                            public void showRequestPermission(AskagainCallback.UserResponse response) {
                                showDialog(response);
                            }
                        })
                        .callback(this).ask();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Passes the system's answer on to PermissionManager.
        PermissionManager.handleResult(requestCode, permissions, grantResults);
        if (PermissionUtils.isGranted(this, PermissionEnum.WRITE_EXTERNAL_STORAGE)
                && PermissionUtils.isGranted(this, PermissionEnum.READ_EXTERNAL_STORAGE)) {

        }
    }

    /**
     * Lets the user decide whether PermissionManager asks again: ALLOW passes true and CANCEL
     * passes false.
     */
    private void showDialog(final AskagainCallback.UserResponse response) {
        new AlertDialog.Builder(this)
                .setTitle("Permission Request")
                .setMessage("Application really needs this permission to run all function properly, " +
                        "Allow this permission?")
                .setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        response.result(true);
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        response.result(false);
                    }
                })
                .show();
    }

    @Override
    public void result(ArrayList<PermissionEnum> permissionAccepted,
                       ArrayList<PermissionEnum> permissionDenied,
                       ArrayList<PermissionEnum> permissionDeniedForever,
                       ArrayList<PermissionEnum> permissionForwardToSetting) {

        // True only when both lists are non-empty. A denial on its own, or only a permission
        // forwarded to settings, shows no dialog.
        boolean isAllDenied = (!permissionForwardToSetting.isEmpty()) && (!permissionDenied.isEmpty());

        if (isAllDenied) {
            String message = "You haven't allowed all permission requested by " +
                    getString(R.string.app_name);
            new AlertDialog.Builder(this)
                    .setTitle("Permission Request")
                    .setMessage(message)
                    .setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Restarts the whole request, which checks the current grants again
                            // first.
                            askRequiredPermissions();
                        }
                    })
                    .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }
}
