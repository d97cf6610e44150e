/*
 * Shows one textbook page: onCreateView decodes the decrypted page image into a BookImageView and
 * starts a CacheLoader thread, which reads any saved doodle PNG and then calls setupDoodleView on
 * the UI thread. The DoodleView built there draws over that bitmap, and its onSaved callback
 * writes non-empty drawings back to the path CacheLoader reads. Brush pen, shape, size and colour
 * come from the "ReadBookParameter" preferences. They are applied when the doodle view is ready
 * and again on each PayEvent with message 5, which ReadSettingPopup posts on dismiss. Arguments
 * carry the page number and a first-page flag.
 */
package com.melretor.reading.readingbook.mainInterfacefragment.readingtextbook;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView;
import cn.hzw.doodle.DoodleColor;
import cn.hzw.doodle.DoodlePen;
import cn.hzw.doodle.DoodleShape;
import cn.hzw.doodle.DoodleView;
import cn.hzw.doodle.IDoodleListener;
import cn.hzw.doodle.core.IDoodle;

import com.melretor.reading.readingbook.R;
import com.melretor.reading.readingbook.a.PlayerManager;
import com.melretor.reading.readingbook.main.MainInterfaceActivity;
import com.melretor.reading.readingbook.mainInterfacefragment.MainActivityFragment;
import com.melretor.reading.readingbook.utils.CipherUtils;
import com.melretor.reading.readingbook.utils.PayEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BookPageFragment extends MainActivityFragment {

  /**
   * Null until setupDoodleView attaches one, and set back to null if attaching fails; every brush
   * method checks it first.
   */
  private DoodleView doodleView;

  /**
   * Replaced on every onCreateView, where the previous instance is first removed from EventBus and
   * PlayerManager.
   */
  private BookImageView bookImageView = null;
  /**
   * Kept only in this field, not in the arguments Bundle, so an instance made through the empty
   * constructor keeps the default true.
   */
  private boolean autoPlayFlag = true;

  public BookPageFragment() {
    // Required empty public constructor
  }

  private void setAutoPlayFlag(boolean flag) {
    autoPlayFlag = flag;
  }

  /**
   * Hands the image view its zoom view, translation text view, page bitmap and page number; page 7
   * loads p7.data.
   */
  private void setupBookImage(final View view) {
    bookImageView = (BookImageView) view.findViewById(R.id.book_image);
    bookImageView.bindPage(
        (ShapedImageView) view.findViewById(R.id.book_clike_zoom),
        (TextView) view.findViewById(R.id.chinese_text),
        loadBookBitmap(String.format("p%d.data", getArguments().getInt("bookImageId"))),
        getArguments().getInt("bookImageId"),
        autoPlayFlag,
        getMainActivity());
  }

  /**
   * Reads textbookFolder + "book/" + fileName, decrypts it through CipherUtils and decodes it. The
   * folder is joined without a separator, so it must end with one. Returns null when the folder is
   * unknown, the file is missing, an IOException occurs or decoding fails.
   */
  private Bitmap loadBookBitmap(String fileName) {
    String textbookFolder = getMainActivity().getTextbookFolder();
    Bitmap textbookBitmap = null;
    if (textbookFolder != null
        && MainInterfaceActivity.fileExists(textbookFolder + "book/" + fileName)) {
      try {
        InputStream readStream = new FileInputStream(new File(textbookFolder + "book/" + fileName));
        InputStream is = CipherUtils.decryptInputStream(readStream);
        textbookBitmap = BitmapFactory.decodeStream(is);
        is.close();
        readStream.close();
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return textbookBitmap;
  }

  public static BookPageFragment newInstance(int imageId, boolean autoPlayFlag,
      boolean firstPageFlag) {
    BookPageFragment ret = new BookPageFragment();
    ret.setAutoPlayFlag(autoPlayFlag);
    Bundle args = new Bundle();
    args.putInt("bookImageId", imageId);
    args.putBoolean("FirstFlag", firstPageFlag);
    ret.setArguments(args);
    return ret;
  }

  // Doodle bitmap restored from the page's cache file
  Bitmap cachedBitmap;

  /**
   * Brush width is 2 + BrushSizeCount * 10 before going through pt2Px; for example, count 3 gives
   * 32. Colour indices 0..5 must match the order ReadSettingPopup writes. Any other stored index
   * leaves the current colour unchanged.
   */
  private void applyBrushSettings() {
    if (doodleView == null) {
      return;
    }
    SharedPreferences sharedPreferences
        = getMainActivity().getSharedPreferences("ReadBookParameter", Context.MODE_PRIVATE);
    int size = 2;
    size += sharedPreferences.getInt("BrushSizeCount", 0) * 10;
    // pt2Px converts the point width to pixels for the screen before it reaches DoodleView, so
    // count 1 gives 12 pt, not 12 pixels.
    doodleView.setSize(com.blankj.utilcode.util.AdaptScreenUtils.pt2Px(size));
    switch (sharedPreferences.getInt("BrushColorCount", 0)) {
      case 0:
        doodleView.setColor(new DoodleColor(getResources().getColor(R.color.read)));
        break;
      case 1:
        doodleView.setColor(new DoodleColor(getResources().getColor(R.color.teal)));
        break;
      case 2:
        doodleView.setColor(new DoodleColor(getResources().getColor(R.color.black)));
        break;
      case 3:
        doodleView.setColor(new DoodleColor(getResources().getColor(R.color.blue)));
        break;
      case 4:
        doodleView.setColor(new DoodleColor(getResources().getColor(R.color.orange)));
        break;
      case 5:
        doodleView.setColor(new DoodleColor(getResources().getColor(R.color.lightPink)));
        break;
    }
  }

  /**
   * ApplyBitmapTask calls this with first false, so a page without a cache file gets no
   * DoodleView. With first true and no cache, a blank ARGB_4444 bitmap the size of the doodle
   * frame is used instead.
   */
  void setupDoodleView(final View view, Bitmap cachedBitmap, boolean first) {

    if (cachedBitmap == null && !first) return;

    Bitmap bitmap = null;

    // createBitmap throws if the frame has not been laid out yet (width or height 0); the catch
    // then returns with doodleView unchanged.
    try {
      if (cachedBitmap != null) {
        bitmap = cachedBitmap;
      } else if (first) {
        bitmap = Bitmap.createBitmap(
            getView().findViewById(R.id.doodle_frame).getWidth(),
            getView().findViewById(R.id.doodle_frame).getHeight(),
            Bitmap.Config.ARGB_4444);
      }
    } catch (Exception e) {
      return;
    }

    doodleView = new DoodleView(getMainActivity(), bitmap,
        new IDoodleListener() {
          @Override
          public void onSaved(IDoodle doodle, Bitmap bitmap, Runnable runnable) {
            Log.d("onSaved", Integer.toString(doodle.getItemCount()));
            // An empty drawing is not written, so any cache file from earlier stays as it was.
            if (doodle.getItemCount() == 0)
              return;
            try {
              // The path must match CacheLoader's: external cache dir, config cache prefix, an
              // underscore, then pN.cache; for example page 3 ends in _p3.cache.
              FileOutputStream fileStream = new FileOutputStream(
                  new File(
                      getMainActivity().getExternalCacheDir().getPath()
                          + getMainActivity().getConfig().getCachePrefix()
                          + "_"
                          + String.format("p%d.cache", getArguments().getInt("bookImageId"))));
              bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileStream);
              fileStream.flush();
              fileStream.close();
            } catch (FileNotFoundException e) {
              e.printStackTrace();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }

          @Override
          public void onReady(IDoodle doodle) {
            resetBrush();
          }
        });

    try {
      // If the frame is missing or adding fails, doodleView returns to null, so brush methods and
      // onEvent do nothing.
      FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.doodle_frame);
      frameLayout.addView(doodleView);
    } catch (Exception e) {
      doodleView = null;
    }
  }

  void resetBrush() {
    if (doodleView == null) {
      return;
    }

    doodleView.setPen(DoodlePen.BRUSH);
    doodleView.setShape(DoodleShape.HAND_WRITE);

    applyBrushSettings();
  }

  BookImageView getBookImageView() {
    return bookImageView;
  }

  /**
   * Null while the cache is still loading, when no cache file exists, or after a failed setup.
   */
  DoodleView getDoodleView() {
    return doodleView;
  }

  /**
   * Order matters: the old image view is released before setupBookImage replaces the field, and
   * the CacheLoader thread starts last, once the view is complete.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_readbook_page_item, container, false);

    ((ShapedImageView) view.findViewById(R.id.book_clike_zoom)).setShapeRadius(10);
    ((TextView) view.findViewById(R.id.chinese_text))
        .setMovementMethod(ScrollingMovementMethod.getInstance());

    // A view made again (the old one destroyed, the fragment kept) releases the old image view.
    if (bookImageView != null) {
      EventBus.getDefault().unregister(bookImageView);
      PlayerManager.getInstance().removePlayerEventListener(bookImageView);
    }
    setupBookImage(view);

    if (getArguments().getBoolean("FirstFlag") == true) {
      PlayerManager.getInstance().addPlayerEventListener(bookImageView);
    }

    // EventBus throws if a subscriber registers twice, and the fragment can outlive its view and
    // pass through here again.
    if (!EventBus.getDefault().isRegistered(this))
      EventBus.getDefault().register(this);
    // Decoding the cache runs off the main thread; CacheLoader posts the result back through
    // ApplyBitmapTask.
    new Thread(new CacheLoader(this, view)).start();
    return view;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    if (bookImageView != null) {
      if (bookImageView.getDrawable() != null) {
        bookImageView.setImageBitmap(null);
      }
      if (EventBus.getDefault().isRegistered(bookImageView)) {
        EventBus.getDefault().unregister(bookImageView);
      }

      if (EventBus.getDefault().isRegistered(this)) {
        EventBus.getDefault().unregister(this);
      }

      PlayerManager.getInstance().removePlayerEventListener(bookImageView);
    }
  }

  /**
   * Delivered on the main thread, so DoodleView can be changed directly; only message 5, posted by
   * ReadSettingPopup after saving, is handled.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(PayEvent event) {

    int brushMessage = 5;

    if (event.getMessage() == brushMessage && doodleView != null) {
      applyBrushSettings();
    }
  }
}
