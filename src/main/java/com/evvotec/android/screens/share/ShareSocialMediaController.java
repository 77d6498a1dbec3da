/*
 * Runs a share screen that posts the user's text, together with a previously selected photo, to
 * Twitter or Facebook, picked by a string extra on the hosting activity's intent. initViews
 * creates the Twitter and Facebook clients, finds the views and fills in a default message.
 * onClick then sends the login/logout button and the send button to the matching platform's login,
 * logout or upload path. Uploads run in AsyncTasks that read stored tokens from
 * UserSharedPreferences, show a progress bar first and hide it afterwards, and report the outcome
 * in a toast. Login and logout results arrive through listener callbacks that save or clear the
 * stored credentials and switch the button and header text.
 */
package com.evvotec.android.screens.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.R;
import com.evvotec.android.customviews.CustomButton;
import com.evvotec.android.customviews.CustomEditText;
import com.evvotec.android.customviews.CustomProgressbar;
import com.evvotec.android.customviews.CustomTextView;
import com.evvotec.android.customviews.color.SingleColorView;
import com.evvotec.android.localStorage.UserSharedPreferences;
import com.evvotec.android.screens.common.BaseController;
import com.evvotec.android.screens.common.BaseFragment;
import com.evvotec.android.screens.share.facebook.AsyncFacebookRunner;
import com.evvotec.android.screens.share.facebook.DialogError;
import com.evvotec.android.screens.share.facebook.Facebook;
import com.evvotec.android.screens.share.facebook.FacebookError;
import com.evvotec.android.screens.share.twitter.TwitterNew;
import com.evvotec.android.utils.AppConstant;
import com.evvotec.android.utils.CommonUtils;
import com.evvotec.android.webservice.HttpConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Properties;

import twitter4j.conf.PropertyConfiguration;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;
import twitter4j.media.MediaProvider;

/**
 * Acts as the TwitterListener handed to TwitterNew in initViews, so the Twitter login and logout
 * outcomes come back to the callbacks further down this class.
 */
public class ShareSocialMediaController extends BaseController implements TwitterNew.TwitterListener {
    /**
     * Holds the fragment cast in beforeInitialize; every view lookup, string and activity
     * reference in this class goes through it.
     */
    private ShareSocialMediaFragment mShareSocialMediaFragment;

    private UserSharedPreferences mSharedPreferences;

    /**
     * Created in initViews along with the Facebook client, so neither can be used before that
     * method has run.
     */
    private TwitterNew mTwitterNew;

    private CustomButton mloginLogoutBtn;
    private CustomButton mSendBtn;
    private CustomEditText mTextBodyEditView;
    private CustomTextView mTopLoginMessageView;
    private Facebook mFacebook;

