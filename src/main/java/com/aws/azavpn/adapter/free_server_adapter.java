/*
 * Shows a list of server records as rows with country, city and a flag image, and turns a tap on a
 * row or its radio button into a server switch. Each bind looks up the country's flag through the
 * picker. It highlights the row whose city matches the server stored in shared_prefrence as the
 * best one. A tap copies the tapped server into that stored slot and reads the current tab name
 * from the "DATA" preferences. It then finishes the hosting Activity and sends a local broadcast
 * whose action and extras depend on that tab; on the ikev2, auto and fallback paths, a running
 * connection gets a disconnect request first. Flag bitmaps are decoded at a reduced sample size
 * for a 50 by 50 target.
 */
package com.aws.azavpn.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.RequiresApi;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aws.azavpn.R;
import com.aws.azavpn.cache.shared_prefrence;
import com.aws.azavpn.fragment.Home_Screen;
import com.aws.azavpn.ikev2_connect.VpnProfileControlActivity;
import com.aws.azavpn.pojo.api_response_pojo;
import com.mukesh.countrypicker.Country_Flag_Picker;
import com.mukesh.countrypicker.Country_Names;

import java.util.ArrayList;

import org.matrixvpn.strongswan.logic.CharonVpnService;

/**
 * The Context passed in must be an Activity: any tap that gets past the network check casts it and
 * calls finish() on it.
 */
public class free_server_adapter extends RecyclerView.Adapter<free_server_adapter_viehholder> {

    private Context mContext;
    ArrayList<api_response_pojo> mServerList;
    api_response_pojo bestServer;
    String Connect_value_api;
    String premium_status_Value_Adapter;
    /**
     * Shared by every row's listeners and refreshed from preferences on each tap, just before it
     * is compared.
     */
    String Tab_name;
    Country_Flag_Picker picker;
    /**
     * Result of the most recent flag lookup, overwritten by each bind; null when the picker knows
     * no country by that name.
     */
    Country_Names country;
    String country_name;
    /**
     * Set from the tapped server on each tap; the tap does nothing unless both this and
     * my_server_country are non-null.
     */
    String my_server_ip;
    String my_server_country;
    /**
     * Opened on the "DATA" file in the constructor and opened again on each tap.
     */
    SharedPreferences sharedPreferences;
    boolean premium_status_value_for_name_Adapter;

    /**
     * The list is held by reference, so the caller's later changes to it show up on the next bind
     * or getItemCount call. The list must be non-null, because getItemCount reads its size.
     */
    public free_server_adapter(Context context, ArrayList<api_response_pojo> server_list, Country_Flag_Picker picker, api_response_pojo bestServer) {

        // initializing the class attributes
        this.mContext = context;
        this.mServerList = server_list;
        this.picker = picker;
        this.bestServer = bestServer;

        // With a null context, no preferences are read and the string fields stay null.
        if(context != null){
            sharedPreferences = context.getSharedPreferences("DATA", Context.MODE_PRIVATE);

            if(sharedPreferences != null){

                // Defaults apply when a key is absent: an empty string here and for pay_status,
                // null for country, and false for payment_status.
                Connect_value_api = sharedPreferences.getString("Connect_value_from_api", "");
                country_name = sharedPreferences.getString("country",null);
                premium_status_value_for_name_Adapter = sharedPreferences.getBoolean("payment_status", false);
                premium_status_Value_Adapter = sharedPreferences.getString("pay_status", "");
            }
        }
    }

