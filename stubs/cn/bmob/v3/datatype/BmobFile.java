package cn.bmob.v3.datatype;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.DownloadFileListener;
import standin.HostMapping;

/**
 * Stand-in for the Bmob backend SDK (cn.bmob.v3): downloads the file's URL, with its host
 * pointed at this machine by standin.HostMapping, into the given file. The copy runs in the call;
 * onStart, onProgress (percent) and done are posted to the main looper.
 */
public class BmobFile {

    private String url;

    public void setUrl(String url) {
        this.url = url;
    }

    public void download(File saveFile, DownloadFileListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(listener::onStart);
        try {
            URLConnection connection = new URL(HostMapping.map(url)).openConnection();
            long total = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(saveFile)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int last = -1;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    if (percent != last) {
                        last = percent;
                        main.post(() -> listener.onProgress(percent, total));
                    }
                }
            }
            main.post(() -> listener.done(saveFile.getPath(), null));
        } catch (Exception e) {
            main.post(() -> listener.done(null, new BmobException(9015, e.toString())));
        }
    }
}
