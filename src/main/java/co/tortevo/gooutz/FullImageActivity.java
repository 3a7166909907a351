/*
 * Shows one image full screen in a zoomable view, with a close button and a posted-by caption
 * taken from the launching intent's extras. The nested ImageTask loads the image off the main
 * thread: it reuses an earlier downloaded file when the cache still points at an existing one,
 * otherwise it streams the URL into a temp file, then decodes it downsampled and hands the bitmap
 * to the view on the main thread. Each view keeps its current task in its tag, so a newer load
 * cancels the older one and a stale result is dropped.
 */
package co.tortevo.gooutz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.tortevo.gooutz.util.Logger;
import co.tortevo.gooutz.ui.TouchImageView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FullImageActivity extends Activity
{
    /**
     * Intent extra keys the launcher sets: URL_EXTRA for the image address and NAME_EXTRA for the
     * caption name.
     */
    public static String URL_EXTRA = "INTENT_PARA_URL";

    TouchImageView imageView;
    TextView usernameView;
    public static String NAME_EXTRA = "INTENT_PARA_NAME";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_image);

        usernameView = (TextView) findViewById(R.id.tv_username);
        ImageView btnClose = (ImageView) findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();
        String imgURL = intent.getStringExtra(URL_EXTRA);
        String name = intent.getStringExtra(NAME_EXTRA);
        // String concatenation turns a missing name extra into the text null in the caption.
        usernameView.setText(getString(R.string.posted_by) + " " + name);


        Logger.logDebug( "TAG", "imgURL:" + imgURL);
        imageView = (TouchImageView) findViewById(R.id.img_full);
        imageView.setEnabled(true);
        imageView.setOnTouchImageViewListener(new TouchImageView.OnTouchImageViewListener() {
            @Override
            public void onMove() {
            }
        });
        ImageTask.load(imgURL, imageView, false);
        imageView.setZoom(0.99f);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the drawable drops the view's reference to the decoded bitmap when the screen
        // goes away.
        imageView.setImageDrawable(null);
        imageView.setImageBitmap(null);
        imageView = null;
    }
    /**
     * One download-and-decode for one URL: onPreExecute, doInBackground and onPostExecute call the
     * callback's onStart, decode and onComplete in that order, and decode runs on the worker
     * thread.
     */
    private static class ImageTask extends AsyncTask<Void, Void, Object> {

        private String url;

        public interface ImageCallback {
            public abstract Object decode(File imageFileData);
            public abstract void onStart();
            public abstract void onComplete(Object data, ImageTask source);
        }

        /**
         * Maps a URL to its downloaded file path, with keyOrder holding keys from least to most
         * recently used; size is counted in path characters, not file bytes.
         */
        private static class LruCache {

            private final int maxSize;
            private int currentSize;

            private ConcurrentLinkedQueue<String> keyOrder;
            private ConcurrentHashMap<String, String> entries;

            public LruCache(int size) {
                this.maxSize = size;
                this.keyOrder = new ConcurrentLinkedQueue<String>();
                this.entries = new ConcurrentHashMap<String, String>();
            }

            private int sizeOf(String value) {
                return value.length();
            }

            /**
             * A hit moves the key to the back of keyOrder so it is evicted last; a miss leaves the
             * order alone and returns null.
             */
            public String get(String key) {
                if (entries.containsKey(key)) {
                    keyOrder.remove(key);
                    keyOrder.add(key);
                }
                return entries.get(key);
            }

            public synchronized void put(String key, String value) {
                if (key == null || value == null) {
                    throw new NullPointerException();
                }
                // Replacing a key first removes its old position and subtracts its old size, so
                // currentSize counts each key once.
                if (entries.containsKey(key)) {
                    keyOrder.remove(key);
                    currentSize -= sizeOf(entries.get(key));
                }
                keyOrder.add(key);
                entries.put(key, value);

                currentSize += sizeOf(value);
                // Evicts from the front of keyOrder until the total drops below maxSize; because
                // the test is >=, a total exactly equal to maxSize also evicts, and the new entry
                // itself is dropped if its path alone reaches the limit.
                while (currentSize >= maxSize) {
                    String obsolete = keyOrder.poll();
                    if (obsolete != null) {
                        currentSize -= sizeOf(entries.remove(obsolete));
                    }
                }
            }

        }

        private final ImageCallback callback;

        public static void load(String url, ImageView view, boolean circle) {
            // A task still tagged on this view is cancelled so its result can't replace the new
            // image; exceptions from cancel are ignored.
            if (view.getTag() != null && view.getTag() instanceof ImageTask) {
                try {
                    ((ImageTask) view.getTag()).cancel(true);
                } catch (Exception ignored) {
                }
                view.setTag(null);
            }

            ImageTask task = new ImageTask(url, new ImageCallback() {

                @Override
                public void onStart() {
                }

                @Override
                public Object decode(File file) {
                    if (file == null) return null;

                    Bitmap result = null;
                    FileInputStream fis = null;
                    BufferedInputStream bis = null;

                    try {
                        fis = new FileInputStream(file);
                        bis = new BufferedInputStream(fis);
                        // Marks the start, with the available byte count as read limit, so the
                        // stream can be rewound after the bounds-only pass reads the header.
                        bis.mark(bis.available());

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(bis, null, options);

                        // Downsample large images by a power of two, based on the side farther from 256 px
                        boolean useHeight = Math.abs(options.outHeight - 256) >= Math.abs(options.outWidth - 256);
                        // Only images of at least 65536 pixels are downsampled. For example, a
                        // 3000x1000 image picks its width since 2744 > 744; integer 3000/256 is
                        // 11, floor(log2 11) is 3, so inSampleSize is 8 and the bitmap decodes at
                        // 375x125. If the chosen side is under 256, the quotient is 0, log gives
                        // negative infinity, and the sample size becomes 0, which BitmapFactory
                        // treats as 1.
                        if (options.outHeight * options.outWidth >= 1024 * 64) {
                            options.inSampleSize = (int) Math.pow(2, Math.floor(Math.log((useHeight ? options.outHeight : options.outWidth)/256) / Math.log(2)));
                        }
                        try {
                            // If the mark was invalidated, the catch reopens the file from the
                            // start instead.
                            bis.reset();
                        } catch (IOException e1) {
                            bis = new BufferedInputStream(new FileInputStream(file));
                        }
                        options.inJustDecodeBounds = false;

                        result = BitmapFactory.decodeStream(bis, null, options);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Closed whether decoding succeeded, failed or ran out of memory.
                        try {
                            if (bis != null) bis.close();
                            if (fis != null) fis.close();
                        } catch (IOException ignored) {
                        }
                    }

                    return result;
                }

                @Override
                public void onComplete(Object data, ImageTask source) {
                    // Only a bitmap from the task still held in the view's tag is shown, so a
                    // result from a replaced load is dropped.
                    if (data != null && data instanceof Bitmap &&
                            view.getTag() == source) {
                        if (!circle) {
                            view.setImageBitmap((Bitmap) data);
                        }
                    }
                }
            });

            // From Honeycomb on, execute runs tasks one at a time, so the thread pool lets several
            // images load at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
            // The tag is set after starting, but onPostExecute is delivered on the main thread
            // after this method returns, so the tag check in onComplete already sees this task.
            view.setTag(task);
        }

        public ImageTask(String url, ImageCallback callback) {
            this.callback = callback;
            this.url = url;
        }

        /**
         * Shared by every ImageTask; the limit is one sixteenth of the maximum heap, compared
         * against summed path lengths.
         */
        private static LruCache cache = new LruCache( (int) (Runtime.getRuntime().maxMemory() / 16) );

        // Uses the cached download when it still exists, otherwise downloads into a temp file
        @Override
        protected Object doInBackground(Void... params) {

            File temp = null;
            boolean completeDownloaded = false;
            InputStream is = null;
            OutputStream os = null;
            try {
               // The cached path is used only if its file still exists; otherwise a non-empty URL
               // is downloaded again, and an empty URL leaves temp null.
               if (cache.get(url) != null && new File(cache.get(url)).exists()) {
                   completeDownloaded = true;
                   temp = new File(cache.get(url));
               } else if (url.length() > 0) {
                   temp = File.createTempFile("sendbird-download", ".tmp");
                   os = new BufferedOutputStream(new FileOutputStream(temp));
                   is = new BufferedInputStream(new URL(url).openStream());

                   int readLength;
                   // Copies in 100 KB chunks until read returns -1 at end of stream.
                   byte data[] = new byte[1024 * 100];
                   while((readLength = is.read(data, 0, data.length)) >= 0) {
                       os.write(data, 0, readLength);
                   }
                   cache.put(url, temp.getAbsolutePath());
                   os.close();
                   is.close();
                   completeDownloaded = true;
               }
            } catch (IOException e) {
               // A failed download is closed, deleted and reported as null, so decode returns null
               // and the view keeps its current image.
               try {
                   if (is != null) is.close();
               } catch (IOException ignored) {
               }
               try {
                   if (os != null) os.close();
               } catch (IOException ignored) {
               }
               if (temp != null) {
                   temp.delete();
               }
            }

            // temp is passed on only after a cache hit or a finished download; otherwise decode
            // receives null.
            File result = completeDownloaded ? temp : null;
            return callback != null ? callback.decode(result) : result;
        }

        @Override
        protected void onPostExecute(Object data) {
            if (callback != null) {
                callback.onComplete(data, this);
            }
        }

        @Override
        protected void onPreExecute() {

            if (callback != null) {
                callback.onStart();
            }
        }
    }

}
