/*
 * Holds the views of one server row, found once by id in the inflated parent_server layout so
 * binding does not search the view tree again. free_server_adapter sets the texts, flag and
 * highlight through these fields and attaches its tap listeners to radioBtn and parent_items.
 */
package com.aws.azavpn.adapter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aws.azavpn.R;

class free_server_adapter_viehholder extends RecyclerView.ViewHolder {

    public TextView textView_parent;

    RecyclerView citiesListRecyclerview;

    RadioButton radioBtn;

    ImageView countryImage;

    LinearLayout parent_items;
    public TextView textView_city;

    free_server_adapter_viehholder(View itemView) {
        super(itemView);

        textView_parent = itemView.findViewById(R.id.countryName);
        textView_city = itemView.findViewById(R.id.cityName);
        radioBtn = itemView.findViewById(R.id.radioBtn);
        parent_items = itemView.findViewById(R.id.parent_items);
        countryImage = itemView.findViewById(R.id.countryImage);

    }


    /**
     * Same check as free_server_adapter.isNetAvailable: true only with an active, connected
     * network.
     */
    public static boolean isNetAvailable(Context context) {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
