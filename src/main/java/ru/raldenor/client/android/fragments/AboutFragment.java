/*
 * Builds an about screen from the AboutPage library, showing the app version, device IP, contact
 * entries and two service actions. One action flips the main activity's compatibility mode and
 * moves to MainFragment. The other starts a background task that uploads log files through
 * MainService.deviceService. The fragment's Activity, captured in onAttach, is the context for the
 * page. It is also the host on which the task posts its progress and alert dialogs to the UI
 * thread.
 */
package ru.raldenor.client.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import mehdi.sakout.aboutpage.AboutPage;
import mehdi.sakout.aboutpage.Element;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.raldenor.client.android.R;
import ru.raldenor.client.android.activities.MainActivity;
import ru.raldenor.client.android.main.MainService;
import ru.raldenor.client.android.v3.utils.Utils;

public class AboutFragment extends Fragment {
    protected Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Set in onAttach, which runs before onCreateView, so it is ready when the page is built; it
     * stays null if the attached context is not an Activity.
     */
    private Activity mActivity;
    /**
     * Created anew for each view in onCreateView and dismissed in onDestroyView; the upload task
     * shows and hides it from its worker thread through runOnUiThread.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Read once when the view is built, so the item title and its click action both reflect
        // the mode at that moment; a click stores the opposite value and then navigates to
        // MainFragment.
        final boolean isSafeMode = MainActivity.self.isSaveMode();

        View view = new AboutPage(this.mActivity)
                .isRTL(false)
                .setDescription(getResources().getString(R.string.app_description))
                .setImage(R.mipmap.ic_launcher)
                .addItem(new Element().setTitle("Версия " + MainService.version + " (" + Build.VERSION.SDK_INT + ")"))
                .addItem(new Element().setTitle("IP адрес устройства: " + Utils.getClientIP(true)))
                .addGroup("Контакты")
                .addItem(new Element().setTitle("Email: support@vendor.example"))
                .addItem(new Element().setTitle("Телефон: +7(000)555-01-00"))
                .addGroup("Служебные операции")
                .addItem(new Element()
                        .setTitle(isSafeMode ? "Отключить режим совместимости": "Включить режим совместимости")
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                MainActivity.self.setSaveMode(!isSafeMode);
                                MainActivity.self.navigateToFragment(MainFragment.getInstance(null));
                            }
                        }))

                .addItem(new Element()
                        .setTitle("Отправить файлы логов в поддержку")
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Each click creates a new task, because an AsyncTask instance can
                                // be executed only once.
                                new SendLogFilesTask().execute("YTC");
                            }
                        }))
                .create();

        progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(false); // disable dismiss by tapping outside of the dialog

        return view;
    }

    @Override
    public void onDestroyView() {
        // Relies on onCreateView having created the dialog; dismissing it here keeps its window
        // from outliving the view.
        progressDialog.dismiss();
        super.onDestroyView();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            this.mActivity = (Activity) context;
        }
    }

    /**
     * Reports its outcome as a string: "OK" after a successful upload, or the exception message
     * when sendLogFiles throws.
     */
    private class SendLogFilesTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {

            try {

                // Runs on the worker thread, so the dialog is only posted to the UI thread and may
                // appear just after the upload starts.
                showProgress("Отправка файлов...");

                MainService.deviceService.sendLogFiles(MainActivity.self, "mobile app");

            } catch (Exception exception) {
                // On failure the error dialog is shown from here. Unless the exception message is
                // itself "OK", onPostExecute then only hides the progress again and skips the
                // success message; a null message behaves the same way.
                hideProgress();
                showMessage("Ошибка", exception.getMessage());
                return exception.getMessage();
            }

            return "OK";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Runs on the UI thread after both outcomes, so the progress dialog is hidden even
            // when doInBackground already hid it.
            hideProgress();

            if ("OK".equals(result)) {
                showMessage("Отправка", "Данные успешно отправлены");
            }
        }

        private void showMessage(final String title, final String message) {
            // Every message is logged at warn level, including the success text.
            logger.warn(message);
            AboutFragment.this.mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // A screen left or turned meanwhile has no window for the dialog.
                    if (AboutFragment.this.mActivity.isFinishing() || AboutFragment.this.mActivity.isDestroyed()) {
                        return;
                    }

                    new AlertDialog.Builder(AboutFragment.this.mActivity)
                            .setTitle(title)
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();

                }
            });
        }

        private void showProgress(final String message) {
            AboutFragment.this.mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    AboutFragment.this.progressDialog.setMessage(message);
                    AboutFragment.this.progressDialog.show();
                }
            });
        }

        private void hideProgress() {
            AboutFragment.this.mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // hide keeps the dialog instance alive, so a later upload from the same view
                    // can show it again.
                    AboutFragment.this.progressDialog.hide();
                }
            });
        }
    }
}