    /**
     * Lifts every StrictMode thread check (disk and network) for the thread that constructs the
     * controller, before any view or listener is set up.
     */
    public ShareSocialMediaController(BaseFragment fragment) {
        super(fragment);

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    @Override
    public void beforeInitialize(BaseFragment fragment) {
        // initViews reads the fragment's views through this field, so this cast has to happen
        // first; passing any other fragment type throws ClassCastException here.
        mShareSocialMediaFragment = (ShareSocialMediaFragment) fragment;
    }

    @Override
    public void afterInitViews() {

    }

    @Override
    public void initViews(BaseFragment fragment) {

        SingleColorView topBackView = (SingleColorView) mShareSocialMediaFragment.mRoot.findViewById(R.id.share_top_layout_view);
        topBackView.setColorForView(0xFFFFFF);

        Context context = fragment.getActivity();

        // Passes this controller as the listener and Boolean.FALSE as the third argument.
        mTwitterNew = new TwitterNew(mShareSocialMediaFragment.getActivity(), this, Boolean.FALSE);
        mFacebook = new Facebook(mShareSocialMediaFragment.getActivity().getResources().getString(R.string.facebook_app_id));
        mloginLogoutBtn = (CustomButton) mShareSocialMediaFragment.mRoot.findViewById(R.id.social_media_login_logout_btn);
        mSendBtn = (CustomButton) mShareSocialMediaFragment.mRoot.findViewById(R.id.social_media_send_btn);
        mTextBodyEditView = (CustomEditText) mShareSocialMediaFragment.mRoot.findViewById(R.id.social_media_body_text);
        mTopLoginMessageView = (CustomTextView) mShareSocialMediaFragment.mRoot.findViewById(R.id.social_media_top_message_view);
        // Kept for onClick and the Twitter task, which read the stored Twitter token and secret
        // from it.
        mSharedPreferences = UserSharedPreferences.getInstance(mShareSocialMediaFragment.getActivity());

        // Check social media and set text and image...
        String socialMediaName = getSelectedSocialMediaName();
        // The match on "Twitter" is exact and case-sensitive, so any other value, including a
        // missing extra, gets the Facebook icon-less layout and Facebook texts.
        if (socialMediaName != null && socialMediaName.equals("Twitter")) {
            ImageView imageView = (ImageView) mShareSocialMediaFragment.mRoot.findViewById(R.id.selected_social_media_iv);
            imageView.setBackground(ResourcesCompat.getDrawable(mShareSocialMediaFragment.getResources(), R.drawable.twitter_icon, null));

            // When not logged in, only the header message changes; the button keeps the text it
            // already has.
            if (CommonUtils.isTwitterLogin(mShareSocialMediaFragment.getActivity())) {
                mloginLogoutBtn.setText(mShareSocialMediaFragment.getString(R.string.button_logout));
                mTopLoginMessageView.setText(mShareSocialMediaFragment.getString(R.string.share_screen_message_post_on_twitter));
            } else {
                mTopLoginMessageView.setText(mShareSocialMediaFragment.getString(R.string.share_screen_login_message_for_twitter));
            }
            // set default text
            String share_twitter_default_text = context.getString(R.string.share_twitter_default_text);
            if (share_twitter_default_text.contains("%s")) {
                // String.replace swaps every %s, so a template with two placeholders gets the
                // package name twice; a template without one is used as it is.
                share_twitter_default_text = share_twitter_default_text.replace("%s", context.getPackageName());
            }
            mTextBodyEditView.setText(share_twitter_default_text);

        } else {
            // Unlike the Twitter branch, nothing is set when Facebook is logged out, so the header
            // and button keep their layout defaults.
            if (CommonUtils.isFacebookLogin(mShareSocialMediaFragment.getActivity())) {
                mloginLogoutBtn.setText(mShareSocialMediaFragment.getString(R.string.button_logout));
                mTopLoginMessageView.setText(mShareSocialMediaFragment.getString(R.string.share_screen_message_post_on_facebook));
            }
            // set default text
            String share_facebook_default_text = context.getString(R.string.share_facebook_default_text);
            if (share_facebook_default_text.contains("%s")) {
                share_facebook_default_text = share_facebook_default_text.replace("%s", context.getPackageName());
            }
            mTextBodyEditView.setText(share_facebook_default_text);
        }
    }

    @Override
    public void initListeners() {
        // Both buttons share onClick, which tells them apart by reference; initViews must already
        // have run or these fields are still null.
        mloginLogoutBtn.setOnClickListener(this);
        mSendBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The choice here is the reverse of initViews: only "Facebook", in any letter case, picks
        // Facebook, and every other value, null included, takes the Twitter path.
        if (v == mloginLogoutBtn) {
            String socialMediaName = getSelectedSocialMediaName();
            if (socialMediaName != null && socialMediaName.equalsIgnoreCase("Facebook")) {
                if (CommonUtils.isFacebookLogin(mShareSocialMediaFragment.getActivity())) {
                    logoutToFacebook();
                } else {
                    loginToFacebook();
                }
            } else {
                // Hands over whatever token and secret are stored, possibly empty; the result is
                // expected back through afterTwitterLogin or afterTwitterLogout.
                mTwitterNew.TwitterConnect(mSharedPreferences.getString(UserSharedPreferences.TWITTER_ACCESS_TOKEN), mSharedPreferences.getString(UserSharedPreferences.TWITTER_SECRET));
            }
        } else if (v == mSendBtn) {
            String socialMediaName = getSelectedSocialMediaName();
            if (socialMediaName != null && socialMediaName.equalsIgnoreCase("Facebook")) {
                if (CommonUtils.isFacebookLogin(mShareSocialMediaFragment.getActivity())) {
                    // The current body text is the task's only argument and becomes arg[0], the
                    // Facebook message.
                    new ShareMessagesAndPhotoTOFacebookTask().execute(mTextBodyEditView.getText().toString());
                } else {
                    showToastMessage(mShareSocialMediaFragment.getString(R.string.alert_login_to_facebook));
                }
            } else {
                if (CommonUtils.isTwitterLogin(mShareSocialMediaFragment.getActivity())) {
                    // Tweet text must be at most 140 characters.
                    if (mTextBodyEditView.getText().toString().trim().length() <= 140) {
                        // The length test uses the trimmed text but the untrimmed text is posted,
                        // so 138 characters plus three trailing spaces passes the check.
                        new ShareMessagesAndPhotoTOTwitterTask().execute(mTextBodyEditView.getText().toString());
                    } else {
                        showToastMessage(mShareSocialMediaFragment.getString(R.string.alert_tweet_max_charater));
                    }
                } else {
                    showToastMessage(mShareSocialMediaFragment.getString(R.string.alert_login_to_twitter));
                }
            }
        }
    }

    /**
     * Reads the choice from the hosting activity's intent extras under the key
     * "selected_share_to_social_media"; getString returns null when that key is absent.
     */
    private String getSelectedSocialMediaName() {
        return mShareSocialMediaFragment.getActivity().getIntent().getExtras().getString("selected_share_to_social_media");
    }

    // Share text messages and photo to twitter
    private class ShareMessagesAndPhotoTOTwitterTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            // Boolean.FALSE is passed the same way in every progress-bar call in this class;
            // onPostExecute hides the bar again.
            CustomProgressbar.showProgressBar(mShareSocialMediaFragment.getActivity(), Boolean.FALSE);
        }

