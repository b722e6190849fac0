/*
 * Shows the activtiy_more layout; tapping the ivHome image finishes the screen and returns to the
 * one below it.
 */
package com.peldevo.dslink

import android.os.Bundle
import android.widget.ImageView

/**
 * 更多页面
 */
class MoreActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activtiy_more)

        findViewById<ImageView>(R.id.ivHome).setOnClickListener { finish() }
    }
}
