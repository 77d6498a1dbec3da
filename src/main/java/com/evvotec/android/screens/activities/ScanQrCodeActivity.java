/*
 * Hosts a camera scanning screen and hands one decoded code back to the activity that started it.
 * Callers open it through startForResult. onCreate adds the scanner fragment, which passes each
 * decoded result back here through handleResult. handleResult puts the decoded text under
 * QR_CODE_EXTRA, sets RESULT_OK and closes, so the caller reads the text in its onActivityResult.
 * Leaving through the home-as-back button finishes without setting a result, so the caller gets
 * the default cancelled code.
 */
package com.evvotec.android.screens.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.evvotec.android.R;
import com.evvotec.android.dialogs.InfoDialogFragment;
import com.evvotec.android.screens.common.BaseActivity;
import com.evvotec.android.screens.fragments.ScanQrCodeFragment;
import com.evvotec.android.utils.CommonUtils;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class ScanQrCodeActivity extends BaseActivity implements ZBarScannerView.ResultHandler
{
    /**
     * Key under which handleResult stores the decoded text in the result intent.
     */
    public static final String QR_CODE_EXTRA = "QR_CODE_EXTRA";

    /**
     * The requestCode comes back unchanged to the caller's onActivityResult, with the scanned text
     * as data.
     */
    public static void startForResult( Activity activity, int requestCode ) {
        activity.startActivityForResult(
                new Intent( activity, ScanQrCodeActivity.class ),
                requestCode );
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        CommonUtils.sendScreenNameToAnalytics(getApplicationContext(), "QR Scanner");
        addFragment( ScanQrCodeFragment.create(), false );
        showHomeAsBack( new BaseActivity.BackListener() {
            @Override
            public void onBack()
            {
                finish();
            }
        } );
    }

    @Override
    public boolean onCreateOptionsMenu( final Menu menu )
    {
        getMenuInflater().inflate( R.menu.scan_qr_code, menu );
        return super.onCreateOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        if ( item.getItemId() == R.id.info )
        {
            showFullScreenDialog( InfoDialogFragment.create( "", "" ) );
        }
        return super.onOptionsItemSelected( item );
    }

    @Override
    public void handleResult( Result result )
    {
        // The first decoded result ends the screen, so later frames are never delivered here.
        String resultString = result.getContents();
        Intent intent = new Intent();
        intent.putExtra( QR_CODE_EXTRA, resultString );
        setResult( Activity.RESULT_OK, intent );
        finish();
    }
}