        @Override
        protected String doInBackground(final String... arg) {
            // Stays empty when no photo file exists, so a text-only tweet is never sent and
            // onPostExecute reports failure.
            String responseStatus = "";

            try {
                MediaProvider mediaProvider = MediaProvider.TWITTER;

                String twitterAccessToken = mSharedPreferences.getString(UserSharedPreferences.TWITTER_ACCESS_TOKEN);
                String twitterSecret = mSharedPreferences.getString(UserSharedPreferences.TWITTER_SECRET);

                // Builds a twitter4j configuration from the stored user token and secret plus the
                // app's consumer key and secret, so the upload goes out as the logged-in user.
                Properties prop = new Properties();
                prop.put("media.provider", mediaProvider);
                prop.put("oauth.accessToken", twitterAccessToken);
                prop.put("oauth.accessTokenSecret", twitterSecret);
                prop.put("oauth.consumerKey", TwitterNew.TWITTER_CONSUMER_KEY);
                prop.put("oauth.consumerSecret", TwitterNew.TWITTER_CONSUMER_SECRET);

                PropertyConfiguration configuration = new PropertyConfiguration(prop);
                ImageUpload imageUpload = new ImageUploadFactory(configuration).getInstance(mediaProvider);

                File file = CommonUtils.getSelectedSharePhoto(mShareSocialMediaFragment.getActivity());
                if (file != null && file.isFile()) {
                    // Uploads the photo with arg[0] as its text; the returned string counts as
                    // success in onPostExecute only if it is non-empty.
                    responseStatus = imageUpload.upload(file, arg[0]);
                }

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
                // Any failure, including a bad configuration, is logged to Crashlytics and turned
                // into the empty result that means failure.
                return "";
            }

            return responseStatus;
        }

