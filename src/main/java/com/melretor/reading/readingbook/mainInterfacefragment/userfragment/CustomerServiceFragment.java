/*
 * Shows a contact screen where tapping either card copies a fixed contact string to the system
 * clipboard and confirms with a toast, plus a return button that pops the back stack.
 */
package com.melretor.reading.readingbook.mainInterfacefragment.userfragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.melretor.reading.readingbook.R;
import com.melretor.reading.readingbook.mainInterfacefragment.MainActivityFragment;

public class CustomerServiceFragment extends MainActivityFragment{

    View rootView;

    /**
     * One Toast is shared by both cards. It is created on the first tap and only given new text
     * afterwards, so quick taps replace the shown message instead of queuing several toasts.
     */
    Toast toast;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_customer_service, container, false);


        //复制微信
        rootView.findViewById(R.id.wx_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.content.ClipboardManager cm = (ClipboardManager) getMainActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // 将文本内容放到系统剪贴板里。
                cm.setPrimaryClip(ClipData.newPlainText("Label", "sample_service_wx"));

                if (toast == null) toast = Toast.makeText(getMainActivity(), "复制成功，在微信里粘贴搜索微信号即可", Toast.LENGTH_SHORT);
                else toast.setText("复制成功，在微信里粘贴搜索微信号即可");
                toast.show();
            }
        });

        //复制QQ号
        rootView.findViewById(R.id.qq_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.content.ClipboardManager cm = (ClipboardManager) getMainActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // 将文本内容放到系统剪贴板里。
                cm.setPrimaryClip(ClipData.newPlainText("Label", "123456789"));
                // Same flow as the other card with a different copied string. Reusing the shared
                // Toast also overwrites a message still showing from the other card.
                if (toast == null) toast = Toast.makeText(getMainActivity(), "复制成功，在QQ里粘贴搜索即可", Toast.LENGTH_SHORT);
                else toast.setText("复制成功，在QQ里粘贴搜索即可");
                toast.show();
            }
        });

        rootView.findViewById(R.id.button_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the top back stack entry, which UserCentralFragment records under the name
                // CustomerServiceFragment when it opens this screen.
                getFragmentManager().popBackStack();
            }
        });

        return rootView;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
