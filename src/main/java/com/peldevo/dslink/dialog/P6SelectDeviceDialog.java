/*
 * Lists the BLE devices it is given and passes the device the user taps to a SelectP6Interface
 * callback. Any tap on a row closes the dialog. The scan button closes it and starts a new GattApi
 * scan using the type given at construction.
 */
package com.peldevo.dslink.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.clj.fastble.data.BleDevice;
import com.peldevo.dslink.R;
import com.peldevo.dslink.adapter.P6DevicesAdapter;
import com.peldevo.dslink.bluetooth.GattApi;

import java.util.ArrayList;

/**
 * 显示P6设备
 */
public class P6SelectDeviceDialog extends Dialog {
    /**
     * Only the three-argument constructor replaces this list and sets mType. With the other
     * constructors the list stays empty and mType stays 0.
     */
    private ArrayList<BleDevice> bleDevicesArr = new ArrayList<>();
    private P6SelectDeviceDialog.SelectP6Interface selectP6Interface;
    private P6DevicesAdapter p6DevicesAdapter;
    private Context mContext;
    private int TYPE_P6 = 1;
    private int TYPE_TOUCH = 2;
    //如果是1，则是p6，如果是2，则是触控笔
    private int mType = 0;


    public P6SelectDeviceDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
    }

    public interface SelectP6Interface {
        void selectP6(BleDevice bleDevice);
    }

    /**
     * The list is kept as given, not copied, and the adapter receives that same list.
     */
    public P6SelectDeviceDialog(Context context, ArrayList<BleDevice> list, int type) {
        super(context);
        mContext = context;
        bleDevicesArr = list;
        mType = type;
    }

    protected P6SelectDeviceDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = context;
    }

    /**
     * Must be called before the dialog is shown, because the click handler calls selectP6Interface
     * directly.
     */
    public void setSelectP6Func(P6SelectDeviceDialog.SelectP6Interface obj) {
        this.selectP6Interface = obj;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_p6_select_device);

        RecyclerView rvList = findViewById(R.id.rvList);
        Button btScan = findViewById(R.id.btScan);
        rvList.setLayoutManager(new LinearLayoutManager(mContext));
        // Adapter positions index bleDevicesArr directly, since the adapter holds the same list.
        p6DevicesAdapter = new P6DevicesAdapter(bleDevicesArr);
        p6DevicesAdapter.setOnItemClickListener((adapter, view, position) -> {
            //只能点击mac地址，才能设置
            BleDevice bleDevice = bleDevicesArr.get(position);
            // A device with a null or empty MAC is not passed on, but dismiss below still runs, so
            // any tap closes the dialog.
            if (bleDevice.getMac() != null && !bleDevice.getMac().isEmpty()) {
                selectP6Interface.selectP6(bleDevice);
            }
            dismiss();
        });

        rvList.setAdapter(p6DevicesAdapter);
        btScan.setOnClickListener(v -> {
            dismiss();
            // Passes mType unchanged, so a dialog built without a type scans with 0.
            GattApi.INSTANCE.scan(mType);
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window dialogWindow = getWindow();
        // Clears the window background so that only the layout's drawn shape is visible.
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
    }
}
