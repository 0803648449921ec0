/*
 * Dialog that imports channels from a named file into the channel provider and exports the
 * provider's channels to a named file, optionally mailing the export. Each button starts a
 * background task that disables the button, shows a progress bar whose maximum is the channel
 * count, and gets per-channel callbacks through the ChannelListener methods, which post updates to
 * the UI thread. Each task shows a success or failure message, waits 1.5 s so it can be read, then
 * resets the progress views and re-enables the button. The filename fields suggest existing export
 * files and start out with the last used names.
 */
package com.draviria.remode.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.view.ContextThemeWrapper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draviria.remode.phone.R;
import com.draviria.remode.provider.ChannelProvider;
import com.draviria.remode.util.AppUtils;
import com.draviria.remode.util.BackgroundTask;
import com.draviria.remode.util.ChannelExporter;
import com.draviria.remode.util.ChannelImporter;
import com.draviria.remode.util.ChannelListener;

public class ImportExportDialog extends Dialog
        implements View.OnClickListener, ChannelListener
{
    /**
     * Not final because dismiss() clears it. Every task and callback checks it for null before
     * touching the activity; the runnables they post may run after that and use getContext().
     */
    private Activity activity;
    
    private final View exportButton;
    private final View importButton;
    private final AutoCompleteTextView importFilename;
    private final AutoCompleteTextView exportFilename;
    private final CheckBox overwriteChannelCheckbox;
    private final CheckBox overwriteFileCheckbox;
    private final CheckBox sendMailCheckbox;
    private final ProgressBar importProgress;
    private final ProgressBar exportProgress;
    private final TextView importProgressText;
    private final TextView exportProgressText;

    public ImportExportDialog(Context context, int theme, Uri loadableFile)
    {
        super(context, theme);
        // The context must be an Activity; it is used for content resolver queries, UI-thread
        // posting and the mail intent.
        this.activity = (Activity)context;
        
        // Inflating through a themed wrapper styles the content with the dialog theme.
        Context inflaterCtx = new ContextThemeWrapper(context, R.style.theme_dialog_remote);
        LayoutInflater inflater = LayoutInflater.from(inflaterCtx);
        
        View content = inflater.inflate(R.layout.import_export_layout, null);
        
        // Window features have to be requested before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(content);
        
        exportButton = content
                .findViewById(R.id.import_export_fragment_export_button);
        exportButton.setOnClickListener(this);
        
        exportFilename = (AutoCompleteTextView) content
                .findViewById(R.id.import_export_fragment_export_filename_edittext);
        exportFilename.setText(ChannelExporter.getLastExportFileName(context));
        
        exportProgress = (ProgressBar) content.findViewById(R.id.export_progress_bar);
        exportProgressText = (TextView) content.findViewById(R.id.export_progress_text);
        
        overwriteFileCheckbox = (CheckBox) content.findViewById(R.id.overwrite_file_checkbox);
        sendMailCheckbox = (CheckBox) content.findViewById(R.id.send_mail_checkbox);
        

        importButton = content.findViewById(R.id.import_export_fragment_import_button);
        importButton.setOnClickListener(this);
        
        importFilename = (AutoCompleteTextView) content
                .findViewById(R.id.import_export_fragment_import_filename_edittext);

        importFilename.setText(ChannelImporter.getLastImportFileName(context));
        importProgress = (ProgressBar) content.findViewById(R.id.import_progress_bar);
        importProgressText = (TextView) content.findViewById(R.id.import_progress_text);
        
        overwriteChannelCheckbox = (CheckBox) content.findViewById(R.id.overwrite_channel_checkbox);
        
        setupFilenameAdapters();
        
        // A file handed in from outside replaces the remembered import name, but only when a name
        // can be resolved from the Uri.
        if (loadableFile != null)
        {
            String fileName = ChannelExporter.resolveFileName(context, loadableFile);
            if (fileName != null)
                importFilename.setText(fileName);
        }
    }
    
    private void setupFilenameAdapters()
    {
        if((activity != null) && !activity.isFinishing())
        {
            // A single adapter listing the export files backs both fields; it is rebuilt after
            // each export so a new file appears in the suggestions.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_dropdown_item_1line,
                ChannelImporter.listExportFiles());
            importFilename.setAdapter(adapter);
            exportFilename.setAdapter(adapter);
        }
    }

    private void startImport()
    {
        String fileName = importFilename.getText().toString();
        // An empty name does nothing; the button stays disabled until ImportTask finishes, which
        // blocks a second import running at the same time.
        if (!TextUtils.isEmpty(fileName))
        {
            AppUtils.hideKeyboard(activity, importProgressText);
            importProgress.setVisibility(View.VISIBLE);
            importProgressText.setVisibility(View.VISIBLE);
            importButton.setEnabled(false);
            
            new ImportTask().executeOnExecutor(BackgroundTask.executor, new Void[0]);
        }
    }
    
    private class ImportTask extends BackgroundTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                String fileName = importFilename.getText().toString();
                // A count of zero skips both import and result message; the task still waits and
                // then resets the progress views.
                int channelCount = ChannelImporter.countChannels(fileName);
                if (channelCount > 0)
                {
                    importProgress.setMax(channelCount);

                    boolean overwrite = overwriteChannelCheckbox.isChecked();
                    int offset = 0;
                    // Without overwrite, imported channels are placed after the existing ones:
                    // with 12 channels already stored, offset is 12 and the first imported channel
                    // follows them in channel_order.
                    if (!overwrite)
                    {
                        // determine offset in the order of channels
                        Cursor data = activity.getContentResolver().query(
                                ChannelProvider.contentUri, null, null, null,
                                "channel_order");
                        if (data != null)
                        {
                            offset = data.getCount();
                            data.close();
                        }
                    }

                    ChannelImporter.importChannels(activity, fileName, offset,
                            ImportExportDialog.this, overwrite);
                    
                    showResult(R.string.import_export_fragment_import_success,
                            R.color.import_export_progress_success_text_color);
                }
            }
            catch (Exception ex)
            {
                showResult(R.string.import_export_fragment_import_failed,
                        R.color.import_export_progress_failed_text_color);
                
            }
            
            try
            {
                // Keeps the result text visible for 1.5 s before onPostExecute resets it; the
                // pause is skipped once the activity is gone or finishing.
                if((activity != null) && !activity.isFinishing())
                    Thread.sleep(1500);
            } catch (InterruptedException e) {}
            

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            importButton.setEnabled(true);
            resetProgress();
        }
        
        /**
         * Runs on the background thread, so the text change is posted to the UI thread; nothing is
         * posted after dismiss or while the activity finishes.
         */
        private void showResult(final int message, final int color)
        {
            if((activity != null) && !activity.isFinishing())
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run() {
                        importProgressText.setText(message);
                        importProgressText.setTextColor(getContext().getResources().getColor(color));
                    }
                });
            }
        }
        
        /**
         * Puts the progress bar and text back to hidden, zero and default color, ready for the
         * next run.
         */
        private void resetProgress()
        {
            if((activity != null) && !activity.isFinishing())
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run() {
                        importProgress.setVisibility(View.INVISIBLE);
                        importProgress.setProgress(0);
                        importProgressText.setVisibility(View.INVISIBLE);
                        importProgressText.setText("");
                        importProgressText.setTextColor(getContext().getResources().
                                getColor(R.color.import_export_progress_text_color));
                    }
                });
            }
        }
    }

    private void startExport()
    {
        String fileName = exportFilename.getText().toString();
        // Same guard as for import: an empty name is ignored, and the disabled button stops a
        // second export from starting while one runs.
        if (!TextUtils.isEmpty(fileName))
        {
            AppUtils.hideKeyboard(activity, exportProgressText);
            exportProgress.setVisibility(View.VISIBLE);
            exportProgressText.setVisibility(View.VISIBLE);
            exportButton.setEnabled(false);
            
            new ExportTask().executeOnExecutor(BackgroundTask.executor, new Void[0]);
        }
    }

    private class ExportTask extends BackgroundTask<Void, Void, String>
    {

        @Override
        protected String doInBackground(Void... params)
        {
            // Stays null unless the exporter returns a file, which onPostExecute uses to decide
            // whether to send mail.
            String file = null;
            if((activity != null))
            {
                Cursor data = activity.getContentResolver().query(
                        ChannelProvider.contentUri, null, null, null,
                        "channel_order");

                String exportFileName = exportFilename.getText().toString();
                // An empty or missing cursor exports nothing, shows no message and skips the
                // pause.
                if (data != null && data.getCount() > 0)
                {
                    exportProgress.setMax(data.getCount());

                    try
                    {
                        boolean overwrite = overwriteFileCheckbox.isChecked();
                        file = ChannelExporter.exportChannels(activity, data, exportFileName,
                            ImportExportDialog.this, overwrite);
                        
                        showResult(R.string.import_export_fragment_export_success,
                                R.color.import_export_progress_success_text_color);
                    }
                    catch (Exception ex)
                    {
                        showResult(R.string.import_export_fragment_export_failed,
                                R.color.import_export_progress_failed_text_color);
                    }

                    try
                    {
                        if((activity != null) && !activity.isFinishing())
                            Thread.sleep(1500);
                    } catch (InterruptedException e) {}
                    
                    // The cursor may have been closed during export, so it is closed here only if
                    // still open.
                    if (data.isClosed() == false)
                        data.close();
                }
                else if (data != null)
                    data.close();
            }

            return file;
        }

        @Override
        protected void onPostExecute(String file)
        {
            exportButton.setEnabled(true);
            
            resetProgress();

            // Reloads the suggestion list so the file just written can be chosen.
            setupFilenameAdapters();
            
            // Mail is sent only when asked for, when the export produced a file name and while the
            // dialog is still attached.
            if (sendMailCheckbox.isChecked() && !TextUtils.isEmpty(file) && activity != null)
            {
                AppUtils.sendFeedbackEmail(
                        activity,
                        activity.getString(R.string.contact_subject_phone),
                        activity.getString(R.string.export_file_type),
                        null, file);
            }
        }
        
        /**
         * Same UI-thread posting and guard as the import variant, applied to the export views.
         */
        private void showResult(final int message, final int color)
        {
            if((activity != null) && !activity.isFinishing())
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run() {
                        exportProgressText.setText(message);
                        exportProgressText.setTextColor(getContext().getResources().getColor(color));
                    }
                });
            }
        }
        
        private void resetProgress()
        {
            if((activity != null) && !activity.isFinishing())
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run() {
                        exportProgress.setVisibility(View.INVISIBLE);
                        exportProgress.setProgress(0);
                        exportProgressText.setVisibility(View.INVISIBLE);
                        exportProgressText.setText("");
                        exportProgressText.setTextColor(getContext().getResources().getColor(R.color.import_export_progress_text_color));
                    }
                });
            }
        }
    }

    /**
     * Called from the export background thread. The progress value is measured against the max set
     * from the cursor count, and channelId is formatted into the progress text.
     */
    @Override
    public void onExportProgress(final int progress, final String channelId)
    {
        // progress is set on the bar as is, so it is read against the max set in ExportTask.
        if((activity != null) && !activity.isFinishing())
        {
            // called from background thread
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    exportProgress.setProgress(progress);
                    exportProgressText.setText(getContext().getString(R.string.import_export_fragment_export_progress, channelId));
                }
            });
        }
    }

    @Override
    public void onImportProgress(final int progress, final String channelId)
    {
        if((activity != null) && !activity.isFinishing())
        {
            // called from background thread
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    importProgress.setProgress(progress);
                    importProgressText.setText(getContext().getString(R.string.import_export_fragment_import_progress, channelId));
                }
            });
        }
    }
    
    @Override
    public void dismiss()
    {
        // Once the activity is cleared, every guarded task step and progress callback stops
        // posting UI updates.
        super.dismiss();
        
        // no need in strong reference anymore
        activity = null;
    }

    @Override
    public void onClick(View v)
    {
        // Routes clicks by view id; any other id is ignored.
        switch (v.getId())
        {
            case R.id.import_export_fragment_import_button:
                startImport();
                break;
            case R.id.import_export_fragment_export_button:
                startExport();
                break;
        }
    }
}
