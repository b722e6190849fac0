/*
 * Binds each AppInfo row of the app list: name, icon, contrast, speed, a mode label and icon, and
 * a check mark showing whether effect is set.
 */
package com.peldevo.dslink.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.peldevo.dslink.AppInfo
import com.peldevo.dslink.R

class AppListAdapter(data: ArrayList<AppInfo>) : BaseQuickAdapter<AppInfo, BaseViewHolder>(R.layout.item_app_list, data) {
    override fun convert(helper: BaseViewHolder, item: AppInfo) {
        helper.setText(R.id.tv_app_name, item.label)
                .setImageDrawable(R.id.iv_app_icon, item.icon)
                .setText(R.id.tv_contrast, item.contrast.toString())
                .setText(R.id.tv_app_speed, item.speed.toString())
                .setText(R.id.tv_app_mode, when(item.mode) {0x02 -> "文本"; 0x03 -> "图文"; else -> "视频" })
                .setImageResource(R.id.iv_app_mode, when(item.mode){0x02 -> R.drawable.ic_app_text_mode ; 0x03 -> R.drawable.ic_app_graphic_mode ; else -> R.drawable.ic_app_video_mode } )
                .setImageResource(R.id.iv_check, if (item.effect) R.drawable.ic_app_select else R.drawable.ic_app_unselect)
    }
}
