package com.peldevo.dslink

import androidx.appcompat.app.AppCompatActivity

/**
 * The AppCompat base of every screen.
 */
open class BaseActivity : AppCompatActivity()
