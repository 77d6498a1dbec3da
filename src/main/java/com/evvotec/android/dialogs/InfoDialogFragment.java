/*
 * Shows a title above a message. create stores both texts in the fragment arguments, and
 * onCreateView reads them back into two TextViews in a padded vertical layout.
 */
package com.evvotec.android.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class InfoDialogFragment extends DialogFragment {

    private static final String TITLE = "title";
    private static final String MESSAGE = "message";

    public static InfoDialogFragment create(String title, String message) {
        InfoDialogFragment fragment = new InfoDialogFragment();
        // The texts go in arguments rather than fields because the platform keeps arguments when
        // it recreates the fragment after a configuration change.
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels; at density 2.0 the padding is 32 px on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(getActivity());
        title.setTextSize(20);
        title.setText(getArguments().getString(TITLE));
        TextView message = new TextView(getActivity());
        message.setText(getArguments().getString(MESSAGE));
        layout.addView(title);
        layout.addView(message);
        return layout;
    }
}
