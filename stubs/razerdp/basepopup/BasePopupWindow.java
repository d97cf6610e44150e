/*
 * 替身（stand-in）：razerdp BasePopup 库的 BasePopupWindow（本机拿不到该库）。
 * 这里按本项目代码的调用写成：构造时取子类 onCreateContentView() 的视图，放进一个盖满
 * Activity 的 PopupWindow（带背景色的整屏底层，视图按 gravity 摆放），播放子类给出的显示/消失动画，
 * 处理返回键与点外部消失、消失监听。
 */
package razerdp.basepopup;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

public abstract class BasePopupWindow implements PopupWindow.OnDismissListener {

    public interface OnDismissListener {
        void onDismiss();
    }

    private final Context context;
    private final FrameLayout backgroundView;
    private final View contentView;
    private final Host popupWindow;
    private boolean backPressEnable = true;
    private boolean outSideDismiss = true;
    private boolean outSideTouchable = false;
    private boolean fadeEnable = false;
    private boolean dismissing = false;
    private OnDismissListener onDismissListener;

    public BasePopupWindow(Context context) {
        this.context = context;
        backgroundView = new FrameLayout(context);
        backgroundView.setBackgroundColor(0x66000000);
        // 子类都用 createPopupById() 生成内容视图，布局参数已是 FrameLayout 的
        contentView = onCreateContentView();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        if (params.gravity == -1) {
            params.gravity = Gravity.CENTER;
        }
        backgroundView.addView(contentView);
        // 内容视图没有接走的触摸落到整屏底层：落在内容外就按设置消失，或交给下面的 Activity
        backgroundView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean outside = event.getX() < contentView.getLeft() || event.getX() > contentView.getRight()
                        || event.getY() < contentView.getTop() || event.getY() > contentView.getBottom();
                if (outside && outSideTouchable) {
                    ((Activity) BasePopupWindow.this.context).dispatchTouchEvent(event);
                }
                if (outside && outSideDismiss && event.getAction() == MotionEvent.ACTION_UP) {
                    dismiss();
                }
                return true;
            }
        });
        popupWindow = new Host(backgroundView);
        popupWindow.setOnDismissListener(this);
    }

    /** PopupWindow 自己要关（返回键）时走这里；真正关闭走 close()。 */
    private class Host extends PopupWindow {
        Host(View view) {
            super(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        }

        @Override
        public void dismiss() {
            if (backPressEnable) {
                BasePopupWindow.this.dismiss();
            }
        }

        void close() {
            super.dismiss();
        }
    }

    public abstract View onCreateContentView();

    /** 显示动画，子类覆盖 */
    protected Animation onCreateShowAnimation() {
        return null;
    }

    /** 消失动画，子类覆盖 */
    protected Animation onCreateDismissAnimation() {
        return null;
    }

    /** 显示用的属性动画，子类覆盖（没有 onCreateShowAnimation() 时用） */
    protected Animator onCreateShowAnimator() {
        return null;
    }

    /** 按布局 id 生成内容视图 */
    public View createPopupById(int layoutId) {
        return LayoutInflater.from(context).inflate(layoutId, backgroundView, false);
    }

    /** 竖直平移动画，起止以自身高度为单位 */
    protected Animation getTranslateVerticalAnimation(float fromY, float toY, int duration) {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(duration);
        return animation;
    }

    public Context getContext() {
        return context;
    }

    /** 内容视图 */
    public View getContentView() {
        return contentView;
    }

    /** 播放显示动画的视图 */
    public View getDisplayAnimateView() {
        return contentView;
    }

    /** 内容视图的高度 */
    public int getHeight() {
        return contentView.getHeight();
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    /** 弹窗在屏幕上的位置 */
    public void setPopupGravity(int gravity) {
        ((FrameLayout.LayoutParams) contentView.getLayoutParams()).gravity = gravity;
        contentView.requestLayout();
    }

    /** 背景底色 */
    public void setBackgroundColor(int color) {
        backgroundView.setBackgroundColor(color);
    }

    /** 返回键能否关闭弹窗 */
    public void setBackPressEnable(boolean enable) {
        backPressEnable = enable;
    }

    /** 点内容外能否关闭弹窗 */
    public void setOutSideDismiss(boolean enable) {
        outSideDismiss = enable;
    }

    /** 背景底色随显示/消失淡入淡出 */
    public void setPopupFadeEnable(boolean enable) {
        fadeEnable = enable;
    }

    /** 内容外的触摸也交给下面的 Activity */
    public void setOutSideTouchable(boolean enable) {
        outSideTouchable = enable;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        onDismissListener = listener;
    }

    public void showPopupWindow() {
        dismissing = false;
        popupWindow.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
        if (fadeEnable) {
            ObjectAnimator.ofInt(backgroundView.getBackground(), "alpha", 0, 255).setDuration(200).start();
        }
        // 等弹窗排好版（getHeight() 有了高度）再播显示动画
        contentView.post(new Runnable() {
            @Override
            public void run() {
                Animation animation = onCreateShowAnimation();
                if (animation != null) {
                    contentView.startAnimation(animation);
                } else {
                    Animator animator = onCreateShowAnimator();
                    if (animator != null) {
                        animator.start();
                    }
                }
            }
        });
    }

    /** 播放消失动画后关闭 */
    public void dismiss() {
        dismiss(true);
    }

    public void dismiss(boolean animateDismiss) {
        if (!popupWindow.isShowing() || dismissing) {
            return;
        }
        Animation animation = animateDismiss ? onCreateDismissAnimation() : null;
        if (animation == null) {
            popupWindow.close();
            return;
        }
        dismissing = true;
        if (fadeEnable) {
            ObjectAnimator.ofInt(backgroundView.getBackground(), "alpha", 255, 0).setDuration(animation.getDuration()).start();
        }
        contentView.startAnimation(animation);
        contentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                popupWindow.close();
            }
        }, animation.getDuration());
    }

    @Override
    public void onDismiss() {
        dismissing = false;
        backgroundView.getBackground().setAlpha(255);
        if (onDismissListener != null) {
            onDismissListener.onDismiss();
        }
    }
}
