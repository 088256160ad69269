/*
 * Activity whose creation only delegates to AppCompatActivity; its private helpers are not called
 * from onCreate.
 */
package com.dorbetix.tablet.splash_screen

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.animation.AlphaAnimation
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity

class SplashScreen: AppCompatActivity() {
    private var ll: LinearLayout? = null

    companion object

    @SuppressLint("MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    private fun setAlphaAnimation() {
        val alphaAnimation = AlphaAnimation(0.3f, 1.0f)
        // Fades from 30% to full opacity over 3000 ms.
        alphaAnimation.duration = 3000
    }

    private fun jumpToMain() {
        val spf = getSharedPreferences("config",
            Context.MODE_PRIVATE)
        val intent = Intent()
        // Closes this activity so the back button cannot return to it.
        finish()
    }

}
