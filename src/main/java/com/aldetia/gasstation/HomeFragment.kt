/*
 * Builds the Home section's view and gives its four shortcuts their actions: adding a location
 * (sign-in first if the "setting" login flag is false), oil prices, a gas place search, and
 * switching the host to Related Places.
 */
package com.aldetia.gasstation

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

class HomeFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var view = inflater.inflate(R.layout.fragment_home, container, false)

        var addLocationActionButton = view.findViewById<FloatingActionButton>(R.id.addLocationActionButton)
        addLocationActionButton.setOnClickListener {
            // activity!! throws if the fragment is no longer attached when the tap is handled.
            var appPref = activity!!.application.getSharedPreferences("setting", Context.MODE_PRIVATE)
            val isLogin = appPref.getBoolean("isLogin", false)
            if(isLogin) {
                var addLocationIntent = Intent(context, AddLocationActivity::class.java)
                startActivity(addLocationIntent)
            }
            else {
                var loginIntent = Intent(context, MainActivity::class.java)
                startActivity(loginIntent)
            }
        }

        var imgOilPrice = view.findViewById<ImageView>(R.id.imgOilPrice)
        imgOilPrice.setOnClickListener {
            var oilPriceIntent = Intent(context, OilPriceActivity::class.java)
            startActivity(oilPriceIntent)
        }

        var imgFindPlace = view.findViewById<ImageView>(R.id.imgFindPlace)
        imgFindPlace.setOnClickListener {
            var findPlaceIntent = Intent(context, FindPlaceActivity::class.java)
            // The "type" extra tells FindPlaceActivity to search for gas places.
            findPlaceIntent.putExtra("type", "gas")
            startActivity(findPlaceIntent)
        }

        var imgRelatePlace = view.findViewById<ImageView>(R.id.imgRelatePlace)
        // The cast requires the host to be HomeActivity; under any other activity it throws
        // ClassCastException.
        imgRelatePlace.setOnClickListener {
            (activity as HomeActivity).changeFragmentToRelatePlace()
        }

        return view
    }
}
