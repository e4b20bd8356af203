/*
 * Starting MainActivity and then calling finish keeps this screen off the back stack, so Back
 * never returns here.
 */
package net.raltenix.midi_looper

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Launches MainActivity and finishes immediately.
 */
class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
