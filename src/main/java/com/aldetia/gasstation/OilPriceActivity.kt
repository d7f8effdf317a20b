/*
 * Shows a fuel price web page under a toolbar whose up arrow closes the activity.
 */
package com.aldetia.gasstation

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.webkit.WebView

class OilPriceActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_oil_price)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        if (supportActionBar != null){
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }

        val webView = findViewById<WebView>(R.id.webOilPrice)
        // The page loads with WebView's default settings, since none are changed before the call.
        webView.loadUrl("http://27.254.37.81/epposite/templates/eppo_v15_mixed/eppo_oil/eppo_oil_gen.php")
    }

    /**
     * The up arrow finishes the activity and returns to the previous screen, and every item is
     * still passed to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home){
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
