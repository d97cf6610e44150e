package com.melretor.reading.readingbook;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void appResourcesLoad() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        assertEquals("点读课本", app.getString(R.string.app_name));
    }
}
