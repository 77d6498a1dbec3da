/*
 * Backs a list of Bluetooth devices, each paired with an integer, showing the device name and a
 * signal-bar icon in each row. The adapter keeps the caller's list by reference, so changes to
 * that list appear once the caller calls notifyDataSetChanged. getView reuses rows through a
 * ViewHolder kept in the view tag. It hides all five bar images and then shows one, chosen by the
 * row's position rather than by the paired integer.
 */
package com.evvotec.android.screens.adapters;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvotec.android.R;
import com.evvotec.android.utils.MutablePair;

import java.util.ArrayList;

public class NixDevicesAdapter extends BaseAdapter {

    ArrayList<MutablePair<BluetoothDevice, Integer>> mDevices;
    /**
     * Stores the given list itself; additions or removals by the caller change getCount and
     * getItem directly.
     */
    public NixDevicesAdapter(ArrayList<MutablePair<BluetoothDevice, Integer>> devices)
    {
        mDevices = devices;
    }
    
    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public MutablePair<BluetoothDevice, Integer> getItem(int position) {
        return mDevices.get(position);
    }

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Child views are looked up only when a row is first inflated; recycled rows reuse the
        // holder from their tag.
        if (convertView == null) {
            LayoutInflater inflate = LayoutInflater.from(parent.getContext());
            convertView = inflate.inflate(R.layout.nixdevice_item, parent, false);
            holder = new ViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.textView);
            holder.signalStrength_0 = (ImageView) convertView.findViewById(R.id.signalStrength_0);
            holder.signalStrength_1 = (ImageView) convertView.findViewById(R.id.signalStrength_1);
            holder.signalStrength_2 = (ImageView) convertView.findViewById(R.id.signalStrength_2);
            holder.signalStrength_3 = (ImageView) convertView.findViewById(R.id.signalStrength_3);
            holder.signalStrength_4 = (ImageView) convertView.findViewById(R.id.signalStrength_4);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // first is the device; the paired integer is not read anywhere in this method.
        holder.textView.setText( mDevices.get( position ).first.getName() );

        // A recycled row may still show the bars of the position it had before
        holder.signalStrength_0.setVisibility(View.GONE);
        holder.signalStrength_1.setVisibility(View.GONE);
        holder.signalStrength_2.setVisibility(View.GONE);
        holder.signalStrength_3.setVisibility(View.GONE);
        holder.signalStrength_4.setVisibility(View.GONE);

        // The list position stands in for signal strength: earlier entries show more bars
        if (position==0)
         holder.signalStrength_4.setVisibility(View.VISIBLE);
        if (position==1)
         holder.signalStrength_3.setVisibility(View.VISIBLE);
        if (position==2)
         holder.signalStrength_2.setVisibility(View.VISIBLE);
        if (position==3)
         holder.signalStrength_1.setVisibility(View.VISIBLE);
        // Example: positions 4 and 5 both show signalStrength_0, the single-bar image.
        if (position>3)
         holder.signalStrength_0.setVisibility(View.VISIBLE);

        return convertView;
    }

    /**
     * Caches a row's name text and its five bar images, so findViewById runs only once per
     * inflated row.
     */
    static class ViewHolder {
        TextView textView;
        ImageView signalStrength_0;
        ImageView signalStrength_1;
        ImageView signalStrength_2;
        ImageView signalStrength_3;
        ImageView signalStrength_4;
    }
}
