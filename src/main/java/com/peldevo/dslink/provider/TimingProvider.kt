package com.peldevo.dslink.provider

import com.github.gzuliyujiang.wheelpicker.contract.LinkageProvider

/**
 * Choices of the clean timer: minutes "0分" to "10分", then the same seconds "0秒" to "50秒" in steps
 * of 10 for every minute; no third level.
 */
class TimingProvider : LinkageProvider {

    private val minutes = (0..10).map { "${it}分" }
    private val seconds = (0..50 step 10).map { "${it}秒" }

    override fun provideFirstData(): List<String> = minutes

    override fun linkageSecondData(firstIndex: Int): List<String> = seconds

    override fun linkageThirdData(firstIndex: Int, secondIndex: Int): List<String> = emptyList()

    override fun thirdLevelVisible(): Boolean = false
}
