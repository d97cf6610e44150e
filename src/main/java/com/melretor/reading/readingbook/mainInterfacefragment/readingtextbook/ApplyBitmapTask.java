/*
 * Runs on the UI thread once CacheLoader is done, passing the fragment its cached doodle bitmap
 * with first set to false.
 */
package com.melretor.reading.readingbook.mainInterfacefragment.readingtextbook;

class ApplyBitmapTask implements Runnable {

  final CacheLoader loader;

  ApplyBitmapTask(CacheLoader loader) {
    this.loader = loader;
  }

  @Override
  public void run() {
    loader.fragment.setupDoodleView(this.loader.view, loader.fragment.cachedBitmap, false);
  }
}
