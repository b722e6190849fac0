/*
 * Shows the installed non-system apps in a list, each with its stored per-app settings, and lets
 * the user edit them or toggle one flag. getAllAppInfo reads the installed packages and merges
 * each one with its AppSetDbUtil record. If a package has no record, it saves one built from the
 * AppInfo defaults. refreshData refills the shared appInfoArrayList that the adapter was built on,
 * then notifies the adapter. It runs at startup, after the settings dialog closes, and after the
 * check icon is tapped, so the list follows the database. init must create the adapter before
 * calling refreshData, because refreshData dereferences it.
 */
package com.peldevo.dslink

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.peldevo.dslink.adapter.AppListAdapter
import com.peldevo.dslink.db.AppSetDbUtil
import com.peldevo.dslink.db.AppSetEntity
import com.peldevo.dslink.dialog.AppSetDialog

class AppListActivity : BaseActivity() {
    companion object {
        private const val TAG = "AppListActivity"

        var fontScale = 1f

        /**
         * Builds one AppInfo per installed package and skips system apps when isFilterSystem is
         * true; as a side effect, any package without a stored record gets one saved.
         */
        fun getAllAppInfo(
            ctx: Context,
            isFilterSystem: Boolean
        ): ArrayList<AppInfo> {
            val list = ArrayList<AppInfo>()
            val packageManager = ctx.packageManager
            val packageInfos = packageManager.getInstalledPackages(0)
            for (packageInfo in packageInfos) {
                // Tests the FLAG_SYSTEM bit; user apps have this bit clear and are always kept,
                // whatever isFilterSystem is.
                if (packageInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0
                    && isFilterSystem
                ) {
                    continue
                }
                val appInfo = AppInfo().apply {
                    icon = packageInfo.applicationInfo.loadIcon(packageManager)
                    label = packageManager.getApplicationLabel(packageInfo.applicationInfo).toString()
                    packageName = packageInfo.applicationInfo.packageName
                }
                // The elvis branch runs only when query returns null, because the let block yields
                // Unit on both of its paths; the new entity copies the defaults that AppInfo
                // already holds.
                AppSetDbUtil.query(packageInfo.applicationInfo.packageName)?.let {
                    if (it.packageName == appInfo.packageName) {
                        appInfo.speed = it.speed
                        appInfo.mode = it.mode
                        appInfo.contrast = it.contrast
                        appInfo.effect = it.effect
                        Log.e(TAG, it.toString())
                    }
                } ?: AppSetDbUtil.put(AppSetEntity().also {
                    it.mode = appInfo.mode
                    it.contrast = appInfo.contrast
                    it.speed = appInfo.speed
                    it.packageName = appInfo.packageName
                    it.effect = appInfo.effect
                })
                list.add(appInfo)
            }
            return list
        }
    }

    /**
     * This same list instance is handed to the adapter, so refreshData changes it in place rather
     * than replacing it.
     */
    var appInfoArrayList = ArrayList<AppInfo>()
    var adapter: AppListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_list)
        init()
    }

    private fun init() {
        findViewById<ImageView>(R.id.ivHome).setOnClickListener {
            finish()
        }
        val linearLayoutManager = LinearLayoutManager(this)
        val rvAppList = findViewById<RecyclerView>(R.id.rv_app_list)
        adapter = AppListAdapter(appInfoArrayList)
        rvAppList.apply {
            layoutManager = linearLayoutManager
            addItemDecoration(DividerItemDecoration(this@AppListActivity, DividerItemDecoration.VERTICAL))
            adapter = this@AppListActivity.adapter
        }

        //加载app列表
        refreshData()
        // Tapping a row opens AppSetDialog for that app, and refreshing on dismiss shows whatever
        // the dialog stored.
        adapter!!.setOnItemClickListener { _, _, position ->
            val dialog = AppSetDialog(this)
            dialog.setParameter(appInfoArrayList[position])
            dialog.setOnDismissListener { refreshData() }
            dialog.show()
        }
        // Registers iv_check so that its clicks reach the child-click listener below.
        adapter!!.addChildClickViewIds(
            R.id.iv_check
        )
        adapter!!.setOnItemChildClickListener { _, view, position ->
            when (view.id) {
                R.id.iv_check -> {
                    // Flips the stored effect flag and writes the record back, then rescans every
                    // app to redraw the list.
                    AppSetDbUtil.query(appInfoArrayList[position].packageName).let {
                        it.effect = !it.effect
                        AppSetDbUtil.put(it)
                    }
                    refreshData()
                }
            }
        }
    }

    fun refreshData() {
        appInfoArrayList.clear()
        appInfoArrayList.addAll(getAllAppInfo(applicationContext, true))
        adapter!!.notifyDataSetChanged()
    }
}
