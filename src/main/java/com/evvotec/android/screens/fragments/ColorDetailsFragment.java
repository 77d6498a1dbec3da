/*
 * Shows one color filling the whole view, with its name, code and fandeck labels and a bar of
 * action buttons, all tinted to contrast with the color. Every button click goes through onClick.
 * Favorites restarts a palette loader, whose onLoadFinished lists the saved palettes plus a
 * "create new" row; picking a palette, or naming a new one, writes the color into a local SQLite
 * database. Share renders the view to a bitmap, stores it in MediaStore and opens a chooser; order
 * runs a background request; get sample opens a web view at a URL taken from shared preferences.
 * The palette and create panels never show together, and whether the palette panel was open is
 * saved in onPause and checked by showDialogPanel.
 */
package com.evvotec.android.screens.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.R;
import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.customviews.CustomProgressbar;
import com.evvotec.android.database.client.ClientDBHelper;
import com.evvotec.android.database.model.PaletteColor;
import com.evvotec.android.loaders.PaletteLoader;
import com.evvotec.android.localStorage.UserSharedPreferences;
import com.evvotec.android.screens.activities.ComplementaryColorsActivity;
import com.evvotec.android.screens.activities.ImpressionsActivity;
import com.evvotec.android.screens.activities.PaintActivity;
import com.evvotec.android.screens.activities.WebviewActivity;
import com.evvotec.android.screens.adapters.PaletteCursorAdapter;
import com.evvotec.android.screens.home.bean.ColorPicker;
import com.evvotec.android.utils.CommonUtils;
import com.evvotec.android.utils.StringUtil;
import com.evvotec.android.webservice.WebServiceManager;

