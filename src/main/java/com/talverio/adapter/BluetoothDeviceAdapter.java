/*
 * Holds Bluetooth devices found so far in a list for a list view. Devices are deduplicated and can
 * be filtered by a name prefix. Each row shows the name, or an unknown-device label, plus the
 * address, and draws a separator under every row except the last. The list changes only through
 * addDevice and clear, and the caller refreshes the view.
 */
package com.talverio.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talverio.R;

import java.util.ArrayList;

public class BluetoothDeviceAdapter extends BaseAdapter {
    private ArrayList<BluetoothDevice> devices;
    private LayoutInflater inflater;

    public BluetoothDeviceAdapter(Context context) {
        devices = new ArrayList<BluetoothDevice>();
        inflater = LayoutInflater.from(context);
    }

    /**
     * With a non-empty condition, only devices whose name starts with it, case-sensitively, are
     * added; for example "AB" accepts "AB-7" but rejects "ab-7" and nameless devices. A null or
     * empty condition accepts any device. The contains check drops repeats, and no change
     * notification is sent here.
     */
    public void addDevice(BluetoothDevice device, String condition) {
        if (!TextUtils.isEmpty(condition)) {
            if (!TextUtils.isEmpty(device.getName()) && device.getName().startsWith(condition) && !devices.contains(device)) {
                devices.add(device);
            }
        } else {
            if (!devices.contains(device)) {
                devices.add(device);
            }
        }
    }

    public BluetoothDevice getDevice(int position) {
        // Unlike the adapter in the answer list, a bad position here throws from ArrayList.get
        // instead of returning null.
        return devices.get(position);
    }

    public void clear() {
        devices.clear();
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_ble_device,
                    null);

            viewHolder = new DeviceViewHolder();

            viewHolder.addressView = (TextView) convertView
                    .findViewById(R.id.device_address);
            viewHolder.nameView = (TextView) convertView
                    .findViewById(R.id.device_name);
            viewHolder.separatorView = (ImageView) convertView
                    .findViewById(R.id.device_sepline);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (DeviceViewHolder) convertView.getTag();
        }

        BluetoothDevice device = devices.get(position);
        if (device != null) {
            String deviceName = device.getName();
            if (!TextUtils.isEmpty(deviceName)) {
                viewHolder.nameView.setText(deviceName);
            } else {
                viewHolder.nameView.setText(R.string.ble_device_unknown_device);
            }

            viewHolder.addressView.setText(device.getAddress());

            // With three devices, positions 0 and 1 show the separator and position 2 hides it, so
            // the list ends without a trailing line.
            boolean isNotLast = position < getCount() - 1;
            viewHolder.separatorView.setVisibility(isNotLast ? View.VISIBLE : View.GONE);
        }

        return convertView;
    }

    static class DeviceViewHolder {
        TextView nameView;
        TextView addressView;
        ImageView separatorView;
    }
}