        @Override
        protected void onPostExecute(final String response) {
            CustomProgressbar.hideProgressBar();

            // The result is never null here, because doInBackground returns either the upload
            // response or "".
            if (response.length() > 0) {
                showToastMessage(mShareSocialMediaFragment.getString(R.string.alert_messages_send_to_twitter));
            } else {
                showToastMessage(mShareSocialMediaFragment.getString(R.string.alert_messages_not_send_to_twitter));
            }
        }
    }

    // Share text messages and photo to facebook
    private class ShareMessagesAndPhotoTOFacebookTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            CustomProgressbar.showProgressBar(mShareSocialMediaFragment.getActivity(), Boolean.FALSE);
        }

        @Override
        protected String doInBackground(String... arg) {
            // Stays empty when there is no photo file or it cannot be decoded, which onPostExecute
            // reports as failure.
            String responseStatus = "";

            // With no photo file nothing is posted, and the empty result becomes a failure toast.
            File file = CommonUtils.getSelectedSharePhoto(mShareSocialMediaFragment.getActivity());

            if (file != null && file.isFile()) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                if (bitmap == null) return responseStatus;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Re-encodes the decoded image as JPEG at quality 100, so whatever the file's
                // format, the upload bytes are JPEG.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

                byte[] scaledData = bos.toByteArray();
                Bundle params = new Bundle();
                params.putByteArray(HttpConstants.PHOTO, scaledData);
                params.putString(HttpConstants.MESSAGE, arg[0]);

                try {
                    // Token and expiry are read back from preferences on each send, so a login
                    // saved by FacebookLoginDialogListener takes effect without rebuilding
                    // mFacebook.
                    mFacebook.setAccessToken(UserSharedPreferences.getInstance(mShareSocialMediaFragment.getActivity()).getString(UserSharedPreferences.FACEBOOK_ACCESS_TOKEN));
                    mFacebook.setAccessExpires(UserSharedPreferences.getInstance(mShareSocialMediaFragment.getActivity()).getLong(UserSharedPreferences.FACEBOOK_EXPIRES));

                    responseStatus = mFacebook.request(HttpConstants.SHARE_REQUEST, params, HttpConstants.POST);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    // Replaces the result with the ERROR marker, which onPostExecute tests for
                    // separately from the empty result.
                    responseStatus = HttpConstants.ERROR;
                    e.printStackTrace();
                }
            }
            return responseStatus;
        }

        @Override
        protected void onPostExecute(String response) {
            CustomProgressbar.hideProgressBar();

            // Success needs a non-empty response that is not the ERROR marker; an empty result (no
            // photo, undecodable image) and an exception both end in the failure toast.
            if (!response.equals(HttpConstants.ERROR) && response.length() > 0) {
                showToastMessage(mShareSocialMediaFragment.getString(R.string.alert_messages_send_to_facebook));
            } else {
                showToastMessage(mShareSocialMediaFragment.getString(R.string.alert_messages_not_send_to_facebook));
            }
        }
    }

    // Listener for the facebook logout request
    private class FacebookLogoutListener implements AsyncFacebookRunner.RequestListener {
        @Override
        public void onComplete(String response, Object state) {
            CustomProgressbar.hideProgressBar();

            // Clears the stored Facebook token and expiry, so CommonUtils.isFacebookLogin is then
            // checked against an empty token and a zero expiry.
            CommonUtils.saveFacebookCredential(mShareSocialMediaFragment.getActivity(), "", 0L);
            // The labels are changed through runOnUiThread so the view updates happen on the UI
            // thread whichever thread delivers this callback.
            mShareSocialMediaFragment.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mTopLoginMessageView.setText(mShareSocialMediaFragment.getString(R.string.share_screen_login_message_for_facebook));
                    mloginLogoutBtn.setText(mShareSocialMediaFragment.getString(R.string.button_login));
                }
            });
        }

        @Override
        public void onIOException(IOException e, Object state) {
            CustomProgressbar.hideProgressBar();
            // All four error callbacks only hide the bar and toast the exception message; stored
            // credentials and button text stay as they were.
            showToastMessage(e.getMessage());
        }

        @Override
        public void onFileNotFoundException(FileNotFoundException e, Object state) {
            CustomProgressbar.hideProgressBar();
            showToastMessage(e.getMessage());
        }

        @Override
        public void onMalformedURLException(MalformedURLException e, Object state) {
            CustomProgressbar.hideProgressBar();
            showToastMessage(e.getMessage());
        }

        @Override
        public void onFacebookError(FacebookError e, Object state) {
            CustomProgressbar.hideProgressBar();
            showToastMessage(e.getMessage());
        }
    }

    @Override
    public void afterTwitterLogin(boolean result, String authToken, String authSecret, String screenName, String userName) {
        if (result) {
            // Persists the new token and secret; the Twitter upload task and the login button read
            // them back from preferences later.
            CommonUtils.saveTwitterCredential(mShareSocialMediaFragment.getActivity(), authToken, authSecret);

            mloginLogoutBtn.setText(mShareSocialMediaFragment.getString(R.string.button_logout));
            mTopLoginMessageView.setText(mShareSocialMediaFragment.getString(R.string.share_screen_message_post_on_twitter));
        } else {
            showToastMessage(mShareSocialMediaFragment.getString(R.string.share_twitter_login_failure));
        }
    }

    @Override
    public void afterTwitterMessagePost(boolean result) {

    }

    @Override
    public void afterTwitterLogout(boolean result) {
        // Clears the stored token and secret whatever the result flag says, then resets the button
        // and header to their logged-out texts.
        CommonUtils.saveTwitterCredential(mShareSocialMediaFragment.getActivity(), "", "");
        mloginLogoutBtn.setText(mShareSocialMediaFragment.getString(R.string.button_login));
        mTopLoginMessageView.setText(mShareSocialMediaFragment.getString(R.string.share_screen_login_message_for_twitter));
    }

    // Login to facebook
    private void loginToFacebook() {
        // Passes the app's permission list and -1 as the request code; the result is handled only
        // by FacebookLoginDialogListener.
        mFacebook.authorize(mShareSocialMediaFragment.getActivity(), AppConstant.FACEBOOK_PERMISSIONS, -1, new FacebookLoginDialogListener());
    }

    private class FacebookLoginDialogListener implements Facebook.DialogListener {
        @Override
        public void onComplete(Bundle values) {
            // The token and expiry are read from mFacebook after authorization, not from the
            // values bundle, and saved so later sends can restore them.
            String access_token = mFacebook.getAccessToken();
            long expires = mFacebook.getAccessExpires();

            CommonUtils.saveFacebookCredential(mShareSocialMediaFragment.getActivity(), access_token, expires);
            mShareSocialMediaFragment.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mTopLoginMessageView.setText(mShareSocialMediaFragment.getString(R.string.share_screen_message_post_on_facebook));
                    mloginLogoutBtn.setText(mShareSocialMediaFragment.getString(R.string.button_logout));
                }
            });
        }

        /**
         * Errors and cancellation are ignored, so a failed login leaves the screen unchanged and
         * shows no toast.
         */
        @Override
        public void onFacebookError(FacebookError error) {
        }

        @Override
        public void onError(DialogError e) {
        }

        @Override
        public void onCancel() {
        }
    }

    // Logout to facebook
    private void logoutToFacebook() {
        // The logout listener hides the bar when the request completes or fails.
        CustomProgressbar.showProgressBar(mShareSocialMediaFragment.getActivity(), Boolean.FALSE);

        // A new runner is created for each logout, wrapping the same mFacebook instance that holds
        // the session.
        AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(mFacebook);
        mAsyncRunner.logout(mShareSocialMediaFragment.getActivity(), new FacebookLogoutListener());
    }

    // Method for display toast message on social media screen...
    private void showToastMessage(final String messages) {
        // If the fragment is detached and has no activity, the message is dropped; otherwise it is
        // posted to the UI thread, so the AsyncTask and Facebook callbacks can call this from any
        // thread.
        if (mShareSocialMediaFragment != null && mShareSocialMediaFragment.getActivity() != null) {
            mShareSocialMediaFragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(mShareSocialMediaFragment.getActivity(), messages, Toast.LENGTH_LONG);
                    toast.show();
                }
            });
        }
    }
}
