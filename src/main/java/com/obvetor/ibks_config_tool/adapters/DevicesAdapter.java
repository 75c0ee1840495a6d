package com.obvetor.ibks_config_tool.adapters;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvetor.ibks_config_tool.R;
import com.obvetor.ibks_config_tool.connection.ConnectionMainActivity;
import com.obvetor.ibks_config_tool.main_fragments.ConfigurationFragment;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One row per scanned device: name, MAC, RSSI, EID when present and a favourite star. A tap on
 * a row stops the scan and connects to the device.
 */
public class DevicesAdapter extends RecyclerView.Adapter<DevicesAdapter.ViewHolder> {

    private static final String TAG = "DevicesAdapter";

    /**
     * Eddystone-URL scheme prefixes, by code 0x00-0x03.
     */
    private static final String[] URL_SCHEMES = {"http://www.", "https://www.", "http://", "https://"};

    /**
     * Eddystone-URL expansions, by code 0x00-0x0d.
     */
    private static final String[] URL_EXPANSIONS = {".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/",
            ".gov/", ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

    private Activity act;
    private List<BleDevices> mDevs;

    public DevicesAdapter(Activity act, List<BleDevices> mDevs) {
        this.act = act;
        this.mDevs = mDevs;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView devName;
        TextView devAddress;
        TextView devRssi;
        TextView devEid;
        ImageView favStar;

        public ViewHolder(View v) {
            super(v);
            devName = (TextView) v.findViewById(R.id.devName);
            devAddress = (TextView) v.findViewById(R.id.devAddress);
            devRssi = (TextView) v.findViewById(R.id.devRssi);
            devEid = (TextView) v.findViewById(R.id.devEid);
            favStar = (ImageView) v.findViewById(R.id.favStar);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_row, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final BleDevices d = mDevs.get(position);

        String name = d.getDevice().getName();
        if (name == null && d.getParsedScanRecord() != null) {
            name = d.getParsedScanRecord().getDeviceName();
        }
        if (name == null) {
            name = "Unknown";
        }
        holder.devName.setText(name);
        holder.devAddress.setText(d.getDevice().getAddress());
        holder.devRssi.setText("RSSI: " + d.getRssi() + " dBm");

        if (d.getEID() != null && d.getEID().length() > 0) {
            holder.devEid.setText("EID: " + d.getEID());
            holder.devEid.setVisibility(View.VISIBLE);
        } else {
            holder.devEid.setVisibility(View.GONE);
        }

        final boolean isFav = Boolean.TRUE.equals(d.getFav());
        holder.favStar.setImageResource(isFav ? R.drawable.fav_on : R.drawable.fav_off);
        holder.favStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFav(d, !isFav);
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfigurationFragment.stopScan();
                Log.i(TAG, "Connecting to " + d.getDevice().getAddress());
                Intent intent = new Intent(act, ConnectionMainActivity.class);
                intent.putExtra("BleDev", d.getDevice());
                intent.putExtra("BleAdv", d.getScanRecord());
                act.startActivity(intent);
            }
        });
    }

    /**
     * Adds or removes the address in pref "favs", where each address is followed by ';'.
     */
    private void setFav(BleDevices d, boolean fav) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
        String address = d.getDevice().getAddress();
        String favs = prefs.getString("favs", "").replace(address + ";", "");
        if (fav) {
            favs = favs + address + ";";
        }
        prefs.edit().putString("favs", favs).apply();
        Log.i(TAG, "favs = " + favs);
        d.setFav(fav);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mDevs.size();
    }

    /**
     * Strongest signal first.
     */
    public void sortByRSSIDesc() {
        Collections.sort(mDevs, new Comparator<BleDevices>() {
            @Override
            public int compare(BleDevices a, BleDevices b) {
                return b.getRssi() - a.getRssi();
            }
        });
        notifyDataSetChanged();
    }

    /**
     * Decodes Eddystone-URL hex (scheme byte, then the encoded URL) into the URL, the inverse of
     * EddystoneConfigActivity.parseHEX. "00" + hex("abc") + "07" gives "http://www.abc.com".
     */
    public static String parseURL(String hex) {
        StringBuilder url = new StringBuilder();
        for (int i = 0; i + 2 <= hex.length(); i += 2) {
            int b = Integer.parseInt(hex.substring(i, i + 2), 16);
            if (i == 0 && b < URL_SCHEMES.length) {
                url.append(URL_SCHEMES[b]);
            } else if (i > 0 && b < URL_EXPANSIONS.length) {
                url.append(URL_EXPANSIONS[b]);
            } else {
                url.append((char) b);
            }
        }
        return url.toString();
    }
}