    // inflates the row layout from xml when needed
    @Override
    public free_server_adapter_viehholder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the row's layout params are resolved against it.
        View view = inflater.inflate(R.layout.parent_server, parent, false);
        return new free_server_adapter_viehholder(view);
    }

    @SuppressLint({"ObsoleteSdkInt", "SetTextI18n"})
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onBindViewHolder(free_server_adapter_viehholder holder, int position) {

        final api_response_pojo server = mServerList.get(position);

        // Looks the country up by the server's country string; a null result leaves the flag image
        // untouched.
        country = picker.getCountryByName(server.getCountry());

        holder.textView_parent.setText(server.getCountry());
        holder.textView_city.setText(server.getCity());


        if(server.getLatency_value() != null && !server.getLatency_value().isEmpty()){


        }

        // The flag resource is decoded for a 50 by 50 target at the sample size chosen by
        // calculateInSampleSize.
        if (country != null)
            holder.countryImage.setImageBitmap(decodeSampledBitmapFromResource(mContext.getResources(), country.getFlag(), 50, 50));


        // The test is a substring test, not equality: a stored city "Frankfurt am Main" highlights
        // a row whose city is "Frankfurt", and an empty row city matches any stored city. The null
        // checks come first, so when there is no stored server or city the row is simply not
        // highlighted.
        if (shared_prefrence.getBestServer_after_calculation() != null && shared_prefrence.getBestServer_after_calculation().getCity() != null && server.getCity() != null &&
                shared_prefrence.getBestServer_after_calculation().getCity().contains(server.getCity())) {
            Log.d("Best_Server_ip", shared_prefrence.getBestServer_after_calculation().getCity()
                    + "  " + server.getCity());
            if(server.getLatency_value() != null && !server.getLatency_value().isEmpty()){
                highlightSelectedItem(holder);

            }else {
                highlightSelectedItem(holder);
            }
        }


        // Runs at tap time, not bind time, so it sees the tab name and connection state as they
        // are when the user taps.
        holder.radioBtn.setOnClickListener(v -> {

            my_server_ip = server.getServer_ip();
            my_server_country = server.getCountry();

            // A server with a missing IP or country is ignored, and nothing is stored for it.
            if(my_server_ip != null && my_server_country != null){
                // Opened again here because the tab can change after the adapter was built;
                // reading the tab at tap time picks up the current one.
                sharedPreferences = mContext.getSharedPreferences("DATA", Context.MODE_PRIVATE);

                if(sharedPreferences != null){
                    Tab_name = sharedPreferences.getString("tab_name","");
                }

                // A fresh copy is stored rather than the list element, with the load fixed at 20.
                // The copy is stored before any broadcast, so a receiver that reads the
                // best-server slot already sees the new choice.
                api_response_pojo chosen_server = new api_response_pojo();
                chosen_server.setCountry(server.getCountry());
                chosen_server.setLatency_value(server.getLatency_value());
                chosen_server.setServer_ip(server.getServer_ip());
                chosen_server.setCity(server.getCity());
                chosen_server.setCountry_name(server.getCountry_name());
                chosen_server.setLoad(20);
                shared_prefrence.storeValueToPreference(shared_prefrence.bestServer_after_calculation, chosen_server);


                // The udp and tcp tabs send "custom-message" with ValueId and protocol_value. They
                // do not check or stop a current connection. With no network, the tap only updates
                // the stored server.
                if(Tab_name.equals("udp_connection")){
                    if (isNetAvailable(mContext)) {

                        // Static flag on Home_Screen, set on every path that closes this screen,
                        // before the broadcast.
                        Home_Screen.load_add_once = true;

                        ((Activity)mContext).finish();
                        // finish() only asks for the Activity to close, so mContext can still be
                        // used for the broadcast that follows.
                        Intent intent = new Intent("custom-message");
                        intent.putExtra("ValueId", server.getCountry());
                        intent.putExtra("protocol_value", "udp");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    }

                }
                else if(Tab_name.equals("tcp_connection")){
                    if (isNetAvailable(mContext)) {

                        Home_Screen.load_add_once = true;

                        ((Activity)mContext).finish();
                        Intent intent = new Intent("custom-message");
                        intent.putExtra("ValueId", server.getCountry());
                        intent.putExtra("protocol_value", "tcp");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    }
                }else if(Tab_name.equals("ikev2_connected")){

                    if(mContext != null) {
                        if (isNetAvailable(mContext)) {

                            // With no active connection, the screen closes and the broadcast goes
                            // out at once.
                            if (!VpnProfileControlActivity.isConnected2()) {

                                Home_Screen.load_add_once = true;

                                ((Activity)mContext).finish();
                                Intent intent = new Intent("custom-messages");
                                intent.putExtra("ValueId2", server.getCountry());
                                intent.putExtra("protocol_value2", "ikev2");
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                            } else {

                                // The disconnect request is sent only when the control activity
                                // holds a service reference. In this branch the broadcast follows
                                // immediately, with no delay.
                                if (VpnProfileControlActivity.mService != null) {

                                    Intent disconnect_intent = new Intent(mContext, CharonVpnService.class);
                                    // Action string that CharonVpnService handles as a disconnect
                                    // request; it is started as a service command, not broadcast.
                                    disconnect_intent.setAction("org.matrixvpn.strongswan.CharonVpnService.DISCONNECT");
                                    mContext.startService(disconnect_intent);

                                }

                                Home_Screen.load_add_once = true;

                                ((Activity)mContext).finish();
                                Intent intent = new Intent("custom-messages");
                                intent.putExtra("ValueId2", server.getCountry());
                                intent.putExtra("protocol_value2", "ikev2");
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);


                            }
                        }
                    }
                }
                else if(Tab_name.equals("auto_connected")){

                    if(mContext != null) {
                        if (isNetAvailable(mContext)) {

                            // The connection check uses VpnProfileControlActivity even on this
                            // tab.
                            if (!VpnProfileControlActivity.isConnected2()) {

                                Home_Screen.load_add_once = true;

                                ((Activity)mContext).finish();
                                Intent intent = new Intent("custom-messages_server_ovpn");
                                intent.putExtra("ValueId_ovpn", server.getCountry());
                                intent.putExtra("protocol_value_vpn", "auto");
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                            } else {

                                if (VpnProfileControlActivity.mService != null) {

                                    Intent disconnect_intent = new Intent(mContext, CharonVpnService.class);
                                    disconnect_intent.setAction("org.matrixvpn.strongswan.CharonVpnService.DISCONNECT");
                                    mContext.startService(disconnect_intent);

                                }

                                // The close and the broadcast run 1000 ms after the disconnect
                                // request. The Handler binds to the Looper of the calling thread,
                                // which is the main thread here because click listeners run on it.
                                new Handler().postDelayed(() -> {

                                    Home_Screen.load_add_once = true;

                                    ((Activity)mContext).finish();
                                    Intent intent = new Intent("custom-messages_server_ovpn");
                                    intent.putExtra("ValueId_ovpn", server.getCountry());
                                    intent.putExtra("protocol_value_vpn", "auto");
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);



                                }, 1000);



                            }
                        }
                    }
                }else{

                    if(mContext != null) {
                        if (isNetAvailable(mContext)) {

                            if (!VpnProfileControlActivity.isConnected2()) {

                                Home_Screen.load_add_once = true;

                                ((Activity)mContext).finish();
                                Intent intent = new Intent("custom-messages_server_ovpn");
                                intent.putExtra("ValueId_ovpn", server.getCountry());
                                intent.putExtra("protocol_value_vpn", "auto");
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                            } else {

                                if (VpnProfileControlActivity.mService != null) {

                                    Intent disconnect_intent = new Intent(mContext, CharonVpnService.class);
                                    disconnect_intent.setAction("org.matrixvpn.strongswan.CharonVpnService.DISCONNECT");
                                    mContext.startService(disconnect_intent);

                                }

                                new Handler().postDelayed(() -> {

                                    Home_Screen.load_add_once = true;

                                    ((Activity)mContext).finish();
                                    Intent intent = new Intent("custom-messages_server_ovpn");
                                    intent.putExtra("ValueId_ovpn", server.getCountry());
                                    intent.putExtra("protocol_value_vpn", "auto");
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);



                                }, 1000);



                            }
                        }
                    }
                }

            }


        });

        // Same steps as the radio button listener, so a tap anywhere on the row acts like a tap on
        // its radio button; a change to one listener must be made in both.
        holder.parent_items.setOnClickListener(v -> {

            my_server_ip = server.getServer_ip();
            my_server_country = server.getCountry();

            // A row whose server lacks an IP or country ignores the tap.
            if(my_server_ip != null && my_server_country != null){
                sharedPreferences = mContext.getSharedPreferences("DATA", Context.MODE_PRIVATE);

                if(sharedPreferences != null){
                    Tab_name = sharedPreferences.getString("tab_name","");
                }

                api_response_pojo chosen_server = new api_response_pojo();
                chosen_server.setCountry(server.getCountry());
                chosen_server.setLatency_value(server.getLatency_value());
                chosen_server.setServer_ip(server.getServer_ip());
                chosen_server.setCity(server.getCity());
                chosen_server.setCountry_name(server.getCountry_name());
                chosen_server.setLoad(20);
                // Storing here changes which row the best-server test above highlights on later
                // binds.
                shared_prefrence.storeValueToPreference(shared_prefrence.bestServer_after_calculation, chosen_server);


                // Same udp route as the radio button: action "custom-message", protocol "udp",
                // sent only when a network is available.
                if(Tab_name.equals("udp_connection")){
                    if (isNetAvailable(mContext)) {

                        Home_Screen.load_add_once = true;

                        ((Activity)mContext).finish();
                        Intent intent = new Intent("custom-message");
                        intent.putExtra("ValueId", server.getCountry());
                        intent.putExtra("protocol_value", "udp");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    }

                }
                else if(Tab_name.equals("tcp_connection")){
                    if (isNetAvailable(mContext)) {

                        Home_Screen.load_add_once = true;

                        ((Activity)mContext).finish();
                        Intent intent = new Intent("custom-message");
                        intent.putExtra("ValueId", server.getCountry());
                        intent.putExtra("protocol_value", "tcp");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    }
                }else if(Tab_name.equals("ikev2_connected")){

                    if(mContext != null) {
                        if (isNetAvailable(mContext)) {

                            if (!VpnProfileControlActivity.isConnected2()) {

                                Home_Screen.load_add_once = true;

                                ((Activity)mContext).finish();
                                Intent intent = new Intent("custom-messages");
                                intent.putExtra("ValueId2", server.getCountry());
                                intent.putExtra("protocol_value2", "ikev2");
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                            } else {

                                if (VpnProfileControlActivity.mService != null) {

                                    Intent disconnect_intent = new Intent(mContext, CharonVpnService.class);
                                    disconnect_intent.setAction("org.matrixvpn.strongswan.CharonVpnService.DISCONNECT");
                                    mContext.startService(disconnect_intent);

                                }

                                Home_Screen.load_add_once = true;

                                ((Activity)mContext).finish();
                                Intent intent = new Intent("custom-messages");
                                intent.putExtra("ValueId2", server.getCountry());
                                intent.putExtra("protocol_value2", "ikev2");
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);


                            }
                        }
                    }
                }
                else if(Tab_name.equals("auto_connected")){
                    if(mContext != null) {
                        if (isNetAvailable(mContext)) {

                            if (!VpnProfileControlActivity.isConnected2()) {

                                Home_Screen.load_add_once = true;

                                ((Activity)mContext).finish();
                                Intent intent = new Intent("custom-messages_server_ovpn");
                                intent.putExtra("ValueId_ovpn", server.getCountry());
                                intent.putExtra("protocol_value_vpn", "auto");
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                            } else {

                                if (VpnProfileControlActivity.mService != null) {

                                    Intent disconnect_intent = new Intent(mContext, CharonVpnService.class);
                                    disconnect_intent.setAction("org.matrixvpn.strongswan.CharonVpnService.DISCONNECT");
                                    mContext.startService(disconnect_intent);

                                }

                                // One-second wait after the disconnect request, as in the radio
                                // button listener.
                                new Handler().postDelayed(() -> {

                                    Home_Screen.load_add_once = true;

                                    ((Activity)mContext).finish();
                                    Intent intent = new Intent("custom-messages_server_ovpn");
                                    intent.putExtra("ValueId_ovpn", server.getCountry());
                                    intent.putExtra("protocol_value_vpn", "auto");
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);



                                }, 1000);



                            }
                        }
                    }
                }else{
                    if(mContext != null) {
                        if (isNetAvailable(mContext)) {

                            if (!VpnProfileControlActivity.isConnected2()) {

                                Home_Screen.load_add_once = true;

                                ((Activity)mContext).finish();
                                Intent intent = new Intent("custom-messages_server_ovpn");
                                intent.putExtra("ValueId_ovpn", server.getCountry());
                                intent.putExtra("protocol_value_vpn", "auto");
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                            } else {

                                if (VpnProfileControlActivity.mService != null) {

                                    Intent disconnect_intent = new Intent(mContext, CharonVpnService.class);
                                    disconnect_intent.setAction("org.matrixvpn.strongswan.CharonVpnService.DISCONNECT");
                                    mContext.startService(disconnect_intent);

                                }

                                new Handler().postDelayed(() -> {

                                    Home_Screen.load_add_once = true;

                                    ((Activity)mContext).finish();
                                    Intent intent = new Intent("custom-messages_server_ovpn");
                                    intent.putExtra("ValueId_ovpn", server.getCountry());
                                    intent.putExtra("protocol_value_vpn", "auto");
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);



                                }, 1000);



                            }
                        }
                    }
                }

            }


        });

    }

    /**
     * Returns true only when an active network exists and reports itself connected;
     * getActiveNetworkInfo returns null when there is no active network.
     */
    public static boolean isNetAvailable(Context context) {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Marks the row as selected. A one-entry color list, enabled mapped to colorgreen, tints the
     * radio button and both texts. The button's background is tinted gray_mid.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void highlightSelectedItem(free_server_adapter_viehholder holder) {


        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled}, // enabled
        };
        int[] colors = new int[]{
                mContext.getResources().getColor(R.color.colorgreen),
        };
        ColorStateList myList = new ColorStateList(states, colors);

        Drawable unwrappedDrawable = holder.radioBtn.getBackground();
        // DrawableCompat.wrap makes setTint usable on older API levels; the wrapped drawable is
        // set back as the background so the tinted one is drawn.
        Drawable wrappedDrawable = DrawableCompat.wrap(unwrappedDrawable);

        DrawableCompat.setTint(wrappedDrawable, mContext.getResources().getColor(R.color.gray_mid));

        holder.radioBtn.setBackground(wrappedDrawable);


        holder.radioBtn.setButtonTintList(myList);
        holder.radioBtn.setChecked(true);

        holder.textView_parent.setTextColor(myList);
        holder.textView_city.setTextColor(myList);

    }

    /**
     * Uses the smaller of the rounded height and width ratios, so neither side shrinks past the
     * target by more than that ratio. Example: a 200 tall, 120 wide source with a 50 by 50 target
     * gives ratios 4 and round(2.4) = 2, so the result is 2. A source no larger than the target on
     * both sides keeps 1. BitmapFactory may round the value down to a power of two.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            inSampleSize = Math.min(heightRatio, widthRatio);

        }
        return inSampleSize;
    }

    /**
     * Reads the same resource twice. The first pass, with inJustDecodeBounds, fills only outWidth
     * and outHeight and allocates no pixels. The second pass decodes at the computed sample size,
     * so memory is spent only on the reduced image.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res,
                                                         int resId, int reqWidth, int reqHeight) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth
                , reqHeight);

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // Size is read on each call, so rows follow changes to the shared list once the adapter is
        // notified.
        return mServerList.size();

    }


    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id follows the slot, not the server, if the list order changes.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives each row its own view type, so RecyclerView does not reuse
        // a holder from one position at another. The highlight and flag image set in
        // onBindViewHolder therefore do not carry over to a different row.
        return position;
    }
}
