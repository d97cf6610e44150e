/*
 * Shows a book as a swipeable pager of BookPageFragment pages and coordinates read-aloud, sentence
 * repeat and doodling on the selected page. Button handlers and the EventBus subscriber onEvent
 * share the mode flags and the two selected sentence ranges. They reach the pages and the player
 * mostly by posting PayEvent codes. Pages past a configured count are gated by canAccessPage,
 * which may also show a login or membership prompt. The view is built in onCreateView, and the
 * drawing controls are bound afterwards in onActivityCreated because they look views up through
 * getView().
 */
package com.melretor.reading.readingbook.mainInterfacefragment.readingtextbook;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.bmob.v3.Bmob;
import cn.bmob.v3.BmobUser;
import cn.hzw.doodle.DoodleView;
import cn.hzw.doodle.DoodleTouchDetector;

import com.melretor.reading.readingbook.MyApplication;
import com.melretor.reading.readingbook.R;
import com.melretor.reading.readingbook.a.PlayerManager;
import com.melretor.reading.readingbook.mainInterfacefragment.MainActivityFragment;
import com.melretor.reading.readingbook.mainInterfacefragment.MemberPromptPopup;
import com.melretor.reading.readingbook.mainInterfacefragment.userfragment.LandingFragment;
import com.melretor.reading.readingbook.mainInterfacefragment.userfragment.UserMemberFragment;
import com.melretor.reading.readingbook.utils.PayEvent;
import com.melretor.reading.readingbook.utils.ReadBookUser;
import com.melretor.reading.readingbook.utils.SelectionRange;

