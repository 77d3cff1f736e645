/*
 * Shows a dialog that downloads a package zip, unzips it, and shows progress on a ring. The
 * constructor only stores the URL, package name and asset manager. Attaching the dialog to a
 * window runs init, which builds the views and starts the download through SMAPackageManager.
 * Status reports from the package listener then update the text, the ring and the hidden retry and
 * cancel buttons. After a successful unzip the zip folder is cleared, the listener receives the
 * unzipped folder path, and the dialog closes.
 */
package fr.solrivo.smartguide.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.utils.assets.SMAAssetManager;
import fr.solrivo.smartguide.utils.packages.manager.PackageStatus;
import fr.solrivo.smartguide.utils.packages.manager.SMAPackageListener;
import fr.solrivo.smartguide.utils.packages.manager.SMAPackageManager;

import java.io.File;

import org.slf4j.LoggerFactory;

public class DialogDownload extends Dialog {

    private String TAG = "DialogDownload";

    /**
     * Called at most once per successful attempt, on UNZIP_SUCCESSFUL, with the package folder,
     * then "/", then the package name, just before the dialog closes.
     */
    public static interface DialogDownloadListener {
        public void onFinishTask(String zipFilePath);
    }

    protected SMAPackageManager packageManager;
    protected String packageName, url;
    protected SMAAssetManager assetManager;
    protected TextView textView;
    protected Button btnRetry, btnCancel;
    protected DonutProgress progressBar;
    protected Context context;
    protected DialogDownloadListener dialogDownloadListener;

    /**
     * These colour strings are read only in init, so they must be set before the dialog is
     * attached. Each must be a string that Color.parseColor accepts.
     */
    public String MAIN_COLOR_SELECTED = "#888888", MAIN_COLOR = "#555555";
    public String PROGRESS_COLOR_FINISHED = "#000000", PROGRESS_COLOR_UNFINISHED = "#dddddd";
    public String FONT_TEXT = "", COLOR_TEXT = "#555555";

    /**
     * Button labels, also applied only in init.
     */
    public String cancelMessageButton = "CANCEL";
    public String retryMessageButton = "RETRY";


