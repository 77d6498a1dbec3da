/*
 * Shows a ZBar camera scanner view and passes each decoded result to its host activity. The view
 * is looked up in onActivityCreated, and the camera runs only between onStart and onStop.
 * handleResult casts the activity to ZBarScannerView.ResultHandler, so the host must implement
 * that interface or a ClassCastException follows.
 */
package com.evvotec.android.screens.fragments;

import android.os.Bundle;

import com.evvotec.android.R;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class ScanQrCodeFragment extends BaseFragment implements ZBarScannerView.ResultHandler
{
    private ZBarScannerView scannerView;

    public static ScanQrCodeFragment create()
    {
        return new ScanQrCodeFragment();
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.frag_scan_qr_code;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated( savedInstanceState );
        scannerView = (ZBarScannerView) getView().findViewById( R.id.scanner_view );
        scannerView.setResultHandler(this);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Depends on scannerView having been set in onActivityCreated, which runs before onStart.
        scannerView.startCamera();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        scannerView.stopCamera();
    }

    @Override
    public void handleResult( Result result )
    {
        ((ZBarScannerView.ResultHandler) getActivity()).handleResult(result);
    }
}
