/*
 * Reads a page's saved doodle PNG on a background thread into fragment.cachedBitmap, then posts
 * ApplyBitmapTask to the UI thread, which builds the DoodleView only if a bitmap was decoded.
 */
package com.melretor.reading.readingbook.mainInterfacefragment.readingtextbook;

import android.graphics.BitmapFactory;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

class CacheLoader implements Runnable {

  final BookPageFragment fragment;
  final View view;

  CacheLoader(BookPageFragment fragment, View view) {
    this.fragment = fragment;
    this.view = view;
  }

  @Override
  public void run() {
    // Must match the path BookPageFragment's onSaved writes; for example page 3 ends in _p3.cache.
    File cacheFile
        = new File(
        fragment.getMainActivity().getExternalCacheDir().getPath()
            + fragment.getMainActivity().getConfig().getCachePrefix()
            + "_"
            + String.format("p%d.cache", fragment.getArguments().getInt("bookImageId")));

    if (cacheFile.exists() == true) {
      try {
        FileInputStream fis = new FileInputStream(cacheFile);
        fragment.cachedBitmap = BitmapFactory.decodeStream(fis);
        fis.close();
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Posted even when no file exists or decoding failed; ApplyBitmapTask then passes a null
    // bitmap and setup is skipped.
    fragment.getMainActivity().runOnUiThread(new ApplyBitmapTask(this));
  }

}