public class ColorDetailsFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = "ColorDetailsFragment";

	/**
	 * Request code sent along with the storage permission request in share.
	 */
	private static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 1;
	private static Context context;

	/**
	 * The two overlay panels. showDialogPanel and hideDialogPanels walk this array, so any panel
	 * added here joins the show-one-hide-others logic.
	 */
	private static final int[] DIALOG_PANELS = new int[]{ R.id.paletteLayout, R.id.createPaletteLayout };

	private View mColorActionsBar;
	private ImageView mFavoritesBtn;
	private ImageView mComplementaryBtn;
	private ImageView mImpressionBtn;
	private ImageView mPaintBtn;
	private ImageView mShareBtn;
	private ImageView mOrderBtn, mGetSampleBtn;
	/**
	 * Stays empty unless onViewCreated finds getSampleURL in preferences; getSample passes
	 * whatever value is held, including this empty default.
	 */
	private String getSampleUrl = "";

	/**
	 * The context is kept in a static field used by share and shareColorImage. Each call replaces it for
	 * every instance.
	 */
	public static ColorDetailsFragment create(Context contextValue) {
		context = contextValue;
		return new ColorDetailsFragment();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.frag_color_details;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Read once here for the initial display; later actions call getActiveColor again, so they
		// reread the intent each time.
		ColorPicker colorDetails = getActiveColor();

		mColorActionsBar = findView(R.id.colorActionsBar);

		mFavoritesBtn = (ImageView) findView(R.id.favoritesButton);
		mComplementaryBtn = (ImageView) findView(R.id.complementaryColorsButton);
		mImpressionBtn = (ImageView) findView(R.id.impressionsButton);
		mPaintBtn = (ImageView) findView(R.id.paintButton);
		mShareBtn = (ImageView) findView(R.id.shareButton);
		mOrderBtn = (ImageView) findView(R.id.orderButton);
		mGetSampleBtn = (ImageView) findView(R.id.getSampleButton);

		// Must run after the button fields are assigned, because showColor tints every button and
		// sets the favorites button's visibility.
		showColor(colorDetails);

		mGetSampleBtn.setOnClickListener(this);

		mOrderBtn.setOnClickListener(this);
		mShareBtn.setOnClickListener(this);
		mFavoritesBtn.setOnClickListener(this);
		mComplementaryBtn.setOnClickListener(this);
		mImpressionBtn.setOnClickListener(this);
		mPaintBtn.setOnClickListener(this);

		findView(R.id.cancelNewPaletteButton).setOnClickListener(this);
		findView(R.id.doneNewPaletteButton).setOnClickListener(this);
		((TextView) findView(R.id.paletteNameEditText)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if ((actionId == EditorInfo.IME_ACTION_DONE)
						&& ((event == null) || (event.getAction() == KeyEvent.ACTION_UP))) {
					onClick(findView(R.id.doneNewPaletteButton));
				}
				return true;
			}
		});


		// Colors from the virtual fandeck cannot be favorited or shared; showColor hides favorites
		// on the same condition, and this also hides share.
		if (colorDetails.isFromVirtualFandeck()) {
			mFavoritesBtn.setVisibility(View.GONE);
			mShareBtn.setVisibility(View.GONE);
		}


		SharedPreferences sharedPreferences = WhiteLabelApplication.getSharedPreferences();
		try {
			// For the order button only the key's presence matters, and its stored value is
			// ignored; without the key the layout's own visibility is kept.
			if (sharedPreferences.contains("DispenserButtonEnabled")) {
				if (mOrderBtn != null)
					mOrderBtn.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}

		try {

			// The sample button is shown only when the key holds the string "true"; any other
			// value makes it INVISIBLE, which keeps its space in the bar. A value stored under
			// another type makes getString throw, and the catch records it.
			if (sharedPreferences.contains("getSampleButtonEnabled")) {
				if (mGetSampleBtn != null)
					mGetSampleBtn.setVisibility(sharedPreferences.getString("getSampleButtonEnabled", "false").equals("true") ? View.VISIBLE : View.INVISIBLE);
				if (sharedPreferences.contains("getSampleURL")) {
					getSampleUrl = sharedPreferences.getString("getSampleURL", "");

				}
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}


	}

	@Override
	public void onPause() {
		// Saves whether the palette list is open right now; showDialogPanel reads this flag and
		// leaves the palette panel untouched while it is false.
		UserSharedPreferences.getInstance(getContext()).putBoolean("palette_layout_visible", isDialogPanelVisible(R.id.paletteLayout));
		super.onPause();
	}

	@Override
	protected ColorPicker getActiveColor() {
		// Returns null when the fragment has no activity or the activity has no intent.
		if ((getActivity() == null) || (getActivity().getIntent() == null)) {
			return null;
		}

		ColorPicker details = (ColorPicker) getActivity().getIntent()
				.getSerializableExtra("COLOR_PICKER_EXTRA");

		// The intent's COLOR_PICKER_EXTRA takes precedence; the base class's color is used only
		// when that extra is absent.
		if (details == null) {
			details = super.getActiveColor();
		}
		return details;
	}

	private void showColor(final ColorPicker colorDetails) {
		if (colorDetails == null) {
			return;
		}

		if (getView() != null) {
			// The background is the color itself; isLightColor then picks a text and icon tint
			// that contrasts with it.
			getView().setBackgroundColor(CommonUtils.getARGB(colorDetails));
		}

		boolean isLightColor = CommonUtils.isColorLight(colorDetails);
		boolean isColorNameVisible = false;
		if ((getActivity() != null) && (getActivity().getIntent() != null)) {
			// Defaults to true, so the labels show unless the caller passes false.
			isColorNameVisible = getActivity().getIntent().getBooleanExtra(
					"KEY_SHOW_COLOR_NAME_IN_DETAILS", true);
		}

		TextView colorNameTextView = findTextView(R.id.colorNameTextView);
		if (!isColorNameVisible) {
			colorNameTextView.setVisibility(View.GONE);
		} else {
			colorNameTextView.setVisibility(StringUtil.isEmpty(colorDetails.color_name) ? View.GONE
					: View.VISIBLE);
			colorNameTextView.setText(colorDetails.color_name);
		}

		TextView colorCodeTextView = findTextView(R.id.colorCodeTextView);
		if (!isColorNameVisible) {
			colorCodeTextView.setVisibility(View.GONE);
		} else {
			// Starts hidden and is shown only when the code is non-empty and is not a copy of the
			// name that the resource flag asks to hide. Example: name "X1" and code "X1" stay
			// hidden when dont_show_code_when_equals_name is true, and are shown when it is false.
			colorCodeTextView.setVisibility(View.GONE);
			if (!(StringUtil.isEmpty(colorDetails.color_code)
					|| (colorDetails.color_code.equals(colorDetails.color_name)
					&& getResources().getBoolean(R.bool.dont_show_code_when_equals_name)))) {
				colorCodeTextView.setVisibility(StringUtil.isEmpty(colorDetails.color_code) ? View.GONE
						: View.VISIBLE);
				colorCodeTextView.setText(colorDetails.color_code);
			}
		}

		// The info container collapses only when both the name and code labels are gone; the
		// fandeck label does not affect this.
		if ((colorNameTextView.getVisibility() == View.GONE)
				&& (colorCodeTextView.getVisibility() == View.GONE)) {
			findView(R.id.colorInfoLayout).setVisibility(View.GONE);
		}

		TextView fandeckTextView = findTextView(R.id.fandeckNameTextView);
		if (!isColorNameVisible) {
			fandeckTextView.setVisibility(View.GONE);
		} else {
			fandeckTextView.setVisibility(StringUtil.isEmpty(colorDetails.fandeck_name) ? View.GONE
					: View.VISIBLE);
			fandeckTextView.setText(colorDetails.fandeck_name);
		}

		CommonUtils.setTextViewColor(colorNameTextView, isLightColor);
		CommonUtils.setTextViewColor(colorCodeTextView, isLightColor);
		CommonUtils.setTextViewColor(fandeckTextView, isLightColor);
		CommonUtils.setTextViewColor(findTextView(R.id.selectPaletteTextView), isLightColor);
		CommonUtils.setTextViewColor(findTextView(R.id.enterPaletteNameTextView), isLightColor);

		CommonUtils.setImageViewColor(mComplementaryBtn, isLightColor);
		CommonUtils.setImageViewColor(mImpressionBtn, isLightColor);
		CommonUtils.setImageViewColor(mPaintBtn, isLightColor);
		CommonUtils.setImageViewColor(mFavoritesBtn, isLightColor);
		CommonUtils.setImageViewColor(mShareBtn, isLightColor);
		CommonUtils.setImageViewColor(mOrderBtn, isLightColor);
		CommonUtils.setImageViewColor(mGetSampleBtn, isLightColor);

		// Applies the virtual-fandeck rule again, so any later call to showColor also keeps
		// favorites hidden.
		findView(R.id.favoritesButton).setVisibility(colorDetails.isFromVirtualFandeck() ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// Shared by every button and also reached from the editor's Done action, so the panel
		// logic lives in one place.
		int id = v.getId();

		if (id == R.id.orderButton) {
			order();
		} else if (id == R.id.shareButton) {
			share();
		} else if (id == R.id.favoritesButton) {
			// A second tap closes an open list. When the create panel is open, the tap does
			// nothing, so a name being typed is kept.
			if (isDialogPanelVisible(R.id.paletteLayout)) {
				hideDialogPanels();
			} else if (!isDialogPanelVisible(R.id.createPaletteLayout)) {
				// Set before loading because showDialogPanel skips the palette panel while this
				// flag is false. Without it, a false value saved by onPause would make the click
				// show nothing. The loader restarts so that palettes created since are listed.
				UserSharedPreferences.getInstance(getContext()).putBoolean("palette_layout_visible", true);
				LoaderManager.getInstance(this).restartLoader(R.id.palette_loader, null, this);
			}
		} else if (id == R.id.cancelNewPaletteButton) {
			hideDialogPanels();
			CommonUtils.hideSoftKeyboard(getActivity());
		} else if (id == R.id.doneNewPaletteButton) {
			// An empty name leaves the create panel open; the keyboard is hidden either way.
			String name = ((TextView) findView(R.id.paletteNameEditText)).getText().toString();
			if (!StringUtil.isEmpty(name)) {
				// The palette row is inserted first so that its new row id can become the color's
				// palette_id.
				int paletteId = createPalette(name);
				addHarmonyColorToPalette(getActiveColor(), paletteId);
				hideDialogPanels();
			}
			CommonUtils.hideSoftKeyboard(getActivity());
		} else if (id == R.id.complementaryColorsButton) {
			hideDialogPanels();
			Intent intent = new Intent(getActivity(), ComplementaryColorsActivity.class);
			intent.putExtra("color_info_object", getActiveColor());
			// With CLEAR_TOP, if the target activity is already in the task, the activities above
			// it are closed instead of stacking a new copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if (id == R.id.impressionsButton) {
			hideDialogPanels();
			Intent intent = new Intent(getActivity(), ImpressionsActivity.class);
			intent.putExtra("color_details", getActiveColor());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if (id == R.id.paintButton) {
			hideDialogPanels();
			Intent intent = new Intent(getActivity(), PaintActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if (id == R.id.getSampleButton) {
			getSample();
		}
	}

	// LoaderManager.LoaderCallbacks<Cursor>

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Ignores id and args; the only loader started here is palette_loader.
		return new PaletteLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A single-row cursor with the loader's own columns, so MergeCursor can append it after
		// the saved palettes and the adapter reads both alike.
		MatrixCursor defaultPalette = new MatrixCursor(PaletteLoader.PROJECTION);
		// NOTE: All columns must be added
		defaultPalette.addRow(new String[] { "-1",
				getString(R.string.create_new_favorite) });

		MergeCursor mergeCursor = new MergeCursor(new Cursor[] { cursor, defaultPalette });

		ListView paletteListView = (ListView) findView(R.id.paletteListView);
		paletteListView.setAdapter(new PaletteCursorAdapter(getActivity(), mergeCursor));
		paletteListView.setOnItemClickListener(paletteClickListener);
		// Has no effect on the palette panel while the stored flag is false; the favorites click
		// sets the flag to true before restarting the loader.
		showDialogPanel(R.id.paletteLayout);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
	}

	/**
	 * Shows the requested panel and hides the other. The palette panel is skipped while the flag
	 * is false. Example: with the flag false, a call for createPaletteLayout shows the create
	 * panel and leaves the palette panel as it was.
	 */
	private void showDialogPanel(int dialogId) {
		for (int id : DIALOG_PANELS) {
			if (id == R.id.paletteLayout) {
				if (!UserSharedPreferences.getInstance(getContext()).getBoolean("palette_layout_visible", true)) {
					continue;
				}
			}

			findView(id).setVisibility(id == dialogId ? View.VISIBLE : View.GONE);
		}
	}

	private void hideDialogPanels() {
		for (int id : DIALOG_PANELS) {
			findView(id).setVisibility(View.GONE);
		}
	}

	/**
	 * Reads the live view state, not the stored flag.
	 */
	private boolean isDialogPanelVisible(int dialogId) {
		return findView(dialogId).getVisibility() == View.VISIBLE;
	}

	private int createPalette(String paletteName) {
		// Opens its own helper and closes the database after one insert; the returned row id is
		// narrowed to int.
		SQLiteDatabase db = new ClientDBHelper(getActivity()).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("name", paletteName);
		int paletteId = (int) db.insert("palette", null, values);
		db.close();
		return paletteId;
	}

	private AdapterView.OnItemClickListener paletteClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// -1 is the "create new favorite" row appended in onLoadFinished
			if (id == -1L) {
				showDialogPanel(R.id.createPaletteLayout);
			} else {
				if (addHarmonyColorToPalette(getActiveColor(), (int) id)) {
					hideDialogPanels();
				}
			}
		}
	};

	/**
	 * Copies only the identity and display fields; lrv, lab, cmyk and custom stay as the new
	 * PaletteColor holds them. Returns true only when an insert was attempted. A null color
	 * returns false silently, and a duplicate returns false with a toast; callers close the panels
	 * only on true.
	 */
	private boolean addHarmonyColorToPalette(ColorPicker harmonyColor, int paletteId) {
		PaletteColor paletteColor = new PaletteColor();
		paletteColor.pallateId = paletteId;
		if (harmonyColor != null) {
			paletteColor.code = harmonyColor.color_code;
			paletteColor.colorId = harmonyColor.color_id;
			paletteColor.name = harmonyColor.color_name;
			paletteColor.rgb = harmonyColor.color_value;
			paletteColor.fandeckId = harmonyColor.fandeck_id;
			paletteColor.fandeck = harmonyColor.fandeck_name;
			paletteColor.stripe = harmonyColor.strip_name;
			if (!isColorAvailable(paletteColor.colorId, paletteId)) {
				addColorToPalette(paletteColor);
				return true;
			} else {
				Toast.makeText(this.getActivity(),
						getString(R.string.alert_color_added_already),
						Toast.LENGTH_LONG).show();
			}
		}
		return false;
	}

	/**
	 * Success is reported only when insert returns a row id, which is not -1; a failed insert
	 * shows nothing.
	 */
	public void addColorToPalette(PaletteColor paletteColor) {
		SQLiteDatabase dataBase = new ClientDBHelper(getActivity()).getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("palette_id", paletteColor.pallateId);
		contentValues.put("color_name", paletteColor.name);
		contentValues.put("color_code", paletteColor.code);
		contentValues.put("rgb", paletteColor.rgb);
		contentValues.put("color_id", paletteColor.colorId);
		contentValues.put("lrv", paletteColor.lrv);
		contentValues.put("lab_l", paletteColor.labL);
		contentValues.put("lab_a", paletteColor.labA);
		contentValues.put("lab_b", paletteColor.labB);
		contentValues.put("cmyk_c", paletteColor.cmykC);
		contentValues.put("cmyk_m", paletteColor.cmykM);
		contentValues.put("cmyk_y", paletteColor.cmykY);
		contentValues.put("cmyk_k", paletteColor.cmykK);
		contentValues.put("stripeName", paletteColor.stripe);
		contentValues.put("fandeckId", paletteColor.fandeckId);
		contentValues.put("fandeckName", paletteColor.fandeck);
		contentValues.put("custom", paletteColor.custom);

		long val = dataBase.insert("color", null, contentValues);
		if (val != -1) {
			Toast.makeText(this.getActivity(),
					getString(R.string.alert_added_color_sucessfully),
					Toast.LENGTH_LONG).show();
		}
		dataBase.close();
	}

	/**
	 * A color counts as present when any row matches both ids. Example: palette 3 and color 42
	 * give "... where palette_id=3 and color_id=42", and a count above zero returns true.
	 */
	private Boolean isColorAvailable(Integer colorId, Integer paletteId) {
		SQLiteDatabase dataBase = new ClientDBHelper(getActivity()).getReadableDatabase();
		String selectQuery = "SELECT  * FROM " + "color"
				+ " where "
				+ "palette_id" + "=" + paletteId
				+ " and "
				+ "color_id"
				+ "=" + colorId;
		Boolean isAvailable = false;
		Cursor cursor = dataBase.rawQuery(selectQuery, null);
		if (cursor != null) {
			if (cursor.getCount() > 0)
				isAvailable = true;
			cursor.close();
		}
		dataBase.close();
		return isAvailable;
	}

	/**
	 * On API 23 and up, when the static context is set and lacks write permission, this requests
	 * the permission and returns without sharing. The cast requires that the context passed to
	 * create is an Activity.
	 */
	private void share() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (context != null) {
				if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					((Activity) context).requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_WRITE_EXTERNAL_STORAGE);
					return;
				}
			}
		}
		shareColorImage();
	}


	/**
	 * The actions bar is hidden while the view is rendered so it stays out of the 1024 by 1024
	 * image, then shown again before the logo is applied.
	 */
	public void shareColorImage() {

		// hide UI
		mColorActionsBar.setVisibility(View.GONE);


		try {
			Bitmap colorAsBitmap = CommonUtils.bitmapFromView(context,
					getView(), 1024, 1024);
			// show UI again
			mColorActionsBar.setVisibility(View.VISIBLE);
			colorAsBitmap = CommonUtils.applySharingLogo(context, colorAsBitmap);

			String imageUri = null;
			if (colorAsBitmap != null) {
				imageUri = MediaStore.Images.Media.insertImage(context.getContentResolver(),
						colorAsBitmap, "", null);
			}

			// A null bitmap or a null MediaStore URI both lead here; the catch records the
			// exception and shows the alert_opening_camera_error toast.
			if (imageUri == null) {
				throw new Exception("ColorDetailsFragment.java shareColorImage : MediaStore.Images.Media.insertImage no image");
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUri));
			startActivity(Intent.createChooser(shareIntent, "Share to"));
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			Toast.makeText(getActivity(),
					getString(R.string.alert_opening_camera_error),
					Toast.LENGTH_LONG).show();
		}

	}

	private void order() {
		// Without an activity or a network, a dialog is shown whose OK button only dismisses it.
		if ((getActivity() != null) && CommonUtils.isNetworkAvailable(getActivity())) {
			new OrderCheckTask().execute();
		} else {
			CommonUtils
					.createAlertDialog(getActivity(), null,
							getString(R.string.alert_on_network_not_available),
							getString(R.string.button_ok), null,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
		}
	}

	/**
	 * Shows the reset-failed message; it is called from onPostExecute only while the fragment is
	 * still added.
	 */
	private void alertOnUnsuccessfulOrder() {
		CommonUtils.hideSoftKeyboard(getActivity());
		CommonUtils
				.createAlertDialog(getActivity(), null,
						getString(R.string.alert_reset_failed),
						getString(R.string.button_ok), null,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
	}

	private void alertOnSuccessfulOrder() {
		CommonUtils.hideSoftKeyboard(getActivity());
		CommonUtils
				.createAlertDialog(getActivity(), null,
						getString(R.string.alert_reset_successful),
						getString(R.string.button_ok), null,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();

	}

	/**
	 * Sends the reset request in the background, to the login_url resource followed by the reset
	 * path with the app id. The progress bar is shown in onPreExecute and hidden in onPostExecute.
	 */
	private class OrderCheckTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			CustomProgressbar.showProgressBar(getActivity(), false);
		}

		@Override
		protected String doInBackground(String... params) {

			// Starts empty, so when an exception is caught the task returns "", which lacks "200"
			// and leads to the failure alert. Null reaches onPostExecute only when
			// getOrderCheckResponse returns it, and that gives the application error toast.
			String response = "";
			try {
				String url = "/registeredUsers/resetFromApp?appId=" + WhiteLabelApplication.getInstance().getAppId();
				response = WebServiceManager.getInstance(getActivity()).getOrderCheckResponse(getActivity().getResources().getString(R.string.login_url) + url);
			} catch (Exception e) {
				FirebaseCrashlytics.getInstance().recordException(e);
				e.printStackTrace();
			}

			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			CustomProgressbar.hideProgressBar();
			// The screen may have been left or recreated while the request ran.
			if (!isAdded()) return;

			if (result != null) {
				// Success is a substring test: any response text that contains "200" anywhere
				// counts as success.
				if (!result.contains("200")) {
					alertOnUnsuccessfulOrder();
				} else {
					alertOnSuccessfulOrder();
				}
			} else {
				Toast.makeText(getActivity(),
						R.string.alert_on_application_error, Toast.LENGTH_LONG).show();
			}

		}

	}


	/**
	 * Opens WebviewActivity with the stored sample URL and the screen name "GetSample".
	 */
	private void getSample() {
		Intent intent = new Intent(getActivity(), WebviewActivity.class);
		intent.putExtra("url", getSampleUrl);
		intent.putExtra("screenName", "GetSample");
		startActivity(intent);

	}
}