import es.dmoral.toasty.Toasty;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ReadBookFragment extends MainActivityFragment {
    /**
     * Package-visible so PanelDragListener can bound panel drags by the pager's top and bottom.
     */
    BookSlideViewPager pager;
    /**
     * Index of the selected page, set only in onPageSelected. Every instantiateItem lookup of the
     * visible page uses it.
     */
    private int currentPage;
    private TableOfContentsPopup contentsPopup;
    /**
     * Reading aloud and repeat exclude each other: entering repeat mode clears isReadingAloud, and
     * isPlayingSentence is only set inside repeat mode.
     */
    private boolean isReadingAloud = false;
    private boolean isPlayingSentence = false;
    private boolean isRepeatMode = false;
    /**
     * First and last sentence of a repeat range. A start of -1 marks a range as unset. The first
     * number of a message-11 code fills start and the second fills end, and start is compared with
     * page indexes and used as a pager item.
     */
    private SelectionRange startSentence = new SelectionRange();
    private SelectionRange endSentence = new SelectionRange();
    /**
     * Set by the first access prompt and never cleared here, so each fragment instance shows at
     * most one login or membership prompt.
     */
    private boolean popupShown = false;
    /**
     * Changes only when the slide animation ends, so during the 300 ms slide it still holds the
     * previous state.
     */
    private boolean isPanelOpen = false;

    /**
     * Used by the reading controls so the drawing panel, and drawing mode with it, is closed
     * before they act.
     */
    private void hidePanelIfOpen() {
        if (isPanelOpen) {
            togglePanel();
        }
    }

    /**
     * Called when a page becomes selected so ongoing modes follow it. Reading aloud is posted
     * again for the new page, and in repeat mode the selection is copied onto the page's
     * BookImageView.
     */
    private void syncPageState(BookPageFragment page) {
        if (isReadingAloud) {
            EventBus.getDefault().post(new PayEvent(7, currentPage, null));
        }
        if (isRepeatMode) {
            page.getBookImageView().selecting = isRepeatMode;
            page.getBookImageView().startPoint.setStart(startSentence.getStart());
            page.getBookImageView().startPoint.setEnd(startSentence.getEnd());
            page.getBookImageView().endPoint.setStart(endSentence.getStart());
            page.getBookImageView().endPoint.setEnd(endSentence.getEnd());
            // Only a page whose index equals the start of either selected sentence is redrawn.
            if (page.getBookImageView().pageIndex == startSentence.getStart() || page.getBookImageView().pageIndex == endSentence.getStart()) {
                page.getBookImageView().invalidate();
            }
            // Continues sentence playback on the page the pager moved to, for example after the
            // play button jumped to the start page.
            if (isPlayingSentence) {
                EventBus.getDefault().post(new PayEvent(12, currentPage, null));
            }
        }
    }

    /**
     * Returns true for any position below the configured free count, and otherwise only for a
     * logged-in user whose application count is non-zero. With a free count of 10, position 9 is
     * open and position 10 needs both. A refused position also shows a login or membership prompt,
     * but only the first time.
     */
    private boolean canAccessPage(int position) {
        int pageCount = getMainActivity().getConfig().getMemberStartsBilling();
        if (position < pageCount) return true;
        // 情况1：未登录且超过 pageCount
        if (BmobUser.getCurrentUser(ReadBookUser.class) == null) {
            if (!popupShown) {
                popupShown = true;
                MemberPromptPopup popup = new MemberPromptPopup(getMainActivity());
                popup.getTitleView().setText("您还没有登陆账号");
                popup.getMessageView().setText("若不登陆账号，将不再提供翻译和点读功能哦");
                popup.getConfirmTextView().setText("登陆账号");
                popup.getConfirmButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentManager fmgr = getFragmentManager();
                        if (fmgr != null) {
                            // Pops this reader off the back stack before showing the login screen,
                            // reusing a LandingFragment already registered under its tag.
                            fmgr.popBackStack();
                            final String LandingFragmentTag = "LandingFragment";
                            Fragment landingFragment = fmgr.findFragmentByTag(LandingFragmentTag);
                            if (landingFragment == null) {
                                landingFragment = new LandingFragment();
                                FragmentTransaction transaction = fmgr.beginTransaction();
                                transaction.setCustomAnimations(R.anim.translate_landscape_into, R.anim.translate_landscape_out,
                                        R.anim.translate_landscape_into, R.anim.translate_landscape_out);
                                // replace removes whatever is in the container before adding the
                                // login screen, and the back stack entry lets back press undo it.
                                transaction.replace(R.id.landing_fragment, landingFragment, LandingFragmentTag);
                                transaction.addToBackStack(LandingFragmentTag);
                                transaction.commit();
                            } else {
                                FragmentTransaction transaction = fmgr.beginTransaction();
                                transaction.show(landingFragment);
                                transaction.commit();
                            }
                        }
                        popup.dismiss();
                    }
                });
                popup.showPopupWindow();
            }
        } else {
            // 情况2：已登录且超过 pageCount
            if (((MyApplication) (getMainActivity().getApplication())).getCount() == 0) {
                // 情况2.1：未开通特权
                if (!popupShown) {
                    popupShown = true;
                    MemberPromptPopup popup = new MemberPromptPopup(getMainActivity());
                    popup.getTitleView().setText("您还没有开通特权或特权到期了");
                    popup.getMessageView().setText("若不开通您的特权，将不再提供翻译和点读功能哦（若已经开通会员，请检查您的网络）");
                    popup.getConfirmTextView().setText("开通特权");
                    popup.getConfirmButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popup.dismiss();
                            FragmentManager fmgr = getFragmentManager();
                            if (fmgr != null) {
                                // Unlike the login branch, the membership screen is added into the
                                // container rather than replacing what is there.
                                fmgr.popBackStack();
                                final String MemberFragmentTag = "MemberFragment";
                                Fragment memberFragment = fmgr.findFragmentByTag(MemberFragmentTag);
                                if (memberFragment == null) {
                                    memberFragment = new UserMemberFragment();
                                    FragmentTransaction transaction = fmgr.beginTransaction();
                                    transaction.setCustomAnimations(R.anim.translate_landscape_into, R.anim.translate_landscape_out,
                                            R.anim.translate_landscape_into, R.anim.translate_landscape_out);
                                    transaction.add(R.id.landing_fragment, memberFragment, MemberFragmentTag);
                                    transaction.addToBackStack(MemberFragmentTag);
                                    transaction.commit();
                                } else {
                                    FragmentTransaction transaction = fmgr.beginTransaction();
                                    transaction.show(memberFragment);
                                    transaction.commit();
                                }
                            }
                        }
                    });
                    popup.showPopupWindow();
                }
            } else {
                // 情况2.2：已开通特权，不受 pageCount 限制
                return true;
            }
        }
        // Reached only when access is refused, whether or not a prompt was shown this time.
        return false;
    }

    /**
     * Builds pages on demand. Access is decided when each page fragment is created, so the prompts
     * in canAccessPage can appear while the pager builds a page next to the visible one.
     */
    class BookPagerAdapter extends FragmentStatePagerAdapter {
        private int pageCount;
        /**
         * True until the first getItem call, so only the first page fragment ever created is told
         * it is first, whatever its position.
         */
        private boolean isFirstPage = true;

        BookPagerAdapter(@NonNull FragmentManager fm, int count) {
            super(fm);
            this.pageCount = count;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            boolean firstPage = isFirstPage;
            if (isFirstPage) {
                isFirstPage = false;
            }
            return BookPageFragment.newInstance(position, canAccessPage(position), firstPage);
        }
    }

    /**
     * Gives a depth effect: the page on the left slides normally while the page to its right stays
     * in place, fades and shrinks. setupPager registers it with reverse drawing order, so the
     * sliding page is drawn over the fading one.
     */
    class FadePageTransformer implements ViewPager.PageTransformer {
        /**
         * Apply a property transformation to the given {@code page}.
         *
         * @param page     Apply the transformation to this page
         * @param position Position of page relative to the current front-and-center position of the pager
         */
        @Override
        public void transformPage(@NonNull View page, float position) {
            // At position 0.5 the page gets alpha 0.5, translationX of minus half a width, which
            // cancels the slide, and scale 0.75 + 0.25 × 0.5 = 0.875.
            final float forward = -position, backward = position;
            int pageWidth = page.getWidth();
            if (backward < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                page.setAlpha(0);

            } else if (backward <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                page.setAlpha(1);
                page.setTranslationX(0);
                page.setScaleX(1);
                page.setScaleY(1);

            } else if (backward <= 1) { // (0,1]
                // Fade the page out.
                page.setAlpha(1 - backward);
                // Counteract the default forward slide transition
                page.setTranslationX(pageWidth * forward);
                // Shrink the page (between 75% and 100%)
                float scaleFactor = 0.75f + (1 - 0.75f) * (1 - Math.abs(backward));
                page.setScaleX(scaleFactor);
                page.setScaleY(scaleFactor);
            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                page.setAlpha(0);
            }
        }
    }

    /**
     * The page number is read back in onCreateView as the pager's starting item.
     */
    public static ReadBookFragment newInstance(int lessonPageNumber) {
        ReadBookFragment f = new ReadBookFragment();
        Bundle args = new Bundle();
        args.putInt("lessonPageNumber", lessonPageNumber);
        f.setArguments(args);
        return f;
    }

    /**
     * Finds the button through getView(), so this may only be called while the view exists.
     */
    private void setReadAloudIcon(boolean isReadingAloud) {
        if (isReadingAloud) {
            getView().findViewById(R.id.button_read_aloud).setBackgroundResource(R.drawable.stop_ico);
        } else {
            getView().findViewById(R.id.button_read_aloud).setBackgroundResource(R.drawable.play_ico);
        }
    }

    /**
     * Runs from onActivityCreated, after onCreateView, so getView() is set. Each tool button acts
     * on whichever page is currently selected.
     */
    private void bindDrawingControls() {
        // Set panel to be draggable
        getView().findViewById(R.id.drawing_control_panel).setOnTouchListener(new PanelDragListener(this));
        // Button for undo doodle
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                undoDoodle(v);
            }
        };
        getView().findViewById(R.id.cancel_button).setOnClickListener(listener);
        // Button for open doodle setting
        getView().findViewById(R.id.drawing_control_setting_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDoodleSettings(v);
            }
        });
        // Button for clear all the doodle drawn on this page
        getView().findViewById(R.id.clear_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearDoodle(v);
            }
        });
        // Button for enable eraser
        getView().findViewById(R.id.eraser_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tintTool((ImageView) getView().findViewById(R.id.brush_ico), (TextView) getView().findViewById(R.id.brush_text), R.color.drawingControlOriginal);
                tintTool((ImageView) getView().findViewById(R.id.eraser_ico), (TextView) getView().findViewById(R.id.eraser_text), R.color.orange);
                enableEraser(v);
            }
        });
        // Button for enable brush
        getView().findViewById(R.id.brush_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tintTool((ImageView) getView().findViewById(R.id.eraser_ico), (TextView) getView().findViewById(R.id.eraser_text), R.color.drawingControlOriginal);
                tintTool((ImageView) getView().findViewById(R.id.brush_ico), (TextView) getView().findViewById(R.id.brush_text), R.color.orange);
                enableBrush(v);
            }
        });
        // Button for opening/closing the drawing panel
        getView().findViewById(R.id.drawing_control_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDrawingPanelClick(v);
            }
        });
        // Adding button visual effect
        View.OnTouchListener pressEffectListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setScaleX(0.8f);
                    v.setScaleY(0.8f);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setScaleX(1f);
                    v.setScaleY(1f);
                }
                // Returning false leaves the event unconsumed, so the click listeners set above
                // still fire.
                return false;
            }
        };
        getView().findViewById(R.id.drawing_control_setting_button).setOnTouchListener(pressEffectListener);
        getView().findViewById(R.id.cancel_button).setOnTouchListener(pressEffectListener);
        getView().findViewById(R.id.clear_button).setOnTouchListener(pressEffectListener);
        getView().findViewById(R.id.eraser_button).setOnTouchListener(pressEffectListener);
        getView().findViewById(R.id.brush_button).setOnTouchListener(pressEffectListener);

    }

    /**
     * Closing slides the panel left by the button's left offset less 8pt, the same offset
     * onCreateView applies at start, then turns drawing off, resets the tools and saves the page's
     * doodle. Opening slides it back to 0 and turns drawing on. The flag and drawing mode change
     * in the end callbacks, after the 300 ms slide.
     */
    private void togglePanel() {
        if (isPanelOpen) {
            // Translate the panel back to its hidden state
            Animation closeAnimation = AnimationUtils.loadAnimation(getMainActivity(), R.anim.drawing_control_button_close_repeat_animation);
            closeAnimation.setInterpolator(new DecelerateInterpolator());
            ObjectAnimator slideAnimator = ObjectAnimator.ofFloat(
                    getView().findViewById(R.id.drawing_control_panel),
                    "translationX", -getView().findViewById(R.id.drawing_control_button).getLeft() + com.blankj.utilcode.util.AdaptScreenUtils.pt2Px(8));
            slideAnimator.setDuration(300);
            slideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    getView().findViewById(R.id.drawing_control_button).startAnimation(closeAnimation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    isPanelOpen = false;
                    getView().findViewById(R.id.drawing_control_button).clearAnimation();
                    // The closed panel stays dimmed to 60%. Opening restores full opacity when its
                    // slide starts.
                    getView().findViewById(R.id.drawing_control_panel).setAlpha(0.6f);
                    // stop receiving user's touch on doodle view
                    setDrawingMode(false);
                    // disable both brush and eraser
                    BookPageFragment currentDisplayPage = (BookPageFragment) pager.getAdapter().instantiateItem(pager, currentPage);
                    // After the brush is reset, the tints below show the brush as the selected
                    // tool again.
                    currentDisplayPage.resetBrush();
                    tintTool((ImageView) getView().findViewById(R.id.eraser_ico), (TextView) getView().findViewById(R.id.eraser_text), R.color.drawingControlOriginal);
                    tintTool((ImageView) getView().findViewById(R.id.brush_ico), (TextView) getView().findViewById(R.id.brush_text), R.color.orange);
                    // The page may have no doodle view yet, and then there is nothing to save.
                    if (currentDisplayPage.getDoodleView() != null) {
                        currentDisplayPage.getDoodleView().save();
                    }
                }
            });
            slideAnimator.start();
        } else {
            Animation openAnimation = AnimationUtils.loadAnimation(getMainActivity(), R.anim.drawing_control_button_open_repeat_animation);
            openAnimation.setInterpolator(new DecelerateInterpolator());
            ObjectAnimator slideAnimator = ObjectAnimator.ofFloat(
                    getView().findViewById(R.id.drawing_control_panel),
                    "translationX", 0);
            slideAnimator.setDuration(300);
            slideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    getView().findViewById(R.id.drawing_control_button).startAnimation(openAnimation);
                    getView().findViewById(R.id.drawing_control_panel).setAlpha(1f);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    isPanelOpen = true;
                    getView().findViewById(R.id.drawing_control_button).clearAnimation();
                    setDrawingMode(true);
                }
            });
            slideAnimator.start();
            // EventBus delivers this MAIN-mode event to onEvent at once when it is posted from the
            // main thread. Message 21 therefore stops reading aloud and repeat mode and gives the
            // current page a doodle view before the slide ends and drawing mode turns on.
            EventBus.getDefault().post(new PayEvent(21, -1, null));
        }
    }

    private void tintTool(ImageView view, TextView textView, int resId) {
        textView.setTextColor(textView.getResources().getColor(resId));
        // Mutating first gives this view its own drawable state, so the tint does not spread to
        // other views that share the same icon.
        Drawable tintedIcon = DrawableCompat.wrap(view.getDrawable().mutate());
        DrawableCompat.setTintList(tintedIcon, ColorStateList.valueOf(view.getResources().getColor(resId)));
        view.setImageDrawable(tintedIcon);
    }

    /**
     * While drawing, paging is off so swipes reach the doodle view, and a new touch detector is
     * attached. Turning drawing off removes the detector and allows paging again.
     */
    private void setDrawingMode(boolean enable) {
        // instantiateItem returns the fragment the adapter already holds for that position, which
        // is how the methods here reach the visible page.
        BookPageFragment currentDisplayPage = (BookPageFragment) pager.getAdapter().instantiateItem(pager, currentPage);
        DoodleView doodleView = currentDisplayPage.getDoodleView();
        if (enable) {
            pager.setPagingEnabled(false);
            if (doodleView != null) {
                cn.hzw.doodle.DoodleOnTouchGestureListener gestureListener = new cn.hzw.doodle.DoodleOnTouchGestureListener(doodleView, null);
                if (getMainActivity() != null) {
                    doodleView.setDefaultTouchDetector(new DoodleTouchDetector(getMainActivity(), gestureListener));
                }
            }
        } else {
            pager.setPagingEnabled(true);
            if (doodleView != null) {
                doodleView.setDefaultTouchDetector(null);
            }
        }
    }

    private void bindReadingControls(final View root) {
        // Button for return
        root.findViewById(R.id.button_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReadBookFragment.this.getFragmentManager().popBackStack();
            }
        });
        // Button for open reading setting
        root.findViewById(R.id.setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReadSettingPopup popup = new ReadSettingPopup(getMainActivity());
                popup.showPopupWindow();
            }
        });
        // Button for open table of contents
        root.findViewById(R.id.tableofContents).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePanelIfOpen();
                // The contents popup is created once and reused, and is not shown again while it
                // is already showing.
                if (contentsPopup == null) {
                    contentsPopup = new TableOfContentsPopup(getMainActivity());
                    contentsPopup.setBackgroundColor(Color.alpha(0));
                }
                if (!contentsPopup.isShowing()) {
                    contentsPopup.showPopupWindow();
                }
            }
        });
        // Button for read aloud current displayed page
        root.findViewById(R.id.button_read_aloud).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePanelIfOpen();
                // In repeat mode the button plays or stops the selected range. Otherwise it starts
                // or stops reading the current page aloud.
                if (isRepeatMode) {
                    if (!isPlayingSentence) {
                        // Playback needs both ends chosen. Each missing end gets its own warning,
                        // and nothing starts.
                        if (startSentence.getStart() == -1) {
                            Toasty.warning(getMainActivity(), "请点击开始语句", Toast.LENGTH_SHORT).show();
                        } else if (endSentence.getStart() == -1) {
                            Toasty.warning(getMainActivity(), "请点击结束语句", Toast.LENGTH_SHORT).show();
                        } else {
                            setReadAloudIcon(true);
                            isPlayingSentence = true;
                            // isPlayingSentence is already true, so moving to the start page lets
                            // onPageSelected and syncPageState post 12 there. When the pager is
                            // already on that page, no page-change callback comes, so 12 is posted
                            // directly.
                            if (pager.getCurrentItem() != startSentence.getStart()) {
                                pager.setCurrentItem(startSentence.getStart());
                            } else {
                                EventBus.getDefault().post(new PayEvent(12, currentPage, null));
                            }
                            ((TextView) root.findViewById(R.id.prompt_text)).setText("");
                        }
                    } else {
                        // Stopping posts 15 for the current page but keeps repeat mode and the
                        // selected sentences.
                        isPlayingSentence = false;
                        setReadAloudIcon(false);
                        EventBus.getDefault().post(new PayEvent(15, currentPage, null));
                    }
                } else {
                    if (isReadingAloud) {
                        isReadingAloud = false;
                        EventBus.getDefault().post(new PayEvent(8, -1, null));
                        setReadAloudIcon(false);
                    } else {
                        // Starting is gated like any locked page, which may also show the access
                        // prompt.
                        if (!canAccessPage(pager.getCurrentItem())) {
                            Toasty.error(getMainActivity(), "请先登陆账号以及开通会员服务再使用哦", Toast.LENGTH_SHORT).show();
                        } else {
                            isReadingAloud = true;
                            setReadAloudIcon(true);
                            EventBus.getDefault().post(new PayEvent(7, currentPage, null));
                        }
                    }
                }
            }
        });
        // Adding button visual effect
        root.findViewById(R.id.button_read_aloud).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setScaleX(0.95f);
                    v.setScaleY(0.95f);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setScaleX(1f);
                    v.setScaleY(1f);
                }
                return false;
            }
        });
        root.findViewById(R.id.repeat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePanelIfOpen();
                // Leaving repeat mode stops playback and clears both sentences back to -1.
                // Entering it first stops any reading aloud, then asks for a start sentence.
                if (isRepeatMode) {
                    isRepeatMode = false;
                    isPlayingSentence = false;
                    setReadAloudIcon(false);
                    EventBus.getDefault().post(new PayEvent(10, -1, null));
                    startSentence.setStart(-1);
                    startSentence.setEnd(-1);
                    endSentence.setStart(-1);
                    endSentence.setEnd(-1);
                    ((TextView) root.findViewById(R.id.prompt_text)).setText("");
                    root.findViewById(R.id.repeat_ico).clearAnimation();
                } else {
                    isRepeatMode = true;
                    if (isReadingAloud) {
                        EventBus.getDefault().post(new PayEvent(8, -1, null));
                        setReadAloudIcon(false);
                        isReadingAloud = false;
                    }
                    EventBus.getDefault().post(new PayEvent(9, currentPage, null));
                    ((TextView) root.findViewById(R.id.prompt_text)).setText("请点击开始语句");
                    Animation repeatAnimation = AnimationUtils.loadAnimation(getMainActivity(), R.anim.repeat_animation);
                    repeatAnimation.setInterpolator(new LinearInterpolator());
                    root.findViewById(R.id.repeat_ico).startAnimation(repeatAnimation);
                }
            }
        });
    }

    private void enableBrush(View v) {
        ((BookPageFragment) pager.getAdapter().instantiateItem(pager, currentPage)).resetBrush();
    }

    /**
     * The drawing panel opens or closes only for pages the user may access.
     */
    private void onDrawingPanelClick(View v) {
        if (canAccessPage(pager.getCurrentItem())) {
            togglePanel();
        } else {
            Toasty.warning(getMainActivity(), "请先登陆账号以及开通会员服务再使用哦", Toast.LENGTH_SHORT).show();
        }
    }

    private void undoDoodle(View v) {
        DoodleView doodleView = ((BookPageFragment) pager.getAdapter().instantiateItem(pager, currentPage)).getDoodleView();
        if (doodleView != null) {
            doodleView.undo();
        }
    }

    /**
     * Replaces the page's doodle view with a new empty one instead of erasing strokes. It gives
     * the new view a touch detector, as setDrawingMode(true) does, and deletes the page's cache
     * file.
     */
    private void clearDoodle(View v) {
        DoodleView doodleView = ((BookPageFragment) pager.getAdapter().instantiateItem(pager, currentPage)).getDoodleView();
        if (doodleView != null) {
            ((FrameLayout) ((BookPageFragment) pager.getAdapter().instantiateItem(pager, currentPage)).getView().findViewById(R.id.doodle_frame)).removeView(doodleView);
            ((BookPageFragment) pager.getAdapter().instantiateItem(pager, currentPage)).setupDoodleView(((BookPageFragment) pager.getAdapter().instantiateItem(pager, currentPage)).getView(), null, true);
            // The new view is read back from the page after setupDoodleView has replaced it.
            DoodleView newDoodleView = ((BookPageFragment) pager.getAdapter().instantiateItem(pager, currentPage)).getDoodleView();
            cn.hzw.doodle.DoodleOnTouchGestureListener gestureListener = new cn.hzw.doodle.DoodleOnTouchGestureListener(newDoodleView, null);
            newDoodleView.setDefaultTouchDetector(new DoodleTouchDetector(getMainActivity(), gestureListener));
            this.getMainActivity().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Called from the main thread, runOnUiThread runs this at once.
                            int imgId = ((BookPageFragment) (pager.getAdapter().instantiateItem(pager, currentPage))).getArguments().getInt("bookImageId");
                            // The path is the external cache directory, then the configured prefix
                            // added with no separator, then "_p" and the page's image id. Image id
                            // 7 gives a name ending in _p7.cache.
                            File file = new File(Bmob.getApplicationContext().getExternalCacheDir().getPath() + getMainActivity().getConfig().getCachePrefix() + "_" + String.format("p%d.cache", imgId));
                            if (file.isFile() && file.exists()) {
                                file.delete();
                            }
                        }
                    }
            );
        }
    }

    /**
     * The eraser is a doodle colour built from a snapshot of the page image, rather than a solid
     * colour.
     */
    private void enableEraser(View v) {
        BookImageView bookImageView;
        DoodleView doodleView = ((BookPageFragment) pager.getAdapter().instantiateItem(pager, currentPage)).getDoodleView();
        if (doodleView != null) {
            bookImageView = ((BookPageFragment) pager.getAdapter().instantiateItem(pager, currentPage)).getBookImageView();
            bookImageView.setDrawingCacheEnabled(true);
            // The snapshot is copied because turning the drawing cache off on the next line
            // discards the cache bitmap.
            doodleView.setColor(new cn.hzw.doodle.DoodleColor(Bitmap.createBitmap(bookImageView.getDrawingCache())));
            bookImageView.setDrawingCacheEnabled(false);
        }
    }

    /**
     * Opens the same popup as the reading settings button.
     */
    private void openDoodleSettings(View v) {
        new ReadSettingPopup(getMainActivity()).showPopupWindow();
    }

    /**
     * Tints the brush as the tool selected at start, then binds the drawing buttons.
     */
    private void initViews() {
        tintTool((ImageView) getView().findViewById(R.id.brush_ico), (TextView) getView().findViewById(R.id.brush_text), R.color.orange);
        bindDrawingControls();
    }

    private void setupPager(View view, int lessionPageNumber) {
        pager = view.findViewById(R.id.book_image_pager);
        // One page per configured page sum. The child fragment manager makes the pages belong to
        // this fragment.
        pager.setAdapter(new BookPagerAdapter(getChildFragmentManager(), getMainActivity().getConfig().getBookPageSum()));
        pager.setPageTransformer(true, new FadePageTransformer());
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // A user swipe checks reading aloud first, then sentence playback, and stops
                // whichever is on. With neither on, message 16 is posted instead.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    if (isReadingAloud) {
                        EventBus.getDefault().post(new PayEvent(8, -1, null));
                        setReadAloudIcon(false);
                        isReadingAloud = false;
                    } else if (isPlayingSentence) {
                        isPlayingSentence = false;
                        setReadAloudIcon(false);
                        EventBus.getDefault().post(new PayEvent(15, currentPage, null));
                    } else {
                        EventBus.getDefault().post(new PayEvent(16, currentPage, null));
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Updated before syncPageState, which posts events carrying this index.
                currentPage = position;
                BookPageFragment currentFragment = (BookPageFragment) pager.getAdapter().instantiateItem(pager, position);
                syncPageState(currentFragment);
                // Only the newly selected page's BookImageView stays subscribed to player events.
                PlayerManager.getInstance().clearPlayerEventListeners();
                PlayerManager.getInstance().addPlayerEventListener(currentFragment.getBookImageView());
            }
        });
        // Set after the listener is added, so a non-zero start page goes through onPageSelected.
        // For page 0 the item does not change, no callback comes, and currentPage keeps its
        // default of 0.
        pager.setCurrentItem(lessionPageNumber);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView has returned, so getView() is available to initViews.
        initViews();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_read_book, container, false);
        // Needs the arguments set by newInstance.
        setupPager(root, getArguments().getInt("lessonPageNumber"));
        bindReadingControls(root);
        // Registered here and unregistered in onDestroy.
        EventBus.getDefault().register(this);
        // Deferred until the hierarchy is laid out, so the button's getLeft() is measured when the
        // panel moves to the same closed offset that togglePanel uses.
        root.post(new Runnable() {
            @Override
            public void run() {
                root.findViewById(R.id.drawing_control_panel).setTranslationX(-root.findViewById(R.id.drawing_control_button).getLeft() + com.blankj.utilcode.util.AdaptScreenUtils.pt2Px(8));
            }
        });
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the player and dropping its listeners leaves no page of this reader receiving
        // player events.
        PlayerManager.getInstance().stop();
        PlayerManager.getInstance().clearPlayerEventListeners();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (contentsPopup != null && contentsPopup.isShowing()) {
            contentsPopup.dismiss();
        }
    }

    /**
     * Runs on the main thread, so it can update views directly. Codes not handled below are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PayEvent event) {
        // Message 5 resets the tool tints and both playback flags without posting anything.
        if (event.getMessage() == 5) {
            tintTool((ImageView) getView().findViewById(R.id.eraser_ico), (TextView) getView().findViewById(R.id.eraser_text), R.color.drawingControlOriginal);
            tintTool((ImageView) getView().findViewById(R.id.brush_ico), (TextView) getView().findViewById(R.id.brush_text), R.color.orange);
            setReadAloudIcon(false);
            isReadingAloud = false;
            isPlayingSentence = false;
        } else if (event.getMessage() == 6) {
            Log.d("EventBus", "翻页消息接收");
            // Message 6 moves to the next page. A locked next page, or being on the last page,
            // stops reading aloud instead, with an error or a finished toast.
            if (!canAccessPage(pager.getCurrentItem() + 1)) {
                EventBus.getDefault().post(new PayEvent(8, -1, null));
                setReadAloudIcon(false);
                isReadingAloud = false;
                Toasty.error(getMainActivity(), "请先登陆账号以及开通会员服务再使用哦", Toast.LENGTH_SHORT).show();
                return;
            }
            // With 20 pages, item 18 moves to 19, while at 19 reading stops.
            if (pager.getAdapter().getCount() > (pager.getCurrentItem() + 1)) {
                Log.d("EventBus", "翻页执行");
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            } else {
                EventBus.getDefault().post(new PayEvent(8, -1, null));
                setReadAloudIcon(false);
                isReadingAloud = false;
                Toasty.success(getMainActivity(), "全文朗读结束", Toast.LENGTH_SHORT).show();
            }
        } else if (event.getMessage() == 11) {
            // Message 11 carries "first,second" integers. The first tap fills the start sentence
            // and every later tap overwrites the end sentence, so "3,12" gives start 3 and end 12.
            // A code without a comma makes substring throw.
            if (startSentence.getStart() == -1) {
                startSentence.setStart(Integer.parseInt(event.getCode().substring(0, event.getCode().indexOf(","))));
                startSentence.setEnd(Integer.parseInt(event.getCode().substring(event.getCode().indexOf(",") + 1)));
                ((TextView) getView().findViewById(R.id.prompt_text)).setText("请点击结束语句");
            } else {
                endSentence.setStart(Integer.parseInt(event.getCode().substring(0, event.getCode().indexOf(","))));
                endSentence.setEnd(Integer.parseInt(event.getCode().substring(event.getCode().indexOf(",") + 1)));
                ((TextView) getView().findViewById(R.id.prompt_text)).setText("请点击播放按钮");
            }
        } else if (event.getMessage() == 13) {
            // Message 13 advances one page, and message 14 returns to the start sentence's page.
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        } else if (event.getMessage() == 14) {
            pager.setCurrentItem(startSentence.getStart());
        } else if (event.getMessage() == 17) {
            // Message 17 stops reading aloud and sentence playback, posts 16, then selects the
            // page given as the code, so "4" selects item 4. The two stop checks are independent
            // ifs, not an else chain.
            if (isReadingAloud) {
                EventBus.getDefault().post(new PayEvent(8, -1, null));
                setReadAloudIcon(false);
                isReadingAloud = false;
            } if (isPlayingSentence) {
                isPlayingSentence = false;
                setReadAloudIcon(false);
                EventBus.getDefault().post(new PayEvent(15, currentPage, null));
            }
            EventBus.getDefault().post(new PayEvent(16, currentPage, null));
            pager.setCurrentItem(Integer.parseInt(event.getCode()));
        }
        // Checked apart from the chain above. togglePanel posts 21 when the drawing panel opens.
        if (event.getMessage() == 21) {
            setReadAloudIcon(false);
            isReadingAloud = false;
            isPlayingSentence = false;
            // Leaves repeat mode the same way the repeat button does.
            if (isRepeatMode) {
                isRepeatMode = false;
                EventBus.getDefault().post(new PayEvent(10, -1, null));
                startSentence.setStart(-1);
                startSentence.setEnd(-1);
                endSentence.setStart(-1);
                endSentence.setEnd(-1);
                ((TextView) getView().findViewById(R.id.prompt_text)).setText("");
                getView().findViewById(R.id.repeat_ico).clearAnimation();
            }
            // Gives the current page a doodle view if it has none, so drawing mode has one to
            // attach to.
            if (((BookPageFragment) pager.getAdapter().instantiateItem(pager, currentPage)).getDoodleView() == null) {
                ((BookPageFragment) pager.getAdapter().instantiateItem(pager, currentPage)).setupDoodleView(((BookPageFragment) pager.getAdapter().instantiateItem(pager, currentPage)).getView(), null, true);
            }
        }
    }
}