    public DialogDownload(Context context, String url, SMAAssetManager assetManager, String packageName) {

        super(context);
        this.packageName = packageName;
        this.assetManager = assetManager;
        this.context = context;
        this.url = url;

        // requestWindowFeature has to run before setContentView, which init calls later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Log.d(TAG, "DialogDownload : \n" +
                "packageName : " + packageName + "\n" +
                "assetManager : " + assetManager + "\n" +
                "context : " + context + "\n" +
                "url : " + url);
        LoggerFactory.getLogger(DialogDownload.class).debug("DialogDownload : \n" +
                "packageName : " + packageName + "\n" +
                "assetManager : " + assetManager + "\n" +
                "context : " + context + "\n" +
                "url : " + url);
    }

    public void setDialogDownloadListener(DialogDownloadListener dialogDownloadListener) {
        this.dialogDownloadListener = dialogDownloadListener;
    }

    /**
     * Every attach runs init again, which rebuilds the views and starts a new download.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        init();
    }

    protected void init() {

        setContentView(R.layout.dialog_download);
        // The dialog cannot be dismissed by touching outside it, and back is ignored too. So it
        // closes only through the cancel button or after a successful unzip.
        setCanceledOnTouchOutside(false);

        //Set data in dialog
        textView = (TextView) findViewById(R.id.dialog_text);
        textView.setTypeface(assetManager.getTypeFace(FONT_TEXT));

        progressBar = (DonutProgress) findViewById(R.id.donut_progress);
        // The ring works in percent. Listener progress values go straight into it, for the
        // download and the unzip in turn.
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setTextColor(Color.parseColor(PROGRESS_COLOR_FINISHED));
        progressBar.setFinishedStrokeColor(Color.parseColor(PROGRESS_COLOR_FINISHED));
        progressBar.setUnfinishedStrokeColor(Color.parseColor(PROGRESS_COLOR_UNFINISHED));

        btnCancel = (Button) findViewById(R.id.dialog_button_cancel);
        // Both buttons stay hidden until a failed status shows them.
        btnCancel.setVisibility(View.GONE);
        btnCancel.setText(cancelMessageButton);
        btnCancel.setTextColor(assetManager.getStateListColor().focused(MAIN_COLOR_SELECTED).pressed(MAIN_COLOR_SELECTED).inverse(MAIN_COLOR));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        btnRetry = (Button) findViewById(R.id.dialog_button_retry);
        btnRetry.setVisibility(View.GONE);
        btnRetry.setText(retryMessageButton);
        btnRetry.setTextColor(assetManager.getStateListColor().focused(MAIN_COLOR_SELECTED).pressed(MAIN_COLOR_SELECTED).inverse(MAIN_COLOR));
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a fresh downloadUnzipPackage call with the same URL and package name.
                // Cancel stays visible.
                startDownload();
                btnRetry.setVisibility(View.GONE);
            }
        });

        startDownload();
    }

    protected void startDownload() {
        packageManager = SMAPackageManager.getInstance(context);
        packageManager.downloadUnzipPackage(url, packageName, new SMAPackageListener() {
            @Override
            public void onProgress(int progress, File destinationFolder, PackageStatus status) {


                // Spoken text for accessibility. For example, progress 42 gives the label followed
                // by ": 42%".
                String desc =
                        context.getString(R.string.ACCESSIBILITY_TALKBACK_DIALOG_DOWNLOAD) + ": " + progress + "%";

                switch (status) {
                    case DOWNLOAD_PENDING:

                        // Pending changes only the text and leaves the ring where it was.
                        textView.setText(context.getString(R.string.TWO_STEPS_DOWNLOAD_LOADING));

                        break;
                    case DOWNLOAD_RUNNING:

                        progressBar.setProgress(progress);
                        progressBar.setContentDescription(desc);
                        textView.setText(context.getString(R.string.TWO_STEPS_DOWNLOAD_LOADING));

                        break;
                    case DOWNLOAD_PAUSED:

                        // Paused shows the error text but no buttons, so the dialog waits for a
                        // later status.
                        textView.setText(context.getString(R.string.TWO_STEPS_DOWNLOAD_ERROR));

                        break;
                    case DOWNLOAD_FAILED:

                        textView.setText(context.getString(R.string.TWO_STEPS_DOWNLOAD_ERROR));
                        btnRetry.setVisibility(View.VISIBLE);
                        btnCancel.setVisibility(View.VISIBLE);

                        break;
                    case UNZIP_RUNNING:

                        progressBar.setProgress(progress);
                        progressBar.setContentDescription(desc);
                        textView.setText(context.getString(R.string.TWO_STEPS_DOWNLOAD_LOADING));

                        break;
                    case UNZIP_SUCCESSFUL:

                        // The order matters: the zip folder is cleared, then the listener gets the
                        // path, and only then does the dialog close.
                        packageManager.clearZipFolder();

                        if(dialogDownloadListener != null){
                            dialogDownloadListener.onFinishTask(packageManager.getPackageFolder()+"/"+packageName);
                        }

                        // On success the dialog closes even when no listener is set.
                        cancel();

                        break;
                    case UNZIP_FAILED:

                        textView.setText(context.getString(R.string.TWO_STEPS_DOWNLOAD_ERROR));
                        btnRetry.setVisibility(View.VISIBLE);
                        btnCancel.setVisibility(View.VISIBLE);

                        break;

                }
            }

            // These three callbacks are empty, so all screen changes come only through onProgress.
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(int error) {

            }

            @Override
            public void onUpdateCancel(String status) {

            }

        });
    }

    @Override
    public void onBackPressed() {
        // para evitar que se vuelva atras
    }
}
