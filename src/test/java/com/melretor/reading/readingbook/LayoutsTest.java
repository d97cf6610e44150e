package com.melretor.reading.readingbook;

import static org.junit.Assert.assertNotNull;

import android.view.LayoutInflater;

import com.melretor.reading.readingbook.main.MainInterfaceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Every screen's layout inflates in the app's theme: no view class or resource is missing. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        MainInterfaceActivity activity = Robolectric.buildActivity(MainInterfaceActivity.class).create().get();
        for (String file : new File("src/main/res/layout").list()) {
            String name = file.replace(".xml", "");
            assertNotNull(name, LayoutInflater.from(activity).inflate(R.layout.class.getField(name).getInt(null), null));
        }
    }
}
