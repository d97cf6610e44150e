// 替身：NiceSpinner 库（stand-in for org.angmarch.views NiceSpinner）。
// 一个 Spinner，attachDataSource 把字符串列表装进下拉适配器；选择监听和选中位置用 Spinner 自己的。
package org.angmarch.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;

public class NiceSpinner extends Spinner {

    public NiceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public <T> void attachDataSource(List<T> dataset) {
        // The library's NiceSpinner is a TextView with its own popup list, not a Spinner.
        ArrayAdapter<T> adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, dataset);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(adapter);
    }
}
