/*
 * Builds a dictation settings popup that slides down from the top when shown and slides back up
 * when dismissed. It holds two carousel pickers, one for the time interval and one for playback
 * speed, plus two radio groups and a confirm button. The picker items are fixed text labels built
 * in onCreateContentView. Nothing here turns a picked item back into a number, so the caller that
 * reads a picker must map the position or label itself. All views are looked up when the content
 * is created, and callers reach them only through the getters.
 */
package com.melretor.reading.readingbook.mainInterfacefragment.dictation;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.melretor.reading.readingbook.R;

import in.goodiebag.carouselpicker.CarouselPicker;

import java.util.ArrayList;
import java.util.List;

import razerdp.basepopup.BasePopupWindow;

public class DictationWordSettingPopup extends BasePopupWindow {
    private CarouselPicker timeIntervalPicker;
    private CarouselPicker speedPicker;
    private View confirmButton;
    private RadioGroup modeRadioGroup;
    private RadioButton modeRadio1;
    private RadioButton modeRadio2;
    private RadioGroup languageRadioGroup;
    private RadioButton languageRadio1;
    private RadioButton languageRadio2;

    public DictationWordSettingPopup(Context context) {
        super(context);
        // Fading is turned on alongside the translate animations defined below.
        setPopupFadeEnable(true);
    }

    /**
     * The fields are assigned only in onCreateContentView, so every getter returns null until then.
     */
    public CarouselPicker getTimeIntervalPicker() {
        return timeIntervalPicker;
    }

    public CarouselPicker getSpeedPicker() {
        return speedPicker;
    }

    @Override
    protected Animation onCreateDismissAnimation() {
        // Moves from no offset to minus one parent height on the Y axis, so the popup leaves
        // through the top edge over 200 ms.
        Animation dismissAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0F,
                Animation.RELATIVE_TO_PARENT, 0F,
                Animation.RELATIVE_TO_PARENT, 0F,
                Animation.RELATIVE_TO_PARENT, -1F);
        dismissAnimation.setDuration(200);
        return dismissAnimation;
    }

    @Override
    protected Animation onCreateShowAnimation() {
        // The reverse of the dismiss animation: it starts one parent height above its place and
        // slides down to rest over 200 ms.
        Animation showAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0F,
                Animation.RELATIVE_TO_PARENT, 0F,
                Animation.RELATIVE_TO_PARENT, -1F,
                Animation.RELATIVE_TO_PARENT, 0F);
        showAnimation.setDuration(200);
        return showAnimation;
    }

    @Override
    public View onCreateContentView() {
        View view= createPopupById(R.layout.popupwindow_dictation_word_setting);
        timeIntervalPicker = (CarouselPicker)view.findViewById(R.id.time_interval_picker);
        // Eight interval labels, from "2s" to "16s" in steps of two seconds, all with text size
        // 32. Their order fixes the picker positions, so position 0 is "2s" and position 7 is
        // "16s".
        List<CarouselPicker.PickerItem> timeIntervalItems = new ArrayList<>();
        timeIntervalItems.add(
                new CarouselPicker.TextItem("2s", 32));
        timeIntervalItems.add(new CarouselPicker.TextItem("4s",
                32));
        timeIntervalItems.add(new CarouselPicker.TextItem("6s",
                32));
        timeIntervalItems.add(new CarouselPicker.TextItem("8s",
                32));
        timeIntervalItems.add(new CarouselPicker.TextItem("10s",
                32));
        timeIntervalItems.add(new CarouselPicker.TextItem("12s",
                32));
        timeIntervalItems.add(new CarouselPicker.TextItem("14s",
                32));
        timeIntervalItems.add(new CarouselPicker.TextItem("16s",
                32));
        CarouselPicker.CarouselViewAdapter timeIntervalAdapter = new CarouselPicker.CarouselViewAdapter(
                getContext(), timeIntervalItems, 0);
        // The color comes from a resource, so a theme change only needs an edit to the color
        // resource.
        timeIntervalAdapter.setTextColor(getContext().getResources().getColor(R.color.landingbutton));
        timeIntervalPicker.setAdapter(timeIntervalAdapter);

        speedPicker = (CarouselPicker)view.findViewById(R.id.speed_picker);

        // Six speed labels, from "0.8×" to "1.3×" in steps of 0.1. "1.0×" sits at position 2, not
        // at the start.
        List<CarouselPicker.PickerItem> speedItems = new ArrayList<>();
        speedItems.add(new CarouselPicker.TextItem("0.8×",
                32));
        speedItems.add(new CarouselPicker.TextItem("0.9×",
                32));
        speedItems.add(new CarouselPicker.TextItem("1.0×",
                32));
        speedItems.add(new CarouselPicker.TextItem("1.1×",
                32));
        speedItems.add(new CarouselPicker.TextItem("1.2×",
                32));
        speedItems.add(new CarouselPicker.TextItem("1.3×",
                32));
        CarouselPicker.CarouselViewAdapter speedAdapter = new CarouselPicker.CarouselViewAdapter(getContext(), speedItems, 0);
        speedAdapter.setTextColor(getContext().getResources().getColor(R.color.teal));
        speedPicker.setAdapter(speedAdapter);

        confirmButton =view.findViewById(R.id.confirm_button);

        // The mode and language groups each hold two radio buttons. Callers get both the group and
        // the single buttons, so they can check a button or listen to the group.
        modeRadioGroup = (RadioGroup)view.findViewById(R.id.radio_group);
        modeRadio1 =(RadioButton)view.findViewById(R.id.mode_radio_1);
        modeRadio2 =(RadioButton)view.findViewById(R.id.mode_radio_2);

        languageRadioGroup =(RadioGroup)view.findViewById(R.id.language_radio_group);
        languageRadio1 =(RadioButton)view.findViewById(R.id.language_radio_1);
        languageRadio2 =(RadioButton)view.findViewById(R.id.language_radio_2);

        return view;
    }

    public View getConfirmButton() {
        return confirmButton;
    }

    public RadioButton getLanguageRadio1() {
        return languageRadio1;
    }

    public RadioButton getLanguageRadio2() {
        return languageRadio2;
    }

    public RadioGroup getLanguageRadioGroup() {
        return languageRadioGroup;
    }

    public RadioButton getModeRadio1() {
        return modeRadio1;
    }

    public RadioButton getModeRadio2() {
        return modeRadio2;
    }

    public RadioGroup getModeRadioGroup() {
        return modeRadioGroup;
    }
}
