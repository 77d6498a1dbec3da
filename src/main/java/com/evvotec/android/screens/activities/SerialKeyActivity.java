/*
 * Asks for a serial key and has a web service check it before the app may be used. The Go action,
 * an Enter key-down and the submit button all call checkSerial. checkSerial rejects an empty
 * field, warns when there is no network, and otherwise runs SerialCodeCheckTask. That task shows a
 * progress bar and sends the request in the background. Back on the UI thread it either stores the
 * accepted flag and finishes with RESULT_OK, or shows the invalid-key alert. Tapping the
 * underlined link opens the registration page in a browser.
 */
package com.evvotec.android.screens.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evvotec.android.R;
import com.evvotec.android.customviews.CustomProgressbar;
import com.evvotec.android.localStorage.UserSharedPreferences;
import com.evvotec.android.utils.AppConstant;
import com.evvotec.android.utils.CommonUtils;
import com.evvotec.android.webservice.SerialKeyCheckResponse;
import com.evvotec.android.webservice.WebServiceManager;

public class SerialKeyActivity extends FragmentActivity implements
		View.OnClickListener {

	/**
	 * Read by checkSerial for the empty check, and by the background task to build the request.
	 */
	EditText serialKeyEditText;

	Button submitButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonUtils.makeFullBrightness(this);
		setContentView(R.layout.serial_key_view_layout);

		TextView linkTextView = (TextView) findViewById(R.id.serial_key_view_link_textView);
		submitButton = (Button) findViewById(R.id.submit_button);
		linkTextView.setOnClickListener(this);
		// The underline makes the text look like a link; the activity's own onClick(View) handles
		// its taps.
		linkTextView.setPaintFlags(linkTextView.getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG);
		linkTextView.setText(linkTextView.getText());

		serialKeyEditText = (EditText) findViewById(R.id.serial_key_view_input_et);

		// Either the IME Go action or a hardware Enter key-down submits. The event is null for IME
		// actions. The Enter key-up, which newer platforms report as the Go action with its event,
		// is ignored, so one press submits once.
		serialKeyEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
						if ((actionId == EditorInfo.IME_ACTION_GO && event == null)
										|| (event != null
												&& event.getAction() == KeyEvent.ACTION_DOWN
												&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
							checkSerial();
							return true;
						}
						return false;
					}}
			);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
				checkSerial();
			}
		});

        // Opens the soft keyboard on the key field 300 ms after onCreate posts this task to the UI
        // thread.
        new Handler().postDelayed( new Runnable() {
            @Override
            public void run()
            {
                CommonUtils.showSoftKeyboard(SerialKeyActivity.this, serialKeyEditText);
            }
        }, 300);

	}
	
	/**
	 * Overrides without calling super, so nothing is written to outState here.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

    /**
     * Only emptiness is checked locally; whether the key is valid is decided by the server reply
     * in onPostExecute.
     */
    private void checkSerial() {
        if (serialKeyEditText.getText().length() > 0) {
            if (CommonUtils.isNetworkAvailable(SerialKeyActivity.this)) {
               new SerialCodeCheckTask().execute();
            } else {
                // The OK listener does nothing, so the dialog only closes.
                CommonUtils
                        .createAlertDialog(SerialKeyActivity.this, null,
                                getString(R.string.alert_on_network_not_available),
                                getString(R.string.button_ok), null, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
            }
        } else {
            alertOnInvalidSerialKey();
        }
    }

    /**
     * Only the link text view uses this listener. If no app can open the URL, startActivity throws
     * and the alert shows the address for manual entry.
     */
    @Override
	public void onClick(View view) {

		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse(AppConstant.serialKeyURL)));
		} catch (Exception e) {
			AlertDialog ad = new AlertDialog.Builder(this).create();
			ad.setTitle("Registration");
			ad.setMessage("Something went wrong while starting the registration in your browser. Please go to "
					+ Uri.parse(AppConstant.serialKeyURL)
					+ " to register.");
			ad.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							return;
						}
					});
			ad.show();
		}
	}

	/**
	 * Called only after the server answers true; RESULT_OK tells the caller that the key was
	 * accepted.
	 */
	private void allowToUseApplication() {
        CommonUtils.hideSoftKeyboard( SerialKeyActivity.this );
		System.out.println("************** allowToUseApplication *********");
        setResult( RESULT_OK );
		finish();
	}

	/**
	 * Shown both for an empty field and for a server reply other than true.
	 */
	public void alertOnInvalidSerialKey() {
        CommonUtils.hideSoftKeyboard( SerialKeyActivity.this );
		CommonUtils.createAlertDialog(SerialKeyActivity.this, null,
				getString(R.string.alert_incorrect_serial_key),
				getString(R.string.button_ok), null, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						 switch (which) {
						 // Only the OK button brings the keyboard back.
						 case DialogInterface.BUTTON_POSITIVE:
							// Display Keyboard.
                             CommonUtils.showSoftKeyboard( SerialKeyActivity.this, serialKeyEditText );
						 }
					}
				}).show();
	}

    /**
     * The execute parameters are unused; the key is read from the field while the task runs.
     */
    private class SerialCodeCheckTask extends AsyncTask<String, Void, SerialKeyCheckResponse> {

        @Override
        protected void onPreExecute() {
            CustomProgressbar.showProgressBar(SerialKeyActivity.this, false);
        }

        @Override
        protected SerialKeyCheckResponse doInBackground(String... params) {
            try {
                // Example: key ABC gives token=ABC&appType=2&appId= followed by the app_id string,
                // appended directly to serial_code_url.
                String postDataParams = "token=" + serialKeyEditText.getText() + "&appType=2&appId="+getResources().getString(R.string.app_id);
                String urlString = getResources().getString(R.string.serial_code_url) + postDataParams;
                WebServiceManager wsManager = WebServiceManager.getInstance(SerialKeyActivity.this);
                return wsManager.getSerialKeysCheckResponse(urlString);
            } catch (Exception e) {
                e.printStackTrace();
           }
            return null;
        }

        @Override
        protected void onPostExecute(SerialKeyCheckResponse result) {
            System.out.println("************** Serial Key check response *********");
            CustomProgressbar.hideProgressBar();
            // A null result, or a missing or empty registered field, ends in the error toast
            // rather than the invalid-key alert.
            if ( result!=null && result.registered!=null && result.registered.length()>0 ) {
                // The comparison ignores case, so TRUE also passes; any other non-empty value
                // counts as an invalid key.
                if(result.registered.equalsIgnoreCase("true")){
                	// Stored before finishing, so the accepted state outlasts this screen.
                	UserSharedPreferences.getInstance(SerialKeyActivity.this).putBoolean(UserSharedPreferences.IS_SERIAL_KEY_ADDED, Boolean.TRUE);
                    allowToUseApplication();
                }else{
                    alertOnInvalidSerialKey();
                }
            }else{
                Toast.makeText(SerialKeyActivity.this, R.string.alert_on_application_error, Toast.LENGTH_LONG).show();
            }
        }
    }

}
