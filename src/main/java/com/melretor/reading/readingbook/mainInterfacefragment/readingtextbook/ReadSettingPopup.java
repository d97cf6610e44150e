/*
 * Edits reading and brush settings in the "ReadBookParameter" preferences from a popup that slides
 * down from above. The controls are filled and wired only when the show animation ends, in the
 * order setupSlider, restoreSettings, bindListeners. The chosen colour lives in the UI as which of
 * six marker views is visible, and the brush size count as the slider's minimum progress.
 * onDismiss reads every control back, commits the values and posts a PayEvent with message 5,
 * which BookPageFragment handles by reapplying its brush.
 */
package com.melretor.reading.readingbook.mainInterfacefragment.readingtextbook;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Switch;

import com.melretor.reading.readingbook.R;
import com.melretor.reading.readingbook.utils.PayEvent;

import hearsilent.discreteslider.DiscreteSlider;

import org.greenrobot.eventbus.EventBus;

import razerdp.basepopup.BasePopupWindow;

public class ReadSettingPopup extends BasePopupWindow {

  /**
   * Set by onCreateContentView; every other method finds widgets through it, so it is read only
   * after the content view exists.
   */
  View popupView;

  public ReadSettingPopup(Context context) {
    super(context);
    setPopupFadeEnable(true);
  }

