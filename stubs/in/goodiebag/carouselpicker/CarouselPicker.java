// 替身：CarouselPicker 库（stand-in for in.goodiebag.carouselpicker）。
// 横向的文字选择器：一个 ViewPager，每页一个文字项，左右两边露出相邻项；当前项即 ViewPager 的当前页
// （setCurrentItem/getCurrentItem/setAdapter 都是 ViewPager 自己的）。
package in.goodiebag.carouselpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

public class CarouselPicker extends ViewPager {

    public CarouselPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipToPadding(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // 当前项占中间三分之一，两边各露出一项
        if (w != oldw) {
            setPadding(w / 3, 0, w / 3, 0);
        }
    }

    // 代码里的项都是 TextItem
    public interface PickerItem {
    }

    public static class TextItem implements PickerItem {
        private final String text;
        private final int textSize;

        public TextItem(String text, int textSize) {
            this.text = text;
            this.textSize = textSize;
        }
    }

    public static class CarouselViewAdapter extends PagerAdapter {
        private final Context context;
        private final List<PickerItem> items;
        private int textColor = 0xFF000000;

        // drawable：项的背景资源，代码总给 0（无背景）
        public CarouselViewAdapter(Context context, List<PickerItem> items, int drawable) {
            this.context = context;
            this.items = items;
        }

        // 文字颜色
        public void setTextColor(int color) {
            textColor = color;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The stub handles only TextItem, so any other PickerItem, such as the library's
            // DrawableItem, fails this cast with a ClassCastException. The library shows those
            // items as images.
            TextItem item = (TextItem) items.get(position);
            TextView view = new TextView(context);
            view.setGravity(Gravity.CENTER);
            view.setText(item.text);
            view.setTextColor(textColor);
            view.setTextSize(item.textSize);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }
}
