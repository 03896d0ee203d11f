/*
 * Holds one VPN server entry: its id, location names, address, category, load, a latency string
 * and its lists of OpenVPN TCP and UDP ports. It implements Parcelable, so an entry can go into an
 * Intent or Bundle. writeToParcel writes the fields as one unlabeled sequence, and the Parcel
 * constructor reads them back in the same order. CREATOR is the static hook Android uses to
 * rebuild entries and arrays of them from a parcel. The id, category and load fields have setters
 * but no getters, while the latency and both port lists are public and can be read directly.
 */
package com.aws.azavpn.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class api_response_pojo implements Parcelable {

    private int id;
    private String country_name;
    private String country;
    private String city;
    private String server_ip;
    private int category;
    private int load;
    public String latency_value;
    public ArrayList<String> ovpnTcpPorts;
    public ArrayList<String> ovpnUdpPorts;

    public api_response_pojo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. A parcel carries no field names,
     * so changing the order on one side only would put values into the wrong fields. A null list
     * that was written comes back as null, not as an empty list.
     */
    protected api_response_pojo(Parcel in) {
        id = in.readInt();
        country_name = in.readString();
        country = in.readString();
        city = in.readString();
        server_ip = in.readString();
        category = in.readInt();
        load = in.readInt();
        latency_value = in.readString();
        ovpnTcpPorts = in.createStringArrayList();
        ovpnUdpPorts = in.createStringArrayList();
    }

    /**
     * Keep this field order in step with the Parcel constructor above.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(country_name);
        dest.writeString(country);
        dest.writeString(city);
        dest.writeString(server_ip);
        dest.writeInt(category);
        dest.writeInt(load);
        dest.writeString(latency_value);
        dest.writeStringList(ovpnTcpPorts);
        dest.writeStringList(ovpnUdpPorts);
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this public static field by name to recreate entries. newArray gives a
     * sized array whose slots are all null.
     */
    public static final Creator<api_response_pojo> CREATOR = new Creator<api_response_pojo>() {
        @Override
        public api_response_pojo createFromParcel(Parcel in) {
            return new api_response_pojo(in);
        }

        @Override
        public api_response_pojo[] newArray(int size) {
            return new api_response_pojo[size];
        }
    };

    public void setId(int id) {
        this.id = id;
    }

    public String getCountry_name() {
        return country_name;
    }

    public void setCountry_name(String country_name) {
        this.country_name = country_name;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getServer_ip() {
        return server_ip;
    }

    public void setServer_ip(String server_ip) {
        this.server_ip = server_ip;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setLoad(int load) {
        this.load = load;
    }

    public String getLatency_value() {
        return latency_value;
    }

    public void setLatency_value(String latency_value) {
        this.latency_value = latency_value;
    }
}