  /**
   * Moves up from its resting place by one parent height over 200 ms, the reverse of the show
   * animation.
   */
  @Override
  protected Animation onCreateDismissAnimation() {
    Animation animation = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, -1f
    );
    animation.setDuration(200);
    return animation;
  }

  @Override
  protected Animation onCreateShowAnimation() {
    // Starts one parent height above its resting place and slides down over 200 ms.
    Animation animation = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, -1f,
        Animation.RELATIVE_TO_PARENT, 0.0f
    );
    animation.setDuration(200);

    // Running this on every show re-reads the preferences each time and replaces each listener
    // rather than stacking a second one.
    animation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        // Runs only after the popup is fully on screen, so during the slide the controls still
        // show what they held before.
        setupSlider();
        restoreSettings();
        bindListeners();
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });

    return animation;
  }

  @Override
  public View onCreateContentView() {
    {
      // Stores the inflated layout in popupView so later methods can reach the switches, slider
      // and colour markers.
      return popupView = createPopupById(R.layout.popupwindow_readbook_setting);
    }
  }

  @Override
  public void onDismiss() {
    super.onDismiss();

    // This is the same preferences file that BookPageFragment.applyBrushSettings reads, so the
    // brush keys below must match it.
    SharedPreferences sharedPreferences
        = popupView.getContext().getSharedPreferences("ReadBookParameter", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    // Each switch is saved under the key restoreSettings reads it from, so the two methods must
    // list the same keys.
    editor.putBoolean(
        "timentervalFlag",
        ((Switch) popupView.findViewById(R.id.switch_time_interval)).isChecked());
    editor.putBoolean(
        "chineseTranslationFlag",
        ((Switch) popupView.findViewById(R.id.switch_chinese_translation)).isChecked());
    editor.putBoolean(
        "ReadingAreaFlag",
        ((Switch) popupView.findViewById(R.id.switch_reading_area)).isChecked());
    editor.putBoolean(
        "speedOfSpeechFlag",
        ((Switch) popupView.findViewById(R.id.switch_speed_of_speech)).isChecked());
    // The slider's minimum progress is stored as the size count n; BookPageFragment turns it into
    // a width of 2 + 10n pt, and restoreSettings into a thumb radius of 1.3n + 6 pt.
    editor.putInt(
        "BrushSizeCount",
        ((DiscreteSlider) popupView.findViewById(R.id.discreteSlider)).getMinProgress()
    );
    // Markers are checked in index order; if none is visible, no value is put and BrushColorCount
    // keeps its stored value.
    if (popupView.findViewById(R.id.readSelected).getVisibility() == View.VISIBLE) {
      editor.putInt("BrushColorCount", 0);
    } else if (popupView.findViewById(R.id.tealSelected).getVisibility() == View.VISIBLE) {
      editor.putInt("BrushColorCount", 1);
    } else if (popupView.findViewById(R.id.blackSelected).getVisibility() == View.VISIBLE) {
      editor.putInt("BrushColorCount", 2);
    } else if (popupView.findViewById(R.id.blueSelected).getVisibility() == View.VISIBLE) {
      editor.putInt("BrushColorCount", 3);
    } else if (popupView.findViewById(R.id.orangeSelected).getVisibility() == View.VISIBLE) {
      editor.putInt("BrushColorCount", 4);
    } else if (popupView.findViewById(R.id.lightPinkSelected).getVisibility() == View.VISIBLE) {
      editor.putInt("BrushColorCount", 5);
    }
    editor.commit();

    // BookPageFragment.onEvent reapplies size and colour on message 5; the other event fields are
    // -1 and null.
    int brushMessage = 5;
    EventBus.getDefault().post(new PayEvent(brushMessage, -1, null));
  }

  /**
   * Loads stored values into the controls. Missing keys fall back to interval off, translation on,
   * reading area on, speed off, size 0 and colour 0. The thumb radius uses the same 1.3 × count +
   * 6 formula as setupSlider, so count 2 gives 8.6 pt.
   */
  void restoreSettings() {
    SharedPreferences sharedPreferences
        = popupView.getContext().getSharedPreferences("ReadBookParameter", Context.MODE_PRIVATE);
    ((Switch) popupView.findViewById(R.id.switch_time_interval))
        .setChecked(sharedPreferences.getBoolean("timentervalFlag", false));
    ((Switch) popupView.findViewById(R.id.switch_chinese_translation))
        .setChecked(sharedPreferences.getBoolean("chineseTranslationFlag", true));
    ((Switch) popupView.findViewById(R.id.switch_reading_area))
        .setChecked(sharedPreferences.getBoolean("ReadingAreaFlag", true));
    ((Switch) popupView.findViewById(R.id.switch_speed_of_speech))
        .setChecked(sharedPreferences.getBoolean("speedOfSpeechFlag", false));
    ((DiscreteSlider) popupView.findViewById(R.id.discreteSlider))
        .setMinProgress(sharedPreferences.getInt("BrushSizeCount", 0));
    ((DiscreteSlider) popupView.findViewById(R.id.discreteSlider))
        .setThumbRadius(com.blankj.utilcode.util.AdaptScreenUtils.pt2Px(
            (float) (sharedPreferences.getInt("BrushSizeCount", 0) * 1.3 + 6.0)));
    // Each case shows exactly one of the six markers, the same state the matching colour click
    // leaves; any other stored value leaves the markers as they were.
    switch (sharedPreferences.getInt("BrushColorCount", 0)) {
      case 0:
        popupView.findViewById(R.id.lightPinkSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.orangeSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.blueSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.blackSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.tealSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.readSelected).setVisibility(View.VISIBLE);
        break;
      case 1:
        popupView.findViewById(R.id.lightPinkSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.orangeSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.blueSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.blackSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.tealSelected).setVisibility(View.VISIBLE);
        popupView.findViewById(R.id.readSelected).setVisibility(View.INVISIBLE);
        break;
      case 2:
        popupView.findViewById(R.id.lightPinkSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.orangeSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.blueSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.blackSelected).setVisibility(View.VISIBLE);
        popupView.findViewById(R.id.tealSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.readSelected).setVisibility(View.INVISIBLE);
        break;
      case 3:
        popupView.findViewById(R.id.lightPinkSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.orangeSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.blueSelected).setVisibility(View.VISIBLE);
        popupView.findViewById(R.id.blackSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.tealSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.readSelected).setVisibility(View.INVISIBLE);
        break;
      case 4:
        popupView.findViewById(R.id.lightPinkSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.orangeSelected).setVisibility(View.VISIBLE);
        popupView.findViewById(R.id.blueSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.blackSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.tealSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.readSelected).setVisibility(View.INVISIBLE);
        break;
      case 5:
        popupView.findViewById(R.id.lightPinkSelected).setVisibility(View.VISIBLE);
        popupView.findViewById(R.id.orangeSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.blueSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.blackSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.tealSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.readSelected).setVisibility(View.INVISIBLE);
        break;
    }
  }

  /**
   * Each colour button gets a touch listener for a press effect and a click listener that moves
   * the selection marker. The touch listeners return false, so the event is not consumed and the
   * click still fires.
   */
  void bindListeners() {
    popupView.findViewById(R.id.readButton).setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        // Shrinks the button to 80% on press and restores full size on release.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
          view.setScaleX(0.8f);
          view.setScaleY(0.8f);
        }
        // The touch listener runs before the view's own handling of ACTION_UP, so the scale is
        // back to 1 by the time the click is delivered.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
          view.setScaleX(1f);
          view.setScaleY(1f);
        }
        // Returning true here would consume the touch and stop the click listener below from
        // running.
        return false;
      }
    });

    // Same 0.8 press scale as readButton; the click listener further down handles selection.
    popupView.findViewById(R.id.tealButton).setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
          view.setScaleX(0.8f);
          view.setScaleY(0.8f);
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
          view.setScaleX(1f);
          view.setScaleY(1f);
        }
        return false;
      }
    });

    // Press effect for blackButton; its click listener below selects index 2.
    popupView.findViewById(R.id.blackButton).setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
          view.setScaleX(0.8f);
          view.setScaleY(0.8f);
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
          view.setScaleX(1f);
          view.setScaleY(1f);
        }
        return false;
      }
    });

    // Press effect for blueButton; its click listener below selects index 3.
    popupView.findViewById(R.id.blueButton).setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
          view.setScaleX(0.8f);
          view.setScaleY(0.8f);
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
          view.setScaleX(1f);
          view.setScaleY(1f);
        }
        return false;
      }
    });

    // Press effect for orangeButton; its click listener below selects index 4.
    popupView.findViewById(R.id.orangeButton).setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
          view.setScaleX(0.8f);
          view.setScaleY(0.8f);
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
          view.setScaleX(1f);
          view.setScaleY(1f);
        }
        return false;
      }
    });

    // Press effect for lightPinkButton; its click listener below selects index 5.
    popupView.findViewById(R.id.lightPinkButton).setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
          view.setScaleX(0.8f);
          view.setScaleY(0.8f);
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
          view.setScaleX(1f);
          view.setScaleY(1f);
        }
        return false;
      }
    });

    // Shows only readSelected, so onDismiss stores index 0 for this choice, then calls
    // onReadPicked; nothing is saved until dismiss.
    popupView.findViewById(R.id.readButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        popupView.findViewById(R.id.lightPinkSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.orangeSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.blueSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.blackSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.tealSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.readSelected).setVisibility(View.VISIBLE);

        onReadPicked(view);
      }
    });

    // Shows only tealSelected, which onDismiss stores as index 1, then calls onTealPicked.
    popupView.findViewById(R.id.tealButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        popupView.findViewById(R.id.lightPinkSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.orangeSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.blueSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.blackSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.tealSelected).setVisibility(View.VISIBLE);
        popupView.findViewById(R.id.readSelected).setVisibility(View.INVISIBLE);

        onTealPicked(view);
      }
    });

    // Shows only blackSelected, which onDismiss stores as index 2, then calls onBlackPicked.
    popupView.findViewById(R.id.blackButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        popupView.findViewById(R.id.lightPinkSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.orangeSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.blueSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.blackSelected).setVisibility(View.VISIBLE);
        popupView.findViewById(R.id.tealSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.readSelected).setVisibility(View.INVISIBLE);

        onBlackPicked(view);
      }
    });

    // Shows only blueSelected, which onDismiss stores as index 3, then calls onBluePicked.
    popupView.findViewById(R.id.blueButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        popupView.findViewById(R.id.lightPinkSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.orangeSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.blueSelected).setVisibility(View.VISIBLE);
        popupView.findViewById(R.id.blackSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.tealSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.readSelected).setVisibility(View.INVISIBLE);

        onBluePicked(view);
      }
    });

    // Shows only orangeSelected, which onDismiss stores as index 4, then calls onOrangePicked.
    popupView.findViewById(R.id.orangeButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        popupView.findViewById(R.id.lightPinkSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.orangeSelected).setVisibility(View.VISIBLE);
        popupView.findViewById(R.id.blueSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.blackSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.tealSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.readSelected).setVisibility(View.INVISIBLE);

        onOrangePicked(view);
      }
    });

    // Shows only lightPinkSelected, which onDismiss stores as index 5, then calls
    // onLightPinkPicked.
    popupView.findViewById(R.id.lightPinkButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        popupView.findViewById(R.id.lightPinkSelected).setVisibility(View.VISIBLE);
        popupView.findViewById(R.id.orangeSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.blueSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.blackSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.tealSelected).setVisibility(View.INVISIBLE);
        popupView.findViewById(R.id.readSelected).setVisibility(View.INVISIBLE);

        onLightPinkPicked(view);
      }
    });
  }

  /**
   * Configures the size slider: no haptic feedback, labels counted from 1, and a thumb that grows
   * with the value.
   */
  void setupSlider() {
    // Declared final so the value listener below can resize this same slider.
    final DiscreteSlider slider = (DiscreteSlider) popupView.findViewById(R.id.discreteSlider);
    slider.setHapticFeedbackEnabled(false);
    slider.setValueLabelFormatter(new DiscreteSlider.ValueLabelFormatter() {
      @Override
      public String getLabel(int progress) {
        // The label is progress + 1, so progress 0 reads as 1 while the stored count stays
        // zero-based.
        return Integer.toString(progress + 1);
      }
    });

    slider.setOnValueChangedListener(new DiscreteSlider.OnValueChangedListener() {
      @Override
      public void onValueChanged(int progress) {
        super.onValueChanged(progress);
        // Uses the same formula as restoreSettings: progress 4 gives 4 × 1.3 + 6 = 11.2 pt before
        // pt2Px.
        slider.setThumbRadius(com.blankj.utilcode.util.AdaptScreenUtils.pt2Px((float) (progress * 1.3 + 6.0)));
      }
    });
  }

  void onReadPicked(View view) {
  }

  void onTealPicked(View view) {
  }

  void onBlackPicked(View view) {
  }

  void onBluePicked(View view) {
  }

  void onOrangePicked(View view) {
  }

  void onLightPinkPicked(View view) {
  }
}
