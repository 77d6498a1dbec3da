/*
 * Gives screens shared helpers. Fragments replace whatever fills the content area, dialog
 * fragments can be shown full screen, and a BackListener set through showHomeAsBack receives
 * presses of the action bar's home button. Without a listener, the press goes to the default
 * handling.
 */
package com.evvotec.android.screens.common;

import android.app.ActionBar;
import android.view.MenuItem;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

public class BaseActivity extends FragmentActivity {

    public interface BackListener {
        void onBack();
    }

    private BackListener backListener;

    /**
     * Puts the fragment in the activity's content.
     */
    public void addFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment);
        if (addToBackStack) {
            // With a back stack entry, back restores the replaced fragment instead of leaving the
            // activity.
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * Shows home on the action bar as back; pressing it calls the listener.
     */
    public void showHomeAsBack(BackListener listener) {
        backListener = listener;
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public void showFullScreenDialog(DialogFragment dialog) {
        dialog.setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
        // The class's simple name is the tag, so dialogs of the same class share one tag.
        dialog.show(getSupportFragmentManager(), dialog.getClass().getSimpleName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && backListener != null) {
            backListener.onBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
