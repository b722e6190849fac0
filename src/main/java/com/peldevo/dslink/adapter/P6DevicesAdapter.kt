/*
 * List adapter for BleDevice entries that binds only each device's name into the item_p6 layout;
 * no other device field is shown.
 */
package com.peldevo.dslink.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.clj.fastble.data.BleDevice
import com.peldevo.dslink.R

class P6DevicesAdapter(bleDeviceArr: ArrayList<BleDevice>) : BaseQuickAdapter<BleDevice, BaseViewHolder>(R.layout.item_p6, bleDeviceArr) {
    override fun convert(holder: BaseViewHolder, item: BleDevice) {
        holder.setText(R.id.tv_name, item.name)
    }
}
