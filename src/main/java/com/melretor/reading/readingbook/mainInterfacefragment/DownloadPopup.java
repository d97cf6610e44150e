/*
 * Shows a centered popup that downloads a zipped book into the external cache, shows its progress
 * on a DownloadProgressButton, and then unzips it on a background task into a folder under the
 * external files directory named by folderName. Callers set the folder name and URL before showing
 * the popup, and a button click starts the download. Back-press and outside-touch dismissal are
 * turned off when the download starts and turned back on after a failure or after unzipping. A
 * successful unzip posts a PayEvent with the installed folder path and closes the popup.
 */
package com.melretor.reading.readingbook.mainInterfacefragment;

import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.DownloadFileListener;

import com.blankj.utilcode.util.ZipUtils;
import com.melretor.reading.readingbook.R;
import com.melretor.reading.readingbook.utils.DownloadProgressButton;
import com.melretor.reading.readingbook.utils.PayEvent;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import es.dmoral.toasty.Toasty;
import razerdp.basepopup.BasePopupWindow;

public class DownloadPopup extends BasePopupWindow {
    private TextView bookNameView;
    private TextView titleView;
    private DownloadProgressButton progressButton;
    /**
     * Used both as the cached zip's file name and as the name of the install subfolder.
     */
    private String folderName;
    private String downloadUrl;

    public DownloadPopup(Context context) {
        super(context);
        setPopupGravity(Gravity.CENTER);
        setPopupFadeEnable(true);
    }
    public void setFolderName(String folderName)
    {
        this.folderName = folderName;
    }

    @Override
    protected Animation onCreateDismissAnimation() {
        // Shrinks to the center over 200 ms.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(200);
        return scaleAnimation;
    }

    @Override
    protected Animation onCreateShowAnimation() {
        ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(200);
        return scaleAnimation;
    }

    @Override
    public View onCreateContentView() {
        View root = createPopupById(R.layout.popupwindow_down_textbook);
        bookNameView = root.findViewById(R.id.BookName);
        titleView = root.findViewById(R.id.title);
        progressButton = root.findViewById(R.id.download);
        // Sets a 0 to 100 range; onProgress passes the download percentage straight through.
        progressButton.setMaxProgress(100);
        progressButton.setMinProgress(0);
        setupButtonClick();
        return root;
    }
    /**
     * Rejects folder names that contain a path separator, so both the zip and the install folder
     * stay directly inside their parent directories.
     */
    public void startDownload(String url)
    {
        if (!isSingleName(folderName))
        {
            Toasty.error(getContext(),"").show();
            return;
        }
        BmobFile tmpFile = new BmobFile();
        tmpFile.setUrl(url);
        final File target = new File(getContext().getExternalCacheDir().getPath()+"/" + folderName);
        tmpFile.download(target, new DownloadFileListener()
        {

            @Override
            public void onProgress(Integer value, long total)
            {
                progressButton.setProgress(value);
            }

            @Override
            public void onStart()
            {
                // Locks the popup so it cannot be closed while the download runs.
                setBackPressEnable(false);
                setOutSideDismiss(false);
            }
            @Override
            public void done(String savePath,BmobException e)
            {
                if (e == null)
                {
                    progressButton.finishDownload();
                    progressButton.setCurrentText("");
                    // The zip in the cache is extracted into external files/folderName/.
                    new UnzipTask().execute(target.getPath(), getContext().getExternalFilesDir(null).getPath() + "/" + folderName + "/");

                }
                else
                {
                    // Restores the button and the ways of closing the popup so the user can retry
                    // or leave.
                    Toasty.error(getContext(),"").show();
                    progressButton.reset();
                    setBackPressEnable(true);
                    setOutSideDismiss(true);
                }
            }
        });
    }

    public TextView getBookNameView()
    {
        return bookNameView;
    }

    public TextView getTitleView()
    {
        return titleView;
    }

    public void setDownloadUrl(String url)
    {
        downloadUrl = url;
    }

    /**
     * Returns true for null or for a name with no '/', '\\' or platform separator, e.g. "b1"
     * passes and "a/b" fails.
     */
    private static boolean isSingleName(String name)
    {
        return name == null
                || (name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf(File.separatorChar) < 0);
    }


    void setupButtonClick(){

        // A click starts the download and clears any dismiss listener, so the caller's dismiss
        // action no longer runs. Returning true reports the click as handled.
        progressButton.setOnDownLoadClickListener(new DownloadProgressButton.DownloadClickListener(){
            @Override
            public boolean onDownloadClick()
            {
                startDownload(downloadUrl);
                setOnDismissListener(null);
                return true;
            }
            @Override
            public void onDownloadFinish()
            {

            }
            @Override
            public void onDownloadWarning()
            {
                Toasty.warning(getContext(),"").show();
            }
        });
    }


    /**
     * Takes the zip path as paths[0] and the target folder as paths[1], and reports whether
     * extraction produced any files.
     */
    private class UnzipTask extends AsyncTask<String, String, Boolean> {
        @Override
        protected Boolean doInBackground(String... paths) {
            Boolean bDecompress = false;
            List<File> files;
            try {
                files = ZipUtils.unzipFile(paths[0], paths[1]);
                // An extraction that yields no files counts as a failure, and the zip is deleted
                // only on success.
                if (files.size() != 0) {
                    new File(paths[0]).delete();
                    bDecompress = true;
                } else {
                    bDecompress = false;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bDecompress;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Success unlocks the popup, announces the installed folder, resets the button and
            // closes the popup.
            if (result) {
                setBackPressEnable(true);
                setOutSideDismiss(true);
                EventBus.getDefault().post(new PayEvent(23,-1,getContext().getExternalFilesDir(null).getPath() + "/" + folderName+ "/"));
                progressButton.reset();
                dismiss();
            } else {
                Toasty.error(getContext(),"").show();
                // Failure deletes the cached zip so the next attempt starts from a fresh download.
                new File(getContext().getExternalCacheDir().getPath()+"/" + folderName).delete();
                progressButton.reset();
                setBackPressEnable(true);
                setOutSideDismiss(true);
            }
        }
    }

}
