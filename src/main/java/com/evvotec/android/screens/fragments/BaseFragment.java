/*
 * Inflates the layout a subclass names through getLayoutId and offers lookups within it. findView
 * and findTextView need the fragment's view, so they work only after onCreateView has returned it.
 * findTextView expects the id to name a TextView.
 */
package com.evvotec.android.screens.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evvotec.android.screens.home.bean.ColorPicker;

public abstract class BaseFragment extends Fragment {

    protected abstract int getLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // false lets the container attach the view itself; inflate uses the container only for
        // layout parameters.
        return inflater.inflate(getLayoutId(), container, false);
    }

    protected View findView(int id) {
        return getView().findViewById(id);
    }

    protected TextView findTextView(int id) {
        return (TextView) findView(id);
    }

    /**
     * The colour the screen shows; the base screen has none.
     */
    protected ColorPicker getActiveColor() {
        return null;
    }
}
