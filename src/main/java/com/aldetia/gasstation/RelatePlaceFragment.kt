/*
 * Inflates a screen of four images, each opening FindPlaceActivity with a "type" extra that names
 * the kind of place to look for. The four listeners are identical except for that string, "wash",
 * "service", "lng/cng" or "atm", so adding a category means copying one block with a new view id
 * and type value.
 */
package com.aldetia.gasstation

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

class RelatePlaceFragment : Fragment() {

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_relate_place, container, false)
        val imgFindCarwash = view.findViewById<ImageView>(R.id.imgFindCarwash)
        imgFindCarwash.setOnClickListener(object : View.OnClickListener {
            override fun onClick(clickedView: View) {
                // context is the host activity while the fragment is attached, which is when its
                // views can receive clicks.
                val findPlaceIntent = Intent(context, FindPlaceActivity::class.java)
                findPlaceIntent.putExtra("type","wash")
                startActivity(findPlaceIntent)
            }
        })

        val imgFindCarservice = view.findViewById<ImageView>(R.id.imgFindCarservice)
        imgFindCarservice.setOnClickListener(object : View.OnClickListener {
            override fun onClick(clickedView: View) {
                val findPlaceIntent = Intent(context, FindPlaceActivity::class.java)
                findPlaceIntent.putExtra("type","service")
                startActivity(findPlaceIntent)
            }
        })

        val imgFindLNG = view.findViewById<ImageView>(R.id.imgFindLNG)
        imgFindLNG.setOnClickListener(object : View.OnClickListener {
            override fun onClick(clickedView: View) {
                val findPlaceIntent = Intent(context, FindPlaceActivity::class.java)
                findPlaceIntent.putExtra("type","lng/cng")
                startActivity(findPlaceIntent)
            }
        })

        val imgFindATM = view.findViewById<ImageView>(R.id.imgFindATM)
        imgFindATM.setOnClickListener(object : View.OnClickListener {
            override fun onClick(clickedView: View) {
                val findPlaceIntent = Intent(context, FindPlaceActivity::class.java)
                findPlaceIntent.putExtra("type","atm")
                startActivity(findPlaceIntent)
            }
        })

        // The inflated layout becomes the fragment's root view with all four listeners already
        // attached.
        return view
    }
}
